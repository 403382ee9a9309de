// Stand-in for Play services' LocationResult (no Play services here): one fused location fix.
package com.google.android.gms.location;

import android.location.Location;

/** A location delivered to a {@link LocationCallback}. */
public final class LocationResult {

    private final Location location;

    LocationResult(Location location) {
        this.location = location;
    }

    public Location getLastLocation() {
        return location;
    }
}
