/*
 * Handles the Transformer's completion and error callbacks for one compression job. A completed
 * export resolves the promise with the output file's URI only if the result matches the expected
 * format. A format mismatch and any export error both go to fail instead. The shared finished flag
 * is set on success, so a repeated completion returns at the top.
 */
package net.prilabex.videocompression

import android.net.Uri
import android.os.Handler
import androidx.media3.common.MimeTypes
import androidx.media3.transformer.Composition
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import expo.modules.kotlin.Promise
import java.io.File
import kotlin.jvm.internal.Ref

private class ExportListener(
  private val finished: Ref.BooleanRef,
  private val module: PrilaBexVideoCompressionModule,
  private val jobId: String,
  private val handler: Handler,
  private val timeout: Runnable,
  private val promise: Promise,
  private val output: File,
  private val transformer: Ref.ObjectRef<Transformer?>,
) : Transformer.Listener {
  override fun onCompleted(composition: Composition, exportResult: ExportResult) {
    if (finished.element) {
      return
    }
    // The bounds do not depend on orientation. For example, 1280x720 and 720x1280 both pass, while
    // 1920x1080 fails because its longer side exceeds 1280. Audio may be absent, but if present it
    // must be AAC.
    if (exportResult.videoMimeType != MimeTypes.VIDEO_H264 || (exportResult.audioMimeType != null && exportResult.audioMimeType != MimeTypes.AUDIO_AAC) || maxOf(exportResult.width, exportResult.height) > 1280 || minOf(exportResult.width, exportResult.height) < 2 || minOf(exportResult.width, exportResult.height) > 720) {
      fail(finished, module, jobId, handler, timeout, transformer, output, promise, IllegalStateException("video_export_format_mismatch"))
      return
    }
    // The flag is set before any other step, so anything checking it afterwards treats the job as
    // ended.
    finished.element = true
    module.jobs.remove(jobId)
    // This drops the pending timeout runnable from the handler, so it cannot reject a promise that
    // has already been resolved.
    handler.removeCallbacks(timeout)
    // A final progress of 1.0 is sent before resolving, even if the last poll reported less.
    module.sendEvent("onProgress", mapOf("jobId" to jobId, "progress" to 1.0))
    promise.resolve(Uri.fromFile(output).toString())
  }

  override fun onError(composition: Composition, exportResult: ExportResult, exportException: ExportException) {
    fail(finished, module, jobId, handler, timeout, transformer, output, promise, exportException)
  }
}
