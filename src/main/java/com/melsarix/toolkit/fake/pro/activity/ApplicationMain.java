/*
 * Sets up the whole process in onCreate: a per-process WebView data directory, the app context
 * holder, Firebase, the crash handler, and a set of activity lifecycle callbacks for ads, remote
 * config, insets and activity counting. Mobile Ads starts only when a ReservedStub event arrives
 * on the default EventBus; the handler then sets test device IDs, initializes the SDK, and starts
 * banner preloading, reload marking and the app-open manager. A static flag records whether an
 * activity is resumed, set through the mark methods.
 */
package com.melsarix.toolkit.fake.pro.activity;

import android.app.Application;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.firebase.FirebaseApp;

import org.greenrobot.eventbus.EventBus;

import org.greenrobot.eventbus.Subscribe;

import java.util.Arrays;

import org.greenrobot.eventbus.ThreadMode;


import app.ads.AdActivityInsetsCallbacks;
import app.ads.AdManager;
import app.ads.AdsHelper;
import app.ads.AppContextHolder;
import app.ads.AppExecutors;
import app.ads.RemoteConfigManager;
import app.ads.ReservedStub;

import callbacks.AppLifecycleCallbacks;

import com.solraNia.AdBannerPool;

public class ApplicationMain extends Application {

    /**
     * Holds only the most recent mark call, not a count of resumed activities, and is shared by
     * the whole process.
     */
    private static boolean activityResumed;
    private AppOpenManager appOpenManager;
    private AdsHelper.ConsentCallbacks consentState;
    private AdManager.LifecycleListener navCallbacks;
    private AdBannerPool.ActivityTracker solraNiaCallbacks;
    public static void markActivityPaused() {
        activityResumed = false;
    }

    public static void markActivityResumed() {
        activityResumed = true;
    }

    public static boolean isActivityResumed() {
        return activityResumed;
    }
    /**
     * The initialization status is not inspected.
     */
    private static void onAdsInitialized(InitializationStatus status) {}
    /**
     * From Android P, WebView does not allow two processes of one app to share a data directory,
     * so any process whose name differs from the package name gets its own suffix. This has to
     * happen before WebView is first used in the process, which is why onCreate calls it first.
     */
    private void configureWebViewDataDirectory() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                if (!getPackageName().equals(getProcessName())) {
                    WebView.setDataDirectorySuffix(getProcessName());
                }
            }
        } catch (Exception ignored) {
        }
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConsentGrantedAppSetup(
            ReservedStub stub) {
        // the ad setup runs only once
        if(consentState.setupStarted.getAndSet(true)) return;
        try {
            MobileAds.setRequestConfiguration(
                    MobileAds
                            .getRequestConfiguration()
                            .toBuilder()
                            .setTestDeviceIds(
                                    Arrays.asList(
                                            "YOUR_TEST_DEVICE_ID_1",
                                            "YOUR_TEST_DEVICE_ID_2",
                                            "YOUR_TEST_DEVICE_ID_3"
                                    )
                            )
                            .build()
            );
            // A failure in configuration or initialization is swallowed, and the three follow-up
            // calls below still run.
            MobileAds.initialize(this, ApplicationMain::onAdsInitialized);
        } catch (Exception e) {
        }
        // These calls use fields assigned in onCreate, which has finished before the bus can
        // deliver to this subscriber, since registration happens there.
        solraNiaCallbacks.preloadAds();
        navCallbacks.markReloadPending();
        appOpenManager.onAppBackgrounded();
    }
    @Override
    public void onCreate() {
        super.onCreate();
        configureWebViewDataDirectory();
        AppContextHolder.init(this);
        FirebaseApp.initializeApp(getApplicationContext());
        try {
            // Loads WebView after the data directory suffix is set, as the suffix must come first.
            // Throwable is caught so that a WebView that fails to load does not stop app startup.
            CookieManager.getInstance();
        } catch (Throwable ignored) {
        }
        // Registers onConsentGrantedAppSetup; until a ReservedStub is posted, ads are not
        // initialized.
        EventBus.getDefault().register(this);
        CrashHandler.install(this);
        solraNiaCallbacks = new AdBannerPool.ActivityTracker(this);
        registerActivityLifecycleCallbacks(solraNiaCallbacks);
        navCallbacks = new AdManager.LifecycleListener();
        registerActivityLifecycleCallbacks(navCallbacks);
        registerActivityLifecycleCallbacks(new RemoteConfigManager.ConfigActivityCallbacks());
        registerActivityLifecycleCallbacks(new AdActivityInsetsCallbacks());
        appOpenManager = new AppOpenManager(this, 1);
        consentState = new AdsHelper.ConsentCallbacks();
        registerActivityLifecycleCallbacks(consentState);
        registerActivityLifecycleCallbacks(new AppExecutors.ActivityCounter());
        registerActivityLifecycleCallbacks(new ActivityLifecycleTracker());
        registerActivityLifecycleCallbacks(new AppLifecycleCallbacks(this));
    }
}
