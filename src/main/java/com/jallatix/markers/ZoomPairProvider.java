package com.jallatix.markers;

import kotlin.Pair;

/**
 * Chooses a zoom pair from the config, the visible region and the current zoom level.
 */
public interface ZoomPairProvider {
    Pair resolve(ZoomConfig config, CoordinateRegion cr, int zoomLevel);
}
