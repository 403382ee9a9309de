/*
 * Tests CoordinatesActivity, which reads a latitude, longitude, altitude and accuracy and returns
 * them as a result. The first test sends that result to the map, starts the MockLocationProvider
 * service the map asks for, and reads the mocked fix from the network provider. The second test
 * drives the form alone and checks the validation messages and the result extras. The service
 * controller is kept in a field so @After destroys it.
 */
package com.melsarix.toolkit.fake.pro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;

import com.melsarix.toolkit.fake.pro.mock.MockLocationProvider;
import com.melsarix.toolkit.pulse.fake.gps.pro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import testutil.AppStart;
import testutil.TestProviders;

/** A single point with altitude and accuracy, entered in CoordinatesActivity, mocked by the service. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestProviders.class)
public class CoordinatesTest {
    /**
     * Null unless a test built the service.
     */
    private ServiceController<MockLocationProvider> service;

    @Before
    public void newProcess() {
        AppStart.newProcess();
    }

    /** The service of a test stops with it, as its process would. */
    @After
    public void stopService() {
        if (service != null) service.destroy();
    }

    @Test
    public void enteredPointIsMockedWithAltitudeAndAccuracy() {
        MainActivity main = AppStart.toMap().get();
        AppStart.chooseAsMockApp();
        // Drawer row 2 opens the coordinates screen for a result.
        AppStart.clickDrawerRow(main, 2);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        ActivityController<CoordinatesActivity> screen =
                Robolectric.buildActivity(CoordinatesActivity.class, request.intent).setup();
        CoordinatesActivity form = screen.get();
        ((EditText) form.findViewById(R.id.latitude)).setText("48.85837");
        ((EditText) form.findViewById(R.id.longitude)).setText("2.29448");
        ((EditText) form.findViewById(R.id.altitudeEditText)).setText("120");
        ((EditText) form.findViewById(R.id.accuracyEditText)).setText("0");
        form.findViewById(R.id.submit_button).performClick();
        // An accuracy of 0 is refused, and 7 is then accepted.
        assertEquals(form.getString(R.string.invalid_accuracy_toast), ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.accuracyEditText)).setText("7");
        form.findViewById(R.id.submit_button).performClick();
        AppStart.settleUntil(form::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());

        // The result is sent to the map with the same intent the map opened the screen with, so it
        // lands on that request.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        AppStart.idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(started);
        // Built from the intent the map asked for, with start id 1.
        service = Robolectric.buildService(MockLocationProvider.class, started).create().startCommand(0, 1);
        LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        // The first fix arrives only after looper work, so the test waits for it.
        AppStart.settleUntil(() -> lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) != null);
        Location mocked = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        assertEquals(48.85837, mocked.getLatitude(), 1e-9);
        assertEquals(2.29448, mocked.getLongitude(), 1e-9);
        assertEquals(120, mocked.getAltitude(), 1e-9);
        // Altitude and accuracy from the form come through unchanged on the mocked Location.
        assertEquals(7f, mocked.getAccuracy(), 1e-6);
    }

    /** Submit checks latitude, longitude, accuracy, then altitude, and stops at the first bad one with its message. */
    @Test
    public void badEntriesAreRefusedInOrderWithTheirMessage() {
        CoordinatesActivity form = Robolectric.buildActivity(CoordinatesActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CoordinatesActivity.class)).setup().get();
        EditText latitude = form.findViewById(R.id.latitude);
        EditText longitude = form.findViewById(R.id.longitude);
        latitude.setText("");
        submitExpecting(form, R.string.latitude_valid);
        // A comma decimal is refused as a latitude even though the longitude is valid.
        latitude.setText("12,5");
        longitude.setText("2.3");
        submitExpecting(form, R.string.latitude_valid);
        latitude.setText("12.5");
        longitude.setText("east");
        submitExpecting(form, R.string.longitude_valid);
        longitude.setText("2.3");
        ((EditText) form.findViewById(R.id.accuracyEditText)).setText("101");
        ((EditText) form.findViewById(R.id.altitudeEditText)).setText("10001");
        // Both accuracy 101 and altitude 10001 are bad here. Getting the accuracy message proves
        // accuracy is checked before altitude.
        submitExpecting(form, R.string.invalid_accuracy_toast);
        ((EditText) form.findViewById(R.id.accuracyEditText)).setText("100");
        // Accuracy 100 is accepted, so the altitude is now the first bad field.
        submitExpecting(form, R.string.invalid_altitude_toast_new);
        ((EditText) form.findViewById(R.id.altitudeEditText)).setText("-500");
        form.findViewById(R.id.submit_button).performClick();
        AppStart.settleUntil(form::isFinishing);
        // The coordinates go back joined with a comma and no space, and the altitude goes back as
        // an int extra, so a negative value of -500 is accepted.
        assertEquals("12.5,2.3", shadowOf(form).getResultIntent().getStringExtra("coordinates"));
        assertEquals(-500, shadowOf(form).getResultIntent().getIntExtra("altitude", 0));
    }

    private static void submitExpecting(CoordinatesActivity form, int message) {
        form.findViewById(R.id.submit_button).performClick();
        // The latest toast must be this field's message, and the screen must stay open.
        AppStart.settle();
        assertEquals(form.getString(message), ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
    }
}
