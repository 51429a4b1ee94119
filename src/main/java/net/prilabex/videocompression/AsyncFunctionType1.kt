/*
 * Supplies, when invoked, the reflected KType of a nullable String.
 */
package net.prilabex.videocompression

import kotlin.reflect.KType
import kotlin.reflect.typeOf

private object AsyncFunctionType1 : () -> KType {
  override fun invoke() = typeOf<String?>()
}
