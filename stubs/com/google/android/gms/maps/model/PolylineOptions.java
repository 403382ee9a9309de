// Stand-in for Google Maps' PolylineOptions (no Play services here): what GoogleMap.addPolyline draws.
package com.google.android.gms.maps.model;

/** Width, colour, joints, caps and z-index of a polyline to add to the map. */
public final class PolylineOptions {

    float width = 10f;
    int color = 0xff000000;
    int jointType;
    Cap startCap;
    Cap endCap;
    float zIndex;

    /** Width in screen pixels. */
    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public PolylineOptions jointType(int jointType) {
        this.jointType = jointType;
        return this;
    }

    public PolylineOptions startCap(Cap startCap) {
        this.startCap = startCap;
        return this;
    }

    public PolylineOptions endCap(Cap endCap) {
        this.endCap = endCap;
        return this;
    }

    public PolylineOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }
}
