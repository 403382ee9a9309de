/*
 * Loads and shows one rewarded ad as soon as the object is constructed, with a spinner dialog
 * while it loads. When AdsHelper.canShowAds is false, the constructor only stores the activity.
 * Once the ad loads, the spinner closes and the ad is shown at once. Earning the reward sets
 * rewardEarned, records the time through AdManager.AdPrefs and shows a success dialog. When the ad
 * closes, fullScreenCallback clears the ad reference and reads rewardEarned to tell a finished
 * view from an early close.
 */
package app.alarm;

import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.melsarix.toolkit.pulse.fake.gps.pro.R;

import java.util.Date;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import app.ads.AdManager;
import app.ads.AdsHelper;

public class RewardedAdManager {
    /**
     * Attached to the loaded ad just before it is shown. Each instance has its own callback, so it
     * reads that instance's rewardEarned.
     */
    FullScreenContentCallback fullScreenCallback = new FullScreenContentCallback() {
        @Override
        public void onAdShowedFullScreenContent() {
        }

        @Override
        public void onAdDismissedFullScreenContent() {
            // A rewarded ad is shown only once, so the reference is dropped when it closes.
            rewardedAd = null;
            // rewardEarned is set only by onRewardEarned. If the user closes the ad before that
            // runs, it is still false here and the toast appears.
            if (!rewardEarned) {
                // User closed the ad without finishing - show toast
                Toast.makeText(
                        activity,
                        activity.getString(R.string.rewarded_close_msg),
                        Toast.LENGTH_LONG)
                        .show();
            }
        }

        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError) {
            // A failure to show reuses the load-error message and does not retry.
            Toast.makeText(
                    activity,
                    activity.getString(R.string.rewarded_load_error_msg),
                    Toast.LENGTH_LONG)
                    .show();
        }

        @Override
        public void onAdImpression() {
        }

        @Override
        public void onAdClicked() {
        }
    };
    private final AppCompatActivity activity;
    /**
     * Starts false and is only ever set to true, so one instance serves a single ad.
     */
    private boolean rewardEarned;
    private RewardedAd rewardedAd;

    public RewardedAdManager(final AppCompatActivity activity) {
        this.activity = activity;
        if (!AdsHelper.canShowAds(activity)) {
            return;
        }
        // Show loading indicator
        final MaterialDialog loadingDialog = new MaterialDialog.Builder(activity)
                .content(R.string.please_wait)
                .cancelable(false)
                .positiveColorRes(R.color.positive_text_color)
                .neutralColorRes(R.color.neutral_text_color)
                .negativeColorRes(R.color.negative_text_color)
                .backgroundColorRes(R.color.transparent)
                .btnSelector(R.drawable.md_button_selector_negative, DialogAction.NEGATIVE)
                .btnSelector(R.drawable.md_button_selector_negative, DialogAction.NEUTRAL)
                .btnSelector(R.drawable.md_button_selector_positive, DialogAction.POSITIVE)
                .widgetColorRes(R.color.green)
                .progress(true, 0)
                .show();
        MapUtils.applyDialogTextSizes(loadingDialog, activity);
        // Prepares AdManager.AdPrefs, which onRewardEarned later writes the reward time to.
        AdManager.AdPrefs.initPrefs(activity.getApplicationContext());

        // Setup the ad
        AdRequest adRequest = new AdRequest.Builder().build();
        RewardedAd.load(
                activity,
                activity.getString(R.string.rewardedAdUnitId),
                adRequest,
                new RewardedAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // If the activity is finishing, no toast is shown and the spinner is left
                        // alone; any exception is swallowed.
                        try {
                            // Activity was closed, do nothing
                            if (activity.isFinishing()) {
                                return;
                            }
                            loadingDialog.dismiss();
                            // Ad failed to load.
                            Toast.makeText(
                                            activity,
                                            activity.getString(R.string.rewarded_load_error_msg),
                                            Toast.LENGTH_LONG)
                                    .show();
                        } catch (Exception ignore) {
                        }
                    }

                    @Override
                    public void onAdLoaded(RewardedAd ad) {
                        try {
                            // Any exception while dismissing or showing is swallowed. In that case
                            // the ad is not shown and no message appears.
                            loadingDialog.dismiss();
                            rewardedAd = ad;
                            rewardedAd.setFullScreenContentCallback(fullScreenCallback);
                            showRewardedAd();
                        } catch (Exception ignore) {
                        }
                    }
                });
    }

    private void onRewardEarned(RewardItem rewardItem) {
        rewardEarned = true;
        // Stores the reward time in epoch milliseconds, and does so before the isFinishing check,
        // so it is recorded even when no dialog follows.
        AdManager.AdPrefs.setLastShownTime(activity, new Date().getTime());
        try {
            if (activity.isFinishing()) {
                return;
            }
            showSuccessDialog();
        } catch (Exception ignore) {
            // Falls back to a toast with the same success text when building or showing the dialog
            // throws.
            Toast.makeText(activity, activity.getString(R.string.rewarded_success_msg), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Takes the clicked view only so it fits the OnClickListener signature.
     */
    private static void dismissDialog(MaterialDialog dialog, View view) {
        dialog.dismiss();
    }

    private void showRewardedAd() {
        // Needs rewardedAd to be set, which onAdLoaded does just before calling this. The reward
        // arrives through a method reference to onRewardEarned.
        rewardedAd.show(activity, this::onRewardEarned);
    }

    private void showSuccessDialog() {
        MaterialDialog rewardDialog = new MaterialDialog.Builder(activity)
                .title(R.string.rewarded_success_title)
                .content(R.string.rewarded_success_msg)
                .positiveText(R.string.awesome)
                .backgroundColorRes(R.color.transparent)
                .positiveColorRes(R.color.positive_text_color)
                .btnSelector(R.drawable.md_button_selector_negative, DialogAction.NEGATIVE)
                .btnSelector(R.drawable.md_button_selector_negative, DialogAction.NEUTRAL)
                .btnSelector(R.drawable.md_button_selector_positive, DialogAction.POSITIVE)
                .cancelable(true)
                .build();
        rewardDialog.show();
        // Text sizes are applied after show, once the dialog's views exist. The positive-button
        // listener then replaces the default handling with a plain dismiss.
        MapUtils.applyDialogTextSizes(rewardDialog, activity);
        rewardDialog.getActionButton(DialogAction.POSITIVE).setOnClickListener(v -> dismissDialog(rewardDialog, v));
    }
}
