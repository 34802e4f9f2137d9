/*
 * Stand-in for Google Play services' LocationServices, because the served client needs the Play
 * services app of a device, which Robolectric lacks. The clients it hands out are backed by
 * android.location.LocationManager (the GPS provider), so a Robolectric run sets the location
 * with ShadowLocationManager.
 */
package com.google.android.gms.location;

import android.content.Context;

/**
 * Entry point for the location clients.
 */
public class LocationServices {

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }

    public static SettingsClient getSettingsClient(Context context) {
        return new SettingsClient(context);
    }
}
