/*
 * Gives React Native this package's two native modules and two view managers, building new
 * instances on each call.
 */
package com.jallatix

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import com.jallatix.markers.ArgoNativeMarkersViewManager
import com.jallatix.native_features.ArgoNativeFeatures
import unnamed.ArgoNmeaManager

/**
 * Registers the native modules and views with React Native.
 */
class ArgoPackage : ReactPackage {
  /**
   * ArgoNmeaManager registers itself with its singletons as soon as it is constructed.
   */
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(ArgoNativeFeatures(reactContext), ArgoNmeaManager(reactContext))

  /**
   * The managers take no context; each view gets its context through createViewInstance.
   */
  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*>> =
    listOf(ArgoNativeMarkersViewManager(), UserMarkerViewManager())
}
