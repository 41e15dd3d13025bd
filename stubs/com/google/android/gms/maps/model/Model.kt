// Stand-in for the Google Maps SDK's model classes (com.google.android.gms.maps.model): the real
// ones come with Google Play services. Plain values; a bitmap descriptor names its drawable.
package com.google.android.gms.maps.model

data class LatLng(val latitude: Double, val longitude: Double)

data class LatLngBounds(val southwest: LatLng, val northeast: LatLng)

class VisibleRegion(val latLngBounds: LatLngBounds)

data class CameraPosition(val target: LatLng, val zoom: Float, val tilt: Float, val bearing: Float) {
  class Builder(private var position: CameraPosition) {
    fun target(target: LatLng) = apply { position = position.copy(target = target) }

    fun bearing(bearing: Float) = apply { position = position.copy(bearing = bearing) }

    fun build() = position
  }
}

class BitmapDescriptor internal constructor(val resourceId: Int)

object BitmapDescriptorFactory {
  @JvmStatic
  fun fromResource(resourceId: Int) = BitmapDescriptor(resourceId)
}

class MarkerOptions {
  var position: LatLng? = null
    private set
  var icon: BitmapDescriptor? = null
    private set

  fun position(latLng: LatLng) = apply { position = latLng }

  fun icon(descriptor: BitmapDescriptor?) = apply { icon = descriptor }
}

class Marker(val position: LatLng?, val icon: BitmapDescriptor?)
