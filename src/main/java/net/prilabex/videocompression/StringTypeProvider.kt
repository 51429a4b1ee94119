/*
 * Supplies the reflected Kotlin type of String as a zero-argument function.
 */
package net.prilabex.videocompression

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object StringTypeProvider : () -> KType {
  override fun invoke(): KType = typeOf<String>()
}
