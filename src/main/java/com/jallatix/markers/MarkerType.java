/*
 * Two marker kinds: navigation aids and points of interest.
 */
package com.jallatix.markers;

public enum MarkerType {
    NAV_AID, POI;
}
