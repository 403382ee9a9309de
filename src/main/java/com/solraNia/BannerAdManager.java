/*
 * Shows one banner in a container for an activity. The constructor registers on EventBus, fills
 * the container through refreshAdView and observes the lifecycle, which resumes, pauses and
 * destroys the view. refreshAdView collapses the container when ads cannot be requested. Otherwise
 * it picks a medium rectangle; or a newly loaded collapsible banner when that size was asked for,
 * the remote flag is on and the refresh interval has passed; or else a pooled adaptive banner.
 * Consent events fill an empty container or tear the manager down, and AdVisibilityEvent toggles a
 * shown banner.
 */
package com.solraNia;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.ViewGroup;

import androidx.lifecycle.LifecycleOwner;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import java.util.Date;

import org.greenrobot.eventbus.ThreadMode;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import events.JoystickHistoryEvents;

import ads.AdResources;
import app.ads.AdsHelper;
import app.ads.BannerSize;
import app.ads.AdsReadyEvent;
import app.ads.AdsUnavailableEvent;
import app.ads.MapUtils;
import app.ads.RemoteConfigManager;

public class BannerAdManager implements androidx.lifecycle.DefaultLifecycleObserver {

    private final ViewGroup container;
    private final androidx.appcompat.app.AppCompatActivity activity;
    private final BannerSize adSize;
    private AdView adView;

    /**
     * Delegates with the adaptive banner size.
     */
    private BannerAdManager(androidx.appcompat.app.AppCompatActivity activity, ViewGroup container) {
        this(activity, container, BannerSize.AdaptiveBanner);
    }

    /**
     * Errors from destroying the view are swallowed so teardown can go on.
     */
    private void destroyAdView() {
        try {
            if (adView != null) {
                adView.destroy();
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Closes the loading indicator that postRequestEvent opened, after a collapsible load ends
     * either way.
     */
    private void postAdLoadedEvent() {
        EventBus.getDefault().post(new JoystickHistoryEvents.DismissLoading());
    }

    /**
     * Keeps the time of the last successful collapsible load in a private preferences file named
     * after the package; the handle is cached in a static field after its first use.
     */
    private static abstract class AdPrefs {
        private static final String EVENT_TIMESTAMP = "ctk";
        private static final String APP_EVENTS_PREF = ".banner.ads.prefs";
        private static SharedPreferences prefs;

        static void recordShown(Context context) {
            saveTimestamp(context);
        }

        private static long getLastTimestamp(Context context) {
            ensurePrefs(context);
            // Returns -1 when no time has been stored yet.
            return prefs.getLong(EVENT_TIMESTAMP, -1);
        }

        private static void ensurePrefs(Context context) {
            // The application context is used so the cached handle does not hold on to the
            // activity.
            if (prefs == null)
                prefs = context.getApplicationContext().getSharedPreferences(
                    context.getPackageName() + APP_EVENTS_PREF, Context.MODE_PRIVATE);
        }

        private static boolean isRefreshDue(Context context) {
            try {
                var minutes = RemoteConfigManager.getInstance().getCollapsibleBannerTimeMinutes();
                var last = getLastTimestamp(context);
                // The first check with no stored time records the current time and reports not
                // due, so the first collapsible banner waits one full interval.
                if (last <= 0) {
                    saveTimestamp(context);
                    return false;
                }
                // For example, a setting of 5 minutes with the last load 6 minutes ago gives
                // 360000 > 300000, which is due.
                return (new Date().getTime() - last) > minutes * 60000L;
            } catch (Exception ignored) {
            }
            // Any failure, such as in the remote config lookup, counts as not due.
            return false;
        }

        private static void saveTimestamp(Context context) {
            ensurePrefs(context);
            var editor = prefs.edit();
            editor.putLong(EVENT_TIMESTAMP, new Date().getTime());
            // apply writes to disk asynchronously, without blocking the caller.
            editor.apply();
        }
    }

    public static BannerAdManager create(androidx.appcompat.app.AppCompatActivity activity, ViewGroup container) {
        return new BannerAdManager(activity, container);
    }

    public static BannerAdManager createWithSize(
        androidx.appcompat.app.AppCompatActivity activity, ViewGroup container, BannerSize size) {
        return new BannerAdManager(activity, container, size);
    }

    /**
     * Shows a loading indicator, then creates a collapsible banner. Its listener dismisses the
     * indicator on either outcome and records the time only on success, which restarts the refresh
     * interval.
     */
    private void loadAdView() {
        postRequestEvent();
        adView = AdBannerPool.createCollapsibleBanner(activity, new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                postAdLoadedEvent();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                postAdLoadedEvent();
                AdPrefs.recordShown(activity);
            }
        });
    }

    private void refreshAdView() {
        // Cleared first so the container never holds two banners.
        container.removeAllViews();
        if (!AdsHelper.getInstance(activity).canRequestAds()) {
            var params = container.getLayoutParams();
            // Height 0 hides the slot; adView stays null, so a later AdsReadyEvent can fill it.
            params.height = 0;
            MapUtils.removeShimmer(container);
            return;
        }
        if (this.adSize == BannerSize.MediumRectangle) {
            container.getLayoutParams().height = AdBannerPool.getMediumRectanglePixelSize(activity).heightPx;
            adView = AdBannerPool.getMediumRectangle(activity);
        } else if (this.adSize == BannerSize.Collapsible && isCollapsibleEnabled() && AdPrefs.isRefreshDue(activity)) {
            container.getLayoutParams().height = AdBannerPool.getAdaptiveBannerHeightPx(activity);
            // loadAdView assigns adView from the pool's return value before the addView below
            // runs.
            loadAdView();
        } else {
            container.getLayoutParams().height = AdBannerPool.getAdaptiveBannerHeightPx(activity);
            adView = AdBannerPool.getAdaptiveBanner(activity);
        }
        container.addView(adView);
    }

    private boolean isCollapsibleEnabled() {
        try {
            // A failing remote config lookup turns the collapsible banner off.
            return RemoteConfigManager.getInstance().shouldShowCollapsibleBanner();
        } catch (Exception e) {
            return false;
        }
    }

    private void postRequestEvent() {
        EventBus.getDefault().post(new JoystickHistoryEvents.ShowLoading(AdResources.collapsibleBannerLoading,
            1200));
    }

    @Override
    public void onResume(LifecycleOwner owner) {
        try {
            if (adView != null)
                adView.resume();
        } catch (Exception ignore) {
        }
    }

    @Override
    public void onPause(LifecycleOwner owner) {
        try {
            if (adView != null)
                adView.pause();
        } catch (Exception ignore) {
        }
    }

    /**
     * Unregisters from both EventBus and the lifecycle, so no further events or callbacks reach
     * this manager. It is called from onDestroy and when consent is refused.
     */
    public void destroy() {
        destroyAdView();
        EventBus.getDefault().unregister(this);
        activity.getLifecycle().removeObserver(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConsentGranted(AdsReadyEvent event) {
        // Keeps a second ready event from replacing a banner that is already shown.
        if (adView != null)
            // There is already an active AdView, ignore this call
            return;
        refreshAdView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConsentNotGranted(AdsUnavailableEvent event) {
        destroy();
        // Removes the placeholder shimmer once the banner is torn down.
        MapUtils.removeShimmer(container);
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
        destroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void setAdViewVisibility(AdVisibilityEvent event) {
        // The visibility change applies only to a shown banner, while the remote flag is on.
        if (adView != null && RemoteConfigManager.getInstance().shouldUseAvVisibilityEvent()) {
            adView.setVisibility(event.visibility);
        }
    }

    /**
     * Carries a View visibility value, which is passed straight to setVisibility.
     */
    public static class AdVisibilityEvent {
        public int visibility;

        public AdVisibilityEvent(int visibility) {
            this.visibility = visibility;
        }
    }

    /**
     * EventBus registration comes first. When consent is missing, adView stays null, so a later
     * AdsReadyEvent can still fill the container.
     */
    private BannerAdManager(androidx.appcompat.app.AppCompatActivity activity, ViewGroup container, BannerSize size) {
        EventBus.getDefault().register(this);
        this.container = container;
        this.activity = activity;
        this.adSize = size;
        refreshAdView();
        // Added last; if the activity is already resumed, the lifecycle replays onResume at once
        // on the new view.
        activity.getLifecycle().addObserver(this);
    }
}
