// Stand-in for Google Maps' BitmapDescriptor (no Play services here): the image of a marker.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** Holds the marker image that the map stand-in draws; made by {@link BitmapDescriptorFactory}. */
public final class BitmapDescriptor {

    final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
