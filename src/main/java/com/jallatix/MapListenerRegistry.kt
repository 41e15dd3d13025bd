/*
 * A process-wide singleton that passes a map's camera-idle callback on to callbacks stored by
 * string key. A key that is already stored has its callback replaced.
 */
package com.jallatix

import com.google.android.gms.maps.GoogleMap

class MapListenerRegistry private constructor() {
  private val listeners = HashMap<String, UpdateCallback>()

  fun addListener(key: String, listener: UpdateCallback) {
    listeners[key] = listener
  }

  fun removeListener(key: String) {
    listeners.remove(key)
  }

  fun attachToMap(googleMap: GoogleMap) {
    // On idle, onUpdate is called on every callback registered at that moment, in HashMap order.
    googleMap.setOnCameraIdleListener {
      for (listener in listeners.values) {
        listener.onUpdate()
      }
    }
  }

  companion object {
    private val instance = MapListenerRegistry()

    fun getInstance(): MapListenerRegistry {
      return instance
    }
  }
}
