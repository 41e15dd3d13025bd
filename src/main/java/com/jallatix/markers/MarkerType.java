package com.jallatix.markers;

import kotlin.enums.EnumEntriesKt;

import kotlin.enums.EnumEntries;

/**
 * The two marker families the markers package distinguishes.
 */
public enum MarkerType {
    NAV_AID, POI;

    private static final EnumEntries<MarkerType> ENTRIES = EnumEntriesKt.enumEntries(values());
}
