/*
 * Stand-in for Google Play services' FusedLocationProviderClient, because the served client needs
 * the Play services app of a device, which Robolectric lacks, so it would never deliver a
 * location. This one is backed by android.location.LocationManager: updates come from the
 * device's GPS provider (LocationManager.GPS_PROVIDER), so a Robolectric run sets the location
 * with ShadowLocationManager.simulateLocation and the app's LocationCallback receives it on the
 * Looper given. Tasks are the real play-services-tasks ones.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Location updates keyed by callback: requesting again with the same callback replaces its
 * request, and removing it stops its deliveries.
 */
public class FusedLocationProviderClient {

    private static final String TAG = "FusedLocationClient";

    private final LocationManager mLocationManager;
    private final Map<LocationCallback, LocationListener> mListeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        mLocationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Registers the callback with the GPS provider. Each fix reaches callback.onLocationResult on
     * looper (the calling thread's looper when null), no sooner than the request's fastest
     * interval after the previous one. Needs ACCESS_FINE_LOCATION, like the provider.
     */
    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        synchronized (mListeners) {
            removeListener(callback);
            LocationListener listener = new GpsListener(callback);
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    request.getFastestInterval(), 0f, listener, looper);
            mListeners.put(callback, listener);
        }
        Log.d(TAG, "requestLocationUpdates: interval " + request.getInterval() + " ms, fastest " + request.getFastestInterval() + " ms");
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        synchronized (mListeners) {
            removeListener(callback);
        }
        return Tasks.forResult(null);
    }

    private void removeListener(LocationCallback callback) {
        LocationListener old = mListeners.remove(callback);
        if (old != null) {
            mLocationManager.removeUpdates(old);
        }
    }

    /**
     * Hands each GPS fix to the app's callback as a one-fix LocationResult.
     */
    private static class GpsListener implements LocationListener {

        private final LocationCallback mCallback;

        GpsListener(LocationCallback callback) {
            mCallback = callback;
        }

        @Override
        public void onLocationChanged(Location location) {
            mCallback.onLocationResult(new LocationResult(Collections.singletonList(location)));
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }
}
