package app.selroza

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Returns the KType of String each time it is called as a no-argument function.
 */
object StringClassProvider : () -> KType {
  override fun invoke(): KType {
      return typeOf<String>()
  }
}
