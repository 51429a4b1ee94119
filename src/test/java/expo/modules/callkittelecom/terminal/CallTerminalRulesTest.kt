/*
 * Tests the pure rules behind call termination. Huddle push metadata is parsed into a binding, and
 * server state bodies are checked against that binding and turned into stop-or-ignore outcomes.
 * The tests also cover the strict timestamp and JSON readers those bodies pass through, the poll
 * schedule that spaces reads and decides when to detach, and the two ring-stop push formats and
 * how each matches a binding. Every fixture is built from the shared room, user and audit ids, so
 * a change to one of those ids flows into every case.
 */
package expo.modules.callkittelecom.terminal

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

/** The pure rules the terminal read, the ring-stop pushes and the poll schedule rest on. */
class CallTerminalRulesTest {
  private val room = "aaaaaaaa-1111-4111-8111-11111111111b"
  private val user = "22222222-2222-4222-8222-222222222222"
  private val audit = "33333333-3333-4333-8333-333333333333"
  private val issuance = mapOf(
    "schema" to CallTerminalProtocol.ISSUANCE_SCHEMA, "kind" to "huddle_invitation", "roomId" to room,
    "recipientUserId" to user, "auditId" to audit, "issuedAt" to "2026-12-17T00:00:00Z",
  )
  private val read = mapOf(
    "schema" to CallTerminalProtocol.READ_SCHEMA, "capability" to "cap-1", "expiresAt" to "2026-12-17T00:01:00Z",
  )

  /**
   * Map plus replaces existing keys, so each change overrides one field of an otherwise valid
   * huddle payload, and a null value sets the key to null rather than removing it.
   */
  private fun metadata(vararg changes: Pair<String, Any?>) = mapOf(
    "kind" to "huddle", "roomId" to room, "recipientUserId" to user, "terminalRead" to read, "issuance" to issuance,
  ) + changes

  private fun binding() = CallTerminalProtocol.parseBinding("ev-1", metadata())!!

  private fun body(vararg changes: Pair<String, Any?>) = mapOf(
    "schema" to CallTerminalProtocol.STATE_SCHEMA, "eventId" to "ev-1", "roomId" to room,
    "recipientUserId" to user, "observedAt" to "2026-12-17T00:00:05Z", "state" to "answered", "issuance" to issuance,
  ) + changes

  @Test
  fun bindingParse() {
    val binding = binding()
    // The header is the scheme word followed by the capability, and the binding's toString must
    // not show the capability.
    assertEquals("CallTerminal cap-1", binding.authorizationHeader)
    assertEquals(TerminalIssuance.HuddleInvitation(audit, "2026-12-17T00:00:00Z"), binding.issuance)
    assertTrue(!binding.toString().contains("cap-1"))
    // In order, these are refused: a kind other than huddle, an empty event id, a terminalRead
    // that is a string instead of a map, a capability with a space, a capability of 2,049
    // characters, and a roomId of 513 characters.
    assertNull(CallTerminalProtocol.parseBinding("ev-1", metadata("kind" to "meeting")))
    assertNull(CallTerminalProtocol.parseBinding("", metadata()))
    assertNull(CallTerminalProtocol.parseBinding("ev-1", metadata("terminalRead" to "cap-1")))
    assertNull(CallTerminalProtocol.parseBinding("ev-1", metadata("terminalRead" to read + ("capability" to "a b"))))
    assertNull(CallTerminalProtocol.parseBinding("ev-1", metadata("terminalRead" to read + ("capability" to "x".repeat(2049)))))
    assertNull(CallTerminalProtocol.parseBinding("ev-1", metadata("roomId" to "r".repeat(513))))
    // An issuance naming another room is dropped, the binding stays.
    val other = CallTerminalProtocol.parseBinding("ev-1", metadata("issuance" to issuance + ("roomId" to "other")))
    assertNull(other!!.issuance)
    // The room id is percent-encoded as UTF-8 bytes: space becomes %20, slash becomes %2F, and é
    // becomes the two bytes %C3%A9.
    assertEquals("/api/internal-os/mobile/huddles/a%20b%2F%C3%A9/call-terminal", CallTerminalProtocol.path("a b/é"))
    val js = CallTerminalProtocol.jsSafeMetadata(metadata())!!
    // The JS copy drops only terminalRead and keeps the other fields.
    assertTrue(!js.containsKey("terminalRead") && js["roomId"] == room)
    // A map that carries terminalRead without the rest of a valid huddle binding yields null
    // instead of a stripped copy.
    assertNull(CallTerminalProtocol.jsSafeMetadata(mapOf("terminalRead" to read)))
    val plain = mapOf("kind" to "huddle")
    // A map with no terminalRead comes back as the same instance, not a copy.
    assertSame(plain, CallTerminalProtocol.jsSafeMetadata(plain))
  }

  @Test
  fun validateAndIssuanceMatch() {
    val binding = binding()
    val valid = CallTerminalProtocol.validate(binding, body())!!
    assertEquals(TerminalOutcome.Stop(TerminalStopReason.ANSWERED_ELSEWHERE, TerminalScope.INVITATION), valid.outcome)
    // Each single mismatch makes validate return null: another event id, another room, a
    // non-string recipient, an unknown schema, or a missing observedAt.
    for (bad in listOf("eventId" to "ev-2", "roomId" to "r", "recipientUserId" to 7, "schema" to "x", "observedAt" to null)) {
      assertNull(bad.toString(), CallTerminalProtocol.validate(binding, body(bad)))
    }
    // Invitation-scoped states stop only for the bound issuance; room-scoped ones ignore it.
    assertEquals(TerminalOutcome.NoAction, CallTerminalProtocol.interpret(binding, body("issuance" to issuance + ("auditId" to "x"))))
    assertEquals(TerminalOutcome.NoAction, CallTerminalProtocol.interpret(binding, body("issuance" to null)))
    assertEquals(TerminalOutcome.NoAction, CallTerminalProtocol.interpret(binding.copy(issuance = null), body()))
    assertEquals(
      TerminalOutcome.Stop(TerminalStopReason.ROOM_EXPIRED, TerminalScope.ROOM),
      CallTerminalProtocol.interpret(binding, body("state" to "room-expired", "issuance" to null)),
    )
    // A still-ringing state is valid but never stops the ring.
    assertEquals(TerminalOutcome.NoAction, CallTerminalProtocol.interpret(binding, body("state" to "ringing")))
  }

  @Test
  fun rfc3339() {
    val binding = binding()
    fun accepts(time: String) = CallTerminalProtocol.validate(binding, body("observedAt" to time)) != null
    // A leap day in a year divisible by 4, and in 2000 (divisible by 400), is accepted, as are
    // lowercase t and z, nine fraction digits and a half-hour negative offset.
    for (good in listOf("2024-02-29T10:00:00Z", "2000-02-29t23:59:59.123456789z", "2026-12-17T01:00:00-05:30")) {
      assertTrue(good, accepts(good))
    }
    // Refused: 29 February 2100 (divisible by 100 but not by 400), 31 April, second 60, hour 24,
    // no offset, offset hour 24, a space separator, and a dot with no fraction digits.
    for (bad in listOf("2100-02-29T10:00:00Z", "2026-04-31T10:00:00Z", "2026-12-17T10:00:60Z", "2026-12-17T24:00:00Z",
      "2026-12-17T10:00:00", "2026-12-17T10:00:00+24:00", "2026-12-17 10:00:00Z", "2026-12-17T10:00:00.Z")) {
      assertTrue(bad, !accepts(bad))
    }
  }

  @Test
  fun jsonParser() {
    // nested(n) builds n levels of objects, so 9 levels decode and 10 do not.
    fun nested(levels: Int) = "{\"a\":".repeat(levels - 1) + "{}" + "}".repeat(levels - 1)
    // Numbers come back as their source text, not as parsed values, and escapes are decoded.
    assertEquals(mapOf("a" to "-0.5e+3", "b" to listOf(true, null), "c" to "\u00e9\n"),
      CallTerminalJson.decodeObject(" {\"a\":-0.5e+3,\"b\":[true,null],\"c\":\"\\u00e9\\n\"} "))
    assertNotNull(CallTerminalJson.decodeObject(nested(9)))
    assertNull(CallTerminalJson.decodeObject(nested(10)))
    // Refused: duplicate keys, leading zeros, a trailing dot, NaN, trailing text, a top-level
    // array or string, a raw control character, a trailing comma, and an 8,200-character string.
    for (bad in listOf("{\"a\":1,\"a\":2}", "{\"a\":01}", "{\"a\":1.}", "{\"a\":NaN}", "{} x", "[1]", "\"s\"",
      "{\"a\":\"\u0001\"}", "{\"a\":1,}", "{\"a\":\"" + "x".repeat(8200) + "\"}")) {
      assertNull(bad.take(20), CallTerminalJson.decodeObject(bad))
    }
  }

  @Test
  fun scheduleBackoffRetryAfterAndDetach() {
    // With 0 or 2 as the second argument the wait is 750 ms, and with 3 it is 5,000 ms.
    assertEquals(TerminalSchedulePlan(750, false), CallTerminalSchedule.plan(1_000, 2, null, null))
    assertEquals(TerminalSchedulePlan(5_000, false), CallTerminalSchedule.plan(1_000, 3, null, null))
    // A 2,000 ms Retry-After is below the 5,000 ms backoff, so it changes nothing.
    assertEquals(TerminalSchedulePlan(5_000, false), CallTerminalSchedule.plan(1_000, 3, 2_000, null))
    // Retry-After is clamped to 1..45 s and only lengthens the wait.
    assertEquals(TerminalSchedulePlan(1_000, false), CallTerminalSchedule.plan(1_000, 0, 0, null))
    assertEquals(TerminalSchedulePlan(8_000, false), CallTerminalSchedule.plan(1_000, 0, 8_000, null))
    // A 60 s Retry-After clamps to 45 s, which already fills the whole ringing budget from 0 ms.
    assertEquals(TerminalSchedulePlan.DETACH, CallTerminalSchedule.plan(0, 0, 60_000, null))
    assertEquals(2_000L, CallTerminalSchedule.parseRetryAfterMs(" 2 "))
    for (bad in listOf(null, "-1", "Wed, 21 Oct 2026 07:28:00 GMT")) assertNull(CallTerminalSchedule.parseRetryAfterMs(bad))
    // Detach at 45 s of ringing, or when the next read could not land inside the budget.
    assertEquals(TerminalSchedulePlan.DETACH, CallTerminalSchedule.plan(45_000, 0, null, null))
    // 44,000 + 750 = 44,750 still lands inside 45,000, but 44,300 + 750 = 45,050 does not, and
    // 40,000 + 5,000 reaches exactly 45,000, which also detaches.
    assertEquals(TerminalSchedulePlan(750, false), CallTerminalSchedule.plan(44_000, 0, null, null))
    assertEquals(TerminalSchedulePlan.DETACH, CallTerminalSchedule.plan(44_300, 0, null, null))
    assertEquals(TerminalSchedulePlan.DETACH, CallTerminalSchedule.plan(40_000, 3, null, null))
    // The server's lifetime counts from its own observation, never the device clock.
    val remaining = CallTerminalSchedule.serverRemainingMs(
      java.time.Instant.parse("2026-12-17T00:00:00Z"), java.time.Instant.parse("2026-12-17T00:00:30Z"), 4_000)
    // The instants are 30,000 ms apart and 4,000 ms are subtracted, leaving 26,000.
    assertEquals(26_000L, remaining)
    // With 0 ms, or with 700 ms (under the 750 ms wait), of server lifetime left, the next read
    // would arrive too late, so the plan detaches.
    assertEquals(TerminalSchedulePlan.DETACH, CallTerminalSchedule.plan(1_000, 0, null, 0))
    assertEquals(TerminalSchedulePlan.DETACH, CallTerminalSchedule.plan(1_000, 0, null, 700))
  }

  @Test
  fun ringstopParseAndMatch() {
    val payload = mapOf(
      "schema" to "prilabex.mobile.ringstop/2", "eventId" to audit, "roomId" to room.uppercase(),
      "notificationId" to audit, "inviteId" to audit.uppercase(), "recipientUserId" to user, "reason" to "remoteEnded",
    )
    // The v2 command matches even though the room and invite ids are uppercased, and the
    // remoteEnded reason maps to ROOM_CLOSED.
    val command = RingstopCommand.parse(payload)!!
    assertEquals(TerminalStopReason.ROOM_CLOSED, command.reason)
    assertTrue(command.matches(binding()))
    // The inviteId must name the bound issuance, so the room id in its place fails to match.
    assertTrue(!command.copy(inviteId = room).matches(binding()))
    // An unknown reason, an eventId different from the other id fields, or the v1 schema each make
    // the command parse fail.
    assertNull(RingstopCommand.parse(payload + ("reason" to "hungUp")))
    assertNull(RingstopCommand.parse(payload + ("eventId" to "ev-1")))
    assertNull(RingstopCommand.parse(payload + ("schema" to "prilabex.mobile.ringstop/1")))
    // The v1 schema that the command refuses is still read as a hint.
    val hint = RingstopHint.parse(payload + ("schema" to "prilabex.mobile.ringstop/1"))!!
    // Unlike the command, the hint compares case-sensitively.
    assertTrue(!hint.matches(binding()))
    assertTrue(hint.copy(roomId = room).matches(binding()))
  }
}
