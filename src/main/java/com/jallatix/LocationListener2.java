/*
 * Callbacks a listener implements to receive new locations and heading changes.
 */
package com.jallatix;

import android.location.Location;

public interface LocationListener2 {

    void onLocationUpdated(Location loc);

    void onHeadingChanged(float heading);

}
