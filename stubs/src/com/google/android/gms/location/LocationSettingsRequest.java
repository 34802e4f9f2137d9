/*
 * Stand-in for Google Play services' LocationSettingsRequest, because the served client needs the
 * Play services app of a device, which Robolectric lacks. Written from the app's callers
 * (new Builder(), addLocationRequest, build).
 */
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The location requests whose device settings SettingsClient.checkLocationSettings checks.
 */
public final class LocationSettingsRequest {

    private final List<LocationRequest> mRequests;

    private LocationSettingsRequest(List<LocationRequest> requests) {
        mRequests = Collections.unmodifiableList(new ArrayList<>(requests));
    }

    List<LocationRequest> getLocationRequests() {
        return mRequests;
    }

    public static final class Builder {

        private final List<LocationRequest> mRequests = new ArrayList<>();

        public Builder() {
        }

        public Builder addLocationRequest(LocationRequest request) {
            if (request != null) {
                mRequests.add(request);
            }
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest(mRequests);
        }
    }
}
