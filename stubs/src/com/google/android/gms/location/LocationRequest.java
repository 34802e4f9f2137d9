/*
 * Stand-in for Google Play services' LocationRequest, because the served client needs the Play
 * services app of a device, which Robolectric lacks. Written from the app's callers
 * (TripManageFragment, ViewDistDetailsActivity, ViewRetailerDetailsActivity, TrackerService).
 */
package com.google.android.gms.location;

/**
 * How often and how precisely locations are wanted. FusedLocationProviderClient reads the fastest
 * interval as the least time between two delivered fixes.
 */
public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    // One fix an hour unless the caller asks otherwise; the fastest interval is the interval
    // itself until it is set.
    private long mInterval = 3600000;
    private long mFastestInterval = -1;
    private int mPriority = PRIORITY_HIGH_ACCURACY;

    public LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long millis) {
        if (millis < 0) {
            throw new IllegalArgumentException("invalid interval: " + millis);
        }
        mInterval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        if (millis < 0) {
            throw new IllegalArgumentException("invalid interval: " + millis);
        }
        mFastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        mPriority = priority;
        return this;
    }

    long getInterval() {
        return mInterval;
    }

    long getFastestInterval() {
        return mFastestInterval < 0 ? mInterval : mFastestInterval;
    }
}
