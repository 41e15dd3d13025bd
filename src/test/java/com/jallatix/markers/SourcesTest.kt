/*
 * Checks the SQL text and bind parameters that NavAidSource and PoiSource build for a region at a
 * given zoom, based on a ZoomConfig and static name filters. resolve returns null when no filter
 * name applies at that zoom. Otherwise it returns the query text paired with parameters that begin
 * with the four region bounds and end with one value per IN placeholder.
 */
package com.jallatix.markers

import com.google.android.gms.maps.model.LatLng
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SourcesTest {
  private val config = ZoomConfig(8, 12, 10, 12, 13, 14)
  private val region = CoordinateRegion(LatLng(10.0, 20.0), LatLngSpan(2.5, 5.0))
  /**
   * These four bound strings are expected as the leading parameters of every query for this
   * region.
   */
  private val bounds = listOf("8.0", "12.0", "16.0", "24.0")

  @Test
  fun queriesAndParametersFollowTheZoomThresholds() {
    val navAid = NavAidSource()
    val poi = PoiSource()
    // With no names set yet, both sources return null even at zoom 14.
    assertNull(navAid.resolve(config, region, 14))
    assertNull(poi.resolve(config, region, 14))

    NavAidSource.setNavAidNames(listOf("buoy", "rock", "light"))
    // Below zoom 10 there is no nav-aid query. At 10 only the lateral layer applies, so only
    // "buoy" is bound and the name_short or lateral-title condition is added.
    assertNull(navAid.resolve(config, region, 9))
    val laterals = navAid.resolve(config, region, 10)!!
    assertEquals(bounds + "buoy", laterals.second)
    assertTrue(laterals.first.startsWith("SELECT id, latitude, longitude, icon, '' as poi_type FROM NavAid"))
    assertTrue(laterals.first.endsWith("kind IN (?) AND (name_short is not NULL or title like '%lateral%')"))
    val navAids = navAid.resolve(config, region, 13)!!
    // At 13 "light" joins "buoy" with two placeholders; "rock" is bound only from 14.
    assertEquals(bounds + listOf("buoy", "light"), navAids.second)
    assertTrue(navAids.first.endsWith("kind IN (?, ?) "))
    assertEquals(bounds + listOf("buoy", "rock", "light"), navAid.resolve(config, region, 14)!!.second)
    NavAidSource.setNavAidNames(listOf("rock"))
    // With only "rock" set, zoom 13 has no matching kind, and the result is null rather than an
    // empty IN list.
    assertNull(navAid.resolve(config, region, 13))

    PoiSource.setPoiNames(listOf("Marina", "Hotel"))
    // Zoom 7 has no POI query; at 11 only "Marina" qualifies, and "Hotel" is added at 12.
    assertNull(poi.resolve(config, region, 7))
    val water = poi.resolve(config, region, 11)!!
    assertEquals(bounds + "Marina", water.second)
    assertTrue(water.first.startsWith("SELECT id, latitude, longitude, '' as icon, poi_type FROM Poi"))
    assertTrue(water.first.endsWith("AND poi_type IN (?)"))
    assertEquals(bounds + listOf("Marina", "Hotel"), poi.resolve(config, region, 12)!!.second)
    PoiSource.setPoiNames(listOf("Hotel"))
    assertNull(poi.resolve(config, region, 11))
  }
}
