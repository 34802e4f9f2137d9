/*
 * Stand-in for the Google Maps MarkerOptions, because Maps is a renderer and the served versions
 * that fit the Support Library are not to be had (17.0.0 needs androidx). Written from
 * TripManageFragment (position, title, icon, chained).
 */
package com.google.android.gms.maps.model;

/**
 * What GoogleMap.addMarker places: a position, a title and an icon.
 */
public final class MarkerOptions {

    private LatLng mPosition;
    private String mTitle;
    private BitmapDescriptor mIcon;

    public MarkerOptions() {
    }

    public MarkerOptions position(LatLng position) {
        if (position == null) {
            throw new IllegalArgumentException("a marker needs a position");
        }
        mPosition = position;
        return this;
    }

    public MarkerOptions title(String title) {
        mTitle = title;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        mIcon = icon;
        return this;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public String getTitle() {
        return mTitle;
    }
}
