// Stand-in for React Native's UI manager (com.facebook.react.uimanager): the real one needs the
// React Native runtime. The host registers native views by tag, creates views through their
// managers and sets props by their @ReactProp names.
package com.facebook.react.uimanager

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.uimanager.annotations.ReactProp
import com.facebook.react.uimanager.events.EventDispatcher

/** A view's context: native and JavaScript modules are those of the application's context. */
class ThemedReactContext(
  val reactApplicationContext: ReactApplicationContext,
  base: Context,
) : ReactContext(base) {
  override fun registerNativeModule(module: NativeModule) = reactApplicationContext.registerNativeModule(module)

  override fun <T : NativeModule> getNativeModule(type: Class<T>): T? = reactApplicationContext.getNativeModule(type)

  override fun <T : JavaScriptModule> getJSModule(type: Class<T>): T = reactApplicationContext.getJSModule(type)
}

class UIManagerModule : NativeModule {
  private val views = HashMap<Int, View>()
  val eventDispatcher = EventDispatcher()

  override fun getName() = "UIManager"

  fun addView(tag: Int, view: View) {
    views[tag] = view
  }

  fun resolveView(tag: Int): View? = views[tag]
}

abstract class ViewManager<T : View> {
  abstract fun getName(): String

  abstract fun createViewInstance(reactContext: ThemedReactContext): T

  /** Calls the @ReactProp setter of each prop; JavaScript numbers may come as doubles. */
  fun updateProperties(view: T, props: Map<String, Any?>) {
    for ((name, value) in props) {
      // A prop with no matching @ReactProp setter throws here, while React Native skips it.
      val setter = javaClass.methods.first { it.getAnnotation(ReactProp::class.java)?.name == name }
      val arg = if (setter.parameterTypes[1] == Int::class.javaPrimitiveType) (value as Number).toInt() else value
      setter.invoke(this, view, arg)
    }
  }
}

abstract class ViewGroupManager<T : ViewGroup> : ViewManager<T>()
