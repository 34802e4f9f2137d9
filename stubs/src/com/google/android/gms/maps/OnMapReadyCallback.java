/*
 * Stand-in for the Google Maps OnMapReadyCallback, because Maps is a renderer and the served
 * versions that fit the Support Library are not to be had (17.0.0 needs androidx). Written from
 * TripManageFragment, which implements it.
 */
package com.google.android.gms.maps;

/**
 * Told by SupportMapFragment.getMapAsync when the map can be used.
 */
public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
