// Stand-in for Expo's ModuleDefinitionBuilder: the DSL inside ModuleDefinition { ... }.
@file:Suppress("FunctionName", "UNCHECKED_CAST")

package expo.modules.kotlin.modules

import android.content.Intent
import expo.modules.kotlin.Promise
import expo.modules.kotlin.activityresult.AppContextActivityResultCaller
import expo.modules.kotlin.functions.AsyncFunctionBuilder
import expo.modules.kotlin.functions.AsyncFunctionComponent
import kotlin.reflect.typeOf

class ModuleDefinitionBuilder {
  private var name: String? = null
  private val events = mutableListOf<String>()
  private val functions = linkedMapOf<String, AsyncFunctionComponent>()
  private val onCreate = mutableListOf<() -> Unit>()
  private val onActivityEntersForeground = mutableListOf<() -> Unit>()
  private val onActivityDestroys = mutableListOf<() -> Unit>()
  private val onNewIntent = mutableListOf<(Intent) -> Unit>()
  private val activityContracts = mutableListOf<AppContextActivityResultCaller.() -> Unit>()

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    events += names
  }

  fun OnCreate(body: () -> Unit) {
    onCreate += body
  }

  /** The host here is never torn down, so teardown bodies are accepted and not kept. */
  @Suppress("UNUSED_PARAMETER")
  fun OnDestroy(body: () -> Unit) {}

  fun OnActivityEntersForeground(body: () -> Unit) {
    onActivityEntersForeground += body
  }

  fun OnActivityDestroys(body: () -> Unit) {
    onActivityDestroys += body
  }

  fun OnNewIntent(body: (Intent) -> Unit) {
    onNewIntent += body
  }

  fun RegisterActivityContracts(body: AppContextActivityResultCaller.() -> Unit) {
    activityContracts += body
  }

  @PublishedApi
  internal fun add(function: AsyncFunctionComponent): AsyncFunctionComponent {
    functions[function.name] = function
    return function
  }

  /**
   * This stub declares Function only for zero, one, two and four arguments and AsyncFunction for
   * zero to three, whereas Expo's builder accepts other counts as well.
   */
  inline fun Function(name: String, crossinline body: () -> Any?) =
    add(AsyncFunctionComponent(name, emptyList(), sync = true, body = { args, _ -> body() }))

  inline fun <R, reified P0> Function(name: String, crossinline body: (P0) -> R) =
    add(AsyncFunctionComponent(name, listOf(typeOf<P0>()), sync = true, body = { args, _ -> body(args[0] as P0) }))

  inline fun <R, reified P0, reified P1> Function(name: String, crossinline body: (P0, P1) -> R) =
    add(AsyncFunctionComponent(name, listOf(typeOf<P0>(), typeOf<P1>()), sync = true, body = { args, _ -> body(args[0] as P0, args[1] as P1) }))

  inline fun <R, reified P0, reified P1, reified P2, reified P3> Function(name: String, crossinline body: (P0, P1, P2, P3) -> R) =
    add(AsyncFunctionComponent(name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>()), sync = true, body = { args, _ -> body(args[0] as P0, args[1] as P1, args[2] as P2, args[3] as P3) }))

  inline fun AsyncFunction(name: String, crossinline body: () -> Any?) =
    add(AsyncFunctionComponent(name, emptyList(), body = { args, _ -> body() }))

  inline fun <R, reified P0> AsyncFunction(name: String, crossinline body: (P0) -> R) =
    add(AsyncFunctionComponent(name, listOf(typeOf<P0>()), body = { args, _ -> body(args[0] as P0) }))

  inline fun <R, reified P0, reified P1> AsyncFunction(name: String, crossinline body: (P0, P1) -> R) =
    add(AsyncFunctionComponent(name, listOf(typeOf<P0>(), typeOf<P1>()), body = { args, _ -> body(args[0] as P0, args[1] as P1) }))

  inline fun <R, reified P0, reified P1, reified P2> AsyncFunction(name: String, crossinline body: (P0, P1, P2) -> R) =
    add(AsyncFunctionComponent(name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>()), body = { args, _ -> body(args[0] as P0, args[1] as P1, args[2] as P2) }))

  fun AsyncFunction(name: String) = AsyncFunctionBuilder(this, name)

  inline fun <reified P0, reified P1, reified P2> AsyncFunctionWithPromise(
    name: String,
    crossinline body: (P0, P1, P2, Promise) -> Unit,
  ) = add(
    AsyncFunctionComponent(name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>()), takesPromise = true, body = { args, promise ->
      body(args[0] as P0, args[1] as P1, args[2] as P2, promise)
    })
  )

  /**
   * A definition without Name throws IllegalArgumentException here, whereas Expo falls back to the
   * module class's simple name.
   */
  internal fun build() = ModuleDefinitionData(
    requireNotNull(name) { "a module definition needs a Name" },
    events.toList(),
    functions.toMap(),
    onCreate.toList(),
    onActivityEntersForeground.toList(),
    onActivityDestroys.toList(),
    onNewIntent.toList(),
    activityContracts.toList(),
  )
}
