/*
 * Shows a layout supplied by the caller in a Dialog with no title; the caller shows and dismisses
 * it.
 */
package ui;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

/**
 * A plain dialog with no title whose content is the given layout; it shows the short "loading"
 * panel before an interstitial.
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context, int layoutId) {
        super(context);
        // Must come before setContentView, because window features cannot be requested once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(layoutId);
    }
}
