/*
 * Supplies, when invoked, the reflected KType of a list of strings.
 */
package net.prilabex.videocompression

import kotlin.reflect.KType
import kotlin.reflect.typeOf

private object AsyncFunctionType2 : () -> KType {
  override fun invoke() = typeOf<List<String>>()
}
