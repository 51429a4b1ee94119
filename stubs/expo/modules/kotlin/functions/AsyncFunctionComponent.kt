// Stand-in for Expo's function components: one declared function, its argument types and body.
package expo.modules.kotlin.functions

import expo.modules.kotlin.Promise
import kotlin.reflect.KType

class AsyncFunctionComponent @PublishedApi internal constructor(
  val name: String,
  internal val argTypes: List<KType>,
  /** A Function runs on the caller's thread and returns its value directly. */
  internal val sync: Boolean = false,
  /** Runs the body with the converted arguments; a body that takes the promise settles it itself. */
  internal val body: ((Array<Any?>, Promise) -> Any?)? = null,
  internal val suspendBody: (suspend (Array<Any?>) -> Any?)? = null,
  internal val takesPromise: Boolean = false,
) {
  internal var queue = Queues.DEFAULT
    private set

  fun runOnQueue(queue: Queues): AsyncFunctionComponent {
    this.queue = queue
    return this
  }
}
