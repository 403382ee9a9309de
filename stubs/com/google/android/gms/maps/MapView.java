// Stand-in for Google Maps' MapView (no Play services here): a plain view that draws the map's lines and pins.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;
import java.util.List;

/**
 * The view of a {@link GoogleMap}: a plain ground colour (by map type), the polylines by z-index
 * and the markers (their icons, anchored at the bottom centre, or a red dot). A tap goes to
 * the map, a drag moves it; there are no tiles, other gestures or on-map controls.
 */
public class MapView extends FrameLayout {

    private static final int DEFAULT_PIN_DP = 8;

    private final GoogleMap map = new GoogleMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float downX;
    private float downY;

    public MapView(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    /** Hands the map to the callback on the main thread. */
    public void getMapAsync(OnMapReadyCallback callback) {
        // The callback is posted even though no lifecycle call such as onCreate reaches this view;
        // Google Maps' MapView hands over its map only after the host forwards onCreate to it.
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    float density() {
        return getResources().getDisplayMetrics().density;
    }

    /** Where a marker's icon (or default dot) lies on the view. */
    Rect markerBounds(Marker marker, Projection projection) {
        Point p = projection.toScreenLocation(marker.getPosition());
        Bitmap icon = marker.iconBitmap();
        if (icon == null) {
            int r = Math.round(DEFAULT_PIN_DP * density());
            return new Rect(p.x - r, p.y - 2 * r, p.x + r, p.y);
        }
        int left = p.x - icon.getWidth() / 2;
        return new Rect(left, p.y - icon.getHeight(), left + icon.getWidth(), p.y);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(map.mapType == GoogleMap.MAP_TYPE_SATELLITE ? 0xff3b4a3a : 0xffe8e4dc);
        Projection projection = map.getProjection();
        List<Polyline> lines = new ArrayList<>(map.polylines);
        lines.sort((a, b) -> Float.compare(a.getZIndex(), b.getZIndex()));
        for (Polyline line : lines) {
            Path path = new Path();
            List<LatLng> points = line.getPoints();
            for (int i = 0; i < points.size(); i++) {
                Point p = projection.toScreenLocation(points.get(i));
                if (i == 0) {
                    path.moveTo(p.x, p.y);
                } else {
                    path.lineTo(p.x, p.y);
                }
            }
            line.applyTo(paint);
            canvas.drawPath(path, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        for (Marker marker : map.markers) {
            if (!marker.isVisible()) {
                continue;
            }
            Rect bounds = markerBounds(marker, projection);
            Bitmap icon = marker.iconBitmap();
            if (icon != null) {
                canvas.drawBitmap(icon, bounds.left, bounds.top, null);
            } else {
                paint.setColor(Color.RED);
                canvas.drawCircle(bounds.centerX(), bounds.centerY(), bounds.width() / 2f, paint);
            }
        }
    }

    /** A press and release within the touch slop is a tap on the map; one further apart drags it. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            if (Math.abs(event.getX() - downX) <= slop && Math.abs(event.getY() - downY) <= slop) {
                performClick();
                map.onTap(Math.round(event.getX()), Math.round(event.getY()));
            } else {
                // The map moves only once, by the whole distance, when the finger lifts; Google
                // Maps pans along while the finger moves.
                map.onDrag(event.getX() - downX, event.getY() - downY);
            }
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
