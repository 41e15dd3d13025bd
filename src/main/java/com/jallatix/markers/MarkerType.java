package com.jallatix.markers;

import g9.a_2;

import kotlin.enums.EnumEntries;

/**
 * The two marker families the markers package distinguishes.
 */
public enum MarkerType {
    NAV_AID, POI;

    private static final EnumEntries<MarkerType> ENTRIES = a_2.a(values());
}
