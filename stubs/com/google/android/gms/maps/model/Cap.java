// Stand-in for Google Maps' Cap (no Play services here): how a polyline's end is drawn.
package com.google.android.gms.maps.model;

/** The shape of a polyline's start or end. */
public class Cap {
}
