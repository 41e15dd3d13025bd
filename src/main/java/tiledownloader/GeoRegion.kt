package tiledownloader

/**
 * A region by its centre and its full height and width in degrees.
 */
data class GeoRegion(
    val latitude: Double,
    val longitude: Double,
    val latitudeDelta: Double,
    val longitudeDelta: Double,
)
