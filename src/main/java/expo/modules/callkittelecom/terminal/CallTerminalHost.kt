package expo.modules.callkittelecom.terminal

import java.util.UUID

/**
 * The native side that owns the ringing call. The terminal-read machine never stops a ring itself;
 * it asks this host to do so.
 */
interface CallTerminalHost {
  /**
   * Stops the ring for [id] only if it is still the exact ring bound to [binding]; returns whether
   * it did.
   */
  fun stopIfStillExactRing(id: UUID, binding: TerminalReadBinding, reason: TerminalStopReason): Boolean
}
