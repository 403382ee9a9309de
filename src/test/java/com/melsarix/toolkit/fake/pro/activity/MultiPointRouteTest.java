/*
 * Robolectric tests cover the multi-point route form. Stops typed into the coordinate box and
 * tapped on the picker map appear as markers joined by a polyline. They return to the form as
 * "lat, lng" lines, reach the main map as markers, and are walked by the mock service at the
 * chosen speed. The map's marker and polyline lists are read from private GoogleMap fields by
 * reflection. mapOf idles the main looper so that getMapAsync has handed over its map. Helpers
 * parse coordinate lines, measure distances with Location.distanceBetween and find the first
 * reported location near each stop.
 */
package com.melsarix.toolkit.fake.pro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.graphics.Point;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.favorites.MapLocationFragment;
import testutil.AppStart;
import testutil.TestProviders;

/** A multi-point route entered and tapped in MultiPointRouteActivity, drawn on the map and walked by the service. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestProviders.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MultiPointRouteTest {
    /**
     * Only the walking test builds a service, and the after hook destroys it.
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
    public void stopsEnteredAndTappedAreDrawnAndWalkedInTurn() throws Exception {
        MainActivity main = AppStart.toMap().get();
        AppStart.chooseAsMockApp();
        // Drawer row 1 launches MultiPointRouteActivity for a result.
        AppStart.clickDrawerRow(main, 1);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        MultiPointRouteActivity form = Robolectric.buildActivity(MultiPointRouteActivity.class, request.intent).setup().get();
        AppStart.settle();
        ((EditText) form.findViewById(R.id.coordinates)).setText("48.858, 2.294\n48.859, 2.296");

        // The two typed stops are already drawn as markers when the picker opens, so one tap makes
        // a third.
        form.findViewById(R.id.mapButton).performClick();
        AppStart.settle();
        DialogFragment picker = (DialogFragment) form.getSupportFragmentManager().findFragmentByTag("multiPointRouteMapDialog");
        SupportMapFragment mapFragment = (SupportMapFragment) picker.getChildFragmentManager().findFragmentById(R.id.mapView);
        GoogleMap pickerMap = mapOf(mapFragment);
        assertEquals(2, markers(pickerMap).size());
        View map = mapFragment.getView();
        // The tap lands at mid-width and 30% height and adds a third stop. A polyline must then
        // run through all three marker positions in marker order.
        AppStart.tap(map, map.getWidth() * 0.5f, map.getHeight() * 0.3f);
        assertEquals(3, markers(pickerMap).size());
        assertTrue(hasLine(pickerMap, positions(markers(pickerMap))));
        picker.getDialog().findViewById(R.id.submitButton).performClick();
        AppStart.settle();
        // Submitting writes the three stops back as lines. They are parsed here so they can be
        // compared with the main map's markers.
        List<LatLng> stops = parse(((EditText) form.findViewById(R.id.coordinates)).getText().toString());
        assertEquals(3, stops.size());

        ((EditText) form.findViewById(R.id.speedInput)).setText("0");
        // A speed of 0 is refused with the speed_invalid toast. Then 200 is accepted and the form
        // finishes.
        form.findViewById(R.id.submit_button).performClick();
        assertEquals(form.getString(R.string.speed_invalid), ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.speedInput)).setText("200");
        form.findViewById(R.id.submit_button).performClick();
        AppStart.settleUntil(form::isFinishing);
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        AppStart.settle();
        // The main map fragment's googleMap field gives the map whose markers must equal the
        // stops, in order.
        GoogleMap mainMap = ((MapLocationFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).googleMap;
        assertEquals(stops, positions(markers(mainMap)));

        // btn_start followed by save starts the mocking that the service then carries out.
        AppStart.click(R.id.btn_start);
        AppStart.click(R.id.save);
        LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        List<Location> reported = new ArrayList<>();
        // The listener is registered before the service exists, so every reported location is
        // collected in order on the main looper.
        lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0f, reported::add, Looper.getMainLooper());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        service = Robolectric.buildService(MockLocationProvider.class, started).create().startCommand(0, 1);
        // Runs at most 400 steps of 100 ms of simulated time, which is 40 s, until the latest
        // report lies within 0.01 m of the last stop. Each step also waits 50 ms of wall time, so
        // the loop can take about 20 s of real time.
        for (int i = 0; i < 400 && (reported.isEmpty() || metres(reported.get(reported.size() - 1), stops.get(2)) > 0.01); i++) {
            AppStart.pass(100);
            Thread.sleep(50);
        }
        int atFirst = firstNear(reported, stops.get(0));
        int atSecond = firstNear(reported, stops.get(1));
        int atThird = firstNear(reported, stops.get(2));
        // Each stop must be reached in order. firstNear returns -1 for a stop that was never near,
        // which fails the check on the first index and the ordering for the others.
        assertTrue(atFirst + " " + atSecond + " " + atThird, 0 <= atFirst && atFirst < atSecond && atSecond < atThird);
        // The walk ends on the last stop itself.
        assertEquals(0, metres(reported.get(reported.size() - 1), stops.get(2)), 0.01);
    }

    @Test
    public void theMapButtonSearchesAfterAQueryIsTypedThenSubmitsTheFoundStop() {
        MainActivity main = AppStart.toMap().get();
        AppStart.clickDrawerRow(main, 1);
        MultiPointRouteActivity form = Robolectric.buildActivity(MultiPointRouteActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        AppStart.settle();
        form.findViewById(R.id.mapButton).performClick();
        AppStart.settle();
        DialogFragment picker = (DialogFragment) form.getSupportFragmentManager().findFragmentByTag("multiPointRouteMapDialog");
        EditText query = picker.getDialog().findViewById(R.id.search_bar_text);
        query.requestFocus();
        query.setText("Sydney");
        View button = picker.getDialog().findViewById(R.id.submitButton);
        // The first press searches for the typed query and shows a wait dialog. After it closes,
        // the second press submits the found stop.
        button.performClick();
        AppStart.settleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        button.performClick();
        AppStart.settle();
        assertEquals("-33.8688, 151.2093", ((EditText) form.findViewById(R.id.coordinates)).getText().toString());
    }

    @Test
    public void historyEntryStartsTheRouteAgainById() throws Exception {
        MainActivity main = AppStart.toMap().get();
        AppStart.chooseAsMockApp();
        AppStart.clickDrawerRow(main, 1);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        MultiPointRouteActivity form = Robolectric.buildActivity(MultiPointRouteActivity.class, request.intent).setup().get();
        AppStart.settle();
        ((EditText) form.findViewById(R.id.coordinates)).setText("40.7128, -74.006\n40.7138, -74.005\n40.7148, -74.006");
        form.findViewById(R.id.submit_button).performClick();
        AppStart.settleUntil(form::isFinishing);
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        AppStart.settle();
        AppStart.click(R.id.btn_start);
        AppStart.click(R.id.save);
        AppStart.settle();
        AppStart.click(R.id.btn_start);
        // The main map is captured before the history round, so the final check reads markers from
        // that same map.
        GoogleMap mainMap = ((MapLocationFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).googleMap;

        AppStart.clickDrawerRow(main, 1);
        request = shadowOf(main).getNextStartedActivityForResult();
        form = Robolectric.buildActivity(MultiPointRouteActivity.class, request.intent).setup().get();
        AppStart.settle();
        form.findViewById(R.id.history_button).performClick();
        ShadowActivity.IntentForResult historyRequest = shadowOf(form).getNextStartedActivityForResult();
        // Multi-point history is served by RoutingHistoryActivity, built here from the form's
        // request.
        Activity history = Robolectric.buildActivity(RoutingHistoryActivity.class, historyRequest.intent).setup().get();
        AppStart.settle();
        RecyclerView list = history.findViewById(R.id.recyclerView);
        AppStart.clickFirstEntry(list);
        // save on the picked entry's sheet finishes history with a result. The form then finishes
        // and forwards its own result to the main activity.
        AppStart.click(R.id.save);
        AppStart.settleUntil(history::isFinishing);
        Intent picked = shadowOf(history).getResultIntent();
        shadowOf(form).receiveResult(historyRequest.intent, shadowOf(history).getResultCode(), picked);
        assertTrue(form.isFinishing());
        shadowOf(main).receiveResult(request.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        AppStart.settle();
        // The second form was never given any text, so the three markers can only come from the
        // saved route picked in history.
        assertEquals(parse("40.7128, -74.006\n40.7138, -74.005\n40.7148, -74.006"), positions(markers(mainMap)));
    }

    @Test
    public void tappingAPinDeletesAndRenumbersItAndClearEmptiesTheMap() throws Exception {
        MultiPointRouteActivity form = Robolectric.buildActivity(MultiPointRouteActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MultiPointRouteActivity.class)).setup().get();
        AppStart.settle();
        ((EditText) form.findViewById(R.id.coordinates)).setText("48.858, 2.294\n48.859, 2.296\n48.86, 2.294");
        // Three typed stops give three numbered markers when the picker opens.
        form.findViewById(R.id.mapButton).performClick();
        AppStart.settle();
        DialogFragment picker = (DialogFragment) form.getSupportFragmentManager().findFragmentByTag("multiPointRouteMapDialog");
        SupportMapFragment mapFragment = (SupportMapFragment) picker.getChildFragmentManager().findFragmentById(R.id.mapView);
        GoogleMap pickerMap = mapOf(mapFragment);
        // The second stop's screen point comes from the map projection. Tapping 10 px above it is
        // expected to hit its marker and delete that stop.
        Point second = pickerMap.getProjection().toScreenLocation(new LatLng(48.859, 2.296));
        AppStart.tap(mapFragment.getView(), second.x, second.y - 10);
        // With the middle stop gone, the remaining two keep their order, and a line joins just
        // them.
        List<LatLng> left = parse("48.858, 2.294\n48.86, 2.294");
        assertEquals(left, positions(markers(pickerMap)));
        assertTrue(hasLine(pickerMap, left));
        // A marker labelled "2" is drawn with the same factory as a reference. Matching bitmaps
        // show that the former third stop now carries label 2. The reference is removed afterwards
        // so the marker list is left as it was.
        Marker labelTwo = MarkerFactory.createRedCloseMarker(form, pickerMap, new LatLng(0, 0), "2");
        assertTrue(labelTwo.iconBitmap().sameAs(markers(pickerMap).get(1).iconBitmap()));
        labelTwo.remove();

        // Clear asks for confirmation, and POSITIVE empties the map.
        picker.getDialog().findViewById(R.id.clearButton).performClick();
        AppStart.clickTagged(DialogAction.POSITIVE);
        assertTrue(markers(pickerMap).isEmpty());
        // Submitting an empty map shows a dialog with an md_title and keeps the picker added. The
        // form still holds its three original lines.
        picker.getDialog().findViewById(R.id.submitButton).performClick();
        assertNotNull(AppStart.shown(R.id.md_title));
        assertTrue(picker.isAdded());
        assertEquals(3, ((EditText) form.findViewById(R.id.coordinates)).getText().toString().split("\n").length);
    }

    /** Index of the first reported location within 20 m (the route's sampling step) of the stop, or -1. */
    private static int firstNear(List<Location> reported, LatLng stop) {
        for (int i = 0; i < reported.size(); i++) {
            // A linear scan, so the earliest report within 20 m wins even if a later one comes
            // nearer.
            if (metres(reported.get(i), stop) < 20) return i;
        }
        return -1;
    }

    private static float metres(Location location, LatLng stop) {
        // distanceBetween writes the distance in metres into the first slot of the array it is
        // given.
        float[] metres = new float[1];
        Location.distanceBetween(location.getLatitude(), location.getLongitude(), stop.latitude, stop.longitude, metres);
        return metres[0];
    }

    /**
     * Splits the text on newlines, then each line on its comma, trimming both parts. A blank line
     * or a line without a comma would throw, and the test strings have neither.
     */
    private static List<LatLng> parse(String lines) {
        List<LatLng> points = new ArrayList<>();
        for (String line : lines.split("\n")) {
            String[] latLng = line.split(",");
            points.add(new LatLng(Double.parseDouble(latLng[0].trim()), Double.parseDouble(latLng[1].trim())));
        }
        return points;
    }

    /**
     * Keeps the order of the marker list, so comparisons also check the order of the stops.
     */
    private static List<LatLng> positions(List<Marker> markers) {
        List<LatLng> points = new ArrayList<>();
        for (Marker marker : markers) points.add(marker.getPosition());
        return points;
    }

    /**
     * List.equals compares point by point in order. A line through the same stops in another order
     * does not match.
     */
    private static boolean hasLine(GoogleMap map, List<LatLng> through) throws ReflectiveOperationException {
        for (Polyline line : lines(map)) if (line.getPoints().equals(through)) return true;
        return false;
    }

    /**
     * The callback stores the map into the array slot. If it has not run by the time idle returns,
     * null is returned.
     */
    private static GoogleMap mapOf(SupportMapFragment fragment) {
        GoogleMap[] map = new GoogleMap[1];
        fragment.getMapAsync(m -> map[0] = m);
        AppStart.idle();
        return map[0];
    }

    /** The markers shown on the map (the stand-in's own list). */
    @SuppressWarnings("unchecked")
    private static List<Marker> markers(GoogleMap map) throws ReflectiveOperationException {
        // Returns the field's own list object, so markers removed from the map disappear from a
        // list read earlier.
        java.lang.reflect.Field field = GoogleMap.class.getDeclaredField("markers");
        field.setAccessible(true);
        return (List<Marker>) field.get(map);
    }

    @SuppressWarnings("unchecked")
    private static List<Polyline> lines(GoogleMap map) throws ReflectiveOperationException {
        // The same reflective read, this time for the drawn polylines.
        java.lang.reflect.Field field = GoogleMap.class.getDeclaredField("polylines");
        field.setAccessible(true);
        return (List<Polyline>) field.get(map);
    }
}
