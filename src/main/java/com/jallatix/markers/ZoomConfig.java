/*
 * Immutable value holding six integer zoom thresholds, one for each marker group, with equality,
 * hashing and printing over all six fields. getFirstZoom reduces them to their smallest value.
 */
package com.jallatix.markers;

public final class ZoomConfig {
    private final int waterPoi;
    private final int landPoi;
    private final int navAidsLaterals;
    private final int navAids;
    private final int navAidsLabel;
    private final int rocksAndObstructions;

    /**
     * No validation is done, so any int, including a negative one, is stored.
     */
    public ZoomConfig(
            int waterPoi, // water POI
            int landPoi, // Land POI
            int navAidsLaterals,
            int navAids,
            int navAidsLabel,
            int rocksAndObstructions
    ) {
        this.waterPoi = waterPoi;
        this.landPoi = landPoi;
        this.navAidsLaterals = navAidsLaterals;
        this.navAids = navAids;
        this.navAidsLabel = navAidsLabel;
        this.rocksAndObstructions = rocksAndObstructions;
    }
    /**
     * The list always has six elements, so minOrNull never returns null and the MAX_VALUE fallback
     * is not reached. For example, (12, 14, 10, 11, 13, 15) gives 10.
     */
    public final int getFirstZoom() {
        Integer minZoom = kotlin.collections.CollectionsKt.minOrNull(kotlin.collections.CollectionsKt.listOf(this.waterPoi, this.landPoi, this.navAidsLaterals, this.navAids, this.rocksAndObstructions, this.navAidsLabel));
        return minZoom != null ? minZoom : Integer.MAX_VALUE;
    }

    public int getWaterPoi() {
        return waterPoi;
    }

    public int getLandPoi() {
        return landPoi;
    }

    public int getNavAidsLaterals() {
        return navAidsLaterals;
    }

    public int getNavAids() {
        return navAids;
    }

    public int getRocksAndObstructions() {
        return rocksAndObstructions;
    }

    /**
     * Checks all six fields, navAidsLabel included; since the class is final, instanceof accepts
     * only ZoomConfig itself.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof ZoomConfig)) {
            return false;
        } else {
            ZoomConfig other = (ZoomConfig)o;
            if (this.waterPoi != other.waterPoi) {
                return false;
            } else if (this.landPoi != other.landPoi) {
                return false;
            } else if (this.navAidsLaterals != other.navAidsLaterals) {
                return false;
            } else if (this.navAids != other.navAids) {
                return false;
            } else if (this.navAidsLabel != other.navAidsLabel) {
                return false;
            } else {
                return this.rocksAndObstructions == other.rocksAndObstructions;
            }
        }
    }

    /**
     * Uses the 31-multiplier scheme in field order, and Integer.hashCode(x) is x. For
     * (1,0,0,0,0,0): 31^4 = 923521 before navAidsLabel, then 923521 * 31 = 28629151. Large values
     * wrap silently on overflow.
     */
    @Override
    public int hashCode() {
        int hash = Integer.hashCode(this.waterPoi);
        int result = (((hash * 31 + Integer.hashCode(this.landPoi)) * 31 + Integer.hashCode(this.navAidsLaterals)) * 31 + Integer.hashCode(this.navAids)) * 31;
        hash = Integer.hashCode(this.navAidsLabel);
        return ((result + hash) * 31 + Integer.hashCode(this.rocksAndObstructions));
    }

    /**
     * Lists every field, navAidsLabel included, in constructor order.
     */
    @Override
    public String toString() {
        return "ZoomConfig(waterPoi=" + this.waterPoi + ", landPoi=" + this.landPoi + ", navAidsLaterals=" + this.navAidsLaterals + ", navAids=" + this.navAids + ", navAidsLabel=" + this.navAidsLabel + ", rocksAndObstructions=" + this.rocksAndObstructions + ")";
    }
}
