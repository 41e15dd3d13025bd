/*
 * Keeps the last known device position and passes each position and compass heading to every
 * registered LocationListener2. Positions come in through onLocationChanged, from the GPS provider
 * after requestLocationUpdates(true) or from other callers. Headings come from the rotation-vector
 * sensor after registerHeadingSensor, or from direct dispatchHeading calls. getInstance gives a
 * single instance per process.
 */
package com.jallatix

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import android.util.Log
import java.util.concurrent.CopyOnWriteArraySet

/**
 * The device's position and compass heading, fanned out to every LocationListener2. GPS fixes and
 * the rotation-vector sensor feed it, and so does NMEA input through onLocationChanged and
 * dispatchHeading.
 */
class DeviceLocationTracker private constructor(context: Context) : LocationListener, SensorEventListener {
  /**
   * The context from the first getInstance call is kept; contexts passed to later calls are
   * ignored.
   */
  companion object : SingletonHolder<DeviceLocationTracker, Context>(::DeviceLocationTracker)

  private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
  private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
  /**
   * Copy-on-write, so listeners can be added or removed while a dispatch is iterating; the
   * dispatch goes on over its snapshot, and adding a listener twice has no effect.
   */
  private val listeners = CopyOnWriteArraySet<LocationListener2>()
  /**
   * Volatile so getLocation on any thread sees the latest fix.
   */
  @Volatile
  private var location: Location? = null

  fun addListener(listener: LocationListener2) {
    listeners.add(listener)
  }

  fun removeListener(listener: LocationListener2) {
    listeners.remove(listener)
  }

  fun getLocation(): Location? = location

  // true asks the GPS provider for updates, false stops them.
  fun requestLocationUpdates(enabled: Boolean) {
    try {
      if (enabled) {
        // Asks for a fix every 1000 ms with no minimum distance, delivered on the main looper.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, this, Looper.getMainLooper())
      } else {
        locationManager.removeUpdates(this)
      }
    } catch (e: SecurityException) {
      // Without the permission it only logs, so no updates arrive and the caller sees no error.
      Log.w("DeviceLocationTracker", "Location permission missing", e)
    }
  }

  fun registerHeadingSensor() {
    // On a device without a rotation-vector sensor, nothing is registered and no headings come
    // from the sensor.
    sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)?.let {
      sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_UI)
    }
  }

  fun unregisterHeadingSensor() {
    // Removes this listener from every sensor it was registered for.
    sensorManager.unregisterListener(this)
  }

  /**
   * Stored before dispatch, so a listener that calls getLocation sees the new fix.
   */
  override fun onLocationChanged(location: Location) {
    this.location = location
    listeners.forEach { it.onLocationUpdated(location) }
  }

  fun dispatchHeading(heading: Float) {
    listeners.forEach { it.onHeadingChanged(heading) }
  }

  // The azimuth of the rotation vector, in degrees from north in [0, 360).
  override fun onSensorChanged(event: SensorEvent) {
    // getOrientation gives the azimuth in radians in [-π, π]; for example, -π/2 becomes -90, plus
    // 360 is 270, and % 360 leaves 270.
    val rotation = FloatArray(9)
    val orientation = FloatArray(3)
    SensorManager.getRotationMatrixFromVector(rotation, event.values)
    SensorManager.getOrientation(rotation, orientation)
    dispatchHeading(((Math.toDegrees(orientation[0].toDouble()) + 360.0) % 360.0).toFloat())
  }

  /**
   * Accuracy changes are ignored.
   */
  override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
