// Stand-in for interactive-info-window's InfoWindow (library not served): a fragment to show above a marker.
package com.appolica.interactiveinfowindow;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/** The window's fragment, the marker position it stands over and its offsets from that point. */
public class InfoWindow {

    private final LatLng position;
    private final MarkerSpecification markerSpec;
    private final Fragment windowFragment;

    public InfoWindow(Marker marker, MarkerSpecification markerSpec, Fragment fragment) {
        this.position = marker.getPosition();
        this.markerSpec = markerSpec;
        this.windowFragment = fragment;
    }

    public LatLng getPosition() {
        return position;
    }

    public MarkerSpecification getMarkerSpec() {
        return markerSpec;
    }

    public Fragment getWindowFragment() {
        return windowFragment;
    }

    /**
     * Offsets in pixels from the marker's point on the screen. As in the library's default, the
     * window is centred on the point horizontally (offsetX is not used) and its bottom edge sits
     * offsetY above the point.
     */
    public static class MarkerSpecification {
        private final int offsetY;

        public MarkerSpecification(int offsetX, int offsetY) {
            this.offsetY = offsetY;
        }

        public int getOffsetY() {
            return offsetY;
        }
    }
}
