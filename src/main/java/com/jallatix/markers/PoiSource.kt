/*
 * Supplies the POI part of the marker query, returning null until names are set or while zoom is
 * below config.waterPoi.
 */
package com.jallatix.markers

class PoiSource : ZoomPairProvider {
    companion object {
        private var poiNames: List<String>? = null

        private fun maskName(it: String) = "?"

        fun setPoiNames(names: List<String>?) {
            poiNames = names
        }
    }

    override fun resolve(
        config: ZoomConfig,
        region: CoordinateRegion,
        zoom: Int,
    ): Pair<String, List<Any>>? {
        val poiNames = poiNames ?: return null
        if (zoom < config.waterPoi) {
            return null
        }
        val (query, boundsParams) = buildRegionQuery(
            "'' as icon, poi_type FROM Poi", region,
        )
        var filteredNames = poiNames.toMutableList()
        // Below landPoi the service categories are left out.
        if (zoom < config.landPoi) {
            filteredNames = filteredNames.filter { slugName ->
                !PoiCategories.getServiceCategories().contains(slugName)
            }.toMutableList()
        }
        if (filteredNames.isEmpty()) {
            return null
        }
        // One ? placeholder per name, bound after the four bounds parameters.
        val poiNamesString = filteredNames.joinToString(", ") { name ->
            maskName(name)
        }
        val params = mutableListOf<Any>()
        params.addAll(boundsParams)
        params.addAll(filteredNames)

        // Keeps rows of the allowed types whose ver_clr is null, empty or not positive and whose
        // hasFuel is not 1; the empty icon column matches the nav aid select for the union.
        return Pair(
            "$query AND ((NULLIF(ver_clr, '') IS NULL OR CAST(ver_clr AS DECIMAL) <= 0) " +
                "AND (hasFuel != 1 or hasFuel is null)) " +
                "AND poi_type IN ($poiNamesString)",
            params,
        )
    }
}
