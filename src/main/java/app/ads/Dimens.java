/*
 * Resource ids of the marker icon sizes and corner radii. Callers turn them into pixels through
 * Resources, which scales the dimensions for the screen density.
 */
package app.ads;

import com.melsarix.toolkit.pulse.fake.gps.pro.R;

/**
 * Dimension resource ids for the marker icons and the rounded corners of the custom views.
 */
public abstract class Dimens {
    public static final int iconHeight = R.dimen.icon_height;
    public static final int iconWidth = R.dimen.icon_width;
    public static final int largeIconSize = R.dimen.large_icon_size;
    public static final int outlineCornerRadius = R.dimen.outline_corner_radius;
    public static final int buttonCornerRadius = R.dimen.button_corner_radius;
}
