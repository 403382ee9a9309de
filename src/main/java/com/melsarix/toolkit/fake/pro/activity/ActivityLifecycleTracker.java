/*
 * Counts activity lifecycle events to report whether any activity is currently started, and to
 * clear the drawable and bitmap caches once the last created activity is destroyed. startedCount
 * is static, so isAppInForeground can be called without an instance. createdCount belongs to the
 * instance, so it counts only the activities this callback object has seen. SettingsPrefs.init is
 * called with the activity on every create and resume.
 */
package com.melsarix.toolkit.fake.pro.activity;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.solraNia.DrawableCache;

import app.ads.BitmapCache;
import app.alarm.SettingsPrefs;

public class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {
    /**
     * Shared across instances. It goes up in onActivityStarted and down in onActivityStopped: for
     * example, with A and B started the count is 2, and after A stops it is 1, so the app still
     * counts as in the foreground.
     */
    private static int startedCount;
    private int createdCount = 0;

    public static boolean isAppInForeground() {
        return startedCount > 0;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        SettingsPrefs.init(activity);
        createdCount++;
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        createdCount--;
        // The caches are released only when the count returns to zero, meaning every activity this
        // tracker saw created has since been destroyed.
        if (createdCount == 0) {
            DrawableCache.clearCache();
            BitmapCache.recycleAll();
        }

    }

    @Override
    public void onActivityResumed(Activity activity) {
        SettingsPrefs.init(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedCount++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedCount--;
    }
}
