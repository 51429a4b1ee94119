/*
 * Supplies the reflected Kotlin type of Int as a zero-argument function.
 */
package net.prilabex.videocompression

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object IntTypeProvider : () -> KType {
  override fun invoke(): KType = typeOf<Int>()
}
