/*
 * Keeps preloaded AdMob banner views in two static queues, one for adaptive banners and one for
 * medium rectangles, and hands them out on request. Each getter runs initPools, then acquireView,
 * which takes a queue's head and at once loads a replacement. ActivityTracker, registered as
 * lifecycle callbacks, turns activity counts into foreground, background and first-creation events
 * that resume, pause or refresh the pooled ads. Collapsible banners are built fresh on each call
 * and never pooled.
 */
package com.solraNia;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ViewGroup;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

import app.ads.AdUnitIds;
import app.ads.BannerSize;
import app.ads.RemoteConfigManager;

public abstract class AdBannerPool {

    /**
     * Adaptive banner height in pixels, or -1 until getAdaptiveBannerHeightPx first computes it;
     * once set it is returned as is, even if the display metrics later change.
     */
    public static int cachedBannerHeight = -1;
    /**
     * Both queues stay null until initPools creates them, and loadIntoPool adds to them without a
     * null check, so initPools has to run first.
     */
    private static Queue<AdViewController> adaptivePool;
    private static Queue<AdViewController> rectanglePool;

    static void onFirstActivityCreated(Context context) {
        refreshStaleAds(context);
    }

    static void onAppForeground() {
        resumeAds();
    }

    static void onAppBackground() {
        pauseAds();
    }

    /**
     * createdCount belongs to each tracker instance, while startedCount is static and so is shared
     * by every instance and by the static query methods.
     */
    public static class ActivityTracker implements Application.ActivityLifecycleCallbacks {
        private final Context appContext;
        private int createdCount = 0;
        private static int startedCount = 0;

        public ActivityTracker(Context applicationContext) {
            this.appContext = applicationContext;
        }

        public static boolean isSingleStarted() {
            return startedCount == 1;
        }

        public static boolean isAnyStarted() {
            return startedCount > 0;
        }

        public void preloadAds() {
            initPools(this.appContext);
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
            // The refresh runs whenever the count of created, not yet destroyed activities is
            // zero, so it fires again if every activity is destroyed and a new one is created.
            if (createdCount == 0) {
                onFirstActivityCreated(activity);
            }
            createdCount++;
        }

        @Override
        public void onActivityStarted(Activity activity) {
            if (startedCount == 0) {
                onAppForeground();
            }
            startedCount++;
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // The decrement comes before the test so that stopping the last started activity
            // brings the count to zero and pauses the pooled ads.
            startedCount--;
            if (startedCount == 0) {
                onAppBackground();
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            createdCount--;
        }
    }

    /**
     * The anchored adaptive size needs the screen width in dp: widthPixels divided by density,
     * truncated. For example 1080 px at density 2.75 gives 392 dp.
     */
    private static AdSize getAdaptiveSize(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float density = displayMetrics.density;
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, (int) (displayMetrics.widthPixels / density));
    }

    public static AdView getAdaptiveBanner(Context context) {
        initPools(context);
        return acquireView(context, BannerSize.AdaptiveBanner);
    }

    /**
     * Converts the adaptive banner's dp height to pixels with the current display metrics, so a 50
     * dp height at density 2.0 becomes 100 px.
     */
    public static int getAdaptiveBannerHeightPx(Context context) {
        if (cachedBannerHeight != -1) {
            return cachedBannerHeight;
        }

        cachedBannerHeight = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                getAdaptiveSize(context).getHeight(),
                context.getResources().getDisplayMetrics()
        );
        return cachedBannerHeight;
    }

    public static int getSafeBannerHeight(Context context) {
        if (RemoteConfigManager.getInstance().shouldShowRecyclerViewBanner()) {
            return getAdaptiveBannerHeightPx(context);
        }
        return 0;
    }

    /**
     * With the remote flag on this returns a pooled banner; otherwise it returns a new AdView with
     * no ad unit, size or load request.
     */
    public static AdView getAdaptiveBannerOrPlaceholder(Context context) {
        initPools(context);
        if (RemoteConfigManager.getInstance().shouldShowRecyclerViewBanner()) {
            return acquireView(context, BannerSize.AdaptiveBanner);
        }

        AdView adView = new AdView(context);
        try {
            if (adView.getLayoutParams() != null) {
                adView.getLayoutParams().height = 0;
            }
        } catch (Exception ignored) {
        }
        return adView;
    }

    /**
     * Takes the head of the pool and queues a replacement right away. Traced with a pool holding
     * only A: poll A, queue B; if A is expired it is destroyed, B is polled and C queued, so the
     * pool again holds one controller.
     */
    private static AdView acquireView(Context context, BannerSize size) {
        AdViewController adViewController = pollPool(size);
        loadIntoPool(context, size);

        // An expired ad is dropped and the next pooled one is taken instead.
        if (adViewController.isExpired()) {
            adViewController.destroy();
            adViewController = pollPool(size);
            loadIntoPool(context, size);
        }
        return adViewController.getAdView();
    }

    /**
     * Builds and loads a new collapsible banner on every call. The listener is attached before
     * loadAd so it sees this load, and each request gets a fresh random request id.
     */
    public static AdView createCollapsibleBanner(Activity activity, AdListener adListener) {
        AdView adView = new AdView(activity);
        adView.setAdListener(adListener);
        adView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        adView.setAdUnitId(activity.getString(AdUnitIds.collapsibleBanner));
        adView.setAdSize(getAdaptiveSize(activity));

        Bundle extras = new Bundle();
        extras.putString("collapsible", "bottom");
        extras.putString("collapsible_request_id", UUID.randomUUID().toString());

        AdRequest request = new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .build();

        adView.loadAd(request);
        return adView;
    }

    public static AdView getMediumRectangle(Context context) {
        initPools(context);
        return acquireView(context, BannerSize.MediumRectangle);
    }

    /**
     * Scales the fixed 300 by 250 dp medium rectangle size to pixels; at density 2.0 it becomes
     * 600 by 500 px.
     */
    public static PixelSize getMediumRectanglePixelSize(Context context) {
        PixelSize pixelSize = new PixelSize();
        AdSize mediumRectangleSize = AdSize.MEDIUM_RECTANGLE;

        pixelSize.heightPx = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                mediumRectangleSize.getHeight(),
                context.getResources().getDisplayMetrics()
        );

        pixelSize.widthPx = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                mediumRectangleSize.getWidth(),
                context.getResources().getDisplayMetrics()
        );

        return pixelSize;
    }

    /**
     * Returns early only when the adaptive queue exists and is non-empty. Otherwise both queues
     * are replaced, dropping whatever the rectangle queue held, and one ad of each size is
     * requested.
     */
    public static void initPools(Context context) {
        if (adaptivePool != null && !adaptivePool.isEmpty()) {
            return;
        }

        adaptivePool = new LinkedBlockingQueue<>();
        loadIntoPool(context, BannerSize.AdaptiveBanner);

        rectanglePool = new LinkedBlockingQueue<>();
        loadIntoPool(context, BannerSize.MediumRectangle);
    }

    private static void loadIntoPool(Context context, BannerSize size) {
        // Native ads are not pooled here; no view is created or queued for them.
        if (size == BannerSize.NativeAd) {
            return;
        }

        AdView adView = new AdView(context);
        adView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        if (size == BannerSize.AdaptiveBanner) {
            adView.setAdUnitId(context.getString(AdUnitIds.adaptiveBanner));
            adView.setAdSize(getAdaptiveSize(context));
            adaptivePool.add(new AdViewController(adView));
        } else {
            adView.setAdUnitId(context.getString(AdUnitIds.mediumRectangle));
            adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
            rectanglePool.add(new AdViewController(adView));
        }

        // The controller is queued before loadAd is called, so a view can be handed out while its
        // ad is still loading.
        adView.loadAd(new AdRequest.Builder().build());
    }

    private static void pauseAds() {
        try {
            if (adaptivePool != null && !adaptivePool.isEmpty()) {
                for (AdViewController controller : adaptivePool) {
                    controller.pauseIfLoaded();
                }
            }
            if (rectanglePool != null && !rectanglePool.isEmpty()) {
                for (AdViewController controller : rectanglePool) {
                    controller.pauseIfLoaded();
                }
            }
        } catch (Exception ignored) {
        }
    }

    private static AdViewController pollPool(BannerSize size) {
        Queue pool = size == BannerSize.AdaptiveBanner ? adaptivePool : rectanglePool;
        return (AdViewController) pool.poll();
    }

    private static void resumeAds() {
        try {
            if (adaptivePool != null && !adaptivePool.isEmpty()) {
                for (AdViewController controller : adaptivePool) {
                    controller.resumeAd();
                }
            }
            if (rectanglePool != null && !rectanglePool.isEmpty()) {
                for (AdViewController controller : rectanglePool) {
                    controller.resumeAd();
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Checks only the head of each queue. If it is expired, that controller is destroyed, the rest
     * of the queue is cleared and one fresh ad of that size is requested.
     */
    private static void refreshStaleAds(Context context) {
        try {
            if (adaptivePool != null && !adaptivePool.isEmpty()) {
                AdViewController controller = (AdViewController) adaptivePool.peek();
                if (controller != null && controller.isExpired()) {
                    controller.destroy();
                    adaptivePool.clear();
                    loadIntoPool(context, BannerSize.AdaptiveBanner);
                }
            }
            if (rectanglePool != null && !rectanglePool.isEmpty()) {
                AdViewController controller = (AdViewController) rectanglePool.peek();
                if (controller != null && controller.isExpired()) {
                    controller.destroy();
                    rectanglePool.clear();
                    loadIntoPool(context, BannerSize.MediumRectangle);
                }
            }
        } catch (Exception ignored) {
        }
    }

    public static class PixelSize {
        public int heightPx;
        public int widthPx;
    }
}
