package ads;

import com.melsarix.toolkit.pulse.fake.gps.pro.R;

/**
 * String resource ids used by the banner classes.
 */
public abstract class AdResources {
    /**
     * The message of the loading dialog shown while a collapsible banner loads.
     */
    public static final int collapsibleBannerLoading = R.string.collapsible_banner_loading;
}
