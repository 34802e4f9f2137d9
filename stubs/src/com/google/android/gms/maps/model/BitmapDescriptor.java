/*
 * Stand-in for the Google Maps BitmapDescriptor, because Maps is a renderer and the served versions
 * that fit the Support Library are not to be had (17.0.0 needs androidx). Made by
 * BitmapDescriptorFactory; nothing is drawn, so it only names its drawable.
 */
package com.google.android.gms.maps.model;

/**
 * A marker icon: the drawable resource it comes from.
 */
public final class BitmapDescriptor {

    private final int mResourceId;

    BitmapDescriptor(int resourceId) {
        mResourceId = resourceId;
    }
}
