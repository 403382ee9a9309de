package app.ads;

import com.melsarix.toolkit.pulse.fake.gps.pro.R;

/**
 * String resource ids of the ad unit ids, one per ad format.
 */
public abstract class AdUnitIds {
    public static final int interstitialAdUnitId = R.string.interstitialAdUnitId;
    public static final int adaptiveBanner = R.string.adaptiveBannerAdUnitId;
    public static final int mediumRectangle = R.string.mediumRectangleAdUnitId;
    public static final int collapsibleBanner = R.string.collapsibleBannerAdUnitId;
}
