/*
 * Stand-in for the Google Maps BitmapDescriptorFactory, because Maps is a renderer and the served
 * versions that fit the Support Library are not to be had (17.0.0 needs androidx). Only
 * fromResource is called (TripManageFragment).
 */
package com.google.android.gms.maps.model;

/**
 * Makes marker icons.
 */
public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
