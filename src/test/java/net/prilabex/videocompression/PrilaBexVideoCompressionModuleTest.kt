/*
 * Drives the PrilaBexVideoCompression module through the app harness as JavaScript would, and
 * checks that each promise settles exactly once. TestMediaProvider serves picked media whose bytes
 * are the file name followed by three fixed bytes. Picker results are fed back through the shadow
 * activity. In the tests that install it, ShadowTransformer stands in for the Media3 encoder: it
 * records the started job in static state that setUp partly resets, and each test completes that
 * job by hand. Progress polling and the five-minute compression timeout are driven by advancing
 * the main looper.
 */
package net.prilabex.videocompression

import android.app.Activity
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import androidx.media3.common.C
import androidx.media3.common.util.ListenerSet
import androidx.media3.transformer.Composition
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer
import expo.modules.kotlin.Promise
import java.io.File
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import net.prilabex.familiar.AppHarness
import net.prilabex.familiar.JsRejection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers

/** Serves picked media as the system's document provider would: name, size, type and bytes. */
class TestMediaProvider : ContentProvider() {
  override fun onCreate() = true
  /**
   * The content is the name plus three bytes, so "a.png" gives 5 + 3 = 8 bytes. The -1 reads back
   * as 255 once the module reports the bytes unsigned.
   */
  private fun bytes(uri: Uri) = uri.lastPathSegment!!.toByteArray() + byteArrayOf(-1, 0, 7)
  override fun getType(uri: Uri) = if (uri.lastPathSegment!!.endsWith(".mp4")) "video/mp4" else "image/png"
  override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?) =
    MatrixCursor(projection).apply { addRow(projection!!.map { if (it == "_size") bytes(uri).size.toLong() else uri.lastPathSegment }) }
  override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
    ParcelFileDescriptor.open(File.createTempFile("media", null).apply { writeBytes(bytes(uri)) }, ParcelFileDescriptor.MODE_READ_ONLY)
  override fun insert(uri: Uri, values: ContentValues?) = null
  override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
  override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}

/** Plays the encoder's part: start records the job, progress reads 45 %, completion is driven by the test. */
@Implements(Transformer::class)
class ShadowTransformer {
  @RealObject lateinit var real: Transformer

  @Implementation
  fun start(composition: Composition, path: String) {
    // Only the job is recorded; no encoding runs, so the output file exists only if a test writes
    // it.
    started = real; startedComposition = composition; outputPath = path
  }

  @Implementation
  fun getProgress(holder: ProgressHolder): Int = Transformer.PROGRESS_STATE_AVAILABLE.also { holder.progress = 45 }

  @Implementation
  fun cancel() { cancels++ }

  companion object {
    /**
     * These statics outlive each test, and setUp clears only started and cancels.
     */
    var started: Transformer? = null
    var startedComposition: Composition? = null
    var outputPath: String? = null
    var cancels = 0

    /**
     * Reaches the private listener set of the most recent Transformer and sends onCompleted with
     * 4,200 ms, which the module reports as durationSeconds 4.2.
     */
    fun complete() = ReflectionHelpers.getField<ListenerSet<Transformer.Listener>>(started, "listeners")
      .sendEvent(C.INDEX_UNSET) { it.onCompleted(startedComposition!!, ExportResult.Builder().setDurationMs(4_200).build()) }
  }
}

@RunWith(RobolectricTestRunner::class)
class PrilaBexVideoCompressionModuleTest {
  private val name = "PrilaBexVideoCompression"
  private lateinit var app: AppHarness
  private val context: Context get() = app.application
  private fun media(file: String) = "content://net.prilabex.test.media/$file"
  private fun grants(account: String) =
    context.getSharedPreferences("prilabex-media-grants", Context.MODE_PRIVATE).getStringSet(account, null)
  private fun persisted() = context.contentResolver.persistedUriPermissions.map { it.uri.toString() }.toSet()

  /** A promise that records every settle, so a test can see it settles exactly once. */
  private class Recorder : Promise {
    // Resolves are stored as ("resolve", value) and rejects as (code, message), so first is the
    // code and second the message. A later non-blocking poll returning null shows there was no
    // second settle.
    val settles = LinkedBlockingQueue<Pair<String, Any?>>()
    override fun resolve(value: Any?) { settles.add("resolve" to value) }
    override fun reject(code: String, message: String?, cause: Throwable?) { settles.add(code to message) }
    fun await(): Pair<String, Any?> {
      // Up to 2,000 rounds of idling the main looper and waiting 10 ms, about 20 seconds in all,
      // before it gives up.
      repeat(2_000) {
        shadowOf(Looper.getMainLooper()).idle()
        settles.poll(10, TimeUnit.MILLISECONDS)?.let { return it }
      }
      error("not settled")
    }
  }

  /**
   * Returns at once without waiting, so the caller can idle the looper or settle other calls
   * first.
   */
  private fun start(function: String, vararg args: Any?) = Recorder().also { app.host.call(name, function, args.toList(), it) }

  /** Idles the main looper until the module has opened the picker, and returns its intent. */
  private fun pickerIntent(): Intent {
    repeat(500) {
      shadowOf(Looper.getMainLooper()).idle()
      // Reading the next started activity consumes it, so a second pick in the same test finds its
      // own intent.
      shadowOf(app.activity).nextStartedActivityForResult?.let { return it.intent }
      Thread.sleep(10)
    }
    error("the picker never opened")
  }

  @Before
  fun setUp() {
    app = AppHarness.start()
    // Registers the provider under the authority that media() builds its URIs with.
    Robolectric.setupContentProvider(TestMediaProvider::class.java, "net.prilabex.test.media")
    ShadowTransformer.started = null
    ShadowTransformer.cancels = 0
  }

  @Test
  fun pickMediaGrantsAndReturnsAssetsAndRefusesASecondPick() {
    val pick = start("pickMedia", 3.0, "account-a")
    val intent = pickerIntent()
    // Either picker form passes: the system photo picker action, or a multi-select intent.
    assertTrue(intent.action == MediaStore.ACTION_PICK_IMAGES || intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
    // A second pick while the first is open is rejected with the message media_picker_busy, and
    // the first pick stays pending.
    assertEquals("media_picker_busy", start("pickMedia", 1.0, "account-a").await().second)

    val data = Intent().apply {
      clipData = ClipData.newRawUri(null, Uri.parse(media("a.png"))).apply { addItem(ClipData.Item(Uri.parse(media("b.mp4")))) }
    }
    shadowOf(app.activity).receiveResult(intent, Activity.RESULT_OK, data)
    val (outcome, value) = pick.await()
    assertEquals("resolve", outcome)
    val result = value as Map<*, *>
    assertEquals(false, result["canceled"])
    val assets = result["assets"] as List<Map<*, *>>
    assertEquals(listOf("a.png", "b.mp4"), assets.map { it["fileName"] })
    assertEquals(listOf("image", "video"), assets.map { it["type"] })
    assertEquals(listOf(media("a.png"), media("b.mp4")), assets.map { it["uri"] })
    // sizeBytes 8 is the five bytes of "a.png" plus three; headBytes lists those bytes unsigned.
    assertEquals(mapOf("sizeBytes" to 8L, "headBytes" to "a.png".map { it.code } + listOf(255, 0, 7)), assets[0]["nativeInspection"])
    assertEquals(setOf(media("a.png"), media("b.mp4")), grants("account-a"))
    // Each picked URI is both stored under the account and held as a persisted read permission.
    assertEquals(setOf(media("a.png"), media("b.mp4")), persisted())

    // A cancelled picker returns canceled with no assets, and the picker can open again.
    val again = start("pickMedia", 1.0, "account-a")
    val single = pickerIntent()
    shadowOf(app.activity).receiveResult(single, Activity.RESULT_CANCELED, null)
    assertEquals("resolve" to mapOf("canceled" to true, "assets" to emptyList<Any>()), again.await())
  }

  @Test
  fun aFullPruneWhileThePickerIsOpenRetiresThePick() {
    val pick = start("pickMedia", 1.0, "account-a")
    val intent = pickerIntent()
    // A null account with an empty keep list releases every grant, so the pick is rejected when
    // its result arrives.
    app.call(name, "pruneMediaGrants", null, emptyList<String>())
    shadowOf(app.activity).receiveResult(intent, Activity.RESULT_OK, Intent().setData(Uri.parse(media("a.png"))))
    assertEquals("media_account_retired", pick.await().second)
    assertNull(grants("account-a"))
    assertTrue(persisted().isEmpty())
  }

  @Test
  fun pruneKeepsOnlyTheListedUrisOfTheKeptAccountOrReleasesEverything() {
    val preferences = context.getSharedPreferences("prilabex-media-grants", Context.MODE_PRIVATE)
    val uris = listOf("a.png", "b.png", "c.png").map { media(it) }
    uris.forEach { context.contentResolver.takePersistableUriPermission(Uri.parse(it), Intent.FLAG_GRANT_READ_URI_PERMISSION) }
    preferences.edit().putStringSet("account-a", uris.take(2).toSet()).putStringSet("account-b", setOf(uris[2])).commit()

    // account-a keeps only a, because b is not listed, while account-b is not the kept account and
    // still holds c. The persisted permissions shrink to the URIs still held, a and c.
    app.call(name, "pruneMediaGrants", "account-a", listOf(uris[0], uris[2]))
    assertEquals(setOf(uris[0]), grants("account-a"))
    assertEquals(setOf(uris[2]), grants("account-b"))
    assertEquals(setOf(uris[0], uris[2]), persisted())

    app.call(name, "pruneMediaGrants", null, emptyList<String>())
    // After a full prune, both accounts are stored as empty sets rather than removed.
    assertEquals(emptySet<String>(), grants("account-a"))
    assertEquals(emptySet<String>(), grants("account-b"))
    assertTrue(persisted().isEmpty())
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  fun imagePreviewWritesTheImageInTheRequestedFormat() {
    val source = File(context.cacheDir, "source.png")
    // Native graphics mode is set on this test so that compress writes a real PNG.
    source.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    val preview = app.call(name, "imagePreview", Uri.fromFile(source).toString(), "jpeg") as Map<*, *>
    assertEquals(40, preview["width"])
    assertEquals(30, preview["height"])
    val written = File(Uri.parse(preview["uri"] as String).path!!)
    assertEquals(File(context.cacheDir, "prilabex-video-compression"), written.parentFile)
    // A written JPEG begins with the bytes FF D8.
    assertEquals(listOf(0xFF, 0xD8), written.readBytes().take(2).map { it.toInt() and 0xff })

    // The message carries ERR_UNEXPECTED, the code the runtime gives to an error that is not a
    // CodedException.
    val error = runCatching { app.call(name, "imagePreview", Uri.fromFile(source).toString(), "gif") }.exceptionOrNull() as JsRejection
    assertEquals("ERR_UNEXPECTED: image_preview_format_unsupported", error.message)
  }

  @Test
  fun inspectMediaAndProbe() {
    // 8 is the five bytes of "c.mp4" plus three.
    assertEquals(mapOf("sizeBytes" to 8L, "headBytes" to "c.mp4".map { it.code } + listOf(255, 0, 7)), app.call(name, "inspectMedia", media("c.mp4")))

    val video = Uri.parse(media("clip.mp4"))
    // The shadow metadata and tracks are keyed by this data source, so the module must open the
    // same URI for them to apply.
    val source = DataSource.toDataSource(context, video)
    mapOf(
      MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION to "90",
      MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH to "1920",
      MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT to "1080",
      MediaMetadataRetriever.METADATA_KEY_DURATION to "4500",
    ).forEach { (key, value) -> ShadowMediaMetadataRetriever.addMetadata(source, key, value) }
    ShadowMediaExtractor.addTrack(source, MediaFormat.createVideoFormat("video/avc", 1920, 1080), ByteArray(16))
    ShadowMediaExtractor.addTrack(source, MediaFormat.createAudioFormat("audio/mp4a-latm", 44_100, 2), ByteArray(16))
    // A rotation of 90 swaps the reported dimensions (1920 × 1080 becomes width 1080, height
    // 1920), and 4,500 ms becomes 4.5 seconds.
    assertEquals(
      mapOf("codec" to "video/avc", "audioCodec" to "audio/mp4a-latm", "width" to 1080.0, "height" to 1920.0, "duration" to 4.5),
      app.call(name, "probe", video.toString())
    )
  }

  @Test
  fun compressFailsOnceWhenTheEncoderCannotRun() {
    val compress = start("compress", media("clip.mp4"), mapOf("width" to 1280.0, "height" to 720.0), "job-1")
    // Without the shadow, the real Transformer is used, and this test expects it to fail with
    // video_encode_failed.
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals("video_encode_failed", compress.await().first)
    // Six minutes passes the five-minute timeout, so a leftover timer would show up here as a
    // second settle.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6))
    assertNull(compress.settles.poll())
    // No output or temporary file is left in the module's cache folder after the failure.
    assertTrue(File(context.cacheDir, "prilabex-video-compression").list()!!.isEmpty())
  }

  @Test
  @Config(shadows = [ShadowTransformer::class], instrumentedPackages = ["androidx.media3.transformer"])
  fun compressRefusesBadSizesReportsProgressResolvesOnceAndTimesOut() {
    // A square over 720 is refused before any transformer starts.
    val square = start("compress", media("clip.mp4"), mapOf("width" to 1280.0, "height" to 1280.0), "job-0")
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals("video_encode_failed", square.await().first)
    assertNull(ShadowTransformer.started)

    val size = mapOf("width" to 1280.0, "height" to 720.0)
    val compress = start("compress", media("clip.mp4"), size, "job-1")
    // One second of looper time lets the module poll progress at least once.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    assertTrue(app.events.any { it.first == name && it.second == "onProgress" && it.third == mapOf("jobId" to "job-1", "progress" to 0.45) })
    // Writing 10 bytes to the output path gives the sizeBytes of 10 in the resolved result.
    File(ShadowTransformer.outputPath!!).writeBytes(ByteArray(10))
    ShadowTransformer.complete()
    assertEquals(
      "resolve" to mapOf("uri" to Uri.fromFile(File(ShadowTransformer.outputPath!!)).toString(), "sizeBytes" to 10L, "durationSeconds" to 4.2),
      compress.await()
    )
    // A timeout still pending after completion would settle the promise a second time.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6))
    assertNull(compress.settles.poll())

    // A job that never finishes is cancelled and rejected at five minutes; a late completion is ignored.
    val stuck = start("compress", media("clip.mp4"), size, "job-2")
    // Just under the 300-second limit, the job is still pending.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(299))
    assertNull(stuck.settles.poll())
    // The output exists before the timeout, so its absence at the end shows the timeout removed
    // it.
    File(ShadowTransformer.outputPath!!).writeBytes(ByteArray(10))
    // Two more seconds crosses 300 seconds.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    assertEquals("video_encode_timeout", stuck.await().first)
    ShadowTransformer.complete()
    assertNull(stuck.settles.poll())
    // Only the stuck job was cancelled, because job-1 completed normally.
    assertEquals(1, ShadowTransformer.cancels)
    assertFalse(File(ShadowTransformer.outputPath!!).exists())
  }

  @Test
  @Config(shadows = [ShadowTransformer::class], instrumentedPackages = ["androidx.media3.transformer"])
  fun cancelSettlesARunningJobOnceAndIsRememberedBeforeStart() {
    val size = mapOf("width" to 640.0, "height" to 360.0)
    val running = start("compress", media("clip.mp4"), size, "job-1")
    shadowOf(Looper.getMainLooper()).idle()
    app.call(name, "cancel", "job-1")
    assertEquals("video_cancelled", running.await().first)
    ShadowTransformer.complete()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6))
    assertNull(running.settles.poll())
    assertEquals(1, ShadowTransformer.cancels)

    // A cancel that arrives first refuses the job without starting it, once.
    ShadowTransformer.started = null
    app.call(name, "cancel", "job-2")
    val early = start("compress", media("clip.mp4"), size, "job-2")
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals("video_cancelled", early.await().first)
    assertNull(ShadowTransformer.started)
    // The remembered cancel is used up by the refused job, so the same id starts normally the next
    // time.
    start("compress", media("clip.mp4"), size, "job-2")
    shadowOf(Looper.getMainLooper()).idle()
    assertTrue(ShadowTransformer.started != null)
  }
}
