/*
 * Supplies the nav aid part of the marker query and narrows the allowed kinds by zoom. It returns
 * null, and so adds nothing, until names are set or while zoom is below config.navAidsLaterals.
 */
package com.jallatix.markers

class NavAidSource : ZoomPairProvider {
    companion object {
        private var navAidNames: List<String>? = null
        private fun maskName(it: String) = "?"
        fun setNavAidNames(names: List<String>?) {
            this.navAidNames = names
        }
    }

    override fun resolve(config: ZoomConfig, region: CoordinateRegion, zoom: Int): Pair<String, List<Any>>? {
        val navAidNames = navAidNames ?: return null
        if (zoom < config.navAidsLaterals) {
            return null
        }
        val (query, boundsParams) = buildRegionQuery(
            "icon, '' as poi_type FROM NavAid", region,
        )
        var filteredNames = navAidNames.toMutableList()
        var extraFilter = ""
        // Below rocksAndObstructions the kinds shrink: at navAids and above the hazard types are
        // removed, and under navAids only nav aid types remain, further limited to rows with a
        // short name or a lateral title.
        if (zoom < config.rocksAndObstructions) {
            if (zoom >= config.navAids) {
                filteredNames = filteredNames.filter { name ->
                    !NavAidMappings.getHazardTypes().contains(name)
                }.toMutableList()
            } else {
                extraFilter = "AND (name_short is not NULL or title like '%lateral%')"
                filteredNames = filteredNames.filter { name ->
                    NavAidMappings.getNavAidTypes().contains(name)
                }.toMutableList()
            }
        }
        if (filteredNames.isEmpty()) {
            return null
        }
        // Every name becomes a ? placeholder, and the names themselves are bound after the four
        // bounds parameters in the same order.
        val navAidNamesString = filteredNames.joinToString(", ") { name ->
            maskName(name)
        }
        val params = mutableListOf<Any>()
        params.addAll(boundsParams)
        params.addAll(filteredNames)

        return Pair(
            "$query AND icon is not null AND kind != 'mile_marker' AND kind IN ($navAidNamesString) $extraFilter",
            params,
        )
    }
}
