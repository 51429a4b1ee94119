package expo.modules.callkittelecom.terminal

import java.util.UUID

/**
 * A decoded cross-call "finished elsewhere" command (schema `prilabex.mobile.ringstop/2`).
 * Pure Kotlin.
 *
 * A separate surface from the `prilabex.mobile.ringstop/1` [RingstopHint] advisory:
 *
 * - required fields: `schema`, `eventId`, `roomId`, `notificationId`, `inviteId`,
 *   `recipientUserId`, `reason`; every id must be a well-formed UUID.
 * - `reason` is a closed wire set mapping to a [TerminalStopReason].
 * - a malformed or wrong-version payload makes `parse` return null.
 */
data class RingstopCommand(
  val roomId: String,
  val recipientUserId: String,
  val inviteId: String,
  val notificationId: String,
  val reason: TerminalStopReason,
) {
  /** Client-local scope match: room + recipient (by binding) and invite/notification (by issuance). */
  fun matches(binding: TerminalReadBinding): Boolean {
    // Compared ignoring case because parse accepts UUIDs in either case.
    if (!roomId.equals(binding.roomId, ignoreCase = true)) return false
    if (!recipientUserId.equals(binding.recipientUserId, ignoreCase = true)) return false
    // Only one of inviteId or notificationId takes part, chosen by the issuance type. The other is
    // checked for format in parse but never compared.
    return when (val issuance = binding.issuance) {
      is TerminalIssuance.HuddleInvitation -> inviteId.equals(issuance.auditId, ignoreCase = true)
      is TerminalIssuance.MeetingAttempt -> notificationId.equals(issuance.notificationId, ignoreCase = true)
      // A binding without an issuance has nothing to compare the command's issuance ids with.
      null -> false
    }
  }

  /**
   * Applies this command to every ring whose binding scope matches. Each matching ring is passed
   * to [stop] with its own binding and this command's [reason]. Returns `true` if [stop] reported
   * at least one ring as stopped.
   */
  fun apply(
    rings: List<Pair<UUID, TerminalReadBinding>>,
    stop: (UUID, TerminalReadBinding, TerminalStopReason) -> Boolean,
  ): Boolean {
    var ended = false
    // Does not stop at the first hit: every matching ring is offered to stop. Non-matching rings
    // never reach stop.
    for ((ringId, binding) in rings) {
      // Stop ONLY this matching ring, with its own binding.
      if (matches(binding) && stop(ringId, binding, reason)) ended = true
    }
    return ended
  }

  companion object {
    // Well-formed UUID (either case) for every id field.
    private val uuid = Regex(
      "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$",
    )

    /** Parses a top-level data payload as a ringstop command, else null. */
    fun parse(payload: Map<String, Any?>): RingstopCommand? {
      // Exact string compare, so a `ringstop/1` payload returns null here and is left to
      // RingstopHint.
      if (payload["schema"] != "prilabex.mobile.ringstop/2") return null
      // eventId must be a well-formed UUID but is not kept.
      for (field in listOf("eventId", "roomId", "notificationId", "inviteId", "recipientUserId")) {
        val value = payload[field] as? String ?: return null
        if (!uuid.matches(value)) return null
      }
      val wireReason = payload["reason"] as? String
        ?: return null
      // Any reason outside these four rejects the whole command. `remoteEnded` maps to
      // ROOM_CLOSED.
      val reason = when (wireReason) {
        "answeredElsewhere" -> TerminalStopReason.ANSWERED_ELSEWHERE
        "declinedElsewhere" -> TerminalStopReason.DECLINED_ELSEWHERE
        "callerCancelled" -> TerminalStopReason.CALLER_CANCELLED
        "remoteEnded" -> TerminalStopReason.ROOM_CLOSED
        else -> return null
      }
      // These casts cannot fail because the loop above already required each field to be a String.
      return RingstopCommand(
        roomId = payload["roomId"] as String,
        recipientUserId = payload["recipientUserId"] as String,
        inviteId = payload["inviteId"] as String,
        notificationId = payload["notificationId"] as String,
        reason = reason,
      )
    }
  }
}
