/*
 * Immutable event pairing a Maps LatLng position with a zoom level; the position reference is
 * stored as given.
 */
package app.favorites;

import com.google.android.gms.maps.model.LatLng;

public final class LatLngZoomEvent {
    public final LatLng position;
    public final float zoom;

    public LatLngZoomEvent(LatLng position, float zoom) {
        this.position = position;
        this.zoom = zoom;
    }
}
