/*
 * Helpers shared by the marker code: building the bounded SQL select that each source extends,
 * estimating a zoom level from a longitude span, loading drawable icons by name, and reading the
 * map's visible region.
 */
package com.jallatix.markers

import android.content.Context
import android.util.Log
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import kotlin.math.ln

/**
 * Pads the region by span/1.25 on each side, making it 1.6 spans wide: a center latitude of 10
 * with span 2 gives 8.4 to 11.6. selectPart must end with the FROM clause, and callers append
 * further AND conditions.
 */
fun buildRegionQuery(selectPart: String, region: CoordinateRegion): Pair<String, List<String>> {
    val whereClause = """
        SELECT id, latitude, longitude, $selectPart
        WHERE latitude BETWEEN ? AND ? 
        AND longitude BETWEEN ? AND ?
        """.trimIndent()
    val params = listOf(
        (region.center.latitude - region.span.latitudeSpan / 1.25).toString(),
        (region.center.latitude + region.span.latitudeSpan / 1.25).toString(),
        (region.center.longitude - region.span.longitudeSpan / 1.25).toString(),
        (region.center.longitude + region.span.longitudeSpan / 1.25).toString(),
    )
    return Pair(whereClause, params)
}

fun computeZoom(context: Context, span: Double?): Int {
    val metrics = context.resources.displayMetrics
    val screenWidthDp = metrics.widthPixels / metrics.density
    // Zoom is round(log2(360 / (span * 400 / widthDp))): at 400 dp wide, a 45 degree span gives
    // log2(8) = 3, and a null span counts as 1 degree.
    val pixelRatio = 400.0 / screenWidthDp
    val baseSpan = span ?: 1.0

    var zoom = Math.round(ln(360 / (baseSpan * pixelRatio)) / ln(2.0)).toInt()

    val config = context.resources.configuration
    // Screens at least 600 dp on their smallest side get one level less.
    if (config.smallestScreenWidthDp >= 600) {
        zoom -= 1
    }

    return zoom
}

fun loadIcon(context: Context, drawableName: String): BitmapDescriptor? {
    try {
        // Use resources.getIdentifier to find the drawable by name
        val resourceId = context.resources.getIdentifier(
            drawableName,
            "drawable",
            context.packageName
        )

        // If resource not found, return null
        if (resourceId == 0) return null

        // Create BitmapDescriptor
        return BitmapDescriptorFactory.fromResource(resourceId)
    } catch (e: Exception) {
        // Log the exception
        Log.e("MarkerManager", "Error creating bitmap descriptor for $drawableName", e)
        return null
    }
}

fun currentRegion(googleMap: GoogleMap): CoordinateRegion {
    val bounds = googleMap.projection.visibleRegion.latLngBounds

    val latSpan = bounds.northeast.latitude - bounds.southwest.latitude
    val south = bounds.southwest.longitude
    var north = bounds.northeast.longitude

    val centerLatitude = (bounds.southwest.latitude + bounds.northeast.latitude) / 2
    // A view crossing the antimeridian gets its eastern edge shifted by 360 degrees
    val centerLongitude = if (north >= south) {
        (north + south) / 2
    } else {
        val center = (south + north + 360) / 2
        north += 360
        center
    }

    val lonSpan = north - south

    val region = CoordinateRegion(
        center = LatLng(centerLatitude, centerLongitude),
        span = LatLngSpan(
            latitudeSpan = latSpan,
            longitudeSpan = lonSpan,
        ),
    )

    return region;
}
