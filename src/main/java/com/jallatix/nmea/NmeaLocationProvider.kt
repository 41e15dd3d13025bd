/*
 * Keeps one shared per-process state of position, speed, course, altitude and depth, updated
 * sentence by sentence from the native NMEA parser. onSentence picks a branch by result type and
 * stores the fields it carries. For position-related results it then builds a Location through
 * emitLocation, while heading results dispatch the heading directly. Both paths go through
 * ThrottledAction instances and are posted to the main looper before reaching
 * DeviceLocationTracker. lastFixTimeMillis records when a position last arrived, and emitLocation
 * uses it to clear stale coordinates.
 */
package com.jallatix.nmea

import android.content.Context
import android.location.Location
import android.os.Handler
import android.os.Looper
import com.jallatix.DeviceLocationTracker
import com.jallatix.SingletonHolder
import com.jallatix.ThrottledAction
import java.util.concurrent.atomic.AtomicLong

class NmeaLocationProvider private constructor(
  private val context: Context
) {

  companion object :
      SingletonHolder<NmeaLocationProvider, Context>({ context ->
          NmeaLocationProvider(context)
        }
      )

  private var latitude: Double? = null
  private var longitude: Double? = null
  private var altitude: Double? = null
  private var speed: Double? = null
  private var course: Double? = null
  private var depth: Double? = null
  /**
   * Position recorded when the current depth reading arrived; emitLocation measures against it to
   * decide when to drop the depth.
   */
  private var previousLocation: Location? = null
  /**
   * GLL, GGA and RMC positions update this timestamp; zero skips the age check.
   */
  private val lastFixTimeMillis = AtomicLong(0)

  private val locationThrottle = ThrottledAction(intervalMs = 2000)
  private val headingThrottle = ThrottledAction(intervalMs = 1000L)

  fun hasPosition(): Boolean = latitude != null && longitude != null

  fun getDepth(): Double? = depth

  /**
   * Clears the readings but leaves lastFixTimeMillis and previousLocation unchanged.
   */
  fun clearFixes() {
    latitude = null
    longitude = null
    altitude = null
    speed = null
    course = null
    depth = null
  }

  private val bridge: NmeaBridge = NmeaBridge()

  fun onSentence(sentence: String) {
    val parsed = bridge.parse(sentence)

    if (parsed is NmeaParseResult.GLL) {
      latitude = parsed.latitude
      longitude = parsed.longitude
      lastFixTimeMillis.set(System.currentTimeMillis())
      emitLocation()

    } else if (parsed is NmeaParseResult.GGA) {
      latitude = parsed.latitude
      longitude = parsed.longitude
      altitude = parsed.altitude
      lastFixTimeMillis.set(System.currentTimeMillis())
      emitLocation()

    } else if (parsed is NmeaParseResult.VTG) {
      speed = parsed.speed
      emitLocation()

    } else if (parsed is NmeaParseResult.HDT) {
      // Headings bypass emitLocation and the location throttle, using their own 1000 ms throttle.
      headingThrottle.submit({
        Handler(Looper.getMainLooper()).post {
          DeviceLocationTracker.getInstance(context).dispatchHeading(parsed.trueHeading.toFloat())
        }
      })
    } else if (parsed is NmeaParseResult.HDG) {
      headingThrottle.submit({
        Handler(Looper.getMainLooper()).post {
          DeviceLocationTracker.getInstance(context).dispatchHeading(parsed.trueHeading.toFloat())
        }
      })

    } else if (parsed is NmeaParseResult.RMC) {
      latitude = parsed.latitude
      longitude = parsed.longitude
      course = parsed.course
      speed = parsed.speed
      lastFixTimeMillis.set(System.currentTimeMillis())
      emitLocation()

    } else if (parsed is NmeaParseResult.DPT) {
      depth = parsed.depth
      val lat = latitude
      val lon = longitude
      if (lat != null && lon != null) {
        // Anchors the depth to the current position so later fixes can measure how far the
        // position moved from it.
        previousLocation = Location("").apply {
          latitude = lat
          longitude = lon
        }
      }
      emitLocation()
    }
  }

  private fun emitLocation() {
    // A position fix older than 3 seconds is discarded
    if (lastFixTimeMillis.get() > 0 &&
      System.currentTimeMillis() - lastFixTimeMillis.get() > 3000) {
      // For example, a fix stored at t=0 and an emitLocation at t=3500 ms clears both coordinates,
      // so nothing is emitted until the next GLL, GGA or RMC.
      latitude = null
      longitude = null
    }

    val lat = latitude
    val lon = longitude
    if (lat != null && lon != null) {
      // Missing course or speed default to 0; a NaN from the parser survives toFloat and is
      // filtered below, leaving that Location field unset.
      val courseFloat = (course ?: 0.0).toFloat()
      val speedFloat = (speed ?: 0.0).toFloat()

      val location = Location("").apply {
        latitude = lat
        longitude = lon
        // The qualified name reads the provider's altitude, since inside apply a bare altitude
        // would be the Location's own property; a missing altitude becomes 0.
        altitude = this@NmeaLocationProvider.altitude ?: 0.0
        accuracy = 0.0f

        if (speedFloat.isFinite()) {
          speed = speedFloat
        }

        if (courseFloat.isFinite()) {
          bearing = courseFloat
        }

        time = System.currentTimeMillis()
      }

      // The depth reading is dropped once the position moved more than 20 m from where it was taken
      if (previousLocation != null && previousLocation!!.distanceTo(location) > 20) {
        depth = null
        previousLocation = null
      }

      // The Location is built on the calling thread but handed to the tracker on the main thread,
      // after passing the 2000 ms throttle.
      locationThrottle.submit({
        Handler(Looper.getMainLooper()).post {
          DeviceLocationTracker.getInstance(context).onLocationChanged(location)
        }
      })
    }
  }
}
