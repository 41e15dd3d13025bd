// Stand-in for react-native-maps' native MapView, which needs the React Native runtime and the
// real Maps SDK: a map view that holds a MarkerManager for its map once the map is ready.
package com.rnmaps.maps

import android.content.Context
import com.google.maps.android.collections.MarkerManager

class MapView(context: Context) : com.google.android.gms.maps.MapView(context) {
  var markerManager: MarkerManager? = null
    private set

  init {
    getMapAsync { markerManager = MarkerManager(it) }
  }
}
