/*
 * Calls detectGpxFeatures for file and content URIs and captures the callback's two arguments: an
 * error message and a list of counts. The sample GPX, with two waypoints, one route and one track,
 * yields 2, 1, 1. An unreadable URI gives a message and no list, and a readable file that is not
 * GPX gives an empty list.
 */
package com.jallatix.native_features

import android.net.Uri
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableArray
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ArgoNativeFeaturesTest {
  private val app = RuntimeEnvironment.getApplication()
  private val module = ArgoNativeFeatures(ReactApplicationContext(app))
  private val gpx = """<?xml version="1.0"?><gpx version="1.1"><wpt lat="1" lon="2"/><wpt lat="3" lon="4"/>
    <rte><rtept lat="1" lon="2"/></rte><trk><trkseg/></trk></gpx>"""

  /**
   * The callback must run before detectGpxFeatures returns, or result stays empty. WritableArray
   * arguments are turned into plain lists so they compare with equals.
   */
  private fun detect(uri: String): List<Any?> {
    var result = emptyList<Any?>()
    module.detectGpxFeatures(uri) { args -> result = args.map { (it as? WritableArray)?.toArrayList() ?: it } }
    return result
  }

  @Test
  fun countsTheFeaturesOfAFileOrContentUri() {
    val file = File(app.cacheDir, "route.gpx").apply { writeText(gpx) }
    assertEquals(listOf(null, listOf(2, 1, 1)), detect("file://${file.path}"))
    val uri = Uri.parse("content://files/route.gpx")
    // The shadow resolver serves the GPX bytes for this content URI, so no real provider is
    // needed.
    shadowOf(app.contentResolver).registerInputStream(uri, gpx.byteInputStream())
    assertEquals(listOf(null, listOf(2, 1, 1)), detect(uri.toString()))
  }

  @Test
  fun reportsAnUnreadableUriAsAnErrorAndAFileThatIsNotGpxAsEmpty() {
    // Unpacks the two callback arguments; the content URI was never registered.
    val (message, features) = detect("content://files/missing.gpx")
    assertNotNull(message)
    assertNull(features)
    // The page contains a wpt tag but is not GPX, so it yields an empty list, not counts.
    val file = File(app.cacheDir, "page.html").apply { writeText("<html><wpt/></html>") }
    assertEquals(listOf(null, emptyList<Int>()), detect("file://${file.path}"))
  }
}
