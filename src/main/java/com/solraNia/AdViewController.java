/*
 * Wraps an AdView, registers itself as that view's listener, and tracks whether an ad has loaded
 * and how old the wrapper is. isExpired compares the time since construction with a remotely
 * configured cache time, which falls back to one hour. When an ad loads, it is paused unless the
 * activity tracker reports a single started activity.
 */
package com.solraNia;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;

import app.ads.RemoteConfigManager;

public class AdViewController extends AdListener {

    private boolean loaded;
    /**
     * Age is counted from when the wrapper is built, not from when the ad loads.
     */
    private final long creationTime = System.currentTimeMillis();
    private AdView adView;

    public AdViewController(AdView adView) {
        this.adView = adView;
        adView.setAdListener(this);
    }

    private int getRefreshInterval() {
        try {
            return RemoteConfigManager.getInstance().getAdCacheTime();
        } catch (Exception e) {
            // Fallback of 3,600,000 ms; a wrapper built 61 minutes ago then counts as expired.
            return 60 * 60 * 1000; // 1h
        }
    }

    public AdView getAdView() {
        return adView;
    }

    public boolean isExpired() {
        if (adView == null)
            return true;
        // For example, with a cache time of 1,800,000 ms, a wrapper built 1,800,000 ms ago is
        // expired, because the comparison is greater-or-equal.
        return (System.currentTimeMillis() - creationTime) >= getRefreshInterval();
    }

    public void pauseIfLoaded() {
        try {
            if (loaded && adView != null)
                adView.pause();
        } catch (Exception ignore) {
        }
    }

    public void destroy() {
        try {
            adView.destroy();
            // Once the field is null, isExpired returns true and pause and resume skip the view;
            // if destroy throws, the field stays set.
            adView = null;
        } catch (Exception ignore) {
        }
    }

    public void resumeAd() {
        try {
            if (adView != null)
                adView.resume();
        } catch (Exception ignore) {
        }
    }

    @Override
    public void onAdLoaded() {
        super.onAdLoaded();
        loaded = true;
        // A freshly loaded ad is paused when the tracker does not report a single started
        // activity.
        if (!AdBannerPool.ActivityTracker.isSingleStarted())
            pauseIfLoaded();
    }

}
