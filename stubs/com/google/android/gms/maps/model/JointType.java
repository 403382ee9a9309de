// Stand-in for Google Maps' JointType (no Play services here): how polyline segments join.
package com.google.android.gms.maps.model;

/** Joint types of a polyline, with the real library's values. */
public final class JointType {

    public static final int ROUND = 2;

    private JointType() {
    }
}
