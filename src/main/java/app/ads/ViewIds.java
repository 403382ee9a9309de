/*
 * View ids looked up inside the loading dialog's layout.
 */
package app.ads;

import com.melsarix.toolkit.pulse.fake.gps.pro.R;

public abstract class ViewIds {
    public static final int messageViewId = R.id.tv_message;
    public static final int progressViewId = R.id.progress;
}
