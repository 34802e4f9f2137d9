/*
 * Stand-in for the Google Maps CameraUpdateFactory, because Maps is a renderer and the served
 * versions that fit the Support Library are not to be had (17.0.0 needs androidx). Only
 * newCameraPosition is called (TripManageFragment).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * Makes CameraUpdates for GoogleMap.animateCamera.
 */
public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        if (cameraPosition == null) {
            throw new NullPointerException("cameraPosition must not be null");
        }
        return new CameraUpdate(cameraPosition);
    }
}
