/*
 * Stand-in for the Google Maps CameraPosition, because Maps is a renderer and the served versions
 * that fit the Support Library are not to be had (17.0.0 needs androidx). Written from
 * TripManageFragment (new CameraPosition.Builder().target().zoom().bearing().tilt().build()).
 */
package com.google.android.gms.maps.model;

/**
 * Where the camera looks: target, zoom, tilt and bearing.
 */
public final class CameraPosition {

    public final LatLng target;
    public final float zoom;
    public final float tilt;
    public final float bearing;

    private CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
        if (target == null) {
            throw new NullPointerException("a camera position needs a target");
        }
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = bearing;
    }

    @Override
    public String toString() {
        return "target " + target + ", zoom " + zoom + ", tilt " + tilt + ", bearing " + bearing;
    }

    public static final class Builder {

        private LatLng mTarget;
        private float mZoom;
        private float mTilt;
        private float mBearing;

        public Builder() {
        }

        public Builder target(LatLng target) {
            mTarget = target;
            return this;
        }

        public Builder zoom(float zoom) {
            mZoom = zoom;
            return this;
        }

        public Builder bearing(float bearing) {
            mBearing = bearing;
            return this;
        }

        public Builder tilt(float tilt) {
            mTilt = tilt;
            return this;
        }

        public CameraPosition build() {
            return new CameraPosition(mTarget, mZoom, mTilt, mBearing);
        }
    }
}
