/*
 * Runs MainActivity and related screens under Robolectric with ads enabled. An EventBus subscriber
 * counts each ShowLoading event as the moment an interstitial was asked for. Each test starts a
 * new process through AppStart and reaches the map. Returns to the map are simulated by opening
 * the instructions from the drawer and answering with a cancelled result, and backgroundAndReturn
 * simulates leaving the app. Where no ad arrives, private SDK callbacks are reached by reflection
 * and handed a FakeAppOpenAd or a RewardItem. The interstitial's stored state outlives the
 * activity, so it is reset after every test.
 */
package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.ads.AdView;
import com.solraNia.AdBannerPool;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.melsarix.toolkit.fake.pro.activity.AppOpenManager;
import com.melsarix.toolkit.fake.pro.activity.MainActivity;
import com.melsarix.toolkit.fake.pro.database.InstructionsActivity;
import com.melsarix.toolkit.pulse.fake.gps.pro.R;

import app.db.DatabaseHelper;
import androidx.recyclerview.widget.RecyclerView;
import com.melsarix.toolkit.fake.pro.activity.FavoriteActivity;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import app.alarm.RewardedAdManager;
import events.JoystickHistoryEvents;
import testutil.AppStart;

/**
 * Ads from the start, consent answered Yes, on the ads stand-in (no fill): the banners' paths, and the
 * rules that gate the interstitial, the app-open ad and the rewarded "remove ads". Where the stand-in
 * loads no ad, the app's own rule code is handed an ad as the SDK would hand it one.
 */
@RunWith(RobolectricTestRunner.class)
public class AdGatingTest {
    /** Entries (returns to the map) at which the interstitial was asked for: the loading event. */
    private final List<Integer> interstitialAsked = new ArrayList<>();
    /**
     * Counts returns to the map and is incremented before each return, so the first return is 1.
     * The subscriber records the value current when ShowLoading arrives.
     */
    private int entry;
    /**
     * The MainActivity from start(), used as the Context for the ad preferences. It is null in
     * tests that don't call start(), which is why clearSharedState checks it.
     */
    private Activity app;

    @Before
    public void listen() {
        // Starts a fresh process for each test, then registers so that onShowLoading receives the
        // events posted during the test.
        AppStart.newProcess();
        EventBus.getDefault().register(this);
    }

    @After
    public void clearSharedState() {
        EventBus.getDefault().unregister(this);
        // Undoes remote values served during a test, such as FakeGPS_ShowAdLoadDialog.
        AppStart.serveAppDefaults();
        if (app != null) {
            // These preferences outlive the activity, so without this reset one test's
            // interstitial state would carry into the next test.
            AdManager.AdPrefs.setLastShownTime(app, -1);
            AdManager.AdPrefs.setShowOnResume(app, false);
        }
    }

    @Subscribe
    public void onShowLoading(JoystickHistoryEvents.ShowLoading event) {
        // With EventBus's default posting thread mode, the event is handled inside post, so the
        // recorded entry is the return that triggered it.
        interstitialAsked.add(entry);
    }

    @Test
    public void withoutConsentBannersCollapseAndNoRemoveAdsOfferShows() {
        // toMap, unlike toMapAllowingAds used by start(), keeps ads off. As a result, no banner is
        // added and the container has zero height.
        ActivityController<MainActivity> controller = AppStart.toMap();
        MainActivity activity = controller.get();
        ViewGroup bottom = activity.findViewById(R.id.ad_view_container);
        assertEquals(0, bottom.getChildCount());
        assertEquals(0, bottom.getLayoutParams().height);

        // Drawer row 9 opens the remove-ads offer in the rewarded test; here the latest dialog
        // must not be showing.
        AppStart.clickDrawerRow(activity, 9);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void mapListAndSheetBannersShowWithConsent() {
        ActivityController<MainActivity> controller = start();
        ViewGroup bottom = controller.get().findViewById(R.id.ad_view_container);
        assertTrue(bottom.getChildAt(0) instanceof AdView);
        // The container's height equals the adaptive banner height that AdBannerPool computes for
        // this activity.
        assertEquals(AdBannerPool.getAdaptiveBannerHeightPx(app), bottom.getLayoutParams().height);

        // Saves one place so the favourites list is not empty and its first row can hold a banner.
        DatabaseHelper.insertGeofence(48.8583712, 2.2944813, Locale.US, null, "Eiffel Tower", false, 15f, app);
        AppStart.chooseAsMockApp();
        AppStart.clickDrawerRow(controller.get(), 4);
        // Robolectric does not launch the next activity by itself, so FavoriteActivity is built
        // from the intent that drawer row 4 started for a result.
        FavoriteActivity favourites = Robolectric.buildActivity(FavoriteActivity.class,
                shadowOf(controller.get()).getNextStartedActivityForResult().intent).setup().get();
        AppStart.settle();
        RecyclerView list = favourites.findViewById(R.id.reciterListView);
        assertTrue(firstAdView(list.getChildAt(0)) != null);

        // The sort menu opens a sheet dialog that carries its own banner inside nativeBanner.
        shadowOf(favourites).clickMenuItem(R.id.sort);
        AppStart.idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        AdView banner = (AdView) sheet.<ViewGroup>findViewById(R.id.nativeBanner).getChildAt(0);
        assertNotNull(banner);
        assertEquals(AdBannerPool.getAdaptiveBannerHeightPx(favourites), sheet.findViewById(R.id.nativeBanner).getLayoutParams().height);
    }

    @Test
    public void loadingDialogShowsBeforeTheInterstitialWhenServedOnAndClosesByItsTimer() {
        ActivityController<MainActivity> controller = start();
        backgroundAndReturn(controller);
        // With the flag served, the next return shows the loading view. Idling then lets its 2000
        // ms timer run, after which the view is gone.
        AppStart.serveRemoteValue("FakeGPS_ShowAdLoadDialog", true);
        returnFromScreen(controller.get());
        assertTrue(AppStart.shown(R.id.progress) instanceof android.widget.SeekBar);
        AppStart.idle();
        assertNull(AppStart.shown(R.id.progress));
    }

    @Test
    public void interstitialIsAskedForOnTheFirstReturnOfEachCycleOfSevenEntries() {
        ActivityController<MainActivity> controller = start();
        backgroundAndReturn(controller);
        // Eight returns give entries 1 through 8. The interstitial is asked for on entry 1 and on
        // entry 8, the first return of the second cycle of seven.
        for (int i = 0; i < 8; i++) {
            returnFromScreen(controller.get());
        }
        assertEquals(Arrays.asList(1, 8), interstitialAsked);
    }

    @Test
    public void noInterstitialWithinTwentyMinutesOfTheLastOne() {
        ActivityController<MainActivity> controller = start();
        backgroundAndReturn(controller);
        // 19 minutes ago is inside the twenty-minute gap, so entry 1 asks for nothing. 21 minutes
        // ago is outside it, so entry 2 asks. The time is set before each return because the rule
        // reads it at that point.
        AdManager.AdPrefs.setLastShownTime(app, System.currentTimeMillis() - 19 * 60_000L);
        returnFromScreen(controller.get());
        AdManager.AdPrefs.setLastShownTime(app, System.currentTimeMillis() - 21 * 60_000L);
        returnFromScreen(controller.get());
        assertEquals(Arrays.asList(2), interstitialAsked);
    }

    @Test
    public void noSecondInterstitialUntilTheAppReturnsToTheForeground() {
        ActivityController<MainActivity> controller = start();
        backgroundAndReturn(controller);
        // What the SDK's "ad showed" callback stores.
        AdManager.AdPrefs.setShowOnResume(app, true);
        // Entry 1 is blocked by the flag. The foreground return in between then lets entry 2 ask.
        returnFromScreen(controller.get());
        backgroundAndReturn(controller);
        returnFromScreen(controller.get());
        assertEquals(Arrays.asList(2), interstitialAsked);
    }

    @Test
    public void removeAdsFailsToLoadWithAToastAndItsRewardStartsTheCooldown() throws Exception {
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();
        AppStart.clickDrawerRow(activity, 9);
        MaterialDialog offer = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.remove_ads_init_title),
                offer.<TextView>findViewById(R.id.md_title).getText().toString());
        // Accepting tries to load the rewarded ad. No ad arrives, so the load fails and the error
        // toast shows.
        offer.getActionButton(DialogAction.POSITIVE).performClick();
        AppStart.idle();
        assertEquals(activity.getString(R.string.rewarded_load_error_msg), ShadowToast.getTextOfLatestToast());

        // The SDK's reward callback, which the stand-in never makes.
        RewardedAdManager manager = new RewardedAdManager(activity);
        // onRewardEarned is private, so it is reached by reflection and given an empty RewardItem.
        Method reward = RewardedAdManager.class.getDeclaredMethod("onRewardEarned", RewardItem.class);
        reward.setAccessible(true);
        reward.invoke(manager, new RewardItem() {
        });
        AppStart.idle();
        assertEquals(activity.getString(R.string.rewarded_success_title), ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(R.id.md_title)).getText().toString());
        // After the reward, a return to the map asks for no interstitial, because the cooldown has
        // started.
        backgroundAndReturn(controller);
        returnFromScreen(activity);
        assertTrue(interstitialAsked.isEmpty());
    }

    @Test
    public void appOpenAdShowsAtMostOnceAMinuteAndOnlyOverTheMainScreen() throws Exception {
        ActivityController<MainActivity> controller = start();
        AppOpenManager manager = appOpenManager();
        // Resets the stored app-open time so the first ad is not held back by the one-minute rule.
        setLastAppOpenShown(-1);

        // Hands the manager a loaded ad through its private loadCallback; onStart then shows it
        // over MainActivity.
        FakeAppOpenAd first = deliverAppOpenAd(manager);
        manager.onStart();
        assertEquals(Arrays.asList(controller.get()), first.shownOver);

        // After the first ad is dismissed, a second ad arrives at once. It must not show within
        // the minute since the first one.
        first.callback.onAdDismissedFullScreenContent();
        FakeAppOpenAd second = deliverAppOpenAd(manager);
        manager.onStart();
        assertTrue(second.shownOver.isEmpty());

        // Moving the last show 61 seconds back clears the minute. The ad still doesn't show,
        // because InstructionsActivity is now on top.
        setLastAppOpenShown(System.currentTimeMillis() - 61_000L);
        ActivityController<InstructionsActivity> other = Robolectric.buildActivity(InstructionsActivity.class).setup();
        manager.onStart();
        assertTrue(second.shownOver.isEmpty());

        // Once MainActivity is the resumed screen again, the same waiting ad shows over it.
        other.pause().stop().destroy();
        controller.pause().resume();
        manager.onStart();
        assertEquals(Arrays.asList(controller.get()), second.shownOver);
    }

    private ActivityController<MainActivity> start() {
        ActivityController<MainActivity> controller = AppStart.toMapAllowingAds();
        app = controller.get();
        // Guards every ad test. If ads were off, the counting tests would pass or fail for the
        // wrong reason.
        assertTrue(AdsHelper.shouldShowAds(app));
        return controller;
    }

    /** The user leaves the app and comes back to the map. */
    private static void backgroundAndReturn(ActivityController<MainActivity> controller) {
        // Stopping and restarting drives MainActivity through the same callbacks as leaving and
        // reopening the app. Idling in between lets posted work run.
        controller.pause().stop();
        AppStart.idle();
        controller.restart().resume();
        AppStart.idle();
    }

    /** The user opens the instructions from the drawer and comes back to the map. */
    private void returnFromScreen(MainActivity activity) {
        entry++;
        // Row 8 starts InstructionsActivity for a result. Answering with RESULT_CANCELED runs the
        // map's result handling, where the interstitial rule is checked.
        AppStart.clickDrawerRow(activity, 8);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Fails the test if the drawer row started nothing, rather than silently skipping a
        // return.
        assertNotNull(started);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
    }

    /**
     * Searches the view tree depth-first and returns the first AdView found, or null if there is
     * none.
     */
    private static AdView firstAdView(View view) {
        if (view instanceof AdView) return (AdView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AdView found = firstAdView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private AppOpenManager appOpenManager() throws Exception {
        // appOpenManager is a private field of the Application class, read by reflection so the
        // test drives the same manager instance the app uses.
        Field field = app.getApplication().getClass().getDeclaredField("appOpenManager");
        field.setAccessible(true);
        return (AppOpenManager) field.get(app.getApplication());
    }

    /** The SDK's "ad loaded" answer to the manager's last load request. */
    private static FakeAppOpenAd deliverAppOpenAd(AppOpenManager manager) throws Exception {
        // Reads the manager's private loadCallback field, so the ad reaches the manager through
        // the same callback a real load uses.
        Field field = AppOpenManager.class.getDeclaredField("loadCallback");
        field.setAccessible(true);
        FakeAppOpenAd ad = new FakeAppOpenAd();
        ((AppOpenAd.AppOpenAdLoadCallback) field.get(manager)).onAdLoaded(ad);
        return ad;
    }

    private static void setLastAppOpenShown(long time) throws Exception {
        // LastShownStore is a nested class, looked up by its binary name with "$".
        // setLastShownTime is static, hence the null target.
        Method set = Class.forName(AppOpenManager.class.getName() + "$LastShownStore")
                .getDeclaredMethod("setLastShownTime", long.class);
        set.setAccessible(true);
        set.invoke(null, time);
    }

    /** An app-open ad as the SDK hands one over; it records the screens it was shown over. */
    private static class FakeAppOpenAd extends AppOpenAd {
        final List<Activity> shownOver = new ArrayList<>();
        FullScreenContentCallback callback;

        /**
         * Does nothing, because the test only records where the ad was shown.
         */
        @Override
        public void setImmersiveMode(boolean immersiveModeEnabled) {
        }

        @Override
        public void setFullScreenContentCallback(FullScreenContentCallback callback) {
            // Kept so the test can call onAdDismissedFullScreenContent itself.
            this.callback = callback;
        }

        @Override
        public void show(Activity activity) {
            shownOver.add(activity);
        }
    }
}
