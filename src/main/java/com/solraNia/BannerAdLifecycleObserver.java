/*
 * Ties a banner to an activity's lifecycle. The static start methods build an observer that
 * registers on the activity's lifecycle. Unless the launching intent has the launcher category,
 * the observer also creates a BannerAdManager at once. On each resume, if the pool's tracker
 * reports any started activity, it destroys the previous manager and creates a new one of the same
 * size, unless the shared skipNextResume flag is set. The flag is cleared after every resume.
 */
package com.solraNia;

import android.view.ViewGroup;

import androidx.lifecycle.LifecycleOwner;

import java.util.Set;

import app.ads.BannerSize;
import app.ads.RemoteConfigManager;

public class BannerAdLifecycleObserver implements androidx.lifecycle.DefaultLifecycleObserver {
    private BannerAdManager adManager;
    private final BannerSize adSize;
    private final androidx.appcompat.app.AppCompatActivity activity;
    private final ViewGroup container;

    /**
     * Static and shared by every observer, so setting it suppresses the rebuild only in the next
     * onResume of any observer.
     */
    public static boolean skipNextResume;

    private BannerAdLifecycleObserver(
        androidx.appcompat.app.AppCompatActivity activity,
        ViewGroup container,
        BannerSize size) {
        activity.getLifecycle().addObserver(this);
        this.activity = activity;
        this.adSize = size;
        this.container = container;
        // No banner is created up front when launched from the launcher
        if (!isLaunchedFromLauncher(activity)) {
            adManager = BannerAdManager.createWithSize(activity, container, size);
        }
    }

    public static void start(androidx.appcompat.app.AppCompatActivity activity, ViewGroup container) {
        new BannerAdLifecycleObserver(activity, container, BannerSize.AdaptiveBanner);
    }

    public static void startWithKeyword(
        androidx.appcompat.app.AppCompatActivity activity, ViewGroup container, String key) {
        var flag = RemoteConfigManager.getInstance().getFlag(key);
        // A true remote flag gives a medium rectangle; false gives an adaptive banner.
        var size = flag ? BannerSize.MediumRectangle : BannerSize.AdaptiveBanner;
        new BannerAdLifecycleObserver(activity, container, size);
    }

    public static void startWithSize(
        androidx.appcompat.app.AppCompatActivity activity, ViewGroup container, BannerSize size) {
        new BannerAdLifecycleObserver(activity, container, size);
    }

    private boolean isLaunchedFromLauncher(androidx.appcompat.app.AppCompatActivity activity) {
        Set<String> categories = activity.getIntent().getCategories();
        // Null or empty categories count as not launched from the launcher, so a banner is created
        // at once.
        return categories != null && !categories.isEmpty() && categories.contains("android.intent.category.LAUNCHER");
    }

    @Override
    public void onResume(LifecycleOwner owner) {
        androidx.lifecycle.DefaultLifecycleObserver.super.onResume(owner);
        if (AdBannerPool.ActivityTracker.isAnyStarted()) {
            // Recreate the banner unless a skip was requested for this resume
            if (!skipNextResume) {
                try {
                    // A failing destroy is swallowed, so the new manager is still created.
                    if (adManager != null)
                        adManager.destroy();
                } catch (Exception ignore) {
                }
                adManager = BannerAdManager.createWithSize(activity, container, adSize);
            }
        }
        // Cleared even when no activity was started and nothing was rebuilt.
        skipNextResume = false;
    }
}
