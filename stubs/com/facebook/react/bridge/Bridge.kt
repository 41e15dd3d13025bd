// Stand-in for React Native's bridge (com.facebook.react.bridge): the real one needs the React
// Native runtime and its JavaScript engine. Maps and arrays hold plain values in memory, the
// context holds the native modules that the host registers, and every call that would reach a
// JavaScript module is recorded in jsCalls for the host to read.
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

interface ReadableMap {
  fun getInt(name: String): Int
  fun getDouble(name: String): Double
  fun getString(name: String): String?
  fun getMap(name: String): ReadableMap?
  fun toHashMap(): HashMap<String, Any?>
}

interface WritableMap : ReadableMap {
  fun putInt(key: String, value: Int)
  fun putDouble(key: String, value: Double)
  fun putBoolean(key: String, value: Boolean)
  fun putString(key: String, value: String?)
  fun putMap(key: String, value: ReadableMap?)
  fun putArray(key: String, value: ReadableArray?)
}

class JavaOnlyMap : WritableMap {
  private val values = LinkedHashMap<String, Any?>()

  override fun getInt(name: String) = (values[name] as Number).toInt()
  override fun getDouble(name: String) = (values[name] as Number).toDouble()
  override fun getString(name: String) = values[name] as String?
  override fun getMap(name: String) = values[name] as ReadableMap?
  override fun toHashMap() = HashMap(values)
  override fun putInt(key: String, value: Int) { values[key] = value }
  override fun putDouble(key: String, value: Double) { values[key] = value }
  override fun putBoolean(key: String, value: Boolean) { values[key] = value }
  override fun putString(key: String, value: String?) { values[key] = value }
  override fun putMap(key: String, value: ReadableMap?) { values[key] = value }
  override fun putArray(key: String, value: ReadableArray?) { values[key] = value }
  override fun toString() = values.toString()
}

interface ReadableArray {
  fun size(): Int
  fun getInt(index: Int): Int
  fun getDouble(index: Int): Double
  fun getString(index: Int): String?
  fun getMap(index: Int): ReadableMap?
  fun toArrayList(): ArrayList<Any?>
}

interface WritableArray : ReadableArray {
  fun pushInt(value: Int)
  fun pushDouble(value: Double)
  fun pushString(value: String?)
  fun pushMap(value: ReadableMap?)
}

class WritableNativeArray : WritableArray {
  /**
   * Values live in a Kotlin list, where React Native's WritableNativeArray keeps them in native
   * memory through JNI.
   */
  private val values = ArrayList<Any?>()

  override fun size() = values.size
  override fun getInt(index: Int) = (values[index] as Number).toInt()
  override fun getDouble(index: Int) = (values[index] as Number).toDouble()
  override fun getString(index: Int) = values[index] as String?
  override fun getMap(index: Int) = values[index] as ReadableMap?
  override fun toArrayList() = ArrayList(values)
  override fun pushInt(value: Int) { values.add(value) }
  override fun pushDouble(value: Double) { values.add(value) }
  override fun pushString(value: String?) { values.add(value) }
  override fun pushMap(value: ReadableMap?) { values.add(value) }
  override fun toString() = values.toString()
}

object Arguments {
  @JvmStatic
  fun createMap(): WritableMap = JavaOnlyMap()

  @JvmStatic
  fun createArray(): WritableArray = WritableNativeArray()

  /** Numbers, booleans and strings as they are; nested maps and lists become maps and arrays. */
  @JvmStatic
  fun makeNativeMap(map: Map<String, Any?>): WritableMap = JavaOnlyMap().also { out ->
    map.forEach { (key, value) ->
      when (value) {
        is Int -> out.putInt(key, value)
        is Number -> out.putDouble(key, value.toDouble())
        is Boolean -> out.putBoolean(key, value)
        is Map<*, *> -> out.putMap(key, makeNativeMap(value.mapKeys { it.key as String }))
        is List<*> -> out.putArray(key, fromList(value))
        else -> out.putString(key, value as String?)
      }
    }
  }

  @JvmStatic
  fun fromList(list: List<*>): WritableArray = WritableNativeArray().also { out ->
    list.forEach {
      when (it) {
        is Int -> out.pushInt(it)
        is Number -> out.pushDouble(it.toDouble())
        is Map<*, *> -> out.pushMap(makeNativeMap(it.mapKeys { e -> e.key as String }))
        else -> out.pushString(it as String?)
      }
    }
  }
}

fun interface Callback {
  fun invoke(vararg args: Any?)
}

interface NativeModule {
  fun getName(): String
}

interface JavaScriptModule

@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod

open class ReactContext(base: Context) : ContextWrapper(base) {
  private val nativeModules = CopyOnWriteArrayList<NativeModule>()

  /** Calls made to JavaScript modules, each as the method name followed by its arguments. */
  val jsCalls = CopyOnWriteArrayList<List<Any?>>()

  open fun registerNativeModule(module: NativeModule) {
    nativeModules.add(module)
  }

  open fun <T : NativeModule> getNativeModule(type: Class<T>): T? =
    nativeModules.firstOrNull { type.isInstance(it) }?.let { type.cast(it) }

  open fun <T : JavaScriptModule> getJSModule(type: Class<T>): T =
    type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
      jsCalls.add(listOf(method.name) + (args?.toList() ?: emptyList()))
      null
    })
}

class ReactApplicationContext(base: Context) : ReactContext(base)

abstract class ReactContextBaseJavaModule(private val reactContext: ReactApplicationContext) : NativeModule {
  val reactApplicationContext: ReactApplicationContext
    get() = reactContext
}
