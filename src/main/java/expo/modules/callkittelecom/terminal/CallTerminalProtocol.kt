package expo.modules.callkittelecom.terminal

import java.time.Instant
import java.time.format.DateTimeParseException

/**
 * Strict boundary parsing and the state mapping for the native terminal-read session.
 *
 * Everything here is pure (no `Context`, no clock).
 */
object CallTerminalProtocol {

  const val READ_SCHEMA = "prilabex.mobile.call-terminal-read/1"
  const val STATE_SCHEMA = "prilabex.mobile.call-terminal-state/1"
  const val ISSUANCE_SCHEMA = "prilabex.mobile.incoming-call-issuance/1"
  /**
   * [jsSafeMetadata] removes this key before metadata is handed to JS.
   */
  const val NATIVE_ONLY_METADATA_KEY = "terminalRead"
  const val AUTHORIZATION_SCHEME = "CallTerminal"

  /** Both identifiers and the capability are bounded; anything larger is rejected, not clipped. */
  const val MAX_IDENTIFIER_LENGTH = 512
  const val MAX_CAPABILITY_LENGTH = 2048
  /**
   * [CallTerminalJson] also uses this limit for its input length and for each decoded string.
   */
  const val MAX_RESPONSE_BYTES = 8 * 1024
  private const val METADATA_KIND = "huddle"

  /**
   * Returns the metadata verbatim (same instance) unless it carries the native-only `terminalRead`
   * key, in which case a copy without that entry is returned, or null when no other entry remains.
   */
  fun jsSafeMetadata(metadata: Map<String, Any?>?): Map<String, Any?>? {
    // With no `terminalRead` key, the caller gets back the same map, or null.
    if (metadata == null || !metadata.containsKey(NATIVE_ONLY_METADATA_KEY)) return metadata
    val copy = LinkedHashMap<String, Any?>(metadata.size)
    for ((key, value) in metadata) {
      if (key != NATIVE_ONLY_METADATA_KEY) copy[key] = value
    }
    // Metadata that held only `terminalRead` becomes null rather than an empty map.
    return copy.ifEmpty { null }
  }

  fun path(roomId: String): String =
    "/api/internal-os/mobile/huddles/${encodePathSegment(roomId)}/call-terminal"

  private fun encodePathSegment(value: String): String {
    val out = StringBuilder()
    // Each UTF-8 byte is percent-encoded unless it is an RFC 3986 unreserved character. For
    // example, `a b` becomes `a%20b`, `é` becomes `%C3%A9`, and `/` becomes `%2F`, so a room id
    // stays one segment.
    for (byte in value.toByteArray(Charsets.UTF_8)) {
      // Bytes of non-ASCII characters are negative here and never fall in the unreserved ranges,
      // so they are always escaped.
      val char = byte.toInt().toChar()
      val unreserved = ('A'..'Z').contains(char) ||
        ('a'..'z').contains(char) ||
        ('0'..'9').contains(char) ||
        char in "-._~"
      if (unreserved) {
        out.append(char)
      } else {
        // The mask turns a negative byte into 0-255, giving exactly two hex digits.
        out.append('%').append("%02X".format(byte.toInt() and 0xFF))
      }
    }
    return out.toString()
  }

  /**
   * Reads the terminal-read binding from the call metadata. Returns null whenever the metadata is
   * not a huddle invite or the `terminalRead` block is absent, malformed, or oversized.
   */
  fun parseBinding(eventId: String, metadata: Map<String, Any?>?): TerminalReadBinding? {
    if (metadata == null) return null
    if (metadata["kind"] != METADATA_KIND) return null
    val wakeEventId = boundedIdentifier(eventId) ?: return null
    val roomId = boundedIdentifier(metadata["roomId"]) ?: return null
    val recipientUserId = boundedIdentifier(metadata["recipientUserId"]) ?: return null
    // `terminalRead` must be a nested map. A string or any other shape drops the whole binding.
    val authority = metadata[NATIVE_ONLY_METADATA_KEY] as? Map<*, *> ?: return null
    if (authority["schema"] != READ_SCHEMA) return null
    val capability = authority["capability"] as? String ?: return null
    if (!isWellFormedCapability(capability)) return null
    val expiresAt = parseInstant(authority["expiresAt"]) ?: return null
    return TerminalReadBinding(
      capability = capability,
      expiresAt = expiresAt,
      eventId = wakeEventId,
      roomId = roomId,
      recipientUserId = recipientUserId,
      issuance = parseIssuance(metadata["issuance"], roomId, recipientUserId),
    )
  }

  private fun isWellFormedCapability(capability: String): Boolean =
    capability.isNotEmpty() &&
      capability.length <= MAX_CAPABILITY_LENGTH &&
      capability.all { it >= '!' && it < '\u007F' }

  private fun parseIssuance(
    value: Any?,
    roomId: String,
    recipientUserId: String,
  ): TerminalIssuance? {
    val issuance = value as? Map<*, *> ?: return null
    if (issuance["schema"] != ISSUANCE_SCHEMA) return null
    // The issuance must name the same room and recipient as the surrounding metadata, or it is
    // ignored.
    if (issuance["roomId"] != roomId) return null
    if (issuance["recipientUserId"] != recipientUserId) return null
    return readIssuanceIdentity(issuance)
  }

  private fun readIssuanceIdentity(issuance: Map<*, *>): TerminalIssuance? {
    // The kind decides which identity fields are required. Any other kind gives null.
    if (issuance["kind"] == INVITATION_KIND) {
      val auditId = boundedIdentifier(issuance["auditId"]) ?: return null
      val issuedAt = boundedIdentifier(issuance["issuedAt"]) ?: return null
      return TerminalIssuance.HuddleInvitation(auditId, issuedAt)
    }
    if (issuance["kind"] == MEETING_ATTEMPT_KIND) {
      val notificationId = boundedIdentifier(issuance["notificationId"]) ?: return null
      val attemptKey = boundedIdentifier(issuance["attemptKey"]) ?: return null
      val attemptedAt = boundedIdentifier(issuance["attemptedAt"]) ?: return null
      return TerminalIssuance.MeetingAttempt(notificationId, attemptKey, attemptedAt)
    }
    return null
  }

  private const val INVITATION_KIND = "huddle_invitation"
  private const val MEETING_ATTEMPT_KIND = "meeting_notification_attempt"

  /** The terminal action for a response, or [TerminalOutcome.NoAction] when it does not validate. */
  fun interpret(binding: TerminalReadBinding, body: Map<String, Any?>): TerminalOutcome =
    validate(binding, body)?.outcome ?: TerminalOutcome.NoAction

  /**
   * Validates a response against the binding: both sides must name the same event, room, and
   * recipient, and the response must carry a valid `observedAt`. Returns null otherwise.
   */
  fun validate(binding: TerminalReadBinding, body: Map<String, Any?>): ValidatedResponse? {
    if (body["schema"] != STATE_SCHEMA) return null
    // These are plain `!=` comparisons, so a number or any other non-string value never matches a
    // bound string.
    if (body["eventId"] != binding.eventId) return null
    if (body["roomId"] != binding.roomId) return null
    if (body["recipientUserId"] != binding.recipientUserId) return null
    val observedAt = parseInstant(body["observedAt"]) ?: return null
    return ValidatedResponse(observedAt = observedAt, outcome = outcomeFor(binding, body))
  }

  /**
   * Maps a validated state to the single terminal action it demands. Two scopes, two close rules:
   *
   * - **Room-scoped** states (`room-closed`, `room-expired`) stop without looking at the issuance.
   * - **Invitation-scoped** states (`caller-cancelled`, `invitation-retired`, `answered`,
   *   `declined`) may stop only when the response's issuance is identical to the one bound at wake.
   *
   * A missing or mismatched issuance, or an unknown state, yields no action.
   */
  private fun outcomeFor(binding: TerminalReadBinding, body: Map<String, Any?>): TerminalOutcome =
    when (body["state"]) {
      "room-closed" -> TerminalOutcome.Stop(TerminalStopReason.ROOM_CLOSED, TerminalScope.ROOM)
      "room-expired" -> TerminalOutcome.Stop(TerminalStopReason.ROOM_EXPIRED, TerminalScope.ROOM)
      "caller-cancelled" ->
        invitationStop(binding, body, TerminalStopReason.CALLER_CANCELLED)
      "invitation-retired" ->
        invitationStop(binding, body, TerminalStopReason.INVITATION_RETIRED)
      "answered" -> invitationStop(binding, body, TerminalStopReason.ANSWERED_ELSEWHERE)
      "declined" -> invitationStop(binding, body, TerminalStopReason.DECLINED_ELSEWHERE)
      else -> TerminalOutcome.NoAction
    }

  private fun invitationStop(
    binding: TerminalReadBinding,
    body: Map<String, Any?>,
    reason: TerminalStopReason,
  ): TerminalOutcome {
    val expected = binding.issuance ?: return TerminalOutcome.NoAction
    val issuance = body["issuance"] as? Map<*, *> ?: return TerminalOutcome.NoAction
    // Only the identity fields of the response issuance are compared here; its schema, room and
    // recipient are not checked.
    if (readIssuanceIdentity(issuance) != expected) return TerminalOutcome.NoAction
    return TerminalOutcome.Stop(reason, TerminalScope.INVITATION)
  }

  private fun boundedIdentifier(value: Any?): String? {
    val string = value as? String ?: return null
    if (string.isEmpty() || string.length > MAX_IDENTIFIER_LENGTH) return null
    return string
  }

  private fun parseInstant(value: Any?): Instant? {
    // Timestamps share the 512-character identifier bound.
    val string = boundedIdentifier(value) ?: return null
    // Only strict RFC 3339 date-times are handed to [Instant.parse]; anything else is dropped.
    if (!isRfc3339DateTime(string)) return null
    return try {
      Instant.parse(string)
    } catch (_: DateTimeParseException) {
      null
    }
  }

  /**
   * RFC 3339 `date-time` (RFC 3339 §5.6): a structurally valid calendar date, a full time with an
   * explicit `Z` or numeric offset, and nothing after it. Offset hours are bounded to 00-23 and
   * offset minutes to 00-59.
   */
  private val RFC3339_DATE_TIME =
    Regex(
      "^(\\d{4})-(\\d{2})-(\\d{2})[Tt](\\d{2}):(\\d{2}):(\\d{2})(?:\\.\\d{1,9})?" +
        "(?:[Zz]|([+-])(\\d{2}):(\\d{2}))$",
    )

  private fun isRfc3339DateTime(value: String): Boolean {
    val match = RFC3339_DATE_TIME.matchEntire(value) ?: return false
    val year = match.groupValues[1].toInt()
    val month = match.groupValues[2].toInt()
    val day = match.groupValues[3].toInt()
    val hour = match.groupValues[4].toInt()
    val minute = match.groupValues[5].toInt()
    val second = match.groupValues[6].toInt()
    // The day is checked against the real month length. For example, 2024-02-29 and 2000-02-29
    // pass, but 2100-02-29 fails.
    if (month !in 1..12 || day !in 1..daysInMonth(year, month)) return false
    // Hour is 00-23; minute and second are at most 59, so a leap second 60 is rejected.
    if (hour !in 0..23 || minute !in 0..59 || second !in 0..59) return false
    // This group is empty when the offset is `Z`.
    val offsetHour = match.groupValues[8]
    if (offsetHour.isNotEmpty()) {
      if (offsetHour.toInt() !in 0..23 || match.groupValues[9].toInt() !in 0..59) return false
    }
    return true
  }

  private fun daysInMonth(year: Int, month: Int): Int =
    when (month) {
      1, 3, 5, 7, 8, 10, 12 -> 31
      4, 6, 9, 11 -> 30
      // This is the Gregorian rule: `&&` binds tighter than `||`, so the test reads (divisible by
      // 4 and not by 100) or divisible by 400.
      2 -> if (year % 4 == 0 && year % 100 != 0 || year % 400 == 0) 29 else 28
      else -> 0
    }
}
