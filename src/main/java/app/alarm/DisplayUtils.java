/*
 * Both methods read the context's Resources DisplayMetrics on every call instead of caching them.
 * The numbers therefore match the configuration the context currently has. The private constructor
 * blocks instantiation.
 */
package app.alarm;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen size in pixels, from the context's display metrics.
 */
public final class DisplayUtils {

    private DisplayUtils() {
    }

    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }

    public static int getScreenHeight(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.heightPixels;
    }
}
