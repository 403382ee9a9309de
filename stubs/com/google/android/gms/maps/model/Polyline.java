// Stand-in for Google Maps' Polyline (no Play services here): a line that the map stand-in keeps and draws.
package com.google.android.gms.maps.model;

import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

/** A line through points on the map; {@link #remove()} takes it off the map. */
public final class Polyline {

    private final List<Polyline> owner;
    private final Runnable redraw;
    private final PolylineOptions options;
    private List<LatLng> points = new ArrayList<>();

    /** Called by the map stand-in only. */
    public Polyline(PolylineOptions options, List<Polyline> owner, Runnable redraw) {
        this.options = options;
        this.owner = owner;
        this.redraw = redraw;
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
        redraw.run();
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void remove() {
        owner.remove(this);
        redraw.run();
    }

    public float getZIndex() {
        return options.zIndex;
    }

    /** Sets the paint to this line's width, colour, joints and caps. Map stand-in only. */
    public void applyTo(Paint paint) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(options.width);
        paint.setColor(options.color);
        // Any joint type but ROUND is drawn mitred, so BEVEL gives mitred corners here, unlike in
        // Google Maps.
        paint.setStrokeJoin(options.jointType == JointType.ROUND ? Paint.Join.ROUND : Paint.Join.MITER);
        // One round cap rounds both ends here; Google Maps draws the start and end caps each as
        // set.
        paint.setStrokeCap(options.startCap instanceof RoundCap || options.endCap instanceof RoundCap
                ? Paint.Cap.ROUND : Paint.Cap.BUTT);
    }
}
