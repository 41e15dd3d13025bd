/*
 * Fills a marker database through NativeBridge using the bundled markers.sql schema. It then
 * attaches the markers view to a map registered under tag 7 and checks which markers MarkerManager
 * shows as the camera moves. Props give the database location, a minimum zoom for each layer, and
 * the nav-aid kind and POI type filters. Markers load asynchronously, so each check polls while
 * idling the looper. The test ends with the region-change event the view dispatches.
 */
package com.jallatix.markers

import android.os.Looper
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.UIManagerModule
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.rnmaps.maps.MapView
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ArgoNativeMarkersViewTest {
  private val app = RuntimeEnvironment.getApplication()
  private val looper = shadowOf(Looper.getMainLooper())

  /**
   * Returns 0 when no drawable has this name.
   */
  private fun icon(name: String) = app.resources.getIdentifier(name, "drawable", app.packageName)

  @Test
  fun showsTheMarkersOfTheVisibleRegion() {
    val dir = File(app.filesDir, "db").apply { mkdirs() }
    // The database starts as an empty file; the schema is applied through the bridge below.
    File(dir, "markers.db").writeBytes(ByteArray(0))
    val bridge = NativeBridge().apply { open("markers.db", dir.path) }
    // Splits the script at semicolons and drops blank pieces so each statement runs as its own
    // query; a null message means the statement succeeded.
    val schema = app.assets.open("markers.sql").reader().readText().split(";").filter { it.isNotBlank() }
    schema.forEach { assertNull(bridge.query(it, arrayOf()).message) }
    val navAids = "INSERT INTO NavAid (id, latitude, longitude, icon, kind, name_short) VALUES (?,?,?,?,?,?), (?,?,?,?,?,?)"
    // Stored icon names such as buoy_red_noLight differ from the drawable names asserted later,
    // such as buoy_red_no_light.
    bridge.query(navAids, arrayOf(1, 10.0, 20.0, "buoy_red_noLight", "buoy", "R2", 3, 11.0, 21.0, "buoy_green_noLight", "buoy", "G1"))
    val pois = "INSERT INTO Poi (id, latitude, longitude, poi_type, hasFuel) VALUES (?,?,?,?,?), (?,?,?,?,?)"
    // One multi-row insert with a boolean column reports both rows as affected.
    assertEquals(2, bridge.query(pois, arrayOf(2, 10.01, 20.01, "Marina", false, 4, 10.0, 20.0, "Fuel Dock", true)).affectedRows)

    val react = ReactApplicationContext(app)
    val ui = UIManagerModule().also { react.registerNativeModule(it) }
    val mapView = MapView(app).apply { layout(0, 0, 320, 320) }
    ui.addView(7, mapView)
    looper.idle()
    val manager = ArgoNativeMarkersViewManager()
    val view = manager.createViewInstance(ThemedReactContext(react, app))
    // Zips each layer name with its minimum zoom, for example waterPoi 11 and navAidsLabel 16.
    val zoom = listOf("waterPoi", "landPoi", "navAidsLaterals", "navAids", "navAidsLabel", "rocksAndObstructions")
      .zip(listOf(11, 15, 11, 15, 16, 16)).toMap()
    manager.updateProperties(view, mapOf(
      "database" to Arguments.makeNativeMap(mapOf("name" to "markers.db", "path" to dir.path)),
      "zoomConfig" to Arguments.makeNativeMap(zoom),
      "navAidFilterParams" to Arguments.fromList(listOf("buoy")),
      "poiFilterParams" to Arguments.fromList(listOf("Marina", "Fuel Dock")),
      "mapTag" to 7,
      "sendRegionChangeEvent" to true,
    ))
    looper.idle()

    val map = mapView.markerManager!!
    // Moves the camera, then polls for up to five seconds until the single marker collection holds
    // exactly the expected position and icon pairs.
    fun shownAt(lat: Double, lng: Double, zoom: Float, expected: Set<Pair<LatLng?, Int?>>) {
      map.map.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition(LatLng(lat, lng), zoom, 0f, 0f)))
      val shown = { map.collections.single().markers.map { it.position to it.icon?.resourceId }.toSet() }
      val deadline = System.currentTimeMillis() + 5000
      while (shown() != expected && System.currentTimeMillis() < deadline) {
        Thread.sleep(10)
        looper.idle()
      }
      assertEquals(expected, shown())
    }
    // At zoom 14 near 10.0, 20.0 the red buoy and the Marina are shown with their icons. The Fuel
    // Dock row at the buoy's position is not among the markers.
    shownAt(10.0, 20.0, 14f, setOf(LatLng(10.0, 20.0) to icon("buoy_red_no_light"), LatLng(10.01, 20.01) to icon("marina_public")))
    shownAt(11.0, 21.0, 14f, setOf(LatLng(11.0, 21.0) to icon("buoy_green_no_light")))
    // Two refreshes that overlap add each marker once
    val updates = { ShadowLog.getLogsForTag("MarkerManager").size }
    val before = updates()
    // Clears the map, then starts two refreshes back to back; the loop below waits until at least
    // two more log lines appear.
    MarkerManager.getInstance(app).apply { clearMarkers(map.map); refresh(map.map); refresh(map.map) }
    repeat(500) { if (updates() < before + 2) { Thread.sleep(10); looper.idle() } }
    // Only the green buoy remains, with no duplicate from the second refresh.
    assertEquals(1, map.collections.single().markers.size)
    // Zoom 10 is below every configured threshold (the lowest is 11), so nothing is shown.
    shownAt(11.0, 21.0, 10f, emptySet())

    // After a second of looper time exactly one region event is queued, and its longitude matches
    // the last camera centre, 21.0.
    looper.idleFor(Duration.ofSeconds(1))
    val event = ui.eventDispatcher.events.single()
    assertEquals("topRegionChange", event.getEventName())
    assertEquals(21.0, event.getEventData()!!.getMap("region")!!.getDouble("longitude"), 1e-6)
  }
}
