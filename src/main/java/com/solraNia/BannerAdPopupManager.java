/*
 * Manages a banner that the caller places into a container on demand. The constructor only
 * registers on EventBus and the lifecycle. showIn destroys any previous view, remembers the
 * container and fills it with a medium rectangle or an adaptive banner from the pool, or collapses
 * it when ads cannot be requested. The container is kept so that a later AdsReadyEvent can fill
 * it, and lifecycle callbacks resume, pause and destroy the current view.
 */
package com.solraNia;

import android.view.ViewGroup;

import androidx.lifecycle.LifecycleOwner;

import com.google.android.gms.ads.AdView;

import org.greenrobot.eventbus.ThreadMode;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import app.ads.AdsHelper;
import app.ads.BannerSize;
import app.ads.AdsReadyEvent;
import app.ads.AdsUnavailableEvent;
import app.ads.MapUtils;

public class BannerAdPopupManager implements androidx.lifecycle.DefaultLifecycleObserver {

    private final androidx.appcompat.app.AppCompatActivity activity;
    private final BannerSize adSize;
    private AdView adView;
    /**
     * Null until showIn runs; set on every call, so the last container given is the one a ready
     * event refills.
     */
    private ViewGroup container;

    public BannerAdPopupManager(androidx.appcompat.app.AppCompatActivity activity) {
        this(activity, BannerSize.AdaptiveBanner);
    }

    private void destroyAdView() {
        try {
            if (adView != null) {
                adView.destroy();
                // Cleared so that resume and pause skip the view and a ready event treats the slot
                // as empty.
                adView = null;
            }
        } catch (Exception ignore) {
        }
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

    public void destroy() {
        destroyAdView();
        // Only EventBus is unregistered here; the lifecycle observer stays registered.
        EventBus.getDefault().unregister(this);
    }

    public void showIn(ViewGroup container) {
        // Any earlier banner is destroyed before a new one replaces it.
        destroyAdView();
        this.container = container;
        container.removeAllViews();
        if (!AdsHelper.getInstance(activity).canRequestAds()) {
            var params = this.container.getLayoutParams();
            params.height = 0;
            MapUtils.removeShimmer(container);
            return;
        }
        int height;
        if (this.adSize == BannerSize.MediumRectangle) {
            height = AdBannerPool.getMediumRectanglePixelSize(activity).heightPx;
            adView = AdBannerPool.getMediumRectangle(activity);
        } else {
            height = AdBannerPool.getAdaptiveBannerHeightPx(activity);
            adView = AdBannerPool.getAdaptiveBanner(activity);
        }
        // The height is set before the view is added, so the container is sized for the chosen
        // banner.
        this.container.getLayoutParams().height = height;
        container.addView(adView);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConsentGranted(AdsReadyEvent event) {
        if (adView != null)
            // There is already an active AdView, ignore this call
            return;
        // Nothing is shown if showIn has not been called yet.
        if (container != null)
            showIn(container);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConsentNotGranted(AdsUnavailableEvent event) {
        destroy();
        MapUtils.removeShimmer(container);
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
        destroy();
    }

    /**
     * No banner is created here; the first one appears only when showIn is called.
     */
    public BannerAdPopupManager(androidx.appcompat.app.AppCompatActivity activity, BannerSize size) {
        EventBus.getDefault().register(this);
        this.activity = activity;
        this.adSize = size;
        activity.getLifecycle().addObserver(this);
    }

}
