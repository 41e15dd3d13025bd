// Stand-in for React Native's device event emitter: the JavaScript module that app-wide events go
// to. ReactContext.getJSModule records each emit for the host.
package com.facebook.react.modules.core

import com.facebook.react.bridge.JavaScriptModule

class DeviceEventManagerModule {
  interface RCTDeviceEventEmitter : JavaScriptModule {
    fun emit(eventName: String, data: Any?)
  }
}
