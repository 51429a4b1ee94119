/*
 * Supplies, when invoked, the reflected KType of a non-null String.
 */
package net.prilabex.videocompression

import kotlin.reflect.KType
import kotlin.reflect.typeOf

private object AsyncFunctionWithPromiseType1 : () -> KType {
  override fun invoke() = typeOf<String>()
}
