package com.jallatix.markers

import android.content.Context
import android.widget.RelativeLayout
import com.jallatix.Debouncer
import com.jallatix.MapListenerRegistry
import com.jallatix.RegionChangeEvent
import com.jallatix.UpdateCallback
import com.facebook.react.bridge.ReactContext
import com.facebook.react.uimanager.UIManagerModule
import com.facebook.react.uimanager.events.EventDispatcher
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLngBounds
import kotlin.reflect.full.memberProperties

class ArgoMarkersView(context: Context) : RelativeLayout(context), OnMapReadyCallback, UpdateCallback {
    var mapTag: Int = 0
        set(value) {
            field = value

            // Assumes the view lives in a ReactContext, otherwise the cast throws. The tag is
            // resolved to the native MapView through UIManagerModule.
            val nativeModule = (context as ReactContext).getNativeModule(UIManagerModule::class.java)
            eventDispatcher = nativeModule?.eventDispatcher
            val view = nativeModule?.resolveView(value)
            mapView = view as? MapView
            // Localiza por reflexão a propriedade da MapView cujo tipo é o controlador do mapa
            mapController = mapView?.javaClass?.kotlin?.memberProperties
                ?.firstOrNull { it.returnType.classifier == com.google.maps.android.collections.MarkerManager::class }
                ?.getter?.call(mapView) as? com.google.maps.android.collections.MarkerManager

            // onMapReady runs later, which is why googleMap stays null until then.
            mapView?.getMapAsync(this)
        }

    private val manager: MarkerManager = MarkerManager.getInstance(context)

    private var mapView: MapView? = null

    private var googleMap: GoogleMap? = null

    private var mapController: com.google.maps.android.collections.MarkerManager? = null

    /**
     * A region event fires once updates have paused for 1000 ms, while marker refresh runs on every
     * update.
     */
    private val regionChangeDebouncer = Debouncer(1000)

    var sendRegionChangeEvent = false

    private val registryKey = "NativeMarkers"

    private var eventDispatcher: EventDispatcher? = null

    private fun emitRegionChange() {
        // Updates can arrive before the map is ready, and this guard makes them no-ops, as it
        // does while the sendRegionChangeEvent prop is off.
        if (googleMap == null || !sendRegionChangeEvent) return

        val latLngBounds: LatLngBounds =
            googleMap!!.projection.visibleRegion.latLngBounds

        // Criando o evento direto
        val event =
            RegionChangeEvent(
                surfaceId =
                id,
                latLngBounds = latLngBounds,
                hasMoved = false,
                isGesture = false,
            )


        eventDispatcher?.dispatchEvent(event)
    }

    override fun onUpdate() {
        googleMap?.let { map ->
            manager.refresh(map)
        }

        regionChangeDebouncer.debounce {
            emitRegionChange()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        googleMap?.let { map -> manager.clearMarkers(map) }
        // The listener is keyed by registryKey, so every instance shares "NativeMarkers" and removing
        // one removes the registration.
        MapListenerRegistry.getInstance().removeListener(registryKey)
    }

    override fun onMapReady(googleMap: GoogleMap) {
        this.googleMap = googleMap
        // Attach runs before the listener is added, so the manager has the controller when the
        // first onUpdate comes.
        manager.attach(mapController)
        MapListenerRegistry.getInstance().addListener(registryKey, this);
        MapListenerRegistry.getInstance().attachToMap(googleMap)
        manager.refresh(googleMap)
    }
}
