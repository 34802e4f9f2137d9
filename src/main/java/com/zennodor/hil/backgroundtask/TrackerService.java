/*
 * Runs location tracking as a started service. onCreate builds the fused location request and its
 * callback. onStartCommand loads the customer list and starts updates if they are not already
 * running. Each location fix then goes through checkGeoFences. The fields gLocations, visitsTripId
 * and isTracking are shared by these steps, and all of them run on the main thread, because
 * updates are requested on the looper of the thread that calls onStartCommand. onDestroy removes
 * the updates only if they were actually started.
 */
package com.zennodor.hil.backgroundtask;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.zennodor.hil.models.GeoLocationsFlag;
import com.zennodor.hil.util.AppPreferences;

import java.util.ArrayList;

/**
 * Follows the device's location while a trip runs. It is started with the extra
 * "geo_fence_locations" (entries "id@@type@@name@@category@@lat@@lng"); a start without the extra
 * keeps the list it already has. When the device comes within GEOFENCE_RADIUS_IN_METERS of a
 * listed customer, RecordVisitBroadcastReceiver is told once per customer per trip.
 */
public class TrackerService extends Service {

    private static final String TAG = "TRACKER_SERVICE";

    /**
     * Fixes are asked for about every 10 s but accepted as often as every 5 s. The radius is
     * compared with distanceBetween's result, which is in metres.
     */
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10000;
    private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 5000;
    private static final float GEOFENCE_RADIUS_IN_METERS = 100;

    private FusedLocationProviderClient mFusedLocationClient;
    private LocationRequest mLocationRequest;
    private LocationCallback mLocationCallback;
    private AppPreferences userPref;
    /**
     * Stops the callback being registered twice when several start commands arrive. It stays false
     * if the permission is missing, so the next start tries again.
     */
    private boolean isTracking = false;

    // The status flag of each entry is true once its visit has been sent during visitsTripId.
    private ArrayList<GeoLocationsFlag> gLocations = new ArrayList<>();
    /**
     * This is the trip the visited flags belong to. Its empty start value makes the first real
     * trip id reset every flag.
     */
    private String visitsTripId = "";

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e(TAG, "onCreate: ");
        userPref = new AppPreferences(this);
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                Location location = locationResult.getLastLocation();
                if (location != null) {
                    checkGeoFences(location);
                }
            }
        };
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // After a sticky restart the intent is null, so the list stays as it is, which is empty in
        // a freshly created service.
        if (intent != null && intent.hasExtra("geo_fence_locations")) {
            setGeoLocations(intent.getStringArrayListExtra("geo_fence_locations"));
        }
        if (!isTracking) {
            startLocationUpdates();
        }
        // START_STICKY makes the system recreate the service after it is killed, calling
        // onStartCommand again with a null intent.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started and stopped.
        return null;
    }

    @Override
    public void onDestroy() {
        Log.e(TAG, "onDestroy: ");
        if (isTracking) {
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
            isTracking = false;
        }
        super.onDestroy();
    }

    private void startLocationUpdates() {
        try {
            // Looper.myLooper() is the main looper here, because this is only called from
            // onStartCommand.
            mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());
            isTracking = true;
        } catch (SecurityException e) {
            // Without the location permission nothing can be tracked.
            Log.e(TAG, "startLocationUpdates: " + e.getMessage());
        }
    }

    /**
     * Replaces the customer list. Entries without coordinates (lat or lng "null") are skipped. A
     * customer already visited in this trip keeps its flag, so a list sent again does not record
     * the same visit twice.
     */
    private void setGeoLocations(ArrayList<String> geoData) {
        ArrayList<GeoLocationsFlag> locations = new ArrayList<>();
        if (geoData != null) {
            for (String data : geoData) {
                // For example, "12@@R@@Shop@@A@@19.07@@72.87" gives id "12", type "R", name
                // "Shop", category "A", lat 19.07 and lng 72.87. split drops trailing empty
                // fields, so an entry that ends in blanks has fewer than six parts and is skipped.
                String[] parts = data.split("@@");
                if (parts.length < 6) {
                    continue;
                }
                if (parts[4].equalsIgnoreCase("null") || parts[5].equalsIgnoreCase("null")) {
                    continue;
                }
                try {
                    // isVisited reads the old gLocations, so it must run before the list is
                    // replaced below. Note that parts[3] is passed ahead of parts[2].
                    GeoLocationsFlag geoLocation = new GeoLocationsFlag(isVisited(parts[0], parts[1]), parts[0], parts[1], parts[3], parts[2],
                            Double.parseDouble(parts[4]), Double.parseDouble(parts[5]));
                    locations.add(geoLocation);
                } catch (NumberFormatException e) {
                    // An entry whose coordinates do not parse is logged and left out; the
                    // remaining entries still load.
                    Log.e(TAG, "setGeoLocations: " + data);
                }
            }
        }
        // The list is replaced whole, so a customer missing from the new data is dropped along
        // with its flag.
        gLocations = locations;
        Log.e(TAG, "setGeoLocations: " + gLocations.size());
    }

    private boolean isVisited(String custId, String custType) {
        for (GeoLocationsFlag geoLocation : gLocations) {
            // A customer is matched on both id and type. If the old list held duplicates, the
            // first match decides.
            if (geoLocation.getCustID().equals(custId) && geoLocation.getCustType().equals(custType)) {
                return geoLocation.getStatus();
            }
        }
        return false;
    }

    private void checkGeoFences(Location location) {
        // The trip id is read on every fix, so starting or ending a trip takes effect without
        // restarting the service.
        String tripId = userPref.getTripId();
        // Visits belong to a trip: none is sent without a trip token, and a new token starts
        // every customer afresh.
        if (tripId == null || tripId.isEmpty()) {
            return;
        }
        if (!tripId.equals(visitsTripId)) {
            visitsTripId = tripId;
            for (GeoLocationsFlag geoLocation : gLocations) {
                geoLocation.setStatus(false);
            }
        }

        // One array is reused for every customer; distanceBetween writes the distance into index
        // 0.
        float[] distance = new float[1];
        for (GeoLocationsFlag geoLocation : gLocations) {
            if (geoLocation.getStatus()) {
                continue;
            }
            Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                    geoLocation.getLat(), geoLocation.getLng(), distance);
            // The test is inclusive, so a customer exactly 100 m away counts as reached.
            if (distance[0] <= GEOFENCE_RADIUS_IN_METERS) {
                // The flag is set before the broadcast, so later fixes in the same trip skip this
                // customer.
                geoLocation.setStatus(true);
                sendRecordVisit(geoLocation);
            }
        }
    }

    private void sendRecordVisit(GeoLocationsFlag geoLocation) {
        Log.e(TAG, "sendRecordVisit: " + geoLocation.getCustName());
        // The explicit intent targets the receiver class directly. Coordinates travel as strings,
        // while the other extras are passed as stored.
        Intent intent = new Intent(this, RecordVisitBroadcastReceiver.class);
        intent.putExtra("custId", geoLocation.getCustID());
        intent.putExtra("custType", geoLocation.getCustType());
        intent.putExtra("custName", geoLocation.getCustName());
        intent.putExtra("custCategory", geoLocation.getCustCategory());
        intent.putExtra("lat", String.valueOf(geoLocation.getLat()));
        intent.putExtra("lng", String.valueOf(geoLocation.getLng()));
        sendBroadcast(intent);
    }
}
