// Stand-in for Google Maps' CameraUpdate (no Play services here): a camera change to apply to the map.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/** A camera change made by {@link CameraUpdateFactory}; the map applies it in moveCamera/animateCamera. */
public final class CameraUpdate {

    /** Computes the new camera from the current one and the map view's size in pixels. */
    interface Change {
        CameraPosition apply(CameraPosition current, int width, int height, float density);
    }

    final Change change;

    CameraUpdate(Change change) {
        this.change = change;
    }
}
