/*
 * Stand-in for the Google Maps GoogleMap, because Maps is a renderer and the served versions that
 * fit the Support Library are not to be had (17.0.0 needs androidx). No map is drawn: it keeps the
 * markers and the camera it is given and lists them as text in SupportMapFragment's view.
 */
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The map of a SupportMapFragment, handed out through OnMapReadyCallback.
 */
public final class GoogleMap {

    private final List<MarkerOptions> mMarkers = new ArrayList<>();
    private CameraPosition mCameraPosition = new CameraPosition.Builder().target(new LatLng(0, 0)).build();
    private TextView mTextView;

    GoogleMap() {
    }

    /**
     * Adds a marker at options' position and shows its title in the map's view.
     */
    public Marker addMarker(MarkerOptions options) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("a marker needs a position");
        }
        mMarkers.add(options);
        refresh();
        return new Marker(() -> {
            mMarkers.remove(options);
            refresh();
        });
    }

    /**
     * Moves the camera to the update's position. Nothing is drawn, so the move ends at once.
     */
    public void animateCamera(CameraUpdate update) {
        mCameraPosition = update.getPosition();
        refresh();
    }

    public CameraPosition getCameraPosition() {
        return mCameraPosition;
    }

    /**
     * Binds the map to the view that shows it, or unbinds it with null.
     */
    void setTextView(TextView textView) {
        mTextView = textView;
        refresh();
    }

    private void refresh() {
        if (mTextView == null) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("Map centre: ").append(mCameraPosition.target)
                .append(" (zoom ").append(mCameraPosition.zoom).append(")\n");
        sb.append("Markers: ").append(mMarkers.size());
        for (MarkerOptions marker : mMarkers) {
            sb.append("\n").append(marker.getTitle() != null ? marker.getTitle() : "(no title)")
                    .append(" - ").append(marker.getPosition());
        }
        mTextView.setText(sb.toString());
    }
}
