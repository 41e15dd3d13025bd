package com.jallatix

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.Event
import com.google.android.gms.maps.model.LatLngBounds

/**
 * Tells JavaScript the visible region, as its centre and deltas, with whether the camera is still
 * moving and whether a gesture moved it.
 */
class RegionChangeEvent(
  surfaceId: Int,
  private val latLngBounds: LatLngBounds,
  private val hasMoved: Boolean,
  private val isGesture: Boolean,
) : Event<RegionChangeEvent>(surfaceId) {
  override fun getEventName(): String = "topRegionChange"

  override fun getEventData(): WritableMap {
    val sw = latLngBounds.southwest
    val ne = latLngBounds.northeast
    val region = Arguments.createMap()
    // For example, southwest (52.2, 4.4) and northeast (52.3, 4.6) give centre (52.25, 4.5) and
    // deltas 0.1 and 0.2.
    region.putDouble("latitude", (sw.latitude + ne.latitude) / 2)
    region.putDouble("longitude", (sw.longitude + ne.longitude) / 2)
    region.putDouble("latitudeDelta", ne.latitude - sw.latitude)
    region.putDouble("longitudeDelta", ne.longitude - sw.longitude)
    val data = Arguments.createMap()
    data.putMap("region", region)
    data.putBoolean("hasMoved", hasMoved)
    data.putBoolean("isGesture", isGesture)
    return data
  }
}
