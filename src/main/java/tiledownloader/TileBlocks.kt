package tiledownloader

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.tan

/**
 * The slippy-map (Web Mercator z/x/y) tiles that cover a region, zoom by zoom, in row order.
 */
private const val MAX_LATITUDE = 85.05112878
/**
 * Half the equator's length, about 20037508.34 m. Web Mercator x and y run from minus to plus
 * this.
 */
private const val HALF_WORLD_METRES = PI * 6378137.0

internal fun tilesAt(region: GeoRegion, zoom: Int): List<TileCoordinate> {
    // Tiles per side. For example, zoom 10 gives 1024.
    val n = 1 shl zoom
    // For example, at zoom 11, lon 4.5 gives 184.5 / 360 × 2048 = 1049.6, so column 1049. The
    // clamp keeps lon 180 in the last column.
    fun column(lon: Double) = floor((lon + 180.0) / 360.0 * n).toInt().coerceIn(0, n - 1)
    fun row(lat: Double): Int {
        // Clamped to the Mercator limit, since tan plus sec grows without bound toward ±90°.
        val rad = Math.toRadians(lat.coerceIn(-MAX_LATITUDE, MAX_LATITUDE))
        return floor((1.0 - ln(tan(rad) + 1.0 / cos(rad)) / PI) / 2.0 * n).toInt().coerceIn(0, n - 1)
    }
    val tiles = mutableListOf<TileCoordinate>()
    // Rows grow southward, so the north edge gives the first row.
    for (y in row(region.latitude + region.latitudeDelta / 2)..row(region.latitude - region.latitudeDelta / 2)) {
        for (x in column(region.longitude - region.longitudeDelta / 2)..column(region.longitude + region.longitudeDelta / 2)) {
            tiles.add(TileCoordinate(x, y))
        }
    }
    return tiles
}

internal fun tileBounds(tile: TileCoordinate, zoom: Int): String {
    // For example, zoom 1 gives size 20037508.34, and tile (0,0) is
    // "-20037508.34,0.0,0.0,20037508.34".
    val size = 2 * HALF_WORLD_METRES / (1 shl zoom)
    val minX = tile.x * size - HALF_WORLD_METRES
    val maxY = HALF_WORLD_METRES - tile.y * size
    return "$minX,${maxY - size},${minX + size},$maxY"
}

/**
 * One tile a block, each with its bounds, for servers asked one tile a request.
 */
object SingleTileBlocks {
    fun forRegion(region: GeoRegion, config: DownloadConfig): List<TileBlock> =
        (config.minimumZoomLevel..config.maximumZoomLevel).flatMap { zoom ->
            tilesAt(region, zoom).map { TileBlock("$zoom/${it.x}/${it.y}", zoom, listOf(it), tileBounds(it, zoom)) }
        }
}

/**
 * The tiles of one zoom, BLOCK_SIZE to a block, for the multixy request.
 */
object MultiTileBlocks {
    /**
     * Block ids count from 0 within each zoom, e.g. "11#0".
     */
    const val BLOCK_SIZE = 16

    fun forRegion(region: GeoRegion, config: DownloadConfig): List<TileBlock> =
        (config.minimumZoomLevel..config.maximumZoomLevel).flatMap { zoom ->
            tilesAt(region, zoom).chunked(BLOCK_SIZE).mapIndexed { i, tiles -> TileBlock("$zoom#$i", zoom, tiles) }
        }
}
