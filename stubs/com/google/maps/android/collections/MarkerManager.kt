// Stand-in for android-maps-utils' MarkerManager, which runs only on the real Maps SDK: it keeps
// each collection's markers and its click listener, and the collections it made.
package com.google.maps.android.collections

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

class MarkerManager(val map: GoogleMap) {
  inner class Collection {
    private val shown = LinkedHashSet<Marker>()
    private var markerClickListener: GoogleMap.OnMarkerClickListener? = null

    val markers: kotlin.collections.Collection<Marker>
      get() = shown.toList()

    /**
     * The marker is only kept in the collection here, not placed on the map as android-maps-utils
     * does.
     */
    fun addMarker(options: MarkerOptions): Marker = Marker(options.position, options.icon).also { shown.add(it) }

    fun remove(marker: Marker): Boolean = shown.remove(marker)

    /**
     * The listener is kept but never called here. With android-maps-utils it runs when a marker of
     * this collection is tapped.
     */
    fun setOnMarkerClickListener(listener: GoogleMap.OnMarkerClickListener?) {
      markerClickListener = listener
    }
  }

  val collections = mutableListOf<Collection>()

  fun newCollection() = Collection().also { collections.add(it) }
}
