// Stand-in for Expo's AsyncFunctionBuilder: `AsyncFunction("name") Coroutine { ... }`.
package expo.modules.kotlin.functions

import expo.modules.kotlin.modules.ModuleDefinitionBuilder
import kotlin.reflect.typeOf

class AsyncFunctionBuilder @PublishedApi internal constructor(
  @PublishedApi internal val builder: ModuleDefinitionBuilder,
  @PublishedApi internal val name: String,
) {
  /**
   * Only the two-argument form of Coroutine exists in this stub, whereas Expo's builder also
   * accepts other argument counts.
   */
  @Suppress("UNCHECKED_CAST")
  inline infix fun <R, reified P0, reified P1> Coroutine(crossinline body: suspend (P0, P1) -> R) =
    builder.add(
      AsyncFunctionComponent(name, listOf(typeOf<P0>(), typeOf<P1>()), suspendBody = { args -> body(args[0] as P0, args[1] as P1) })
    )
}
