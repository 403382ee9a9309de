/*
 * Immutable event pairing a map Marker with a selected flag; the marker reference is kept as
 * given.
 */
package app.favorites;

import com.google.android.gms.maps.model.Marker;

public final class MarkerSelectedEvent {
    public final Marker marker;
    public final boolean selected;

    public MarkerSelectedEvent(Marker marker, boolean selected) {
        this.marker = marker;
        this.selected = selected;
    }
}
