// Stand-in for the Mobile Ads full-screen ad activity (no ad service here; it is never started).
package com.google.android.gms.ads;

import android.app.Activity;

/** The activity the SDK shows full-screen ads in. */
public final class AdActivity extends Activity {
}
