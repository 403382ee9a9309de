/*
 * RelativeLayout that wraps a GoogleMap and forwards touches to a custom info window view drawn
 * above a marker. setMap supplies the map and a vertical offset. While the marker's info window is
 * shown, dispatchTouchEvent gives that view the first chance at each touch. Otherwise, or when the
 * view does not consume the touch, the layout dispatches the event in the normal way.
 */
package com.melsarix.toolkit.fake.pro.fragments;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

public class MapWrapperLayout extends RelativeLayout {
    private GoogleMap map;
    /**
     * Extra vertical distance, in pixels, between the marker's screen point and the bottom of the
     * info window.
     */
    private int yOffset;
    private Marker marker;
    private View infoWindow;

    public MapWrapperLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMap(GoogleMap googleMap, int yOffset) {
        this.map = googleMap;
        this.yOffset = yOffset;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        Marker marker = this.marker;
        if (marker != null && marker.isInfoWindowShown()) {
            GoogleMap googleMap = this.map;
            if (googleMap != null && infoWindow != null) {
                // Translate the touch into the info window's coordinates and let it handle it first
                Point markerPoint = googleMap.getProjection().toScreenLocation(marker.getPosition());
                MotionEvent mEvent = MotionEvent.obtain(event);
                // The window's top-left corner is taken to be (marker.x - width/2, marker.y -
                // height - yOffset). Example: marker at (500, 800), window 200x100, yOffset 40.
                // The shift is (-400, -660), so a touch at (450, 700) arrives at (50, 40) inside
                // the window.
                mEvent.offsetLocation(-markerPoint.x + (infoWindow.getWidth() / 2), -markerPoint.y + (infoWindow.getHeight()+yOffset));

                if (infoWindow.dispatchTouchEvent(mEvent))
                    return true;
            }
        }
        // Reached when no info window is shown, when the map or window view is absent, or when the
        // window did not consume the touch.
        return super.dispatchTouchEvent(event);
    }
}
