/*
 * Holds one compression job's state so that invoking it later ends the job through fail.
 */
package net.prilabex.videocompression

import android.os.Handler
import androidx.media3.transformer.Transformer
import expo.modules.kotlin.Promise
import java.io.File
import kotlin.jvm.internal.Ref

private class CancelAction(
  private val finished: Ref.BooleanRef,
  private val module: PrilaBexVideoCompressionModule,
  private val jobId: String,
  private val handler: Handler,
  private val timeout: Runnable,
  private val transformer: Ref.ObjectRef<Transformer?>,
  private val output: File,
  private val promise: Promise,
) : () -> Unit {
  override fun invoke() {
    // The exception's message, video_cancelled, is what tells a cancel apart from other failures
    // passed to fail.
    fail(
      finished,
      module,
      jobId,
      handler,
      timeout,
      transformer,
      output,
      promise,
      IllegalStateException("video_cancelled")
    )
  }
}
