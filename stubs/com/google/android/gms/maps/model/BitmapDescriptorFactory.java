// Stand-in for Google Maps' BitmapDescriptorFactory (no Play services here): makes marker images.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** Makes {@link BitmapDescriptor}s for marker icons. */
public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        // Works before any map exists, unlike Google Maps, which throws until its maps SDK is
        // initialized.
        return new BitmapDescriptor(image);
    }
}
