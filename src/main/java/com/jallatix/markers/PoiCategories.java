/*
 * Keeps fixed point-of-interest data: a list of categories treated as services, and a map from
 * display names to slugs. Both are built once at class load, and the getters return the shared
 * instances. Every service category is also a key in the slug map.
 */
package com.jallatix.markers;

import kotlin.TuplesKt;

import kotlin.collections.MapsKt;

import java.util.List;
import java.util.Map;

public abstract class PoiCategories {

    /**
     Point-of-interest categories that represent a service like a hotel,
     restaurant, or business.
     */
    private static final List<String> SERVICE_CATEGORIES = kotlin.collections.CollectionsKt.listOf(
            "Restaurant/Bar",
            "Hotel",
            "Business"
    );

    /**
     * Each entry here ("Restaurant/Bar", "Hotel", "Business") also has a slug in CATEGORY_SLUGS.
     */
    public static List<String> getServiceCategories() { return SERVICE_CATEGORIES; }

    /**
     Maps point-of-interest category names to their category slugs.
     */
    private static final Map<String, String> CATEGORY_SLUGS = MapsKt.mapOf(
            TuplesKt.to("Anchorage", "anchorage_public"),
            TuplesKt.to("Artificial Reef", "artificial_reef_public"),
            TuplesKt.to("Beach", "beach_public"),
            TuplesKt.to("Boat Club", "boat_club_public"),
            TuplesKt.to("BoatRamp", "boat_ramp_public"),
            TuplesKt.to("Bridge", "bridge_public"),
            TuplesKt.to("Business", "business_public"),
            TuplesKt.to("RV Park/Campground", "campground_public"),
            TuplesKt.to("City/Town", "city_town_public"),
            TuplesKt.to("Club/Association", "club_association_public"),
            TuplesKt.to("Dam", "dam_public"),
            TuplesKt.to("Dive Spot", "diving_spot_public"),
            TuplesKt.to("Dive Site", "diving_spot_public"),
            TuplesKt.to("Dock Bar/Restaurant", "dock_bar_public"),
            TuplesKt.to("Fishing Spot", "fishing_spot_public"),
            TuplesKt.to("Free Dock", "dock_public"),
            TuplesKt.to("Fuel", "fuel_dock_public"),
            TuplesKt.to("Fuel Dock", "fuel_dock_public"),
            TuplesKt.to("Hotel", "hotel_public"),
            TuplesKt.to("Inlet", "inlet_public"),
            TuplesKt.to("Light House", "light_house_public"),
            TuplesKt.to("Lock", "lock_public"),
            TuplesKt.to("Marina", "marina_public"),
            TuplesKt.to("Mooring", "mooring_public"),
            TuplesKt.to("Museum", "museum_public"),
            TuplesKt.to("Other", "other_public"),
            TuplesKt.to("Park", "park_public"),
            TuplesKt.to("Point of Interest", "point_of_interest_public"),
            TuplesKt.to("Private Dock", "dockshare_private"),
            TuplesKt.to("Race Mark", "race_mark_public"),
            TuplesKt.to("Raft-Up", "raft_up_public"),
            TuplesKt.to("Restaurant/Bar", "restaurant_bar_public"),
            TuplesKt.to("Snorkeling", "snorkel_public"),
            TuplesKt.to("Yacht Club", "yacht_club_public")
    );

    public static Map<String, String> getCategorySlugs() { return CATEGORY_SLUGS; }
}
