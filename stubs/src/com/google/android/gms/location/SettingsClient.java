/*
 * Stand-in for Google Play services' SettingsClient, because the served client needs the Play
 * services app of a device, which Robolectric lacks. The check reads the device's GPS provider
 * from android.location.LocationManager, so a Robolectric run turns it on or off with
 * ShadowLocationManager.setProviderEnabled. Tasks and exceptions are the real play-services ones.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Checks whether the device's location settings allow the given requests.
 */
public class SettingsClient {

    private final Context mContext;

    SettingsClient(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Succeeds when the GPS provider is on. When it is off, fails with a ResolvableApiException
     * (LocationSettingsStatusCodes.RESOLUTION_REQUIRED) whose resolution opens the device's
     * location settings screen.
     */
    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return Tasks.forResult(new LocationSettingsResponse());
        }
        Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        PendingIntent resolution = PendingIntent.getActivity(mContext, 0, settingsIntent, PendingIntent.FLAG_IMMUTABLE);
        Status status = new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, "GPS location is turned off", resolution);
        return Tasks.forException(new ResolvableApiException(status));
    }
}
