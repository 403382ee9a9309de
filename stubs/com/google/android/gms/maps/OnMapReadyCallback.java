// Stand-in for Google Maps' OnMapReadyCallback (no Play services here): receives the map once it is ready.
package com.google.android.gms.maps;

/** Called on the main thread with the map of a {@link SupportMapFragment} or {@link MapView}. */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
