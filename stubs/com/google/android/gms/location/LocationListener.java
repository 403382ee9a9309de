// Stand-in for Play services' location LocationListener (no Play services here): receives fused locations.
package com.google.android.gms.location;

import android.location.Location;

/** Gets the locations asked for with FusedLocationApi.requestLocationUpdates. */
public interface LocationListener {
    void onLocationChanged(Location location);
}
