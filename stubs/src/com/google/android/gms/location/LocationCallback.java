/*
 * Stand-in for Google Play services' LocationCallback, because the served client needs the Play
 * services app of a device, which Robolectric lacks. Written from the app's callers, which
 * subclass it anonymously and call super.onLocationResult.
 */
package com.google.android.gms.location;

/**
 * Receives the fixes of FusedLocationProviderClient.requestLocationUpdates on the Looper given
 * there.
 */
public class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }
}
