package com.jallatix.markers

import android.util.Log
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewGroupManager
import com.facebook.react.uimanager.annotations.ReactProp
import com.google.android.gms.maps.MapsInitializer

class ArgoNativeMarkersViewManager : ViewGroupManager<ArgoMarkersView>() {

    override fun getName(): String {
        return "ArgoNativeMarkersView"
    }

    // 👇 Props do JS

    @ReactProp(name = "mapTag")
    fun setMapTag(view: ArgoMarkersView, mapTag: Int) {
        view.mapTag = mapTag
    }

    @ReactProp(name = "sendRegionChangeEvent")
    fun setSendRegionChangeEvent(view: ArgoMarkersView, sendRegionChangeEvent: Boolean) {
        view.sendRegionChangeEvent = sendRegionChangeEvent
    }

    // 👇 Recebe como ReadableArray (array de string do JS)
    @ReactProp(name = "navAidFilterParams")
    fun setNavAidFilterParams(view: ArgoMarkersView, params: ReadableArray?) {
        // Non-string entries are dropped silently. A null prop passes null on, not an empty list.
        val stringList = params?.toArrayList()?.mapNotNull { it as? String }
        // The filter is global, not per view, so every mounted marker view shares the last value
        // set.
        NavAidSource.setNavAidNames(stringList)
    }

    // 👇 Recebe como ReadableArray (array de string do JS)
    @ReactProp(name = "poiFilterParams")
    fun setPoiFilterParams(view: ArgoMarkersView, params: ReadableArray?) {
        val stringList = params?.toArrayList()?.mapNotNull { it as? String }
        PoiSource.setPoiNames(stringList)
    }

    // 👇 Recebe como ReadableMap e atualiza o MarkerManager Singleton
    @ReactProp(name = "zoomConfig")
    fun setZoomConfig(view: ArgoMarkersView, config: ReadableMap?) {
        // A null config leaves the previous zoom settings in place. getInt throws if any of the
        // six keys is missing.
        config?.let { map ->
            val zoomConfig = ZoomConfig(
                map.getInt("waterPoi"),
                map.getInt("landPoi"),
                map.getInt("navAidsLaterals"),
                map.getInt("navAids"),
                map.getInt("navAidsLabel"),
                map.getInt("rocksAndObstructions")
            )
            
            // Atualiza o Singleton compartilhado com as novas configurações vindas do JS
            val manager = MarkerManager.getInstance(view.context)
            // The change goes into the shared MarkerManager, so it affects every ArgoMarkersView
            // built on it.
            manager.setConfig(zoomConfig)
        }
    }

    // Opens the markers database ({name, path}) on the shared MarkerManager, which refreshes only
    // once it is open.
    @ReactProp(name = "database")
    fun setDatabase(view: ArgoMarkersView, database: ReadableMap?) {
        database?.let { map ->
            MarkerManager.getInstance(view.context).open(map.getString("name")!!, map.getString("path")!!)
        }
    }

    // 👇 Retorna o Argo Markers customizado
    override fun createViewInstance(reactContext: ThemedReactContext): ArgoMarkersView {
        try {
            // Initialization errors are logged but not rethrown, so the view is still created even
            // when maps setup fails.
            MapsInitializer.initialize(reactContext)
        } catch (e: Exception) {
            Log.e("ArgoNativeMarkersView", "Error initializing MapsInitializer", e)
        }
        return ArgoMarkersView(reactContext)
    }
}
