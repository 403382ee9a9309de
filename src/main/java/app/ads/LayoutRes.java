/*
 * Exposes the loading dialog layout id to InterstitialLoadingActivity.
 */
package app.ads;

import com.melsarix.toolkit.pulse.fake.gps.pro.R;

public abstract class LayoutRes {
    public static final int layoutId = R.layout.dialog_loading;
}
