/*
 * Drives a user-position marker overlay inside a Robolectric activity. A map view is registered
 * under React tag 7, the marker view is attached beside it, and props are pushed through the view
 * manager. Simulated GPS fixes and rotation-vector sensor events then reach the overlay through
 * DeviceLocationTracker. The test checks the overlay's visibility, translation and rotation, the
 * camera it moves, and the heading and bearing events it sends to JS. Each step idles the main
 * looper so posted work runs first, and each step builds on the state the previous one left.
 */
package com.jallatix

import android.Manifest
import android.app.Activity
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.view.View
import android.widget.FrameLayout
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.UIManagerModule
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import java.time.Duration
import kotlin.math.sqrt
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder

@RunWith(RobolectricTestRunner::class)
class UserMarkerViewTest {
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  private val reactContext = ReactApplicationContext(activity)
  private val sensorManager = activity.getSystemService(SensorManager::class.java)

  /**
   * Runs main-looper tasks due within the next ms milliseconds, one second by default, so delayed
   * or throttled work posted by the overlay runs before the next assertion.
   */
  private fun idle(ms: Long = 1000) = ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS)

  /**
   * Takes the payload (index 3) of the latest receiveEvent call recorded on the context whose
   * event name (index 2) matches; it throws if there is none.
   */
  private fun lastEvent(name: String) =
    reactContext.jsCalls.last { it[0] == "receiveEvent" && it[2] == name }[3] as WritableMap

  /**
   * Stamps the fix with the current wall-clock and elapsed-realtime time so any age check on the
   * receiving side sees it as new.
   */
  private fun gpsFix(lat: Double, lon: Double) = Location(LocationManager.GPS_PROVIDER).apply {
    latitude = lat
    longitude = lon
    time = System.currentTimeMillis()
    elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
  }

  @Test
  fun followsTheDeviceLocationAndHeading() {
    // Fine location permission is granted before the overlay subscribes, so the location updates
    // below can be delivered.
    shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    val rotationSensor = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)
    shadowOf(sensorManager).addSensor(rotationSensor)
    val uiManager = UIManagerModule()
    reactContext.registerNativeModule(uiManager)
    val mapView = MapView(activity)
    // Tag 7 is the value later passed as the mapTag prop.
    uiManager.addView(7, mapView)
    var map: GoogleMap? = null
    mapView.getMapAsync { map = it }

    val manager = UserMarkerViewManager()
    val view = manager.createViewInstance(ThemedReactContext(reactContext, activity))
    val root = FrameLayout(activity)
    root.addView(mapView, FrameLayout.LayoutParams(400, 800))
    root.addView(view, FrameLayout.LayoutParams(100, 100))
    activity.setContentView(root)
    // No fix exists yet, so the overlay is expected to stay GONE after these props.
    manager.updateProperties(view, mapOf("mapTag" to 7.0, "beamColor" to "#ff0000", "isFocusOnUser" to false))
    idle()
    assertEquals(View.GONE, view.visibility)

    val fix = gpsFix(10.0, 20.0)
    shadowOf(activity.getSystemService(LocationManager::class.java)).simulateLocation(fix)
    idle()
    assertEquals(fix, DeviceLocationTracker.getInstance(activity).getLocation())
    assertEquals(View.VISIBLE, view.visibility)
    // The overlay is placed by translating it to the map projection's screen point for the same
    // coordinates as the fix.
    val point = map!!.projection.toScreenLocation(LatLng(10.0, 20.0))
    assertEquals(point.x.toFloat(), view.translationX)
    assertEquals(point.y.toFloat(), view.translationY)

    // A rotation of -90 degrees about the vertical axis is an azimuth of 90 degrees.
    val half = (sqrt(2.0) / 2).toFloat()
    // The heading is expected both as an onHeadingUpdated event and as the view's rotation while
    // the map is north-up.
    shadowOf(sensorManager).sendSensorEventToListeners(
      SensorEventBuilder.newBuilder().setSensor(rotationSensor).setValues(floatArrayOf(0f, 0f, -half, half)).build()
    )
    idle()
    assertEquals(90.0, lastEvent("onHeadingUpdated").getDouble("angle"), 0.01)
    assertEquals(90f, view.rotation, 0.01f)

    // With focus on the user, the next fix recentres the camera, so the overlay lands at the
    // centre of the 400x800 map: translation 200, 400.
    manager.updateProperties(view, mapOf("isFocusOnUser" to true))
    shadowOf(activity.getSystemService(LocationManager::class.java)).simulateLocation(gpsFix(11.0, 21.0))
    idle()
    assertEquals(LatLng(11.0, 21.0), map!!.cameraPosition.target)
    assertEquals(200f, view.translationX)
    assertEquals(400f, view.translationY)

    // In course-up mode the heading of 90 becomes the camera bearing, and the marker's own
    // rotation drops to 0 because the map now carries the heading.
    manager.updateProperties(view, mapOf("courseUpMode" to true))
    idle()
    assertEquals(90f, map!!.cameraPosition.bearing, 0.01f)
    assertEquals(90.0, lastEvent("onMapBearingUpdated").getDouble("angle"), 0.01)
    assertEquals(0f, view.rotation, 0.01f)

    // The JS-hidden flag takes effect without idling the looper.
    manager.updateProperties(view, mapOf("isJsHidden" to true))
    assertEquals(View.GONE, view.visibility)

    // Detached, the overlay stops the GPS updates
    root.removeView(view)
    shadowOf(activity.getSystemService(LocationManager::class.java)).simulateLocation(gpsFix(12.0, 22.0))
    idle()
    // The tracker still holds the 11.0 fix, so the 12.0 fix was not delivered after the overlay
    // was detached.
    assertEquals(11.0, DeviceLocationTracker.getInstance(activity).getLocation()!!.latitude, 0.0)
  }
}
