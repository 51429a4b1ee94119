package expo.modules.callkittelecom.terminal

/**
 * A decoded **advisory hint** that a live ring may be finished elsewhere
 * (schema `prilabex.mobile.ringstop/1`). Pure Kotlin, zero Android imports.
 *
 * [RingstopHint.parse] only syntactically validates the wire payload; [matches] is the local
 * scope match against a binding.
 */
data class RingstopHint(val roomId: String, val recipientUserId: String) {
  /** Client-local, case-sensitive scope match against a [TerminalReadBinding]. */
  fun matches(binding: TerminalReadBinding): Boolean {
    // Case-sensitive, unlike RingstopCommand.matches, so the same UUID in another letter case does
    // not match.
    if (roomId != binding.roomId) return false
    return recipientUserId == binding.recipientUserId
  }

  companion object {
    // Well-formed UUID (either case) for every id field.
    private val uuid = Regex(
      "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$",
    )

    /**
     * Syntactically parses a data payload as an advisory hint, else null.
     * Requires the exact schema and four well-formed UUID ids.
     */
    fun parse(payload: Map<String, Any?>): RingstopHint? {
      if (payload["schema"] != "prilabex.mobile.ringstop/1") return null
      // eventId and notificationId must be well-formed but are not kept. No reason or inviteId is
      // required.
      for (field in listOf("roomId", "recipientUserId", "eventId", "notificationId")) {
        val value = payload[field] as? String ?: return null
        if (!uuid.matches(value)) return null
      }
      return RingstopHint(
        roomId = payload["roomId"] as String,
        recipientUserId = payload["recipientUserId"] as String,
      )
    }
  }
}
