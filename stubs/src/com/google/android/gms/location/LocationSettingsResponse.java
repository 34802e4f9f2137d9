/*
 * Stand-in for Google Play services' LocationSettingsResponse, because the served client needs the
 * Play services app of a device, which Robolectric lacks. The app only receives it in
 * OnSuccessListener and reads nothing from it.
 */
package com.google.android.gms.location;

/**
 * The success result of SettingsClient.checkLocationSettings: the device's settings satisfy the
 * request.
 */
public class LocationSettingsResponse {

    LocationSettingsResponse() {
    }
}
