/*
 * Tests the settings screen, a CallFragment built from the intent the map screen starts for
 * result. The tests check what the screen stores and how the rest of the app reacts. open() taps
 * the drawer once and caches that intent, so reopening in the same test builds a fresh activity
 * that shows only what was stored on leaving. Leaving is done with onBackPressed. It either
 * finishes the screen or shows an error dialog, whose title and button are found through AppStart.
 */
package com.melsarix.toolkit.fake.pro.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.melsarix.toolkit.fake.pro.activity.MainActivity;
import com.melsarix.toolkit.fake.pro.mock.MockLocationProvider;
import com.melsarix.toolkit.pulse.fake.gps.pro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.Locale;

import app.ads.AdsHelper;
import app.db.DatabaseHelper;
import testutil.AppStart;
import testutil.TestProviders;

/** The settings screen, opened from the drawer of the map screen (row 7). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestProviders.class)
public class SettingsTest {
    /**
     * The map screen, which asks for settings; its window carries the keep-screen-on flag.
     */
    private ActivityController<MainActivity> main;
    /**
     * Cached because getNextStartedActivityForResult takes the intent off the queue. Without the
     * cache, every reopening would need another drawer tap.
     */
    private Intent settingsIntent;

    @Before
    public void start() {
        AppStart.newProcess();
        main = AppStart.toMap();
        AppStart.chooseAsMockApp();
    }

    /** Taps the drawer's settings row and starts the screen it asks for, with its settings loaded. */
    private CallFragment open() {
        if (settingsIntent == null) {
            AppStart.clickDrawerRow(main.get(), 7);
            settingsIntent = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        }
        CallFragment settings = Robolectric.buildActivity(CallFragment.class, settingsIntent).setup().get();
        // settle lets stored values load into the views before the caller reads them.
        AppStart.settle();
        return settings;
    }

    private static boolean checked(CallFragment settings, int id) {
        return ((SwitchCompat) settings.findViewById(id)).isChecked();
    }

    private static void type(CallFragment settings, int id, String text) {
        ((EditText) settings.findViewById(id)).setText(text);
        AppStart.settle();
    }

    /**
     * Flips five rows by tapping their layouts, types altitude and accuracy, picks step position
     * 3, and leaves. Every value must come back on reopening.
     */
    @Test
    public void changedSettingsAreStoredAndReadBackOnReopening() {
        CallFragment settings = open();
        // Defaults before any change: history on, satellite and keep-screen-on off.
        assertTrue(checked(settings, R.id.history_switch));
        assertFalse(checked(settings, R.id.satellite_switch));
        assertFalse(checked(settings, R.id.screen_on_switch));
        for (int row : new int[]{R.id.historyenable_layout, R.id.satView, R.id.screenLayou, R.id.tl, R.id.cl}) {
            settings.findViewById(row).performClick();
        }
        type(settings, R.id.altitudeEditText, "123");
        type(settings, R.id.accuracyEditText, "45");
        ((Spinner) settings.findViewById(R.id.step_spinner)).setSelection(3);
        AppStart.settle();
        settings.onBackPressed();
        // Back with valid values finishes the screen.
        assertTrue(settings.isFinishing());
        // keep-screen-on reaches the map screen at once
        assertTrue((main.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        CallFragment again = open();
        assertFalse(checked(again, R.id.history_switch));
        assertTrue(checked(again, R.id.satellite_switch));
        assertTrue(checked(again, R.id.screen_on_switch));
        // After the taps on tl and cl, the reopened screen shows traffic on and compass off.
        assertTrue(checked(again, R.id.traffic_switch));
        assertFalse(checked(again, R.id.compass_switch));
        assertEquals("123", ((EditText) again.findViewById(R.id.altitudeEditText)).getText().toString());
        assertEquals("45", ((EditText) again.findViewById(R.id.accuracyEditText)).getText().toString());
        assertEquals(3, ((Spinner) again.findViewById(R.id.step_spinner)).getSelectedItemPosition());
    }

    /**
     * Back is refused while a value is out of range. Accuracy 0 and altitude 20000 each show their
     * own error dialog. Altitude -20 is accepted, and both valid values are stored.
     */
    @Test
    public void invalidAccuracyOrAltitudeIsRefusedAndKeepsTheScreenOpen() {
        CallFragment settings = open();
        type(settings, R.id.accuracyEditText, "0");
        settings.onBackPressed();
        AppStart.idle();
        assertFalse(settings.isFinishing());
        assertEquals(settings.getString(R.string.invalid_accuracy_value), ((TextView) AppStart.shown(R.id.md_title)).getText().toString());
        // The dialog's enter-value button puts focus back on the accuracy field.
        AppStart.clickText(settings.getString(R.string.enter_value));
        assertTrue(settings.findViewById(R.id.accuracyEditText).hasFocus());

        type(settings, R.id.accuracyEditText, "50");
        // Accuracy is valid again, so the altitude check alone now keeps the screen open.
        type(settings, R.id.altitudeEditText, "20000");
        settings.onBackPressed();
        AppStart.idle();
        assertFalse(settings.isFinishing());
        assertEquals(settings.getString(R.string.invalid_altitude_value), ((TextView) AppStart.shown(R.id.md_title)).getText().toString());
        AppStart.clickText(settings.getString(R.string.enter_value));

        // A negative altitude passes: back finishes, and the reopened screen shows it.
        type(settings, R.id.altitudeEditText, "-20");
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
        CallFragment again = open();
        assertEquals("50", ((EditText) again.findViewById(R.id.accuracyEditText)).getText().toString());
        assertEquals("-20", ((EditText) again.findViewById(R.id.altitudeEditText)).getText().toString());
    }

    /**
     * Five history entries, then history spinner position 1 cuts them to 2 when selected, before
     * leaving. The position is stored too.
     */
    @Test
    public void smallerHistorySizeTrimsTheHistory() {
        for (int i = 0; i < 5; i++) {
            DatabaseHelper.addHistory(48.0 + i, 2.0, Locale.US, "h" + i, 12f, main.get());
        }
        AppStart.settle();
        assertEquals(5, DatabaseHelper.getHistory(main.get()).size());
        CallFragment settings = open();
        ((Spinner) settings.findViewById(R.id.history_spinner)).setSelection(1);
        AppStart.settle();
        assertEquals(2, DatabaseHelper.getHistory(main.get()).size());
        settings.onBackPressed();
        assertEquals(1, ((Spinner) open().findViewById(R.id.history_spinner)).getSelectedItemPosition());
    }

    @Test
    public void newProviderRestartsARunningMockOnIt() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AppStart.click(R.id.btn_start);
        // Starts the service from the start button's intent with start id 1, then waits until the
        // network provider has a location.
        Robolectric.buildService(MockLocationProvider.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        AppStart.settleUntil(() -> locations.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) != null);
        // the system's list of running services holds the mock service
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, MockLocationProvider.class);
        // setServices makes the activity manager report MockLocationProvider as running.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));

        CallFragment settings = open();
        Spinner provider = settings.findViewById(R.id.provider_spinner);
        // Position 1 is selected at first, while the mock writes to the network provider.
        assertEquals(1, provider.getSelectedItemPosition());
        provider.setSelection(0);
        AppStart.settle();
        // The selection alone starts MockLocationProvider again. The test runs that start with id
        // 2 and waits for a GPS location, and the stored provider index becomes 0.
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MockLocationProvider.class.getName(), restart.getComponent().getClassName());
        Robolectric.buildService(MockLocationProvider.class, restart).create().startCommand(0, 2);
        AppStart.settleUntil(() -> locations.getLastKnownLocation(LocationManager.GPS_PROVIDER) != null);
        assertNotNull(locations.getLastKnownLocation(LocationManager.GPS_PROVIDER));
        assertEquals(0, DatabaseHelper.getProviderIndex());
    }

    /**
     * The privacy row opens a sheet with a web view. Tapping its consent button turns ads off
     * until the following dialog's positive button turns them back on.
     */
    @Test
    public void privacySheetOffersTheConsentChoiceAgain() {
        CallFragment settings = open();
        settings.findViewById(R.id.privacyPolicy).performClick();
        AppStart.idle();
        WebView page = (WebView) AppStart.shown(R.id.webView);
        assertEquals("https://policy.example/p/privacy.html", shadowOf(page).getLastLoadedUrl());
        // The consent button is not shown before the page finishes loading.
        assertNull(AppStart.shown(R.id.privacyBtn));
        // the page finishes loading
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        AppStart.click(R.id.privacyBtn);
        assertFalse(AdsHelper.shouldShowAds(settings));
        AppStart.click(android.R.id.button1);
        assertTrue(AdsHelper.shouldShowAds(settings));
    }
}
