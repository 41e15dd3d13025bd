package tiledownloader

/**
 * A slippy-map tile column and row at a zoom level.
 */
data class TileCoordinate(
    val x: Int,
    val y: Int,
)
