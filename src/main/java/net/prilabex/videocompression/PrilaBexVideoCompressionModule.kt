/*
 * Exposes to JavaScript media picking, per-account read-grant bookkeeping, file inspection, video
 * probing and H.264/AAC video compression. A pick launches the activity contract, takes a
 * persistable read permission for each returned URI, records it under the account in shared
 * preferences, and returns one map per asset with its first bytes. pruneMediaGrants releases those
 * permissions again, and a grants epoch counter lets a pick that is still in flight notice that
 * all accounts were retired meanwhile, with grantsLock serialising the preference
 * read-modify-writes. Compression runs a Media3 Transformer on the main queue, registers a cancel
 * closure under the job id, polls progress every 300 ms and settles its promise exactly once
 * through a shared finished flag, with a five-minute timeout.
 */
package net.prilabex.videocompression

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import android.util.Log

import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.effect.Presentation
import androidx.media3.transformer.AudioEncoderSettings
import androidx.media3.transformer.Composition
import androidx.media3.transformer.DefaultEncoderFactory
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.EditedMediaItemSequence
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer
import androidx.media3.transformer.VideoEncoderSettings

import expo.modules.kotlin.Promise
import expo.modules.kotlin.activityresult.AppContextActivityResultLauncher
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.io.File
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong

class PrilaBexVideoCompressionModule : Module() {
  /**
   * Assigned in RegisterActivityContracts; pickMedia suspends on its launch until the picker
   * returns URI strings.
   */
  internal lateinit var mediaPicker: AppContextActivityResultLauncher<MediaPickInput, List<String>>
  /**
   * Allows one picker at a time; pickMedia resets it in a finally block, so a launch that throws
   * still frees the picker.
   */
  internal var pickerOpen = false
  /**
   * Monitor around every read-modify-write of the grant preferences, shared by mediaAssets and
   * pruneMediaGrants.
   */
  internal val grantsLock = Any()
  // Bumped whenever all grants are retired, so in-flight picks for an old account are rejected.
  internal val grantsEpoch = AtomicLong(0L)
  /**
   * Job id to cancel closure; an entry exists only from transformer start until the job settles,
   * and only the main-queue functions cancel and compress touch it.
   */
  internal val jobs = mutableMapOf<String, () -> Unit>()
  /**
   * Ids cancelled before compress registered them; compress consumes each id once.
   */
  private val cancelled = mutableSetOf<String>()

  override fun definition() = ModuleDefinition {
    Name("PrilaBexVideoCompression")
    Events("onProgress")

    RegisterActivityContracts {
      // The callback is empty because the result arrives through the suspending launch call in
      // pickMedia.
      mediaPicker = registerForActivityResult(MediaPickContract()) { _, _ -> }
    }

    AsyncFunction("pickMedia") Coroutine { limit: Int, accountId: String ->
      check(!pickerOpen) { "media_picker_busy" }
      // Captured before the picker opens, so a prune of all accounts while the picker UI is
      // showing makes mediaAssets reject the result.
      val epoch = grantsEpoch.get()
      pickerOpen = true
      try {
        pickerTiming("picker_launch")
        val uris = mediaPicker.launch(MediaPickInput(limit))
        pickerTiming("picker_result")
        mediaAssets(uris, accountId, epoch)
      } finally {
        pickerOpen = false
      }
    }

    AsyncFunction("pruneMediaGrants") { keepAccountId: String?, localUris: List<String> ->
      val context = appContext.reactContext ?: throw IllegalStateException("media_context_unavailable")
      // A null account means retire every account; the epoch is bumped before taking the lock, so
      // any mediaAssets step that enters the lock afterwards sees the new value.
      if (keepAccountId == null) grantsEpoch.incrementAndGet()
      synchronized(grantsLock) {
        val preferences = context.getSharedPreferences("prilabex-media-grants", Context.MODE_PRIVATE)
        for (accountId in preferences.all.keys) {
          // With an account given, only that account's entry is touched and every other account
          // keeps its grants.
          if (keepAccountId != null && accountId != keepAccountId) continue
          val rawUris = preferences.getStringSet(accountId, emptySet()).orEmpty()
          // Example: stored {a, b, c} and localUris [b, d] keep {b} and release a and c; a null
          // account keeps nothing and stores an empty set.
          val keptUris = if (keepAccountId == null) emptySet() else rawUris.intersect(localUris.toSet())
          for (rawUri in rawUris - keptUris) {
            try {
              context.contentResolver.releasePersistableUriPermission(Uri.parse(rawUri), Intent.FLAG_GRANT_READ_URI_PERMISSION)
            } catch (error: SecurityException) {
              // The grant is already gone; nothing to release.
            }
          }
          preferences.edit().putStringSet(accountId, keptUris).apply()
        }
      }
    }

    AsyncFunction("imagePreview") Coroutine { sourceUriValue: String, outputFormat: String ->
      imagePreview(
        context = appContext.reactContext ?: throw IllegalStateException("media_context_unavailable"),
        sourceUri = localUri(sourceUriValue),
        outputFormat = outputFormat
      )
    }

    // Size stays 0 when the provider returns no cursor, no row or a null size; headerBytes throws
    // if the stream cannot be opened.
    AsyncFunction("inspectMedia") { uriValue: String ->
      val context = appContext.reactContext ?: throw IllegalStateException("media_context_unavailable")
      val uri = localUri(uriValue)
      var size = 0L
      context.contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)?.use { cursor ->
        if (cursor.moveToFirst() && !cursor.isNull(0)) size = cursor.getLong(0)
      }
      mapOf("sizeBytes" to size, "headBytes" to headerBytes(uri))
    }

    AsyncFunction("cancel") { jobId: String ->
      // Jobs that have not started yet are remembered so that compress can refuse them.
      jobs[jobId]?.invoke() ?: run {
        // Reaching 128 pending ids drops them all, so compress would no longer refuse a dropped
        // id.
        if (cancelled.size >= 128) cancelled.clear()
        cancelled.add(jobId)
      }
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("probe") { uriValue: String ->
      val context = appContext.reactContext ?: throw IllegalStateException("video_context_unavailable")
      val uri = localUri(uriValue)
      val metadata = MediaMetadataRetriever()
      // Missing or non-numeric metadata reads as 0.0, so unknown width, height, rotation or
      // duration come back as zero.
      fun value(key: Int): Double = metadata.extractMetadata(key)?.toDoubleOrNull() ?: 0.0
      try {
        metadata.setDataSource(context, uri)
        val rotation = value(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION).toInt()
        val rawWidth = value(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
        val rawHeight = value(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
        var codec = "unknown"
        var audioCodec = "none"
        val extractor = MediaExtractor()
        try {
          extractor.setDataSource(context, uri, null)
          // Each kind keeps the last matching track, so with several video tracks the later mime
          // type wins.
          for (trackIndex in 0 until extractor.trackCount) {
            val mimeType = extractor.getTrackFormat(trackIndex).getString(MediaFormat.KEY_MIME).orEmpty()
            if (mimeType.startsWith("video/")) codec = mimeType
            if (mimeType.startsWith("audio/")) audioCodec = mimeType
          }
        } finally {
          extractor.release()
        }
        // Rotations of 90 or 270 swap the axes: raw 1920x1080 at 90 degrees reports width 1080,
        // height 1920; duration 12345 ms reports 12.345.
        val rotated = rotation % 180 != 0
        mapOf(
          "codec" to codec,
          "audioCodec" to audioCodec,
          "width" to if (rotated) rawHeight else rawWidth,
          "height" to if (rotated) rawWidth else rawHeight,
          "duration" to value(MediaMetadataRetriever.METADATA_KEY_DURATION) / 1_000
        )
      } finally {
        metadata.release()
      }
    }

    AsyncFunctionWithPromise("compress") { uriValue: String, request: Map<String, Double>, jobId: String, promise: Promise ->
      if (cancelled.remove(jobId)) {
        promise.reject("video_cancelled", "Video encoding cancelled", null)
        return@AsyncFunctionWithPromise
      }
      val context = appContext.reactContext ?: throw IllegalStateException("video_context_unavailable")
      val outputDirectory = File(context.cacheDir, "prilabex-video-compression").apply { mkdirs() }
      val output = File(outputDirectory, "${UUID.randomUUID()}.mp4")
      val mainHandler = Handler(Looper.getMainLooper())
      // Single-settlement flag shared by the timeout, fail, onCompleted, the cancel closure and
      // the progress poller; whichever sets it first settles the promise and the rest become
      // no-ops.
      var finished = false
      var active: Transformer? = null
      // Fires 300,000 ms (five minutes) after start; it cancels the transformer and deletes the
      // partial file.
      val timeout = Runnable {
        if (!finished) {
          finished = true
          jobs.remove(jobId)
          active?.cancel()
          output.delete()
          promise.reject("video_encode_timeout", "Video encoding timed out", null)
        }
      }

      // Settles the promise once with an error and cleans up the partial output.
      fun fail(error: Throwable) {
        if (finished) return
        finished = true
        jobs.remove(jobId)
        mainHandler.removeCallbacks(timeout)
        active?.cancel()
        output.delete()
        promise.reject("video_encode_failed", "Video encoding failed", error)
      }

      try {
        val sourceUri = localUri(uriValue)
        val width = (request["width"] ?: 0.0).toInt()
        val height = (request["height"] ?: 0.0).toInt()
        // Both sides must lie in 2..1280 and the shorter side must be at most 720: 1280x720
        // passes, 1280x1280 fails; the IllegalArgumentException reaches fail.
        require(width in 2..1_280 && height in 2..1_280 && minOf(width, height) <= 720)
        // Requests 2.5 Mbps video and 128 kbps audio, with encoder fallback turned off.
        val encoderFactory = DefaultEncoderFactory.Builder(context)
          .setEnableFallback(false)
          .setRequestedVideoEncoderSettings(
            VideoEncoderSettings.Builder().setBitrate(2_500_000).build()
          )
          .setRequestedAudioEncoderSettings(
            AudioEncoderSettings.Builder().setBitrate(128_000).build()
          )
          .build()
        val editedItem = EditedMediaItem.Builder(MediaItem.fromUri(sourceUri))
          .setEffects(
            Effects(
              emptyList(),
              listOf(Presentation.createForWidthAndHeight(width, height, Presentation.LAYOUT_SCALE_TO_FIT))
            )
          )
          .build()
        val composition = Composition.Builder(EditedMediaItemSequence.withAudioAndVideoFrom(listOf(editedItem)))
          .setHdrMode(Composition.HDR_MODE_TONE_MAP_HDR_TO_SDR_USING_OPEN_GL)
          .build()
        val transformer = Transformer.Builder(context)
          .setVideoMimeType(MimeTypes.VIDEO_H264)
          .setAudioMimeType(MimeTypes.AUDIO_AAC)
          .setEncoderFactory(encoderFactory)
          .addListener(object : Transformer.Listener {
            override fun onCompleted(composition: Composition, result: ExportResult) {
              if (finished) return
              finished = true
              jobs.remove(jobId)
              mainHandler.removeCallbacks(timeout)
              promise.resolve(
                mapOf(
                  "uri" to Uri.fromFile(output).toString(),
                  "sizeBytes" to output.length(),
                  "durationSeconds" to result.durationMs.toDouble() / 1_000
                )
              )
            }

            override fun onError(composition: Composition, result: ExportResult, exception: ExportException) {
              fail(exception)
            }
          })
          .build()
        // Set before start so that fail or the timeout can cancel a transformer that already
        // began.
        active = transformer
        mainHandler.postDelayed(timeout, 300_000)
        transformer.start(composition, output.absolutePath)
        // Registered only after start returns; if start throws, the catch fails the job before any
        // closure exists.
        jobs[jobId] = {
          if (!finished) {
            finished = true
            jobs.remove(jobId)
            mainHandler.removeCallbacks(timeout)
            active?.cancel()
            output.delete()
            promise.reject("video_cancelled", "Video encoding cancelled", null)
          }
        }
        // Polls the transformer and reports progress until the job settles.
        mainHandler.post(object : Runnable {
          override fun run() {
            if (finished) return
            val holder = ProgressHolder()
            // Progress arrives as 0 to 100 and is sent as a fraction, for example 45 becomes 0.45.
            if (active?.getProgress(holder) == Transformer.PROGRESS_STATE_AVAILABLE) {
              sendEvent("onProgress", mapOf("jobId" to jobId, "progress" to holder.progress.toDouble() / 100))
            }
            // Reschedules itself every 300 ms and stops at the first run after finished is set.
            mainHandler.postDelayed(this, 300)
          }
        })
      } catch (error: Exception) {
        // Catches invalid URIs, rejected sizes, builder errors and start failures, all reported as
        // video_encode_failed.
        fail(error)
      }
    }.runOnQueue(Queues.MAIN)
  }

  internal fun pickerTiming(stage: String) {
    val context = appContext.reactContext
    // Logs timing only when the app is built debuggable.
    if (context != null && (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
      Log.d("APPVIDEOUP_NATIVE", "$stage ${System.currentTimeMillis()}")
    }
  }

  internal fun mediaAssets(uris: List<String>, accountId: String, epoch: Long): Map<String, Any> {
    val context = appContext.reactContext ?: throw IllegalStateException("media_context_unavailable")
    val resolver = context.contentResolver
    // One id per pick, passed to every asset so its debug timings can be grouped.
    val correlationId = UUID.randomUUID().toString()
    val assets = uris.map { value ->
      val uri = localUri(value)
      synchronized(grantsLock) {
        // Checked inside the lock, so a prune cannot retire the account between this check and the
        // grant write.
        if (epoch != grantsEpoch.get()) throw IllegalStateException("media_account_retired")
        try {
          resolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
          val preferences = context.getSharedPreferences("prilabex-media-grants", Context.MODE_PRIVATE)
          val grants = preferences.getStringSet(accountId, emptySet()).orEmpty().toMutableSet()
          grants.add(value)
          preferences.edit().putStringSet(accountId, grants).apply()
        } catch (error: SecurityException) {
          // A URI whose permission cannot be persisted aborts the whole pick and is not recorded.
          throw MediaReadGrantUnavailableException()
        }
      }
      safAssetToMap(value, correlationId, epoch)
    }
    // Checked again after every asset is mapped, so a prune during mapping rejects the whole
    // result.
    if (epoch != grantsEpoch.get()) throw IllegalStateException("media_account_retired")
    // An empty URI list from the picker is reported as canceled with no assets.
    return mapOf("canceled" to assets.isEmpty(), "assets" to assets)
  }

  // The per-asset map of a picked URI. A given epoch that is no longer current refuses the asset;
  // the correlation id only tags the debug timing.
  internal fun safAssetToMap(value: String, correlationId: String, grantsEpoch: Long? = null): Map<String, Any> {
    val context = appContext.reactContext ?: throw IllegalStateException("media_context_unavailable")
    val resolver = context.contentResolver
    val uri = localUri(value)
    // Passing no epoch skips the retirement check.
    if (grantsEpoch != null && grantsEpoch != this.grantsEpoch.get()) throw IllegalStateException("media_account_retired")
    pickerTiming("asset_query $correlationId")
    var fileName = "media"
    var size = 0L
    // File name falls back to media and size to 0 when the provider has no row or reports null
    // columns.
    resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { cursor ->
      if (cursor.moveToFirst()) {
        if (!cursor.isNull(0)) fileName = cursor.getString(0)
        if (!cursor.isNull(1)) size = cursor.getLong(1)
      }
    }
    // Any mime type not starting with video/, including the octet-stream fallback, is labelled
    // image.
    val mimeType = resolver.getType(uri) ?: "application/octet-stream"
    return mapOf(
      "uri" to value,
      "fileName" to fileName,
      "fileSize" to size,
      "mimeType" to mimeType,
      "type" to if (mimeType.startsWith("video/")) "video" else "image",
      "nativeInspection" to mapOf("sizeBytes" to size, "headBytes" to headerBytes(uri))
    )
  }

  // Reads up to the first 16 bytes of the media as unsigned values.
  private fun headerBytes(uri: Uri): List<Int> {
    val context = appContext.reactContext ?: throw IllegalStateException("media_context_unavailable")
    val stream = context.contentResolver.openInputStream(uri) ?: throw IllegalStateException("media_unreadable")
    return stream.use { input ->
      val buffer = ByteArray(16)
      var count = 0
      // Loops because a read may return fewer bytes than asked; a file shorter than 16 bytes
      // yields that many values.
      while (count < 16) {
        val read = input.read(buffer, count, 16 - count)
        if (read <= 0) break
        count += read
      }
      // Masking maps signed bytes to 0..255, for example -1 becomes 255.
      buffer.take(count).map { it.toInt() and 0xff }
    }
  }

  /**
   * Accepts only file and content schemes; anything else throws IllegalArgumentException with
   * message video_uri_not_local.
   */
  internal fun localUri(value: String): Uri {
    return Uri.parse(value).also { uri ->
      require(uri.scheme == "file" || uri.scheme == "content") { "video_uri_not_local" }
    }
  }
}
