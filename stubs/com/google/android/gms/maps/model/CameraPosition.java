// Stand-in for Google Maps' CameraPosition (no Play services here): where the camera looks and how close.
package com.google.android.gms.maps.model;

/** The camera's target, zoom, tilt and bearing; immutable, made with {@link Builder}. */
public final class CameraPosition {

    public final LatLng target;
    public final float zoom;
    public final float tilt;
    public final float bearing;

    /** The bearing is brought into [0, 360), as the real class does. */
    public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
        // A null target or a tilt outside 0 to 90 is kept here; Google Maps' CameraPosition throws
        // for either.
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = ((bearing % 360f) + 360f) % 360f;
    }

    /** Builds a camera position; unset values are zero. */
    public static final class Builder {
        private LatLng target;
        private float zoom;
        private float tilt;
        private float bearing;

        public Builder target(LatLng target) {
            this.target = target;
            return this;
        }

        public Builder zoom(float zoom) {
            this.zoom = zoom;
            return this;
        }

        public Builder tilt(float tilt) {
            this.tilt = tilt;
            return this;
        }

        public Builder bearing(float bearing) {
            this.bearing = bearing;
            return this;
        }

        public CameraPosition build() {
            return new CameraPosition(target, zoom, tilt, bearing);
        }
    }
}
