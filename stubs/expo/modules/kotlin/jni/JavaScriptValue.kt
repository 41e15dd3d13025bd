// Stand-in for Expo's JSI values (expo.modules.kotlin.jni): the real ones wrap values of the
// JavaScript runtime. These wrap plain Kotlin values: numbers, strings and maps for objects.
package expo.modules.kotlin.jni

class JavaScriptValue(private val value: Any?) {
  fun getDouble(): Double = (value as Number).toDouble()

  fun getInt(): Int = (value as Number).toInt()

  fun getString(): String = value as String

  @Suppress("UNCHECKED_CAST")
  fun getObject(): JavaScriptObject = JavaScriptObject(value as Map<String, Any?>)
}

class JavaScriptObject(private val properties: Map<String, Any?>) {
  fun getProperty(name: String): JavaScriptValue = JavaScriptValue(properties[name])
}
