package net.prilabex.familiar

import android.os.Looper
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** A function call's rejection, as JavaScript receives it. */
class JsRejection(val code: String, message: String?) : Exception("$code: $message")

/**
 * Plays the host and the absent JavaScript: starts MainActivity (and with it MainApplication and the
 * module runtime), calls module functions by name and records the events they send.
 */
class AppHarness private constructor(val controller: ActivityController<MainActivity>) {
  val activity: MainActivity get() = controller.get()
  val application get() = activity.application as MainApplication
  val host get() = application.reactHost as AppContext
  val events = mutableListOf<Triple<String, String, Map<String, Any?>?>>()

  init {
    host.addListener { module, event, body -> synchronized(events) { events += Triple(module, event, body) } }
  }

  /** Starts the call and returns at once; [Call.await] waits for it. */
  fun start(module: String, function: String, vararg args: Any?): Call =
    Call().also { host.call(module, function, args.toList(), it) }

  /** Calls a function and waits until it settles, running the main looper meanwhile. */
  fun call(module: String, function: String, vararg args: Any?): Any? = start(module, function, *args).await()

  class Call : Promise {
    @Volatile private var settled = false
    private var value: Any? = null
    private var error: JsRejection? = null

    override fun resolve(value: Any?) = settle { this.value = value }

    override fun reject(code: String, message: String?, cause: Throwable?) = settle { error = JsRejection(code, message) }

    private fun settle(block: () -> Unit) {
      check(!settled) { "the promise settled twice" }
      block()
      settled = true
    }

    fun await(timeoutMillis: Long = 20_000): Any? {
      val deadline = System.currentTimeMillis() + timeoutMillis
      while (!settled) {
        shadowOf(Looper.getMainLooper()).idle()
        if (!settled) Thread.sleep(2)
        check(System.currentTimeMillis() < deadline) { "the call did not settle" }
      }
      error?.let { throw it }
      return value
    }
  }

  companion object {
    fun start(): AppHarness = AppHarness(Robolectric.buildActivity(MainActivity::class.java).setup())
  }
}
