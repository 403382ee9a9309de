/*
 * Checks how remote config gates the ads, from app start in a fresh Robolectric process. Each test
 * subscribes on the default EventBus to collect ConfigUpdateEvents and then launches the app. It
 * reads values through RemoteConfigManager and overrides single keys with
 * AppStart.serveRemoteValue. For the drawer banner it posts the update event itself to see the
 * screen react. Teardown unsubscribes and serves the app defaults again, so no override reaches
 * the next test.
 */
package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.ads.AdView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.melsarix.toolkit.fake.pro.activity.MainActivity;
import com.melsarix.toolkit.pulse.fake.gps.pro.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import testutil.AppStart;

/**
 * Remote config from the start, on the stand-in that serves the app's defaults: the defaults are
 * set and served, and the getters that gate the ads read what is served.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {
    /**
     * Holds every ConfigUpdateEvent delivered while this instance is registered, in delivery
     * order. It starts empty in each test because JUnit builds a new instance per test method.
     */
    private final List<ConfigUpdateEvent> updates = new ArrayList<>();

    @Before
    public void listen() {
        AppStart.newProcess();
        // Subscribing before launch() is what lets the first test count the update that is posted
        // during start.
        EventBus.getDefault().register(this);
    }

    @After
    public void serveTheAppDefaultsAgain() {
        // Unregistering stops the bus from delivering to this finished test instance during later
        // tests.
        EventBus.getDefault().unregister(this);
        // Without this, overrides from serveRemoteValue would still be served when the next test
        // launches.
        AppStart.serveAppDefaults();
    }

    /**
     * EventBus calls this on the posting thread, its default mode, and the event is only recorded
     * here.
     */
    @Subscribe
    public void onUpdate(ConfigUpdateEvent event) {
        updates.add(event);
    }

    @Test
    public void theStartFetchesAndTheGettersServeTheAppDefaults() {
        AppStart.launch();
        // Launch posts exactly one update, and afterwards the Firebase instance already returns
        // the default for this key.
        assertEquals(1, updates.size());
        assertTrue(FirebaseRemoteConfig.getInstance().getBoolean("FakeGPS_ShowExitDialog"));

        // Each getter returns the app's default for its key: the ad switches are true, the
        // optional features are false, and the counts and times are at their defaults, such as an
        // ad cache time of 3600000.
        RemoteConfigManager config = RemoteConfigManager.getInstance();
        assertTrue(config.shouldShowExitDialog());
        assertTrue(config.shouldShowNavigationDrawerBanner());
        assertTrue(config.shouldShowRecyclerViewBanner());
        assertTrue(config.shouldUseAvVisibilityEvent());
        assertTrue(config.getFlag("FakeGPS_ShouldUseMedRectTools"));
        assertFalse(config.shouldUseAppUpdater());
        assertFalse(config.shouldShowCollapsibleBanner());
        assertFalse(config.shouldShowAdLoadDialog());
        assertFalse(config.isWhiteLabel());
        assertEquals(RemoteConfigManager.ImmersiveModeConfig.DISABLED, config.getImmersiveModeConfig());
        assertEquals(7, config.getAdManagerEntryCount());
        assertEquals(3, config.getAdManagerActionCount());
        assertEquals(5, config.getCollapsibleBannerTimeMinutes());
        assertEquals(3600000, config.getAdCacheTime());
        assertEquals(8, config.getRecyclerViewBannerCount());
    }

    @Test
    public void servedCountsWinAndAnUnreadableOneFallsBackToTheAppDefault() {
        AppStart.launch();
        // A numeric served value wins, turning the default entry count of 7 into 3.
        AppStart.serveRemoteValue("FakeGPS_AdManagerEntryCount", 3L);
        assertEquals(3, RemoteConfigManager.getInstance().getAdManagerEntryCount());
        // A served string that cannot be read as a number makes the getter fall back to the
        // default 7, not keep 3 and not give 0.
        AppStart.serveRemoteValue("FakeGPS_AdManagerEntryCount", "seven");
        assertEquals(7, RemoteConfigManager.getInstance().getAdManagerEntryCount());
        // The immersive mode getter still gives DISABLED when the served value is the string
        // "enabled".
        AppStart.serveRemoteValue("FakeGPS_AdImmersiveModeConfig", "enabled");
        assertEquals(RemoteConfigManager.ImmersiveModeConfig.DISABLED, RemoteConfigManager.getInstance().getImmersiveModeConfig());
    }

    @Test
    public void drawerBannerShowsUntilTheServedFlagTurnsItOff() {
        MainActivity activity = AppStart.toMapAllowingAds().get();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        ViewGroup banner = activity.findViewById(R.id.adViewContainerNavView);
        drawer.openDrawer(activity.findViewById(R.id.nav_view));
        // idle() runs the main looper so the drawer-open work has run before the banner container
        // is checked.
        AppStart.idle();
        // While the flag is on, opening the drawer places an AdView as the container's first
        // child.
        assertTrue(banner.getChildAt(0) instanceof AdView);
        // The drawer is closed so that the next open runs the banner logic again, this time under
        // the new flag.
        drawer.closeDrawer(activity.findViewById(R.id.nav_view));
        AppStart.idle();

        // Serving false only changes what the config returns; the event posted below is what the
        // app reacts to.
        AppStart.serveRemoteValue("FakeGPS_ShowNavigationDrawerBanner", false);
        // What the real-time listener posts once the served values are activated.
        EventBus.getDefault().post(new ConfigUpdateEvent(Collections.singleton("FakeGPS_ShowNavigationDrawerBanner")));
        drawer.openDrawer(activity.findViewById(R.id.nav_view));
        AppStart.idle();
        // After the update, reopening the drawer shows neither the loading shimmer nor an ad, and
        // the container has no child.
        assertNull(activity.findViewById(R.id.shimmer_view_container_drawer));
        assertNull(banner.getChildAt(0));
    }
}
