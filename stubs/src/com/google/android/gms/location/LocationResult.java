/*
 * Stand-in for Google Play services' LocationResult, because the served client needs the Play
 * services app of a device, which Robolectric lacks. Only getLastLocation() is read by the app.
 */
package com.google.android.gms.location;

import android.location.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One delivery of fixes, oldest first.
 */
public final class LocationResult {

    private final List<Location> mLocations;

    LocationResult(List<Location> locations) {
        mLocations = Collections.unmodifiableList(new ArrayList<>(locations));
    }

    /**
     * The newest fix of this delivery, or null when it holds none.
     */
    public Location getLastLocation() {
        if (mLocations.isEmpty()) {
            return null;
        }
        return mLocations.get(mLocations.size() - 1);
    }
}
