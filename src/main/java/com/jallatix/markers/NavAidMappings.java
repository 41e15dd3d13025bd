/*
 * Holds fixed lookup data for navigation aids: a list of hazard type strings, a list of aid type
 * strings, and a map from icon keys to lowercase snake_case icon names. All three are built once
 * at class load with Kotlin's listOf and mapOf, and the class has only static members. Each getter
 * returns the shared instance itself, so every caller sees the same object.
 */
package com.jallatix.markers;

import kotlin.TuplesKt;

import kotlin.collections.MapsKt;

import java.util.List;
import java.util.Map;

public abstract class NavAidMappings {

    /**
     * Matching against these strings is exact and case-sensitive, so "Rock" would not be found by
     * contains.
     */
    private static final List<String> HAZARD_TYPES = kotlin.collections.CollectionsKt.listOf(
            "rock",
            "obstruction",
            "exposed_wreck",
            "dangerous_wreck",
            "non_dangerous_wreck"
    );

    /**
     * Only these two prefixes are listed, while ICON_NAMES also holds keys starting with "light_".
     */
    private static final List<String> NAV_AID_TYPES = kotlin.collections.CollectionsKt.listOf(
            "buoy",
            "beacon"
    );

    public static List<String> getNavAidTypes() {return NAV_AID_TYPES; }

    public static List<String> getHazardTypes() {return HAZARD_TYPES; }

    /**
     * Keys take the form type_colour_lightState in camelCase, and values spell the same parts in
     * snake_case: "buoy_orangeWhite_light" maps to "buoy_orange_white_light". Some keys, such as
     * "beacon_red_light", map to an identical string. A key that is absent gives null from get, so
     * callers must handle a miss.
     */
    private static final Map<String, String> ICON_NAMES = MapsKt.mapOf(
            TuplesKt.to("beacon_BRB_noLight", "beacon_brb_no_light"),
            TuplesKt.to("beacon_RG_light", "beacon_rg_light"),
            TuplesKt.to("beacon_RG_noLight", "beacon_rg_no_light"),
            TuplesKt.to("beacon_GR_light", "beacon_gr_light"),
            TuplesKt.to("beacon_GR_noLight", "beacon_gr_no_light"),
            TuplesKt.to("beacon_black_noLight", "beacon_black_no_light"),
            TuplesKt.to("beacon_green_light", "beacon_green_light"),
            TuplesKt.to("beacon_green_noLight", "beacon_green_no_light"),
            TuplesKt.to("beacon_grey_noLight", "beacon_grey_no_light"),
            TuplesKt.to("beacon_orangeWhite_light", "beacon_orange_white_light"),
            TuplesKt.to("beacon_orangeWhite_noLight", "beacon_orange_white_no_light"),
            TuplesKt.to("beacon_orange_noLight", "beacon_orange_no_light"),
            TuplesKt.to("beacon_redWhite_light", "beacon_red_white_light"),
            TuplesKt.to("beacon_redWhite_noLight", "beacon_red_white_no_light"),
            TuplesKt.to("beacon_red_light", "beacon_red_light"),
            TuplesKt.to("beacon_red_noLight", "beacon_red_no_light"),
            TuplesKt.to("beacon_white_noLight", "beacon_white_no_light"),
            TuplesKt.to("beacon_yellow_noLight", "beacon_yellow_no_light"),
            TuplesKt.to("buoy_BRB_light", "buoy_brb_light"),
            TuplesKt.to("buoy_BRB_noLight", "buoy_brb_no_light"),
            TuplesKt.to("buoy_GRG_light", "buoy_grg_light"),
            TuplesKt.to("buoy_GRG_noLight", "buoy_grg_no_light"),
            TuplesKt.to("buoy_RGR_light", "buoy_rgr_light"),
            TuplesKt.to("buoy_RGR_noLight", "buoy_rgr_no_light"),
            TuplesKt.to("buoy_black_noLight", "buoy_black_no_light"),
            TuplesKt.to("buoy_green_noLight", "buoy_green_no_light"),
            TuplesKt.to("buoy_grey_noLight", "buoy_grey_no_light"),
            TuplesKt.to("buoy_orangeWhite_light", "buoy_orange_white_light"),
            TuplesKt.to("buoy_orangeWhite_noLight", "buoy_orange_white_no_light"),
            TuplesKt.to("buoy_orange_noLight", "buoy_orange_no_light"),
            TuplesKt.to("buoy_redWhite_light", "buoy_red_white_light"),
            TuplesKt.to("buoy_redWhite_noLight", "buoy_red_white_no_light"),
            TuplesKt.to("buoy_red_noLight", "buoy_red_no_light"),
            TuplesKt.to("buoy_white_noLight", "buoy_white_no_light"),
            TuplesKt.to("buoy_yellow_light", "buoy_yellow_light"),
            TuplesKt.to("buoy_yellow_noLight", "buoy_yellow_no_light"),
            TuplesKt.to("light_greenRed_light", "light_green_red_light"),
            TuplesKt.to("light_whiteGreen_light", "light_white_green_light"),
            TuplesKt.to("light_whiteRed_light", "light_white_red_light")
    );

    /**
     * Returns the field itself rather than a copy.
     */
    public static Map<String, String> getIconNames(){ return ICON_NAMES; }
}
