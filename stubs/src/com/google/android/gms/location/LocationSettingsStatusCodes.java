/*
 * Stand-in for Google Play services' LocationSettingsStatusCodes, because the served client needs
 * the Play services app of a device, which Robolectric lacks. RESOLUTION_REQUIRED comes from the
 * real CommonStatusCodes (play-services-basement); the app switches on both codes.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.CommonStatusCodes;

/**
 * Status codes of a failed SettingsClient.checkLocationSettings.
 */
public final class LocationSettingsStatusCodes extends CommonStatusCodes {

    public static final int SETTINGS_CHANGE_UNAVAILABLE = 8502;

    private LocationSettingsStatusCodes() {
    }
}
