package com.jallatix.markers

/**
 * The height and width of a region, in degrees of latitude and longitude.
 */
data class LatLngSpan(
    val latitudeSpan: Double,
    val longitudeSpan: Double,
)
