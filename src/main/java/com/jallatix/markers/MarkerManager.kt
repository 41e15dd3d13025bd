/*
 * Keeps map markers in step with a local database. refresh measures the visible region and zoom,
 * then either clears all markers or runs queryMarkers. queryMarkers gathers SQL from each source
 * and runs the union through the bridge on an IO coroutine, then adds and removes markers on the
 * main thread. Before refresh does anything, open must have run and setConfig must have supplied
 * the zoom thresholds; attach supplies the collection that markers are drawn into. markerById and
 * visibleIds hold the shared record of which row ids have a marker on the map.
 */
package com.jallatix.markers

import android.content.Context
import android.util.Log
import com.jallatix.SingletonHolder
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MarkerManager private constructor(private val context: Context) {
    companion object : SingletonHolder<MarkerManager, Context>(::MarkerManager)

    private val scope = CoroutineScope(Dispatchers.IO);
    private var markerById: MutableMap<Int, Marker> = ConcurrentHashMap()

    /**
     * Ids shown after the last completed update; each query copies it at start to skip rows that
     * already have a marker.
     */
    private var visibleIds = mutableSetOf<Int>()
    private var config: ZoomConfig? = null
    private val icons = mutableMapOf<String, BitmapDescriptor>()
    private var opened = false
    /**
     * List order fixes the order of both the UNION ALL parts and their bound parameters, so the
     * two stay aligned.
     */
    private val sources: List<ZoomPairProvider> = listOf(PoiSource(), NavAidSource());
    private val bridge = NativeBridge()
    private var collection: com.google.maps.android.collections.MarkerManager.Collection? = null

    private fun loadIcons() {
        val markerNames = listOf(
            "rocks", "obstruction", "rock_deep", "buoy_red_no_light", "buoy_green_no_light",
            "restricted_area", "beacon_black_no_light", "dangerous_wreck", "beacon_red_no_light",
            "beacon_green_no_light", "light_red_light", "beacon_black_light", "beacon_red_light",
            "beacon_green_light"
        )

        markerNames.forEach { markerName ->
            val bitmap = loadIcon(context, markerName)
            if (bitmap != null) {
                icons[markerName] = bitmap
            } else {
                Log.e("MarkerManager", "failed to get bitmap: $markerName")
            }
        }
    }

    /**
     * Returning true marks the click as handled, so the map skips its default click behaviour.
     */
    private fun onMarkerClick(marker: Marker): Boolean {
        Log.e("a", marker.toString())
        return true
    }

    private fun queryMarkers(region: CoordinateRegion, zoom: Int, map: GoogleMap) {
        val config = config ?: return
        // Copied before the coroutine starts; every id returned by the query is struck off, and
        // whatever remains has left the view and is removed on the main thread.
        val unvisitedMarkers = visibleIds.toMutableSet()
        scope.launch {
            val queries = mutableListOf<String>()
            val params = mutableListOf<Any>()

            sources.forEach { source ->
                val result = source.resolve(config, region, zoom)
                result?.let { (query, sourceParams) ->
                    queries.add(query)
                    params.addAll(sourceParams)
                }
            }

            // With no qualifying source the update stops early, leaving existing markers and
            // visibleIds as they were.
            if (queries.isEmpty()) return@launch
            // Each source selects id, latitude, longitude, icon and poi_type in that order, so the
            // parts can be unioned and read by position below.
            val finalQuery = queries.joinToString(" UNION ALL ")

            val metadata = mutableListOf<MarkerData>()
            bridge.query(finalQuery, params.toTypedArray())?.rows?.forEach { row ->
                val markerId = (row[0] as Double).toInt()
                val lat = row[1] as Double
                val lng = row[2] as Double
                var markerIcon = row[3] as String?
                val poiType = row[4] as String?

                var markerType: MarkerType? = null
                // A non-empty icon is mapped through NavAidMappings, falling back to the raw name;
                // a non-empty poi_type then replaces it with its category slug, which is null for
                // an unknown type, so that row is dropped below.
                if (markerIcon.isNullOrEmpty().not()) {
                    markerIcon = NavAidMappings.getIconNames()[markerIcon] ?: markerIcon
                    markerType = MarkerType.NAV_AID
                }
                if (poiType.isNullOrEmpty().not()) {
                    markerIcon = PoiCategories.getCategorySlugs()[poiType]
                    markerType = MarkerType.POI
                }

                // Rows already on the map are not re-added; rows lacking an icon or type are
                // skipped but are still struck off the removal set.
                if (!unvisitedMarkers.contains(markerId) && markerIcon != null && markerType != null) {
                    metadata.add(MarkerData(markerId, lat, lng, markerIcon, markerType))
                }
                unvisitedMarkers.remove(markerId)
            }

            // Markers are added and removed on the main thread
            withContext(Dispatchers.Main) {
                val ts = System.currentTimeMillis()
                metadata.forEach { data ->
                    // A query that overlapped this one may have added the marker already.
                    if (markerById.containsKey(data.id)) return@forEach
                    val markerOptions = MarkerOptions()
                        .position(LatLng(data.latitude, data.longitude))

                    // Cached icons are reused; otherwise the drawable is loaded and cached, and on
                    // failure the marker is still added with no icon set on its options.
                    icons[data.icon]?.let {
                        markerOptions.icon(it)
                    } ?: run {
                        val bitmap = loadIcon(context, data.icon)
                        if(bitmap != null) {
                            icons[data.icon] = bitmap
                        }

                        if(bitmap == null || markerOptions.icon(bitmap) == null) {
                            Log.e("MarkerManager", "failed to get bitmap: ${data.icon}")
                        }
                    }

                    // Without a collection, because attach never ran or got a null manager, no
                    // marker is created or recorded.
                    collection?.addMarker(markerOptions)?.let {
                        markerById[data.id] = it
                    }
                }

                unvisitedMarkers.forEach { id ->
                    markerById[id]?.let {
                        collection?.remove(it)
                    }
                    markerById.remove(id)
                }

                // Rebuilt from markerById so the next query's snapshot matches what is actually
                // drawn.
                visibleIds.clear()
                visibleIds.addAll(markerById.keys)
                val endTime = System.currentTimeMillis()
                Log.w("MarkerManager", "Updated markers in ${endTime - ts} ms")
            }
        }
    }

    /**
     * Drops every tracked marker and forgets all ids, so the next query redraws everything in
     * view.
     */
    fun clearMarkers(map: GoogleMap) {
        markerById.values.forEach { marker ->
            collection?.remove(marker)
        }

        markerById.clear()
        visibleIds.clear()
    }

    fun attach(markerManager: com.google.maps.android.collections.MarkerManager?) {
        loadIcons()
        collection = markerManager?.newCollection()
        collection?.setOnMarkerClickListener { this.onMarkerClick(it) }
    }

    fun refresh(map: GoogleMap) {
        if(opened.not()) return
        val config = config ?: return
        val region = currentRegion(map)
        val zoom = computeZoom(context, region.span.longitudeSpan)

        // Below config.firstZoom all markers are cleared; at or above it the region is queried.
        if (zoom >= config.firstZoom) {
            queryMarkers(region, zoom, map)
        } else {
            clearMarkers(map)
        }
    }

    fun open(name: String, path: String) {
        bridge.open(name, path)
        opened = true
    }

    fun setConfig(zoomConfig: ZoomConfig) {
        config = zoomConfig
    }
}
