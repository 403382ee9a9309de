// Stand-in for Google Maps' RoundCap (no Play services here): a round polyline end.
package com.google.android.gms.maps.model;

/** A semicircular polyline end. */
public final class RoundCap extends Cap {
}
