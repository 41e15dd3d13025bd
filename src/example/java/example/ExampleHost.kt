/*
 * Runs this package's React Native modules and views, and the Expo modules listed in
 * expo-module.config.json, inside one Robolectric activity, feeds each a small input and prints
 * what comes back. Main-thread work runs when the test idles the shadow main looper, so each step
 * that starts background work is followed by waitUntil, which polls while idling. The order
 * matters: the markers database exists before the markers view is given it, and the map view holds
 * tag 1 before the views name mapTag 1. The local HTTP server runs from the first Expo call until
 * the tile download reports finished.
 */
package example

import android.Manifest
import android.app.Activity
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.widget.FrameLayout
import androidx.startup.InitializationProvider
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.UIManagerModule
import com.facebook.react.uimanager.ViewManager
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.jallatix.ArgoPackage
import com.jallatix.markers.NativeBridge
import com.jallatix.native_features.ArgoNativeFeatures
import com.rnmaps.maps.MapView
import com.sun.net.httpserver.HttpServer
import expo.modules.kotlin.jni.JavaScriptValue
import expo.modules.kotlin.modules.AppContext
import expo.modules.kotlin.modules.Module
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.ArgoNmeaManager

/**
 * Does the React Native host's part for ArgoPackage and Expo's host's part for the modules named in
 * expo-module.config.json, with input made on the spot, and prints what comes back.
 * Run: mvn -B -q test -Dtest=ExampleHost
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
  // The startup provider from the manifest, which starts ProcessLifecycleOwner before any activity
  init { Robolectric.setupContentProvider(InitializationProvider::class.java) }
  /**
   * Declared after the init block, and Kotlin runs initialisers in textual order, so the startup
   * provider is set up before setup() creates and resumes this activity.
   */
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  /**
   * idle() runs what is due on the main looper now; idleFor also moves its clock forward.
   */
  private val looper = shadowOf(Looper.getMainLooper())

  /**
   * Polls done every 20 ms and idles the main looper between polls, so results posted back to it
   * get delivered. After 10 seconds it returns without failing, so an unmet condition shows only
   * in the printed output. If done is already true, it returns without idling.
   */
  private fun waitUntil(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!done() && System.currentTimeMillis() < deadline) {
      Thread.sleep(20)
      looper.idle()
    }
  }

  /**
   * Covers the cast of the view managers to ViewManager<View>, which lets createViewInstance and
   * updateProperties be called on them.
   */
  @Suppress("UNCHECKED_CAST")
  @Test
  fun run() {
    val react = ReactApplicationContext(activity)
    // Registered with the context before the views are made; the tag 1 given to the map view
    // through it is what both views' mapTag prop names.
    val ui = UIManagerModule().also { react.registerNativeModule(it) }
    val argo = ArgoPackage()
    val modules = argo.createNativeModules(react)
    // getValue below throws for a missing name, so the keys used later must match the managers'
    // getName results.
    val managers = argo.createViewManagers(react).associateBy { it.getName() } as Map<String, ViewManager<android.view.View>>
    println("modules: ${modules.map { it.getName() }}, views: ${managers.keys}")

    // A markers database with a buoy and a marina
    val dir = File(activity.filesDir, "db").apply { mkdirs() }
    // Leaves an empty file in place, dropping any earlier contents, before NativeBridge opens it.
    File(dir, "markers.db").writeBytes(ByteArray(0))
    val db = NativeBridge().apply { open("markers.db", dir.path) }
    // Runs the schema one statement at a time: it is split on ';' and blank pieces are dropped, so
    // the script must keep ';' out of statement bodies.
    activity.assets.open("markers.sql").reader().readText().split(";").filter { it.isNotBlank() }.forEach { db.query(it, arrayOf()) }
    // A NavAid of kind buoy and a Poi of type Marina, matching the filters given to the markers
    // view, both next to the camera target set below; hence the wait for two markers.
    db.query("INSERT INTO NavAid (id, latitude, longitude, icon, kind, name_short) VALUES (?,?,?,?,?,?)", arrayOf(1, 52.25, 4.5, "buoy_red_noLight", "buoy", "R2"))
    db.query("INSERT INTO Poi (id, latitude, longitude, poi_type) VALUES (?,?,?,?)", arrayOf(2, 52.26, 4.51, "Marina"))

    // The map, then both views on it
    val mapView = MapView(activity)
    // Tag 1 is the mapTag that both views are given.
    ui.addView(1, mapView)
    val root = FrameLayout(activity).apply { addView(mapView, FrameLayout.LayoutParams(400, 800)) }
    activity.setContentView(root)
    // Lets the layout and map start-up work posted to the main thread run before the views are
    // attached.
    looper.idle()
    val themed = ThemedReactContext(react, activity)
    val markersManager = managers.getValue("ArgoNativeMarkersView")
    val markers = markersManager.createViewInstance(themed).also { root.addView(it) }
    val zoom = listOf("waterPoi", "landPoi", "navAidsLaterals", "navAids", "navAidsLabel", "rocksAndObstructions").associateWith { 11 }
    // Props as JavaScript would send them; database names the same file and folder that
    // NativeBridge opened above.
    markersManager.updateProperties(markers, mapOf(
      "database" to Arguments.makeNativeMap(mapOf("name" to "markers.db", "path" to dir.path)),
      "zoomConfig" to Arguments.makeNativeMap(zoom),
      "navAidFilterParams" to Arguments.fromList(listOf("buoy")),
      "poiFilterParams" to Arguments.fromList(listOf("Marina")),
      "mapTag" to 1,
    ))
    val userManager = managers.getValue("UserMarkerView")
    val user = userManager.createViewInstance(themed).also { root.addView(it) }
    userManager.updateProperties(user, mapOf("mapTag" to 1, "beamColor" to "#0000ff", "isFocusOnUser" to true))
    looper.idle()

    // single() throws unless the marker manager holds exactly one collection, and the !! throws if
    // the map has no marker manager yet.
    val collection = mapView.markerManager!!.collections.single()
    // Moves the camera onto the seeded points at zoom 14.
    mapView.markerManager!!.map.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition(LatLng(52.25, 4.5), 14f, 0f, 0f)))
    waitUntil { collection.markers.size == 2 }
    // The !! throws for a marker without an icon.
    println("markers: " + collection.markers.map { "${activity.resources.getResourceEntryName(it.icon!!.resourceId)} at ${it.position}" })

    // A GPS fix for the user's overlay
    shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    // The permission is granted first, since DeviceLocationTracker only logs a SecurityException
    // and then gets no updates. Both the wall-clock and the elapsed-realtime times are set to now.
    shadowOf(activity.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
      latitude = 52.2
      longitude = 4.4
      time = System.currentTimeMillis()
      elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    })
    // Advances the main looper clock by one second, so the fix and anything it schedules within
    // that second are handled.
    looper.idleFor(java.time.Duration.ofSeconds(1))
    println("user overlay: visible=${user.isShown} at (${user.translationX}, ${user.translationY}), camera ${mapView.markerManager!!.map.cameraPosition.target}")

    // NMEA and AIS over UDP
    val nmea = modules.filterIsInstance<ArgoNmeaManager>().single()
    // Finds a free port by binding a socket to port 0 and closing it, then hands that number to
    // the connection.
    val port = DatagramSocket(0).use { it.localPort }
    nmea.connect("UDP", port, null)
    // Entries of jsCalls are read as method, event name and payload; this waits for two state
    // events.
    waitUntil { react.jsCalls.count { it[1] == "onNmeaStateChange" } == 2 }
    // A $GPGLL position at 52°15' N 4°30' E, the seeded point, and one !AIVDM sentence, each
    // ending in CR LF.
    val text = "\$GPGLL,5215.000,N,00430.000,E,120000,A*2D\r\n!AIVDM,1,1,,A,13aDo8001sPDVG0MqLt3Q2op0000,0*6A\r\n"
    // The text is ASCII, so its length is also its byte count.
    DatagramSocket().use { it.send(DatagramPacket(text.toByteArray(), text.length, InetAddress.getLoopbackAddress(), port)) }
    // Sets the bounds, 52 to 53 N and 4 to 5 E, on every poll, until an AIS update with at least
    // one vessel has been emitted.
    waitUntil {
      nmea.updateBounds(52.0, 53.0, 4.0, 5.0)
      react.jsCalls.any { it[1] == "onAisVesselsUpdate" && it[2].toString() != "[]" }
    }
    nmea.disconnect()
    // Prints each emitted event once per distinct name and payload text, which collapses the
    // repeats caused by polling.
    react.jsCalls.filter { it[0] == "emit" }.distinctBy { it[1] to it[2].toString() }.forEach { println("event ${it[1]}: ${it[2]}") }

    // A GPX file
    val gpx = File(activity.cacheDir, "trip.gpx").apply {
      // Two waypoints, no routes and one track with an empty segment.
      writeText("<?xml version=\"1.0\"?><gpx><wpt lat=\"1\" lon=\"2\"/><wpt lat=\"3\" lon=\"4\"/><trk><trkseg/></trk></gpx>")
    }
    modules.filterIsInstance<ArgoNativeFeatures>().single().detectGpxFeatures("file://${gpx.path}", Callback { args ->
      println("gpx [waypoints, routes, tracks]: error=${args[0]}, result=${args[1]}")
    })

    // Expo's modules: their classes from expo-module.config.json, called by name; a local server
    // answers the connection check and the multixy tile requests (4-byte lengths, then the tiles).
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
      // The -1 length sends the 204 with no body.
      createContext("/check") { it.sendResponseHeaders(204, -1); it.close() }
      createContext("/tile") { ex ->
        val z = ex.requestURI.query.substringAfter("z=").substringBefore("&")
        // Pairs the comma list into x,y tiles; an odd count makes the destructuring of the last
        // pair throw.
        val tiles = ex.requestURI.query.substringAfter("multixy=").substringBefore("&").split(",").chunked(2)
          .map { (x, y) -> "tile $z/$x/$y".toByteArray() }
        // Example: z=10 and multixy=524,336 give the 15-byte tile "tile 10/524/336", so the body
        // is 0F 00 00 00 followed by those 15 bytes, 19 bytes in all.
        val lengths = ByteBuffer.allocate(4 * tiles.size).order(ByteOrder.LITTLE_ENDIAN).apply { tiles.forEach { putInt(it.size) } }
        val body = lengths.array() + tiles.reduce(ByteArray::plus)
        ex.sendResponseHeaders(200, body.size.toLong())
        ex.responseBody.use { it.write(body) }
      }
      start()
    }
    val url = "http://127.0.0.1:${server.address.port}"
    // Read from the working directory: android.modules is an array of fully qualified class names.
    val names = JSONObject(File("expo-module.config.json").readText()).getJSONObject("android").getJSONArray("modules")
    // Each class needs a no-argument constructor and must be a Module; each gets its own
    // AppContext on the activity and is keyed by its definition name.
    val expo = (0 until names.length()).map { Class.forName(names.getString(it)).getDeclaredConstructor().newInstance() as Module }
      .onEach { it.appContext = AppContext(activity) }.associateBy { it.definition().name }
    println("expo modules: ${expo.keys}")

    val selroza = expo.getValue("SelroZa")
    // Robolectric's default network lacks the internet capability, so this answers false
    println("SelroZa isConnected: ${selroza.definition().call("isConnected")}")
    // Interval of 60 000 ms and the local /check URL; the results land in sentEvents.
    selroza.definition().call("initializeDetection", 60_000L, 2000, "$url/check")
    waitUntil { selroza.appContext.sentEvents.isNotEmpty() }

    val tiles = File(activity.filesDir, "tiles")
    val tileDownloader = expo.getValue("TileDownloader")
    // A region 0.1 degrees square around the seeded point, zoom levels 10 to 11, with tiles
    // fetched from the local server.
    tileDownloader.definition().call("startDownloading",
      JavaScriptValue(mapOf("latitude" to 52.25, "longitude" to 4.5, "latitudeDelta" to 0.1, "longitudeDelta" to 0.1)),
      "file://${tiles.path}", "", JavaScriptValue(mapOf("downloadURL" to url, "argoTilesFormat" to "txt",
        "minimumZoomLevel" to 10, "maximumZoomLevel" to 11)), false)
    waitUntil { tileDownloader.appContext.sentEvents.any { it.second["finished"] == true } }
    // Stopped only once the download reports finished, since the Expo modules' requests go to this
    // server.
    server.stop(0)
    expo.forEach { (name, module) -> module.appContext.sentEvents.forEach { println("$name event ${it.first}: ${it.second}") } }
    // Sorted so the listing does not depend on the walk order.
    println("tiles written: " + tiles.walk().filter { it.isFile }.map { "${it.relativeTo(tiles)} (${it.readText()})" }.sorted().toList())
  }
}
