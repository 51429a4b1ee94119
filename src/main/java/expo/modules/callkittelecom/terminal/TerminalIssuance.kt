package expo.modules.callkittelecom.terminal

/**
 * The issuance a terminal read is scoped to: a huddle invitation is keyed by its `auditId`, and
 * a meeting notification attempt by its `notificationId`.
 */
sealed class TerminalIssuance {
  /**
   * Wire name of the issuance type, fixed for each subclass.
   */
  abstract val kind: String

  /** `huddle_invitation` — keyed by this `auditId`. */
  data class HuddleInvitation(
    val auditId: String,
    val issuedAt: String,
  ) : TerminalIssuance() {
    override val kind = "huddle_invitation"
  }

  /** `meeting_notification_attempt` — keyed by this `notificationId`. */
  data class MeetingAttempt(
    val notificationId: String,
    val attemptKey: String,
    val attemptedAt: String,
  ) : TerminalIssuance() {
    override val kind = "meeting_notification_attempt"
  }
}
