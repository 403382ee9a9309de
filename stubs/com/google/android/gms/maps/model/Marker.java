// Stand-in for Google Maps' Marker (no Play services here): a pin that the map stand-in keeps and draws.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

import java.util.List;

/**
 * A marker on the map. Its owner list is the map's, so {@link #remove()} takes it off the map; the
 * map marks its info window shown when a tap on it is not consumed by the click listener and it
 * has a title, and hidden on a tap elsewhere, as Google Maps does.
 */
public final class Marker {

    private final List<Marker> owner;
    private final Runnable redraw;
    private LatLng position;
    private BitmapDescriptor icon;
    private final String title;
    private boolean visible = true;
    private boolean infoWindowShown;

    /** Called by the map stand-in only. */
    public Marker(MarkerOptions options, List<Marker> owner, Runnable redraw) {
        this.position = options.position;
        this.icon = options.icon;
        this.title = options.title;
        this.owner = owner;
        this.redraw = redraw;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        redraw.run();
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        redraw.run();
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public void remove() {
        owner.remove(this);
        infoWindowShown = false;
        redraw.run();
    }

    public String getTitle() {
        return title;
    }

    public void showInfoWindow() {
        // Only sets the flag: no info window is drawn, while Google Maps draws a bubble with the
        // title above the marker.
        infoWindowShown = true;
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
    }

    /** The icon image, or null for the default pin. Map stand-in only. */
    public Bitmap iconBitmap() {
        return icon == null ? null : icon.bitmap;
    }
}
