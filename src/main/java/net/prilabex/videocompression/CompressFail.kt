package net.prilabex.videocompression

import android.os.Handler
import androidx.media3.transformer.Transformer
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import java.io.File
import kotlin.jvm.internal.Ref

/**
 * The shared fail path of a compress job: settles the promise once with an error, drops the job,
 * stops the timeout and the transformer, and deletes the partial output. The reject code is the
 * error's own (a CodedException's code, or a video_* code carried as an IllegalStateException's
 * message, e.g. video_cancelled); any other error rejects with video_encode_failed.
 */
internal fun fail(
  finished: Ref.BooleanRef,
  module: PrilaBexVideoCompressionModule,
  jobId: String,
  handler: Handler,
  timeout: Runnable,
  transformer: Ref.ObjectRef<Transformer?>,
  output: File,
  promise: Promise,
  error: Throwable,
) {
  if (finished.element) {
    return
  }
  finished.element = true
  module.jobs.remove(jobId)
  handler.removeCallbacks(timeout)
  transformer.element?.cancel()
  output.delete()
  val code = when {
    error is CodedException -> error.code
    error is IllegalStateException && error.message.orEmpty().matches(Regex("video_[a-z_]+")) -> error.message!!
    else -> "video_encode_failed"
  }
  val message = if (code == "video_cancelled") "Video encoding cancelled" else "Video encoding failed"
  promise.reject(code, message, if (code == "video_cancelled") null else error)
}
