/*
 * Groups static helpers for map screens: the bounding box of a point list, fixed icon size pairs
 * for scaled marker bitmaps, removal of shimmer loading placeholders, and a brief attention
 * animation on a view. The methods share no mutable state and each works only on its arguments.
 */
package app.ads;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;

import androidx.annotation.Nullable;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.List;

public abstract class MapUtils {
    /**
     * Height comes first to match BitmapCache.getScaledBitmap, which reads firstDimenRes as
     * height.
     */
    private static final DimenPair defaultSize = new DimenPair(Dimens.iconHeight, Dimens.iconWidth);
    private static final DimenPair largeSize = new DimenPair(Dimens.largeIconSize, Dimens.largeIconSize);

    public static LatLngBounds boundsOf(List points) {
        if (points == null || points.isEmpty())
            return null;

        LatLng curr;
        // The extremes start at opposite ends of the double range so the first point sets all
        // four. -Double.MAX_VALUE is used because Double.MIN_VALUE is the smallest positive value,
        // not the most negative.
        double minLatitude = Double.MAX_VALUE;
        double maxLatitude = -Double.MAX_VALUE;
        double minLongitude = Double.MAX_VALUE;
        double maxLongitude = -Double.MAX_VALUE;

        for (Object point : points) {
            curr = (LatLng) point;

            double lat = curr.latitude;
            double lng = curr.longitude;

            if (lat < minLatitude) {
                minLatitude = lat;
            }
            if (lat > maxLatitude) {
                maxLatitude = lat;
            }

            if (lng < minLongitude) {
                minLongitude = lng;
            }
            if (lng > maxLongitude) {
                maxLongitude = lng;
            }
        }

        // Points (10, 20) and (12, 15) give a southwest corner of (10, 15) and a northeast corner
        // of (12, 20).
        return new LatLngBounds(new LatLng(minLatitude, minLongitude),
                new LatLng(maxLatitude, maxLongitude));
    }

    public static DimenPair getLargeSize() {
        return largeSize;
    }

    public static DimenPair getDefaultSize() {
        return defaultSize;
    }

    public static void removeShimmer(@Nullable ViewGroup shimmer) {
        if (shimmer == null) return;

        try {
            shimmer.removeAllViews();

            if (shimmer.getParent() instanceof ViewGroup) {
                ViewGroup parent = (ViewGroup) shimmer.getParent();

                if (parent != null) {
                    for (int i = 0; i < parent.getChildCount(); i++) {
                        View v;

                        v = parent.getChildAt(i);

                        // Returns after the first match, so at most one ShimmerFrameLayout is
                        // removed from the parent, and the loop never continues over indices that
                        // the removal has shifted.
                        if (v instanceof ShimmerFrameLayout) {
                            parent.removeView(v);
                            return;
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    public static void playBounceAnimation(View view) {
        if (view == null) return;

        // The pivot is centered so scaling and rotation happen in place rather than around the
        // top-left corner.
        view.setPivotX(view.getWidth() / 2f);
        view.setPivotY(view.getHeight() / 2f);

        ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, View.SCALE_X, 1f, 1.5f, 1f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, View.SCALE_Y, 1f, 1.5f, 1f);
        ObjectAnimator rotation = ObjectAnimator.ofFloat(view, View.ROTATION, 0f, 12f, -12f, 0f);
        ObjectAnimator alpha = ObjectAnimator.ofFloat(view, View.ALPHA, 1f, 0.45f, 1f);

        AnimatorSet set = new AnimatorSet();
        set.playTogether(scaleX, scaleY, rotation, alpha);
        // All four animators share the 360 ms duration and the overshoot interpolator, which
        // briefly pushes values past each keyframe before they settle.
        set.setDuration(360);
        set.setInterpolator(new OvershootInterpolator(1.8f));
        set.start();
    }
}
