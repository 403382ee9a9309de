/*
 * Robolectric tests drive the batch-of-points flow from start to finish. The main map opens the
 * locations form through a drawer row, and the form's result is handed back to the main activity
 * by hand. The mock service that the main activity then starts is built from the recorded start
 * intent. As simulated time passes, the last known network location is checked against each point
 * in turn. Other tests check the form on its own: validation of an empty box, search from the map
 * picker, picks from history, copying to the clipboard and the confirmed clear.
 */
package com.melsarix.toolkit.fake.pro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.melsarix.toolkit.fake.pro.database.routehistory.LocationsHistoryActivity;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.alarm.AppSettings;
import testutil.AppStart;
import testutil.TestProviders;

/** A batch of points picked on RoutingMapDialogFragment, mocked one after the other at the chosen interval. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestProviders.class)
public class LocationsTest {
    /**
     * Only tests that build the mock service set this. JUnit makes a fresh instance for every
     * test, so the field is null in the form-only and no-point tests.
     */
    private ServiceController<MockLocationProvider> service;

    @Before
    public void newProcess() {
        AppStart.newProcess();
    }

    /** The service of a test stops with it, as its process would. */
    @After
    public void stopService() {
        // Null when the test never built a service, so the after hook skips it.
        if (service != null) service.destroy();
    }

    @Test
    public void pointsPickedOnTheMapAreMockedInTurnAtTheInterval() {
        MainActivity main = AppStart.toMap().get();
        // Only tests that go on to the mock service register the app as the mock app. The search
        // test, which stops at the form, leaves this out.
        AppStart.chooseAsMockApp();
        // Drawer row 3 launches LocationsActivity for a result. The request is kept so that the
        // form's result can be delivered back with the same intent.
        AppStart.clickDrawerRow(main, 3);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        LocationsActivity form = Robolectric.buildActivity(LocationsActivity.class, request.intent).setup().get();
        AppStart.settle();
        // Submitting while the coordinate box is still empty is refused with the latlng_valid
        // toast.
        form.findViewById(R.id.submit_button).performClick();
        assertEquals(form.getString(R.string.latlng_valid), ShadowToast.getTextOfLatestToast());

        form.findViewById(R.id.mapButton).performClick();
        AppStart.settle();
        // The map picker is a dialog fragment found by its tag. Its map lives in a child fragment,
        // and that fragment's view receives the taps.
        DialogFragment picker = (DialogFragment) form.getSupportFragmentManager().findFragmentByTag("locationsMapDialog");
        View map = picker.getChildFragmentManager().findFragmentById(R.id.mapView).getView();
        // The two taps land at different fractions of the map, at 30%/30% and at 70%/60%.
        // Submitting the picker then writes two points into the form.
        AppStart.tap(map, map.getWidth() * 0.3f, map.getHeight() * 0.3f);
        AppStart.tap(map, map.getWidth() * 0.7f, map.getHeight() * 0.6f);
        picker.getDialog().findViewById(R.id.submitButton).performClick();
        AppStart.settle();
        // Each point is one line of the box. The strings are kept so they can be compared with the
        // mocked locations later.
        String[] points = ((EditText) form.findViewById(R.id.coordinates)).getText().toString().split("\n");
        assertEquals(2, points.length);

        ((Spinner) form.findViewById(R.id.frequencySpinner)).setSelection(4);
        // Spinner position 4 reads as an interval of 5. Settling lets the selection update the
        // label before the assertion reads it.
        AppStart.settle();
        assertEquals("5", ((TextView) form.findViewById(R.id.tvFrequencyValue)).getText().toString());
        form.findViewById(R.id.submit_button).performClick();
        // The form finishes asynchronously, so the test waits until it is finishing before reading
        // its result intent.
        AppStart.settleUntil(form::isFinishing);

        // Robolectric does not carry results between activities. The form's result is passed to
        // the main activity by hand, keyed by the original request intent.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        AppStart.idle();
        // The main activity answers by starting the mock service. Robolectric only records the
        // start intent, so the test builds and starts the service from it.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(started);
        // startCommand(0, 1) delivers the recorded intent with no flags and start id 1.
        service = Robolectric.buildService(MockLocationProvider.class, started).create().startCommand(0, 1);
        LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        // The first point is still reported at 1000 ms and at 4500 ms, and the second at 6000 ms.
        // So the switch falls between 4.5 s and 6 s, which fits an interval of 5 seconds.
        AppStart.pass(1000);
        assertAt(points[0], lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
        AppStart.pass(3500);
        assertAt(points[0], lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
        AppStart.pass(1500);
        assertAt(points[1], lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
    }

    @Test
    public void theButtonSearchesAfterAQueryIsTypedThenSubmitsTheFoundPin() {
        // There is no chooseAsMockApp here, because this test ends at the form and never starts
        // the service.
        MainActivity main = AppStart.toMap().get();
        AppStart.clickDrawerRow(main, 3);
        LocationsActivity form = Robolectric.buildActivity(LocationsActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        AppStart.settle();
        form.findViewById(R.id.mapButton).performClick();
        AppStart.settle();
        DialogFragment picker = (DialogFragment) form.getSupportFragmentManager().findFragmentByTag("locationsMapDialog");
        EditText query = picker.getDialog().findViewById(R.id.search_bar_text);
        // With a query typed into the focused search bar, the first press of submit searches. The
        // second press, made once the wait dialog has closed, submits the found pin.
        query.requestFocus();
        query.setText("Sydney");
        View button = picker.getDialog().findViewById(R.id.submitButton);
        button.performClick();
        // The wait dialog closes once the place is found.
        AppStart.settleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        button.performClick();
        AppStart.settle();
        // Only the found place fills the box, so the form holds exactly one line.
        assertEquals("-33.8688, 151.2093", ((EditText) form.findViewById(R.id.coordinates)).getText().toString());
    }

    @Test
    public void historyPickComesBackThroughTheFormAndIsMocked() {
        MainActivity main = AppStart.toMap().get();
        AppStart.chooseAsMockApp();
        AppStart.clickDrawerRow(main, 3);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        LocationsActivity form = Robolectric.buildActivity(LocationsActivity.class, request.intent).setup().get();
        AppStart.settle();
        ((EditText) form.findViewById(R.id.coordinates)).setText("40.7128, -74.006\n40.7138, -74.005");
        form.findViewById(R.id.submit_button).performClick();
        AppStart.settleUntil(form::isFinishing);
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        AppStart.settle();
        // The service started by the first round is dropped from the recorded list.
        // getNextStartedService later then returns the one started by the history pick.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();

        AppStart.clickDrawerRow(main, 3);
        request = shadowOf(main).getNextStartedActivityForResult();
        form = Robolectric.buildActivity(LocationsActivity.class, request.intent).setup().get();
        AppStart.settle();
        // The history button starts LocationsHistoryActivity for a result, which the next
        // assertion checks by class name.
        form.findViewById(R.id.history_button).performClick();
        ShadowActivity.IntentForResult historyRequest = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(LocationsHistoryActivity.class.getName(), historyRequest.intent.getComponent().getClassName());
        Activity history = Robolectric.buildActivity(LocationsHistoryActivity.class, historyRequest.intent).setup().get();
        AppStart.settle();
        RecyclerView list = history.findViewById(R.id.recyclerView);
        // Picking the first entry asks for confirmation. The positive action accepts it, and the
        // history activity then finishes with the pick.
        AppStart.clickFirstEntry(list);
        AppStart.clickTagged(DialogAction.POSITIVE);
        AppStart.settleUntil(history::isFinishing);
        // Delivering history's result makes the form finish at once. It passes the same
        // coordinates on as its own result, under the "coordinates" extra.
        shadowOf(form).receiveResult(historyRequest.intent, shadowOf(history).getResultCode(), shadowOf(history).getResultIntent());
        assertTrue(form.isFinishing());
        Intent picked = shadowOf(form).getResultIntent();
        assertEquals("40.7128, -74.006\n40.7138, -74.005", picked.getStringExtra("coordinates"));

        // The form's own result code is forwarded, so the main activity receives what the form
        // actually reported.
        shadowOf(main).receiveResult(request.intent, shadowOf(form).getResultCode(), picked);
        AppStart.idle();
        service = Robolectric.buildService(MockLocationProvider.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        AppStart.pass(1000);
        LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        // One second after the start, the first point of the picked batch is mocked.
        assertAt("40.7128, -74.006", lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
    }

    @Test
    public void minutesHoldEachPointThatManyMinutes() {
        MainActivity main = AppStart.toMap().get();
        AppStart.chooseAsMockApp();
        AppStart.clickDrawerRow(main, 3);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        LocationsActivity form = Robolectric.buildActivity(LocationsActivity.class, request.intent).setup().get();
        AppStart.settle();
        ((EditText) form.findViewById(R.id.coordinates)).setText("40.7128, -74.006\n40.7138, -74.005");
        // The minutes chip changes the interval unit. Spinner position 0 then reads 1.
        form.findViewById(R.id.chipMinutes).performClick();
        ((Spinner) form.findViewById(R.id.frequencySpinner)).setSelection(0);
        AppStart.settle();
        assertEquals("1", ((TextView) form.findViewById(R.id.tvFrequencyValue)).getText().toString());
        form.findViewById(R.id.submit_button).performClick();
        AppStart.settleUntil(form::isFinishing);
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        AppStart.idle();
        service = Robolectric.buildService(MockLocationProvider.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        // The first point still holds at 55 000 ms, and the second has taken over by 65 000 ms.
        // That fits a hold of one minute, 60 000 ms.
        AppStart.pass(55_000);
        assertAt("40.7128, -74.006", lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
        AppStart.pass(10_000);
        assertAt("40.7138, -74.005", lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
    }

    /** A batch in which no line is a point starts nothing: no service, and mocking stays off. */
    @Test
    public void batchWithoutAnyPointStartsNoMocking() {
        MainActivity main = AppStart.toMap().get();
        AppStart.chooseAsMockApp();
        AppStart.clickDrawerRow(main, 3);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // The form is skipped. A result whose lines hold no numbers goes straight to the main
        // activity, and none of its lines parses as a point.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("coordinates", "Paris\nLondon"));
        // Idling lets any posted work run first, so a service started through the looper would
        // still be caught.
        AppStart.idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertFalse(AppSettings.isActive());
    }

    @Test
    public void copyPutsTheListOnTheClipboardAndClearEmptiesItOnlyWhenConfirmed() {
        // The form is built from a plain intent instead of through the main activity, since only
        // its own buttons are tested.
        LocationsActivity form = Robolectric.buildActivity(LocationsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LocationsActivity.class)).setup().get();
        AppStart.settle();
        EditText coordinates = form.findViewById(R.id.coordinates);
        coordinates.setText("1.5, 2.5\n3.5, 4.5");
        form.findViewById(R.id.copyButton).performClick();
        ClipboardManager clipboard = (ClipboardManager) form.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip holds the box text exactly, newlines included.
        assertEquals("1.5, 2.5\n3.5, 4.5", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        form.findViewById(R.id.clearButton).performClick();
        // Declining the clear dialog leaves the text alone. Only the positive action empties the
        // box.
        AppStart.clickTagged(DialogAction.NEGATIVE);
        assertEquals("1.5, 2.5\n3.5, 4.5", coordinates.getText().toString());
        form.findViewById(R.id.clearButton).performClick();
        AppStart.clickTagged(DialogAction.POSITIVE);
        assertEquals("", coordinates.getText().toString());
    }

    /**
     * Splits "lat, lng" on the comma. Double.parseDouble ignores the space before the longitude.
     * The 1e-9 degree tolerance demands that the mocked coordinates be exact.
     */
    private static void assertAt(String point, Location location) {
        String[] latLng = point.split(",");
        assertEquals(Double.parseDouble(latLng[0]), location.getLatitude(), 1e-9);
        assertEquals(Double.parseDouble(latLng[1]), location.getLongitude(), 1e-9);
    }
}
