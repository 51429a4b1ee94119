package expo.modules.callkittelecom.models

import expo.modules.callkittelecom.terminal.TerminalReadBinding
import java.util.UUID

/** One live call as reported by JavaScript; immutable, so the store swaps whole values. */
data class CallSession(
  val id: UUID,
  val status: CallSessionStatus,
  val binding: TerminalReadBinding?,
  val metadata: Map<String, Any?>?,
  val terminalOrigin: String?,
)
