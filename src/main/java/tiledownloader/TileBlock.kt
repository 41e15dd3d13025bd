package tiledownloader

/**
 * The tiles fetched by one request; bounds, when set, is the single tile's box in Web Mercator
 * metres as "minX,minY,maxX,maxY".
 */
data class TileBlock(
    val id: String,
    val zoom: Int,
    val coordinates: List<TileCoordinate>,
    val bounds: String? = null,
)
