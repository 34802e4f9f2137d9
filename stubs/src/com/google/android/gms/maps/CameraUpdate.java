/*
 * Stand-in for the Google Maps CameraUpdate, because Maps is a renderer and the served versions
 * that fit the Support Library are not to be had (17.0.0 needs androidx). Made by
 * CameraUpdateFactory and handed to GoogleMap.animateCamera.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * A camera move: the position the camera ends at.
 */
public final class CameraUpdate {

    private final CameraPosition mPosition;

    CameraUpdate(CameraPosition position) {
        mPosition = position;
    }

    CameraPosition getPosition() {
        return mPosition;
    }
}
