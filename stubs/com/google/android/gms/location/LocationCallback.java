// Stand-in for Play services' LocationCallback (no Play services here): receives fused location results.
package com.google.android.gms.location;

/** Gets the results asked for with FusedLocationProviderClient.requestLocationUpdates. */
public abstract class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }
}
