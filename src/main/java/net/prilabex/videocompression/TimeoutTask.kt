/*
 * Ends a job that has run too long, unless it has already finished. It removes the job, cancels
 * the transformer if one is set, deletes the partial output and rejects with video_timeout.
 */
package net.prilabex.videocompression

import androidx.media3.transformer.Transformer
import expo.modules.kotlin.Promise
import java.io.File
import kotlin.jvm.internal.Ref

private class TimeoutTask(
  private val finished: Ref.BooleanRef,
  private val module: PrilaBexVideoCompressionModule,
  private val jobId: String,
  private val transformer: Ref.ObjectRef<Transformer?>,
  private val output: File,
  private val promise: Promise,
) : Runnable {
  override fun run() {
    if (finished.element) {
      return
    }
    // The flag is set before cancelling, so any callback that checks this flag afterwards returns
    // early.
    finished.element = true
    module.jobs.remove(jobId)
    transformer.element?.cancel()
    output.delete()
    promise.reject("video_timeout", "Video encoding timed out", null)
  }
}
