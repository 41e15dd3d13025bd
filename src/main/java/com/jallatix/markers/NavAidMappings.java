package com.jallatix.markers;

import Y8.v_2;

import Z8.K_2;

import java.util.List;
import java.util.Map;

public abstract class NavAidMappings {

    /**
     * Wreck, rock and obstruction types, kept apart from buoys and beacons.
     */
    private static final List<String> HAZARD_TYPES = Z8.o_2.n(
            "rock",
            "obstruction",
            "exposed_wreck",
            "dangerous_wreck",
            "non_dangerous_wreck"
    );

    /**
     * Only these two types count as navigation aids here.
     */
    private static final List<String> NAV_AID_TYPES = Z8.o_2.n(
            "buoy",
            "beacon"
    );

    public static List<String> getNavAidTypes() {return NAV_AID_TYPES; }

    public static List<String> getHazardTypes() {return HAZARD_TYPES; }

    /**
     * Maps camelCase source keys to snake_case icon names, e.g. "beacon_orangeWhite_light" to
     * "beacon_orange_white_light". The light entries exist only with the light suffix, and some
     * colours have no light variant, so a lookup for a missing combination finds no entry.
     */
    private static final Map<String, String> ICON_NAMES = K_2.k(
            v_2.a("beacon_BRB_noLight", "beacon_brb_no_light"),
            v_2.a("beacon_RG_light", "beacon_rg_light"),
            v_2.a("beacon_RG_noLight", "beacon_rg_no_light"),
            v_2.a("beacon_GR_light", "beacon_gr_light"),
            v_2.a("beacon_GR_noLight", "beacon_gr_no_light"),
            v_2.a("beacon_black_noLight", "beacon_black_no_light"),
            v_2.a("beacon_green_light", "beacon_green_light"),
            v_2.a("beacon_green_noLight", "beacon_green_no_light"),
            v_2.a("beacon_grey_noLight", "beacon_grey_no_light"),
            v_2.a("beacon_orangeWhite_light", "beacon_orange_white_light"),
            v_2.a("beacon_orangeWhite_noLight", "beacon_orange_white_no_light"),
            v_2.a("beacon_orange_noLight", "beacon_orange_no_light"),
            v_2.a("beacon_redWhite_light", "beacon_red_white_light"),
            v_2.a("beacon_redWhite_noLight", "beacon_red_white_no_light"),
            v_2.a("beacon_red_light", "beacon_red_light"),
            v_2.a("beacon_red_noLight", "beacon_red_no_light"),
            v_2.a("beacon_white_noLight", "beacon_white_no_light"),
            v_2.a("beacon_yellow_noLight", "beacon_yellow_no_light"),
            v_2.a("buoy_BRB_light", "buoy_brb_light"),
            v_2.a("buoy_BRB_noLight", "buoy_brb_no_light"),
            v_2.a("buoy_GRG_light", "buoy_grg_light"),
            v_2.a("buoy_GRG_noLight", "buoy_grg_no_light"),
            v_2.a("buoy_RGR_light", "buoy_rgr_light"),
            v_2.a("buoy_RGR_noLight", "buoy_rgr_no_light"),
            v_2.a("buoy_black_noLight", "buoy_black_no_light"),
            v_2.a("buoy_green_noLight", "buoy_green_no_light"),
            v_2.a("buoy_grey_noLight", "buoy_grey_no_light"),
            v_2.a("buoy_orangeWhite_light", "buoy_orange_white_light"),
            v_2.a("buoy_orangeWhite_noLight", "buoy_orange_white_no_light"),
            v_2.a("buoy_orange_noLight", "buoy_orange_no_light"),
            v_2.a("buoy_redWhite_light", "buoy_red_white_light"),
            v_2.a("buoy_redWhite_noLight", "buoy_red_white_no_light"),
            v_2.a("buoy_red_noLight", "buoy_red_no_light"),
            v_2.a("buoy_white_noLight", "buoy_white_no_light"),
            v_2.a("buoy_yellow_light", "buoy_yellow_light"),
            v_2.a("buoy_yellow_noLight", "buoy_yellow_no_light"),
            v_2.a("light_greenRed_light", "light_green_red_light"),
            v_2.a("light_whiteGreen_light", "light_white_green_light"),
            v_2.a("light_whiteRed_light", "light_white_red_light")
    );

    /**
     * Returns the shared map itself, so callers see the same instance every time.
     */
    public static Map<String, String> getIconNames(){ return ICON_NAMES; }
}
