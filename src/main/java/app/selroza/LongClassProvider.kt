/*
 * Returns the KType of Long each time it is called as a no-argument function.
 */
package app.selroza

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object LongClassProvider : () -> KType {
  override fun invoke(): KType {
      return typeOf<Long>()
  }
}
