/*
 * Supplies, when invoked, the reflected KType of a string-to-double map.
 */
package net.prilabex.videocompression

import kotlin.reflect.KType
import kotlin.reflect.typeOf

private object AsyncFunctionWithPromiseType2 : () -> KType {
  override fun invoke() = typeOf<Map<String, Double>>()
}
