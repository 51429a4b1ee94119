/*
 * Drives the call module end to end under Robolectric. Tests call module functions through the app
 * harness as JavaScript would, deliver pushes to the messaging service, and check the onCallEnded
 * and token events the harness records. A loopback HTTPS server answers terminal reads from a
 * queue of replies and logs each request's path and Authorization header. The default TLS socket
 * factory is swapped for the test client factory and restored afterwards. tearDown ends every
 * leftover session, so the shared CallManager and CallStore start empty for the next test.
 */
package expo.modules.callkittelecom

import android.content.Context
import android.os.Bundle
import android.os.Looper
import android.os.PowerManager
import com.google.firebase.messaging.RemoteMessage
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import expo.modules.callkittelecom.managers.CallManager
import expo.modules.callkittelecom.models.CallEndedReason
import expo.modules.callkittelecom.models.CallSessionStatus
import expo.modules.callkittelecom.services.CallKitTelecomMessagingService
import expo.modules.callkittelecom.services.CallLivenessService
import expo.modules.callkittelecom.store.CallStore
import expo.modules.callkittelecom.terminal.CallTerminalProtocol
import expo.modules.callkittelecom.terminal.HttpUrlCallTerminalTransport
import expo.modules.callkittelecom.terminal.TerminalStopReason
import expo.modules.callkittelecom.terminal.TerminalTransportResult
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocketFactory
import net.prilabex.familiar.AppHarness
import net.prilabex.familiar.TestTls
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 19-22, run from the module as JavaScript calls it and from the push service. */
@RunWith(RobolectricTestRunner::class)
class CallKitTelecomJobsTest {
  private val module = "ExpoCallKitTelecom"
  private val room = "11111111-1111-4111-8111-111111111111"
  private val user = "22222222-2222-4222-8222-222222222222"
  private val audit = "33333333-3333-4333-8333-333333333333"
  /**
   * This issuance block is echoed in every state body; metadata() overrides its roomId and auditId
   * per ring.
   */
  private val issuance = mapOf(
    "schema" to CallTerminalProtocol.ISSUANCE_SCHEMA, "kind" to "huddle_invitation", "roomId" to room,
    "recipientUserId" to user, "auditId" to audit, "issuedAt" to "2026-12-17T00:00:00Z",
  )

  private class Reply(val code: Int, val body: String = "", val headers: Map<String, String> = emptyMap())

  private lateinit var app: AppHarness
  private lateinit var server: HttpsServer
  private lateinit var origin: String
  private lateinit var savedFactory: SSLSocketFactory
  /**
   * Replies are served in order, and the last one repeats once it is the only one left.
   */
  private val replies = ArrayDeque<Reply>()
  /**
   * A copy-on-write list, because the server thread appends while the test thread reads.
   */
  private val requests = CopyOnWriteArrayList<Pair<String, String?>>()

  /**
   * terminalRead supplies the capability sent as "CallTerminal cap-1"; the metadata in onCallEnded
   * comes back without terminalRead.
   */
  private fun metadata(roomId: String = room, auditId: String = audit) = mapOf(
    "kind" to "huddle", "roomId" to roomId, "recipientUserId" to user, "title" to "Standup",
    "issuance" to issuance + mapOf("roomId" to roomId, "auditId" to auditId),
    "terminalRead" to mapOf(
      "schema" to CallTerminalProtocol.READ_SCHEMA, "capability" to "cap-1", "expiresAt" to "2026-12-17T00:01:00Z",
    ),
  )

  /**
   * By default the body matches ring ev-1; tests change eventId or observedAt to build a mismatch.
   */
  private fun state(state: String, eventId: String = "ev-1", observedAt: String = "2026-12-17T00:00:05Z") =
    org.json.JSONObject(mapOf(
      "schema" to CallTerminalProtocol.STATE_SCHEMA, "eventId" to eventId, "roomId" to room, "recipientUserId" to user,
      "observedAt" to observedAt, "state" to state, "issuance" to org.json.JSONObject(issuance),
    )).toString()

  @Before
  fun setUp() {
    savedFactory = HttpsURLConnection.getDefaultSSLSocketFactory()
    // HttpsURLConnection clients in this process now accept the test server's certificate.
    HttpsURLConnection.setDefaultSSLSocketFactory(tls.clientFactory)
    // Port 0 lets the system pick a free port, and the origin below uses localhost, the name the
    // TLS helper is built for.
    server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    server.httpsConfigurator = HttpsConfigurator(tls.server)
    server.createContext("/") { exchange ->
      requests += exchange.requestURI.rawPath to exchange.requestHeaders.getFirst("Authorization")
      // With a queue of [A, B], the requests get A, B, B and so on; an empty queue throws on
      // first().
      val reply = synchronized(replies) { if (replies.size > 1) replies.removeFirst() else replies.first() }
      reply.headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
      val bytes = reply.body.toByteArray()
      // A length of -1 tells HttpExchange to send no body.
      exchange.sendResponseHeaders(reply.code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
      exchange.responseBody.use { it.write(bytes) }
    }
    server.start()
    origin = "https://localhost:${server.address.port}"
    app = AppHarness.start()
  }

  @After
  fun tearDown() {
    // Ending through the manager also detaches reads and retires leases, not just store entries.
    CallStore.allSessions().forEach { CallManager.shared.reportCallEnded(it.id, CallEndedReason.FAILED) }
    server.stop(0)
    HttpsURLConnection.setDefaultSSLSocketFactory(savedFactory)
  }

  private fun ended() = app.events.filter { it.second == "onCallEnded" }.map { it.third!! }

  /** Runs the main looper (advancing its clock by [stepMs]) until [done], for real reads to land. */
  private fun await(stepMs: Long = 100, done: () -> Boolean) {
    // The deadline uses wall-clock time while Robolectric's clock moves by stepMs; the short sleep
    // lets server and IO threads run.
    val deadline = System.currentTimeMillis() + 10_000
    while (!done()) {
      check(System.currentTimeMillis() < deadline) { "timed out" }
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
      Thread.sleep(5)
    }
  }

  private fun push(vararg data: Pair<String, String>) {
    // Each push gets a fresh service instance, the way the system delivers messages.
    val service = Robolectric.buildService(CallKitTelecomMessagingService::class.java).create().get()
    service.onMessageReceived(RemoteMessage(Bundle().apply { data.forEach { (k, v) -> putString(k, v) } }))
  }

  /**
   * Every id field is the audit id, and by default the room matches the rings; passing another
   * room makes a push that matches no ring.
   */
  private fun ringstop(schema: String, roomId: String = room, reason: String = "answeredElsewhere") = arrayOf(
    "schema" to schema, "eventId" to audit, "roomId" to roomId, "notificationId" to audit, "inviteId" to audit,
    "recipientUserId" to user, "reason" to reason,
  )

  @Test
  fun terminalReadEndsTheRingOnAMatchingStop() {
    // One "answered" state for ev-1 should end the ring as answeredElsewhere.
    replies += Reply(200, state("answered"))
    val id = UUID.randomUUID().toString()
    app.call(module, "reportIncomingCall", id, "ev-1", metadata(), origin)
    await { ended().isNotEmpty() }
    assertEquals(
      listOf(mapOf("callId" to id, "reason" to "answeredElsewhere", "metadata" to metadata() - "terminalRead")),
      ended(),
    )
    assertEquals("/api/internal-os/mobile/huddles/$room/call-terminal" to "CallTerminal cap-1", requests.first())
    assertNull(CallStore.session(UUID.fromString(id)))
  }

  @Test
  fun mismatchedOrUnvalidatedBodiesChangeNothingAndA401EndsPolling() {
    // The first three bodies have the wrong event id, a malformed observedAt and a duplicate key,
    // and none of them may change the ring; the 401 must end the polling.
    replies += listOf(
      Reply(200, state("answered", eventId = "ev-2")),
      Reply(200, state("room-closed", observedAt = "2026-12-17 00:00:05Z")),
      Reply(200, """{"a":1,"a":2}"""),
      Reply(401),
    )
    val id = UUID.randomUUID()
    app.call(module, "reportIncomingCall", id.toString(), "ev-1", metadata(), origin)
    await { requests.size == 4 && CallManager.shared.terminalChannel.activeReadCount == 0 }
    // Five more simulated seconds with no fifth request show that polling has stopped.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
    Thread.sleep(200)
    assertEquals(4, requests.size)
    assertEquals(CallSessionStatus.RINGING, CallStore.session(id)?.status)
    assertTrue(ended().isEmpty())
  }

  @Test
  fun ringstopCommandEndsEveryMatchingRingAndNoOther() {
    // b differs only in event id and still ends; other differs in audit id and keeps ringing;
    // connected is no longer ringing, so it is untouched.
    val (a, b, other, connected) = List(4) { UUID.randomUUID().toString() }
    app.call(module, "reportIncomingCall", a, "ev-1", metadata(), null)
    app.call(module, "reportIncomingCall", b, "ev-9", metadata(), null)
    app.call(module, "reportIncomingCall", other, "ev-1", metadata(auditId = room), null)
    app.call(module, "reportIncomingCall", connected, "ev-1", metadata(), null)
    app.call(module, "reportCallConnected", connected)
    push(*ringstop("prilabex.mobile.ringstop/2", reason = "declinedElsewhere"))
    assertEquals(setOf(a, b), ended().map { it["callId"] }.toSet())
    assertTrue(ended().all { it["reason"] == "declinedElsewhere" })
    assertEquals(CallSessionStatus.RINGING, CallStore.session(UUID.fromString(other))?.status)
    assertEquals(CallSessionStatus.CONNECTED, CallStore.session(UUID.fromString(connected))?.status)
    // The host stops only a ring that is still ringing under the very same binding.
    val stop = CallManager.shared::stopIfStillExactRing
    val bound = CallStore.session(UUID.fromString(connected))!!.binding!!
    // connected's binding fails because that session is connected, and other fails with a binding
    // that is not its own; with its own binding, ROOM_CLOSED ends it as remoteEnded.
    assertEquals(false, stop(UUID.fromString(connected), bound, TerminalStopReason.ROOM_CLOSED))
    assertEquals(false, stop(UUID.fromString(other), bound, TerminalStopReason.ROOM_CLOSED))
    assertEquals(true, stop(UUID.fromString(other), CallStore.session(UUID.fromString(other))!!.binding!!, TerminalStopReason.ROOM_CLOSED))
    assertEquals(mapOf("callId" to other, "reason" to "remoteEnded"), ended().last() - "metadata")
  }

  @Test
  fun ringstopHintMakesExactlyOneExtraRead() {
    // A "ringing" state keeps the ring alive, so every read repeats the same answer.
    replies += Reply(200, state("ringing"))
    val id = UUID.randomUUID().toString()
    app.call(module, "reportIncomingCall", id, "ev-1", metadata(), origin)
    // The main looper's clock stands still, so the poll's own 750 ms wait never passes here.
    await(stepMs = 0) { requests.size == 1 }
    // The hint for another room causes no read; the matching hint causes one, and a further
    // matching hint adds none, so the count stays at two.
    push(*ringstop("prilabex.mobile.ringstop/1", roomId = audit))
    push(*ringstop("prilabex.mobile.ringstop/1"))
    await(stepMs = 0) { requests.size == 2 }
    push(*ringstop("prilabex.mobile.ringstop/1"))
    // Idling the looper with its clock standing still gives any stray read a chance to appear.
    repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
    assertEquals(2, requests.size)
    assertEquals(CallSessionStatus.RINGING, CallStore.session(UUID.fromString(id))?.status)
  }

  @Test
  fun connectedCallsMustBeConfirmed() {
    val (a, b, c) = List(3) { UUID.randomUUID().toString() }
    val shadowApp = shadowOf(app.application)
    for (id in listOf(a, b, c)) {
      // Metadata with only a kind yields no terminal binding, so these rings start no read.
      app.call(module, "reportIncomingCall", id, "ev-$id", mapOf("kind" to "direct"), null)
      app.call(module, "reportCallConnected", id)
    }
    // The host runs the service the app asked for, with each start it sent.
    val starts = generateSequence { shadowApp.nextStartedService }
      .filter { it.component?.className == CallLivenessService::class.java.name }.toList()
    // The service is started with the first intent, and the later ones arrive as further start
    // commands with rising start ids.
    val controller = Robolectric.buildService(CallLivenessService::class.java, starts[0]).create().startCommand(0, 1)
    starts.drop(1).forEachIndexed { i, intent -> controller.get().onStartCommand(intent, 0, i + 2) }
    val looper = shadowOf(Looper.getMainLooper())
    looper.idleFor(Duration.ofSeconds(60))
    assertEquals(true, app.call(module, "confirmCall", b))
    assertEquals(true, app.call(module, "confirmCall", c))
    // After 91 simulated seconds, only a, never confirmed, has ended as failed, and confirming it
    // now returns false.
    looper.idleFor(Duration.ofSeconds(31))
    assertEquals(listOf(mapOf("callId" to a, "reason" to "failed", "metadata" to mapOf("kind" to "direct"))), ended())
    assertEquals(false, app.call(module, "confirmCall", a))
    // Reconciling with b named as confirmed ends c, the other connected call, and keeps b
    // connected.
    app.call(module, "reconcileCalls", b)
    assertEquals(listOf(a, c), ended().map { it["callId"] })
    assertEquals(CallSessionStatus.CONNECTED, CallStore.session(UUID.fromString(b))?.status)
    // Doze ends the calls the service still owns.
    shadowOf(app.application.getSystemService(Context.POWER_SERVICE) as PowerManager).setIsDeviceIdleMode(true)
    looper.idle()
    assertEquals(listOf(a, c, b), ended().map { it["callId"] })
    controller.destroy()
  }

  @Test
  fun voipTokenChangesAreEmittedOnce() {
    val service = Robolectric.buildService(CallKitTelecomMessagingService::class.java).create().get()
    // The same token twice yields one event; clearing it yields a second event with a null token.
    service.onNewToken("tok-1")
    service.onNewToken("tok-1")
    assertEquals("tok-1", app.call(module, "getVoIPPushToken"))
    // Firebase is not configured here, so registering clears the token.
    app.call(module, "registerVoIPPush")
    assertNull(app.call(module, "getVoIPPushToken"))
    assertEquals(
      listOf(mapOf("token" to "tok-1", "type" to "FCM"), mapOf("token" to null, "type" to "FCM")),
      app.events.filter { it.second == "onVoIPPushTokenUpdated" }.map { it.third },
    )
  }

  @Test
  fun transportRules() {
    val transport = HttpUrlCallTerminalTransport()
    fun read(reply: Reply, base: String = origin): TerminalTransportResult {
      synchronized(replies) { replies.clear(); replies += reply }
      return transport.read(base, "/p", "CallTerminal cap-1", 3000)
    }
    // 403 retires the authorization. Retry-After 3 becomes 3000 ms, and a non-numeric value
    // becomes 1000 ms. A 302 is not followed, and a body over 8200 characters fails. {"a":1} comes
    // back with the value as the string "1".
    assertEquals(TerminalTransportResult.AuthorizationRetired, read(Reply(403)))
    assertEquals(TerminalTransportResult.Throttled(3_000), read(Reply(429, headers = mapOf("Retry-After" to "3"))))
    assertEquals(TerminalTransportResult.Throttled(1_000), read(Reply(429, headers = mapOf("Retry-After" to "soon"))))
    assertEquals(TerminalTransportResult.TransportFailure, read(Reply(302, headers = mapOf("Location" to "$origin/x"))))
    assertEquals(TerminalTransportResult.TransportFailure, read(Reply(200, """{"a":"${"x".repeat(8200)}"}""")))
    assertEquals(TerminalTransportResult.Body(mapOf("a" to "1")), read(Reply(200, """{"a":1}""")))
    val sent = requests.size
    // A plain http base fails before any request reaches the server, so the request count does not
    // change.
    assertEquals(TerminalTransportResult.TransportFailure, read(Reply(200, "{}"), origin.replace("https", "http")))
    assertEquals(sent, requests.size)
  }

  companion object {
    /**
     * Lazy and in the companion, so one TLS setup serves every test in the class.
     */
    private val tls by lazy { TestTls("localhost") }
  }
}
