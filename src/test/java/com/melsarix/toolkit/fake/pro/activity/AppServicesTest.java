/*
 * Runs the app's services around the map screen from a fresh process. It covers back handling
 * through AdExitDialog, the lifecycle-bound update check, the CrashHandler filter,
 * ActivityLifecycleTracker's foreground flag, and how the bitmap and drawable caches are freed.
 * Tests switch remote values with AppStart.serveRemoteValue, and the @After hook restores the
 * defaults. Two helpers inspect internals: one reads LifecycleRegistry's observer map by
 * reflection, and one walks the view tree for a Snackbar layout.
 */
package com.melsarix.toolkit.fake.pro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.LifecycleRegistry;

import com.google.android.gms.ads.AdView;
import com.google.android.material.snackbar.Snackbar;
import com.melsarix.toolkit.pulse.fake.gps.pro.R;
import com.solraNia.DrawableCache;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import app.ads.BitmapCache;
import app.dialog.AdExitDialog;
import testutil.AppStart;

/**
 * The app's services around the map from the start: the exit dialog on back, the update check on
 * the real Play app-update package (no Play Store here), the crash handler, the activity counters
 * and the image caches.
 */
@RunWith(RobolectricTestRunner.class)
public class AppServicesTest {
    @Before
    public void newProcess() {
        AppStart.newProcess();
    }

    @After
    public void serveTheAppDefaultsAgain() {
        // Remote values changed by a test are reset here, so the next test starts with the app
        // defaults.
        AppStart.serveAppDefaults();
    }

    @Test
    public void backOnTheMapShowsTheExitDialogWithItsAdAndTwoBacksLeave() {
        MainActivity activity = AppStart.toMapAllowingAds().get();
        activity.onBackPressed();
        AdExitDialog dialog = (AdExitDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // An AdView is placed in the dialog's frame only on the path that allows ads.
        assertTrue(dialog.<ViewGroup>findViewById(R.id.ad_frame).getChildAt(0) instanceof AdView);

        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The first back press only shows a toast and the activity stays alive. The second back
        // press finishes it.
        assertEquals(activity.getString(R.string.exit_message), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutConsentTheExitDialogHasNoAdAndItsButtonsStayOrLeave() {
        MainActivity activity = AppStart.toMap().get();
        activity.onBackPressed();
        // Without ad consent, the ad placeholder is GONE. The buttons are found through the shown
        // exit button's root view.
        assertEquals(View.GONE, AppStart.shown(R.id.btn_exit).getRootView().findViewById(R.id.ad_placeholder).getVisibility());
        AppStart.click(R.id.btn_dismiss);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        AppStart.click(R.id.btn_exit);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withTheExitDialogServedOffBackLeavesAtOnce() {
        MainActivity activity = AppStart.toMap().get();
        AppStart.serveRemoteValue("FakeGPS_ShowExitDialog", false);
        activity.onBackPressed();
        // With the remote value off, no dialog is created and back finishes at once.
        assertNull(AppStart.shown(R.id.btn_exit));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void updateCheckRunsOnlyWhenServedOnAndWithoutPlayStoreShowsNothing() throws Exception {
        ActivityController<MainActivity> first = AppStart.toMap();
        // By default the first launch never registers the update helper.
        assertFalse(observedByUpdateHelper(first.get()));
        first.pause().stop().destroy();

        // The value takes effect only on a new launch, so the first activity is destroyed and
        // another is started.
        AppStart.serveRemoteValue("FakeGPS_ShouldUseAppUpdater", true);
        ActivityController<MainActivity> later = AppStart.launch();
        AppStart.settle();
        MainActivity activity = later.get();
        assertTrue(observedByUpdateHelper(activity));
        // The check on start got Play's "Play Store not found" failure: no flow, no snackbar, no skip.
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
        assertFalse(hasSnackbar(activity.findViewById(android.R.id.content)));
        // A failed check must not record a skipped version in the update preferences.
        assertFalse(activity.getSharedPreferences("update_prefs", Context.MODE_PRIVATE).contains("skipped_version"));
    }

    @Test
    public void crashHandlerIsInstalledAndDropsWatchdogTimeoutsButForwardsOtherCrashes() {
        // The fresh process installs CrashHandler as the default handler.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> forwarded = new ArrayList<>();
        try {
            Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> forwarded.add(throwable));
            // install wraps whatever handler is default at that moment. Setting the collecting
            // lambda first lets the test see what gets forwarded.
            CrashHandler.install(RuntimeEnvironment.getApplication());
            Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
            // A TimeoutException on the finalizer watchdog thread is dropped, so only the
            // RuntimeException reaches the wrapped handler.
            handler.uncaughtException(new Thread("FinalizerWatchdogDaemon"), new TimeoutException("finalize() timed out"));
            RuntimeException crash = new RuntimeException("crash");
            handler.uncaughtException(Thread.currentThread(), crash);
            assertEquals(Collections.singletonList(crash), forwarded);
        } finally {
            // Restores the process-wide handler even when an assert fails.
            Thread.setDefaultUncaughtExceptionHandler(installed);
        }
    }

    @Test
    public void countersTellTheForegroundAndTheLastScreenGoneFreesTheCaches() {
        ActivityController<MainActivity> controller = AppStart.toMap();
        MainActivity activity = controller.get();
        assertTrue(ActivityLifecycleTracker.isAppInForeground());
        Bitmap pin = BitmapCache.getBitmap(activity, R.drawable.red_pin);
        Drawable play = DrawableCache.getDrawable(activity, R.drawable.play);

        controller.pause().stop();
        // Stopping the only activity clears the foreground flag, but the cached bitmap survives
        // until destroy.
        assertFalse(ActivityLifecycleTracker.isAppInForeground());
        assertFalse(pin.isRecycled());
        controller.destroy();
        assertTrue(pin.isRecycled());
        // After the last activity is destroyed, DrawableCache hands out a new instance instead of
        // the old one.
        assertNotSame(play, DrawableCache.getDrawable(activity, R.drawable.play));
    }

    private static boolean observedByUpdateHelper(MainActivity activity) throws Exception {
        // mObserverMap is a private field of androidx LifecycleRegistry. This lookup throws if the
        // library renames it.
        Field observers = LifecycleRegistry.class.getDeclaredField("mObserverMap");
        observers.setAccessible(true);
        // Each map entry's key is an observer. Finding an AppUpdateHelper key means it is bound to
        // the activity's lifecycle.
        for (Object entry : (Iterable<?>) observers.get(activity.getLifecycle())) {
            if (((Map.Entry<?, ?>) entry).getKey() instanceof AppUpdateHelper) return true;
        }
        return false;
    }

    private static boolean hasSnackbar(View view) {
        // Depth-first search: true as soon as any view below the root is a Snackbar layout.
        if (view instanceof Snackbar.SnackbarLayout) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasSnackbar(((ViewGroup) view).getChildAt(i))) return true;
            }
        }
        return false;
    }
}
