/*
 * Returns the KType of Int each time it is called as a no-argument function.
 */
package app.selroza

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object IntClassProvider : () -> KType {
  override fun invoke(): KType {
      return typeOf<Int>()
  }
}
