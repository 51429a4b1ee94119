/*
 * Drives the PrilaBexSelfUpdate module end to end under Robolectric through AppHarness. A local
 * HTTPS server plays the update origin on loopback port 443 and serves a random 1,500,000-byte APK
 * whose SHA-256 appears in both the download path and the expected target file name. setUp makes
 * the package manager report the installed app and that target archive with the same single
 * signer, and the archive with version code 2. Module state is read from call results and from
 * recorded onStateChange events, which awaitEvent polls while pumping the main looper. The
 * CommittedSession shadow keeps the installer's status receiver in the companion so that report
 * can feed install outcomes back.
 */
package net.prilabex.selfupdate

import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Build
import android.os.Looper
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocketFactory
import kotlin.random.Random
import net.prilabex.familiar.AppHarness
import net.prilabex.familiar.TestTls
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageInstaller
import org.robolectric.shadows.ShadowSigningInfo
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers

/**
 * The Config line makes every PackageInstaller.Session commit in these tests go through
 * CommittedSession instead of a real install.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SelfUpdateModuleTest.CommittedSession::class])
class SelfUpdateModuleTest {
  /** Plays the installer: a committed session is sealed and its status is reported later by the test. */
  @Implements(PackageInstaller.Session::class)
  class CommittedSession : ShadowPackageInstaller.ShadowSession() {
    /**
     * Seals the session info found by this session's id, which is what the isSealed assertion
     * after install observes. It stores the receiver in the companion's committed field, where
     * report picks it up; nothing is installed.
     */
    @Implementation
    override fun commit(statusReceiver: IntentSender) {
      // The session id is private to the shadowed session, so it is read by reflection.
      val id = ReflectionHelpers.getField<Int>(this, "sessionId")
      RuntimeEnvironment.getApplication().packageManager.packageInstaller.getSessionInfo(id)!!.sealed = true
      committed = statusReceiver
    }
  }

  private lateinit var app: AppHarness
  private lateinit var ctx: Context
  private var server: HttpsServer? = null
  /**
   * This is the process-wide default factory from before serve replaced it, restored in tearDown.
   * It stays null when serve never ran, so nothing is restored then.
   */
  private var defaultFactory: SSLSocketFactory? = null
  /**
   * Holds the Range header of each request in arrival order, with null when the header is absent.
   * It is appended from server threads, hence the synchronized block in the handler.
   */
  private val ranges = mutableListOf<String?>()
  /**
   * While non-null, the handler sends 700,000 bytes, then blocks until the latch opens. It is
   * volatile because it is set on the test thread and read on server threads.
   */
  @Volatile private var stall: CountDownLatch? = null
  /**
   * The expected location of the verified download: version 2 and the first 12 hex digits of the
   * digest.
   */
  private val target get() = File(ctx.noBackupFilesDir, "verified-self-updates/update-2-${sha.take(12)}.apk")

  @Before
  fun setUp() {
    app = AppHarness.start()
    ctx = app.application
    // Robolectric reads no APK signers: the package manager's part is played here (int-flags path).
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 32)
    val pm = shadowOf(ctx.packageManager)
    // The installed app and the downloaded archive both get signedBy(1), so their signers are
    // equal.
    pm.getInternalMutablePackageInfo(ctx.packageName).signingInfo = signedBy(1)
    // Registered at the exact target path, so reading the downloaded file reports this package,
    // version 2 and the same signer.
    pm.setPackageArchiveInfo(target.absolutePath, PackageInfo().apply {
      packageName = ctx.packageName
      longVersionCode = 2
      signingInfo = signedBy(1)
    })
  }

  @After
  fun tearDown() {
    // Stopping with zero delay releases port 443 before the next test's serve binds it again.
    server?.stop(0)
    defaultFactory?.let { HttpsURLConnection.setDefaultSSLSocketFactory(it) }
    shadowOf(ctx.packageManager).setCanRequestPackageInstalls(false)
    // The companion outlives each test instance, so a receiver left here would leak into the next
    // test.
    committed = null
  }

  /**
   * Builds a SigningInfo through Robolectric whose only signature is the given bytes.
   */
  private fun signedBy(vararg key: Byte) = Shadow.newInstanceOf(SigningInfo::class.java).also {
    (Shadow.extract(it) as ShadowSigningInfo).setSignatures(arrayOf(Signature(key)))
  }

  /**
   * The update descriptor handed to startDownload, with numbers as Double. By default the etag is
   * the quoted digest with a sha256- prefix; identityFailingACheckEndsInvalid passes another etag
   * so that the check fails.
   */
  private fun identity(etag: String = "\"sha256-$sha\"") = mapOf(
    "edition" to "familiar", "trustedOrigin" to "https://updates.vendor.example",
    "packageId" to "net.prilabex.familiar", "versionName" to "2.0.0", "versionCode" to 2.0,
    "sizeBytes" to apk.size.toDouble(), "sha256" to sha, "etag" to etag,
    "downloadUrl" to "https://updates.vendor.example$path",
  )

  /**
   * The cast result is null when the module returns nothing, as the second consumeUpdatedNotice
   * call shows.
   */
  @Suppress("UNCHECKED_CAST")
  private fun call(function: String, vararg args: Any?) =
    app.call("PrilaBexSelfUpdate", function, *args) as Map<String, Any?>?

  private fun phases() = synchronized(app.events) {
    // Keeps only state-change payloads, in emission order; the !! assumes each such event carries
    // one.
    app.events.filter { it.first == "PrilaBexSelfUpdate" && it.second == "onStateChange" }.map { it.third!! }
  }

  /**
   * Polls every 5 ms for up to 20 seconds, idling the main looper each round so posted events get
   * delivered. On timeout, check fails with the phases seen so far.
   */
  private fun awaitEvent(test: (List<Map<String, Any?>>) -> Boolean) {
    val deadline = System.currentTimeMillis() + 20_000
    while (!test(phases())) {
      check(System.currentTimeMillis() < deadline) { "events: ${phases().map { it["phase"] }}" }
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(5)
    }
  }

  /** Serves the APK as the trusted origin on this machine's loopback, port 443, with ranges. */
  private fun serve() {
    // TestTls's client factory lets HttpsURLConnection accept the test certificate for
    // updates.vendor.example.
    defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory()
    HttpsURLConnection.setDefaultSSLSocketFactory(tls.clientFactory)
    val deadline = System.currentTimeMillis() + 60_000
    this.server = generateSequence {
      try { HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0) }
      catch (busy: BindException) { check(System.currentTimeMillis() < deadline); Thread.sleep(500); null }
    }.first().apply {
      httpsConfigurator = HttpsConfigurator(tls.server)
      // A cached pool gives each exchange its own thread, so a stalled response does not hold up
      // another request.
      executor = Executors.newCachedThreadPool()
      createContext(path) { exchange ->
        val range = exchange.requestHeaders.getFirst("Range")
        synchronized(ranges) { ranges += range }
        // A header such as bytes=700000- yields 700000, and a missing header yields 0. Only the
        // open-ended form is parsed.
        val from = range?.removePrefix("bytes=")?.removeSuffix("-")?.toInt() ?: 0
        exchange.responseHeaders.add("Content-Type", "application/vnd.android.package-archive")
        if (from > 0) exchange.responseHeaders.add("Content-Range", "bytes $from-${apk.size - 1}/${apk.size}")
        // For from = 700000 the reply is 206 with Content-Range bytes 700000-1499999/1500000 and a
        // length of 800000. Without a range it is a full 200.
        exchange.sendResponseHeaders(if (from > 0) 206 else 200, (apk.size - from).toLong())
        // Write failures, such as the client closing its connection after a cancel, are swallowed
        // so the handler thread ends quietly.
        runCatching {
          exchange.responseBody.use { out ->
            val held = stall?.let { 700_000 } ?: 0
            out.write(apk, from, held)
            out.flush()
            stall?.await(10, TimeUnit.SECONDS)
            out.write(apk, from + held, apk.size - from - held)
          }
        }
      }
      start()
    }
  }

  @Test
  fun downloadIsCancelledThenResumedWithARangeAndVerified() {
    serve()
    stall = CountDownLatch(1)
    assertEquals("downloading", call("startDownload", identity())!!["phase"])
    // Waits until a progress event shows that part of the first chunk has arrived.
    awaitEvent { events -> events.any { it["phase"] == "downloading" && (it["bytesDownloaded"] as Long) > 0 } }
    // cancel answers cancelled at once; the second cancelled event comes when the worker stops.
    assertEquals("cancelled", call("cancel")!!["phase"])
    // Releasing the latch lets the server send the rest, so the worker's blocked read returns and
    // it sees the cancel.
    stall!!.countDown()
    // The worker stops at its next read and keeps the partial file.
    awaitEvent { events -> events.count { it["phase"] == "cancelled" } == 2 }
    Thread.sleep(200)
    val partial = target.length()
    // The partial file holds some but not all of the APK.
    assertTrue(partial in 1 until apk.size)

    // With no stall the second response is sent in one go.
    stall = null
    call("startDownload", identity())
    awaitEvent { events -> events.last()["phase"] == "verified" }
    // The first request had no Range header; the second resumes exactly from the kept partial
    // length.
    assertEquals(listOf(null, "bytes=$partial-"), ranges)
    assertArrayEquals(apk, target.readBytes())
    // bytesDownloaded counts the whole file, not just the bytes of the resumed request.
    assertEquals(apk.size.toLong(), call("state")!!["bytesDownloaded"])
  }

  @Test
  fun identityFailingACheckEndsInvalid() {
    // The etag's digest differs from sha256, so the identity is refused before any download,
    // synchronously.
    val state = call("startDownload", identity(etag = "\"sha256-other\""))!!
    assertEquals("error", state["phase"])
    assertEquals("invalid_update_identity", state["error"])
    // The detail is the message of a failed Kotlin require.
    assertEquals("IllegalArgumentException: Failed requirement.", state["errorDetail"])
    assertNull(state["targetVersionCode"])
  }

  @Test
  fun stateAfterARestartRecoversAnInterruptedDownload() {
    // Writes the stored identity straight into the module's preferences, as a previous process
    // would have left it mid-download. Double values become Long, the rest String, and commit
    // writes synchronously.
    val prefs = ctx.getSharedPreferences("prilabex_self_update", Context.MODE_PRIVATE).edit()
    identity().forEach { (key, value) ->
      if (value is Double) prefs.putLong(key, value.toLong()) else prefs.putString(key, value as String)
    }
    prefs.putString("phase", "downloading").commit()
    // With no worker alive, the stored downloading phase comes back as cancelled, while the target
    // version stays known.
    val state = call("state")!!
    assertEquals("cancelled", state["phase"])
    assertEquals("download_interrupted", state["error"])
    assertEquals(2L, state["targetVersionCode"])
  }

  private fun report(status: Int, extras: Intent = Intent()) {
    // Delivers an installer result through the saved receiver, adding EXTRA_STATUS to the given
    // extras. Idling afterwards lets the main-thread receiver run before the next assertion.
    committed!!.sendIntent(ctx, 0, extras.putExtra(PackageInstaller.EXTRA_STATUS, status), null, null)
    shadowOf(Looper.getMainLooper()).idle()
  }

  @Test
  fun installCommitsASessionAndTheStatusMovesThePhase() {
    serve()
    call("startDownload", identity())
    awaitEvent { events -> events.last()["phase"] == "verified" }
    // Install permission is granted only here, after verification.
    shadowOf(ctx.packageManager).setCanRequestPackageInstalls(true)
    assertEquals("installing", call("install")!!["phase"])
    // The shadow's commit sealed the one session that install created.
    assertTrue(ctx.packageManager.packageInstaller.mySessions.single().isSealed)

    // The confirmation intent travels in EXTRA_INTENT; resumeConfirmation(true) starts it as an
    // activity.
    report(PackageInstaller.STATUS_PENDING_USER_ACTION, Intent().putExtra(Intent.EXTRA_INTENT, Intent("confirm")))
    assertEquals("install_confirmation_required", call("state")!!["error"])
    assertEquals("launched", call("resumeConfirmation", true)!!["confirmation"])
    assertEquals("confirm", shadowOf(app.application).nextStartedActivity.action)

    // STATUS_FAILURE_ABORTED is status 3; the detail keeps only the INSTALL_FAILED_ token and
    // drops the text after it. The phase returns to verified, so install can run again.
    report(PackageInstaller.STATUS_FAILURE_ABORTED, Intent().putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_ABORTED: no"))
    val aborted = call("state")!!
    assertEquals(listOf("verified", "install_cancelled", "Android status=3; INSTALL_FAILED_ABORTED"),
      listOf(aborted["phase"], aborted["error"], aborted["errorDetail"]))

    assertEquals("installing", call("install")!!["phase"])
    // The host replaces the package, then reports success to the new version.
    shadowOf(ctx.packageManager).getInternalMutablePackageInfo(ctx.packageName).apply {
      longVersionCode = 2
      versionName = "2.0.0"
    }
    report(PackageInstaller.STATUS_SUCCESS)
    val done = call("state")!!
    // After success the verified file is deleted, and the updated notice can be consumed exactly
    // once.
    assertEquals(PackageInstaller.STATUS_SUCCESS, done["installStatus"])
    assertEquals("completed", done["phase"])
    assertFalse(target.exists())
    assertEquals(mapOf("versionName" to "2.0.0", "versionCode" to 2L), call("consumeUpdatedNotice"))
    assertNull(call("consumeUpdatedNotice"))
  }

  companion object {
    /**
     * Lives in the companion because the shadow cannot reach the test instance.
     */
    @Volatile var committed: IntentSender? = null
    /**
     * A fixed seed gives the same bytes, and so the same digest and path, on every run.
     */
    private val apk = Random(7).nextBytes(1_500_000)
    /**
     * The digest as lowercase hex, two digits per byte.
     */
    private val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
    private val path = "/download/mobile/android/builds/familiar-2-$sha.apk"

    /**
     * Created on first use and then shared by every test in the class.
     */
    private val tls by lazy { TestTls("updates.vendor.example") }
  }
}
