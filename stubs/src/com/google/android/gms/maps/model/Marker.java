/*
 * Stand-in for the Google Maps Marker, because Maps is a renderer and the served versions that fit
 * the Support Library are not to be had (17.0.0 needs androidx). Written from TripManageFragment
 * (remove).
 */
package com.google.android.gms.maps.model;

/**
 * A marker that GoogleMap.addMarker placed; remove takes it off that map.
 */
public final class Marker {

    private final Runnable mRemover;

    public Marker(Runnable remover) {
        mRemover = remover;
    }

    public void remove() {
        mRemover.run();
    }
}
