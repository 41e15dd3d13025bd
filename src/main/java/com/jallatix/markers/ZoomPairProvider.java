/*
 * Turns a zoom configuration, a coordinate region and a zoom level into a string paired with a
 * list of objects.
 */
package com.jallatix.markers;

import java.util.List;
import kotlin.Pair;

public interface ZoomPairProvider {
    Pair<String, List<Object>> resolve(ZoomConfig config, CoordinateRegion region, int zoomLevel);
}
