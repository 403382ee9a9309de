// Stand-in for Google Maps' CameraUpdateFactory (no Play services here): makes camera changes.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** Makes {@link CameraUpdate}s: to a given position, or fitting a box into a given size. */
public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return new CameraUpdate((current, width, height, density) -> position);
    }

    /**
     * Centres the box and takes the largest zoom at which it fits into width x height pixels less
     * the padding on each side; bearing and tilt become zero, as in Google Maps.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        return new CameraUpdate((current, w, h, density) -> {
            double west = Projection.worldX(bounds.southwest.longitude);
            double east = Projection.worldX(bounds.northeast.longitude);
            if (east < west) {
                east += 1.0;
            }
            double north = Projection.worldY(bounds.northeast.latitude);
            double south = Projection.worldY(bounds.southwest.latitude);
            double tile = Projection.TILE_DP * density;
            double zoomX = Math.log(Math.max(1, width - 2 * padding) / Math.max((east - west) * tile, 1e-12)) / Math.log(2);
            double zoomY = Math.log(Math.max(1, height - 2 * padding) / Math.max((south - north) * tile, 1e-12)) / Math.log(2);
            LatLng center = new LatLng(Projection.latitude((north + south) / 2), Projection.longitude((west + east) / 2));
            return new CameraPosition(center, (float) Math.min(zoomX, zoomY), 0f, 0f);
        });
    }
}
