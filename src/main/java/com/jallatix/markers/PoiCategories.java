package com.jallatix.markers;

import Y8.v_2;

import Z8.K_2;

import java.util.List;
import java.util.Map;

public abstract class PoiCategories {

    /**
     Point-of-interest categories that represent a service like a hotel,
     restaurant, or business.
     */
    private static final List<String> SERVICE_CATEGORIES = Z8.o_2.n(
            "Restaurant/Bar",
            "Hotel",
            "Business"
    );

    /**
     * These names also appear as keys in CATEGORY_SLUGS, so they can be looked up there.
     */
    public static List<String> getServiceCategories() { return SERVICE_CATEGORIES; }

    /**
     Maps point-of-interest category names to their category slugs.
     */
    private static final Map<String, String> CATEGORY_SLUGS = K_2.k(
            v_2.a("Anchorage", "anchorage_public"),
            v_2.a("Artificial Reef", "artificial_reef_public"),
            v_2.a("Beach", "beach_public"),
            v_2.a("Boat Club", "boat_club_public"),
            v_2.a("BoatRamp", "boat_ramp_public"),
            v_2.a("Bridge", "bridge_public"),
            v_2.a("Business", "business_public"),
            v_2.a("RV Park/Campground", "campground_public"),
            v_2.a("City/Town", "city_town_public"),
            v_2.a("Club/Association", "club_association_public"),
            v_2.a("Dam", "dam_public"),
            v_2.a("Dive Spot", "diving_spot_public"),
            v_2.a("Dive Site", "diving_spot_public"),
            v_2.a("Dock Bar/Restaurant", "dock_bar_public"),
            v_2.a("Fishing Spot", "fishing_spot_public"),
            v_2.a("Free Dock", "dock_public"),
            v_2.a("Fuel", "fuel_dock_public"),
            v_2.a("Fuel Dock", "fuel_dock_public"),
            v_2.a("Hotel", "hotel_public"),
            v_2.a("Inlet", "inlet_public"),
            v_2.a("Light House", "light_house_public"),
            v_2.a("Lock", "lock_public"),
            v_2.a("Marina", "marina_public"),
            v_2.a("Mooring", "mooring_public"),
            v_2.a("Museum", "museum_public"),
            v_2.a("Other", "other_public"),
            v_2.a("Park", "park_public"),
            v_2.a("Point of Interest", "point_of_interest_public"),
            v_2.a("Private Dock", "dockshare_private"),
            v_2.a("Race Mark", "race_mark_public"),
            v_2.a("Raft-Up", "raft_up_public"),
            v_2.a("Restaurant/Bar", "restaurant_bar_public"),
            v_2.a("Snorkeling", "snorkel_public"),
            v_2.a("Yacht Club", "yacht_club_public")
    );

    /**
     * Returns the shared map itself rather than a copy.
     */
    public static Map<String, String> getCategorySlugs() { return CATEGORY_SLUGS; }
}
