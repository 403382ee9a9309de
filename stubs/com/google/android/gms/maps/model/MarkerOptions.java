// Stand-in for Google Maps' MarkerOptions (no Play services here): what GoogleMap.addMarker places.
package com.google.android.gms.maps.model;

/** Position, icon and title of a marker to add to the map. */
public final class MarkerOptions {

    LatLng position;
    BitmapDescriptor icon;
    String title;

    /**
     * A null position is kept; Google Maps rejects one with IllegalArgumentException.
     */
    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }
}
