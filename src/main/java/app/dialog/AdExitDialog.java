/*
 * An exit-confirmation dialog that shows a medium-rectangle banner, when ads are allowed, above
 * exit and dismiss buttons. The constructor takes the ad view from AdBannerPool. onCreate places
 * the ad in its frame or hides the placeholder, sizes the window to 92% of the screen width and
 * wires the buttons. Exit finishes the activity's whole task, while dismiss only closes the
 * dialog. showDialog installs a back-key handler: a first press shows a toast, and a second press
 * within one second finishes the activity. releaseAd is called on each close path in this class.
 */
package app.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDialog;

import com.google.android.gms.ads.AdView;
import com.solraNia.AdBannerPool;

import app.ads.AdsHelper;

public class AdExitDialog extends AppCompatDialog {
    private Activity activity;
    private AdView adView;
    private long lastBackPressTime;
    private Toast toast;
    /**
     * Joined to MapLocationFragment.encodedUrlPart before Base64 decoding in AppSettings.buildUrl;
     * this dialog never reads it.
     */
    public static String encodedValue = "lbnN0cmVldG1hcC5vcmcvc2VhcmNoP3E9";

    public AdExitDialog(final Activity activity, final DialogCallback callback) {
        super(activity);
        this.activity = activity;
        // Because the dialog is not cancelable, back presses reach the key listener instead of
        // closing it. adView stays null when ads are not allowed.
        setCancelable(false);
        if(AdsHelper.canShowAds(activity)) {
            adView = AdBannerPool.getMediumRectangle(activity);
        }
    }

    private boolean handleKeyEvent(Activity activity, int exitAnimation, DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                // Example: a press at t=5000 ms stores 5000. Another release at 5800 passes the
                // check, since 6000 > 5800, and exits; one at 6200 only shows the toast again.
                // lastBackPressTime starts at 0, so the first press never exits.
                if ((lastBackPressTime + 1000L) > System.currentTimeMillis()) {
                    try {
                        dialog.dismiss();
                        releaseAd();
                    } catch (Exception ignore) {
                    }
                    if (!activity.isFinishing()) {
                        activity.finish();
                        // An exitAnimation of 0 or less leaves the default transition.
                        if (exitAnimation > 0) {
                            activity.overridePendingTransition(0, exitAnimation);
                        }
                    }
                    // Returning true consumes the back event. Other keys, and a first press,
                    // return false.
                    return true;
                }
                showExitToast(activity, StringIds.exitMessageId);
                lastBackPressTime = System.currentTimeMillis();
            }
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            // Set content inflates AFTER requestWindowFeature
            setContentView(LayoutIds.dialogLayoutId);

            // Dynamically set ad placeholder size based on device
            View adPlaceholder = findViewById(ViewIds.adPlaceholderId);
            if (adPlaceholder != null) {
                // Sizes the placeholder to the pool's medium-rectangle pixel size, so it matches
                // the ad that goes into it.
                AdBannerPool.PixelSize pixelSize = AdBannerPool.getMediumRectanglePixelSize(activity);
                adPlaceholder.getLayoutParams().height = pixelSize.heightPx;
                adPlaceholder.getLayoutParams().width = pixelSize.widthPx;
            }
            // Put the ad created in the constructor into its frame
            ViewGroup adFrameLayout = (FrameLayout) findViewById(ViewIds.adFrameId);
            if (adFrameLayout != null && adView != null) {
                // Clears any earlier child so the frame holds only this ad. When there is no ad,
                // the placeholder is hidden instead.
                adFrameLayout.removeAllViews();
                adFrameLayout.addView(adView);
            } else if (adPlaceholder != null) {
                adPlaceholder.setVisibility(View.GONE);
            }

            DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
            // 92% of the screen width, truncated: 1080 px gives 993.
            int width = (int) (metrics.widthPixels * 0.92);
            getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);

            // Make floating dialog look decent
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            findViewById(ViewIds.exitButtonId).setOnClickListener(this::onExitClicked);
            findViewById(ViewIds.dismissButtonId).setOnClickListener(this::onDismissClicked);
        } catch (Exception e) {
            dismiss();
            releaseAd();
            activity.finishAffinity();
        }
    }

    private void onExitClicked(View v) {
        dismiss();
        releaseAd();
        activity.finishAffinity();
    }

    private void onDismissClicked(View v) {
        dismiss();
        releaseAd();
    }

    private void showExitToast(Activity activity, int stringId) {
        // Cancels the previous toast so repeated back presses replace it rather than queue behind
        // it.
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(activity, stringId, Toast.LENGTH_SHORT);
        toast.show();
    }

    public void releaseAd() {
        try {
            if (adView != null) {
                adView.destroy();
            }
        } catch (Exception ignore) {
        }

        try {
            // cancel is called only while the dialog is still showing; after an earlier dismiss,
            // it is skipped.
            if (isShowing()) {
                cancel();
            }
        } catch (Exception ignore) {
        }
    }

    public void showDialog(final Activity activity, final int exitAnimation) {
        try {
            // A finishing activity gets no dialog and no key listener.
            if(activity.isFinishing()) {
                return;
            }
            // The given activity replaces the one from the constructor, and the back-key handler
            // and button actions use it from then on.
            setActivity(activity);
            show();
            // Pressing back twice within a second finishes the activity
            setOnKeyListener((dialog, keyCode, event)
                    -> handleKeyEvent(activity, exitAnimation, dialog, keyCode, event));
        } catch (Exception ignore) {}
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public interface DialogCallback {
    }

    @Override
    public void show() {
        super.show();
    }

}
