/*
 * Polls the Transformer's progress by reposting itself on the handler every 100 ms and emits
 * onProgress events. Polling stops once the finished flag is set.
 */
package net.prilabex.videocompression

import android.os.Handler
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer
import kotlin.jvm.internal.Ref

private class ProgressReporter(
  private val finished: Ref.BooleanRef,
  private val transformer: Ref.ObjectRef<Transformer?>,
  private val module: PrilaBexVideoCompressionModule,
  private val jobId: String,
  private val handler: Handler,
) : Runnable {
  override fun run() {
    if (finished.element) {
      return
    }
    val holder = ProgressHolder()
    // The transformer reference must already be set before the first run.
    if (transformer.element!!.getProgress(holder) == Transformer.PROGRESS_STATE_AVAILABLE) {
      // ProgressHolder gives a percentage, so a value of 42 is sent as 0.42.
      module.sendEvent("onProgress", mapOf("jobId" to jobId, "progress" to holder.progress / 100.0))
    }
    // This reposts even when progress is unavailable; only the finished check at the top stops the
    // loop.
    handler.postDelayed(this, 100)
  }
}
