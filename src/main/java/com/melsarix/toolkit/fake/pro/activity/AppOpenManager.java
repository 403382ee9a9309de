package com.melsarix.toolkit.fake.pro.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.melsarix.toolkit.pulse.fake.gps.pro.R;

import java.util.Date;

import app.ads.RemoteConfigManager;
import app.ads.AdsHelper;

/**
 * Manages the lifecycle of App Open Ads, inclusive of loading, showing, and
 * handling the appearance of the ad based on various conditions and callbacks.
 *
 * This class handles the logic for App Open Ads, including checking expiry
 * times, managing ad states (e.g., whether the ad is already being shown), and
 * displaying the ad only when certain conditions are met.
 *
 * App Open Ads are ads that are shown when the user opens the app, and this
 * manager ensures they're displayed at the correct times while managing the
 * resource lifecycle effectively.
 *
 * <p>
 * Ensure that this class's lifecycle methods are properly implemented to manage
 * ad visibility during the activity lifecycle.
 * </p>
 */
public class AppOpenManager implements Application.ActivityLifecycleCallbacks, LifecycleObserver {

    private int expiryMinutes = -1;
    private AppOpenAd appOpenAd = null;
    private final ApplicationMain application;
    private AppOpenAd.AppOpenAdLoadCallback loadCallback;
    private Activity currentActivity;
    private long loadedTime = 0;
    /**
     * Static, so the "already showing" state is shared by every AppOpenManager instance.
     */
    private static boolean isFullScreenShowing = false;
    private boolean showOnStart = false;

    public AppOpenManager(ApplicationMain application, int expiryMinutes) {
        // Created only to initialise LastShownStore's static prefs. Its static getters and setters
        // need prefs set first.
        new LastShownStore(application.getApplicationContext());
        this.expiryMinutes = expiryMinutes;
        this.application = application;
        application.registerActivityLifecycleCallbacks(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

    }


    /**
     * Utility class to store and retrieve the time when the app open ad was last
     * shown.
     */
    private static class LastShownStore {
        private static SharedPreferences prefs;
        public static String prefKey = "LAST_APP_OPEN_AD";

        public LastShownStore(Context context) {
            // Created once per process. Later instances reuse the first preferences file.
            if (prefs == null)
                prefs = context.getApplicationContext().getSharedPreferences(context.getPackageName() + ".app.open", Context.MODE_PRIVATE);
        }

        public static long getLastShownTime() {
            // -1 means an ad has never been shown.
            return prefs.getLong(prefKey, -1);
        }

        public static void setLastShownTime(long lastShowTime) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putLong(prefKey, lastShowTime);
            prefsEditor.apply();
        }
    }

    private AdRequest createAdRequest() {
        return new AdRequest.Builder().build();
    }

    // True when more than expiryMinutes have passed since the ad was last shown
    private boolean isAdExpired() {
        try {
            // A non-positive expiry turns off the minimum interval between ads.
            if (expiryMinutes <= 0)
                return true;
            long currentTime = new Date().getTime();
            long lastShownTime = LastShownStore.getLastShownTime();

            // A missing or non-positive timestamp counts as expired, so the first ad is allowed.
            if (lastShownTime <= 0)
                return true;

            long diff = currentTime - lastShownTime;

            // With expiryMinutes = 30, the limit is 1,800,000 ms. The long literal keeps the
            // product from overflowing int.
            return diff > expiryMinutes * 60000L;
        } catch (Exception ignored) {

        }
        // Any exception counts as not expired, which blocks the ad.
        return false;

    }

    private boolean isLoadedWithinHours(long numHours) {
        long dateDifference = (new Date()).getTime() - this.loadedTime;
        long numMilliSecondsPerHour = 3600000;
        // With numHours = 4, a loaded ad stays usable for 14,400,000 ms after loading.
        return (dateDifference < (numMilliSecondsPerHour * numHours));
    }

    public void loadAd() {
        try {
            // Do not load if already loaded and still valid
            if (isAdAvailable()) {
                return;
            }

            loadCallback = new AppOpenAd.AppOpenAdLoadCallback() {
                @Override
                public void onAdLoaded(AppOpenAd ad) {
                    super.onAdLoaded(ad);
                    appOpenAd = ad;
                    try {
                        RemoteConfigManager.ImmersiveModeConfig immersiveModeConfig = RemoteConfigManager.getInstance()
                                .getImmersiveModeConfig();

                        // Immersive mode is on unless the remote config says DISABLED. Any error
                        // leaves the SDK default.
                        if (immersiveModeConfig != RemoteConfigManager.ImmersiveModeConfig.DISABLED) {
                            appOpenAd.setImmersiveMode(true);
                        }
                    } catch (Exception ignored) {

                    }

                    // Set after appOpenAd, so isAdAvailable measures age from the load callback.
                    loadedTime = (new Date()).getTime();
                }

                @Override
                public void onAdFailedToLoad(LoadAdError error) {
                    super.onAdFailedToLoad(error);
                    Log.d("AppOpenManager", "failed to load");
                }
            };
            AdRequest request = createAdRequest();
            AppOpenAd.load(application, application.getString(R.string.appOpenAdUnitId), request, loadCallback);
        } catch (Exception ignored) {

        }

    }

    public void onAppBackgrounded() {
        showAdIfAllowed();
        // showOnStart becomes true only here. Until this runs once, onStart shows nothing.
        showOnStart = true;
    }

    public boolean isAdAvailable() {
        if (appOpenAd == null) {
            return false;
        } else {
            return isLoadedWithinHours(4);
        }
    }

    public void showAdIfAllowed() {
        try {
            // Current activity of app is not mainactivity, so we don't show ad
            if (!(currentActivity instanceof MainActivity)) {
                return;
            }
            // Show only if no app open ad is showing, enough time has passed since
            // the last one, and a loaded ad is available; otherwise load another one.
            if (!isFullScreenShowing && isAdExpired() && isAdAvailable() && AdsHelper.shouldShowAppOpenAd(application)) {
                FullScreenContentCallback fullScreenContentCallback = new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Set the reference to null so isAdAvailable() returns false.
                        appOpenAd = null;
                        isFullScreenShowing = false;
                        loadAd();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {

                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        isFullScreenShowing = true;
                    }
                };
                appOpenAd.setFullScreenContentCallback(fullScreenContentCallback);
                appOpenAd.show(currentActivity);
                // The timestamp is written once show() is called, whether or not the ad actually
                // appears.
                LastShownStore.setLastShownTime(new Date().getTime());
            } else {
                Log.d("AppOpenManager", "Can not show ad.");
                loadAd();
            }
        } catch (Exception ignored) {
        }

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        // App is in foreground
        if (showOnStart)
            showAdIfAllowed();

    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Any destroyed activity clears the reference, even one that was not the current activity.
        currentActivity = null;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        ApplicationMain.markActivityPaused();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Resumed and started activities both become the current activity used by showAdIfAllowed.
        currentActivity = activity;
        ApplicationMain.markActivityResumed();
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }
}
