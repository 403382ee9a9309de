/*
 * Holds the color resource SystemBarActivity applies to both system bars.
 */
package app.ads;

import com.melsarix.toolkit.pulse.fake.gps.pro.R;

public abstract class StatusBarColorRes {
    public static final int statusBarColorRes = R.color.mod_status_bar_clr;
}
