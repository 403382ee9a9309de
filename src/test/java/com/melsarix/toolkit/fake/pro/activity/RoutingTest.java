/*
 * Exercises the route feature end to end under Robolectric. Each test opens the route form from
 * the map screen's drawer, fills and submits it, and hands its result back to the map screen. It
 * then reads the drawn route from the map's polylines and, after Start, the positions that the
 * mock location service reports to a LocationManager listener. The before-hook gives every test a
 * fresh process state, a map screen and this app chosen as the mock app. The helpers keep the
 * order the screens need: openForm records the request, toMapWithResult answers it, startRoute
 * clears and registers the listener before the service starts, and walk unregisters it.
 */
package com.melsarix.toolkit.fake.pro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.melsarix.toolkit.pulse.fake.gps.pro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.favorites.MapLocationFragment;
import testutil.AppStart;
import testutil.TestProviders;

/** A route from A to B: the form, the route drawn on the map, and the service walking it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestProviders.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RoutingTest {
    /**
     * The map screen for the whole test; openForm, map() and the result replies all go through it.
     */
    private ActivityController<MainActivity> main;
    /**
     * The start-for-result request from the latest openForm; toMapWithResult and the no-route case
     * answer exactly this request, so every form must be opened through openForm.
     */
    private ShadowActivity.IntentForResult request;
    /** What the LocationManager reported during the last walk. */
    private final List<Location> reported = Collections.synchronizedList(new ArrayList<>());
    /**
     * Appends each delivered location as it is; the list is synchronized because reports arrive
     * from the service's threads while the test thread reads, and readers still iterate over a
     * copy.
     */
    private final LocationListener listener = reported::add;

    /**
     * Runs before each test, so each one starts from a new process state on an open map screen.
     */
    @Before
    public void toMap() {
        AppStart.newProcess();
        AppStart.newJoystickState();
        main = AppStart.toMap();
        AppStart.chooseAsMockApp();
    }

    @Test
    public void formRejectsMissingPlacesAndSpeedAndAnUnknownPlaceFindsNoRoute() {
        RoutingActivity form = openForm();
        // The checks go source, destination, speed: each later submit fills the field the previous
        // one rejected, so each toast names the next invalid field.
        submit(form, "", "", "60", R.id.radioDriving);
        assertEquals(form.getString(R.string.source_invalid), ShadowToast.getTextOfLatestToast());
        submit(form, "48.8584, 2.2945", "  ", "60", R.id.radioDriving);
        assertEquals(form.getString(R.string.destination_invalid), ShadowToast.getTextOfLatestToast());
        submit(form, "48.8584, 2.2945", "Paris", "0", R.id.radioDriving);
        assertEquals(form.getString(R.string.speed_invalid), ShadowToast.getTextOfLatestToast());
        // An empty speed is rejected just like zero.
        submit(form, "48.8584, 2.2945", "Paris", "", R.id.radioDriving);
        assertEquals(form.getString(R.string.speed_invalid), ShadowToast.getTextOfLatestToast());
        // None of the rejected submits set a result, so the form stays open.
        assertNull(shadowOf(form).getResultIntent());

        // A place that no geocoder knows: the form takes it, the map finds no route.
        submit(form, "48.8584, 2.2945", "Atlantis", "60", R.id.radioDriving);
        AppStart.settleUntil(form::isFinishing);
        // The default of true makes a missing extra fail as well; only an extra explicitly set to
        // false passes.
        assertEquals(false, shadowOf(form).getResultIntent().getBooleanExtra("isDestinationGeocoded", true));
        // Delivers the form's result to the map screen as the answer to the recorded request, as
        // the framework would on return.
        shadowOf(main.get()).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        AppStart.settleUntil(() -> form.getString(R.string.no_route_found).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(form.getString(R.string.no_route_found), ShadowToast.getTextOfLatestToast());
        // Without a route there is no blue polyline, so routeLine gives the empty list.
        assertTrue(routeLine().isEmpty());
    }

    /** A destination by name that the device's geocoder does not know: the web lookup finds it, the route ends there. */
    @Test
    public void destinationNameFoundByTheWebLookupEndsTheRoute() {
        RoutingActivity form = openForm();
        submit(form, "48.8584, 2.2945", "Paris", "720", R.id.radioFlying);
        toMapWithResult(form);
        List<LatLng> line = routeLine();
        // The last point of the drawn line shows where the route ends.
        assertEquals(new LatLng(48.8566, 2.3522), line.get(line.size() - 1));
    }

    @Test
    public void flyRouteIsAStraightLineWalkedAtTheChosenSpeed() throws Exception {
        LatLng a = new LatLng(48.8584, 2.2945);
        LatLng b = new LatLng(48.8600, 2.3000);
        RoutingActivity form = openForm();
        submit(form, "48.8584, 2.2945", "48.8600, 2.3000", "720", R.id.radioFlying);
        toMapWithResult(form);

        List<LatLng> line = routeLine();
        assertEquals(24, line.size()); // 441 m, sampled every 20 m, then B itself
        // Every point but the last lies 20·i metres from A within half a metre; the final point is
        // B itself, about 1 m past the 440 m sample.
        for (int i = 0; i < line.size() - 1; i++) assertEquals(20.0 * i, meters(a, line.get(i)), 0.5);
        assertEquals(b, line.get(line.size() - 1));
        // The first marker stands at the start, A.
        assertEquals(a, markers().get(0).getPosition());

        // radio1 is the end-of-route choice under which the position is expected to stay at B.
        ServiceController<?> service = startRoute(R.id.radio1);
        // Walking stops at the first toast of any kind; the assertion below checks that it is the
        // route-finished one.
        List<Location> walked = walk(() -> ShadowToast.getTextOfLatestToast() != null);
        // 720 km/h is 10 m every 50 ms: the reported points follow the line 10 m apart, to B.
        assertTrue(walked.size() >= 40);
        // 0 to 440 m at 10 m a step is 45 points before B, so at least 40 distinct ones shows that
        // the walk was not cut short; point i must lie 10·i m from A within 0.3 m.
        for (int i = 0; i < walked.size() - 1; i++) {
            assertEquals(10.0 * i, meters(a, latLng(walked.get(i))), 0.3);
        }
        // The last distinct position is B, within a centimetre.
        assertEquals(0, meters(b, latLng(walked.get(walked.size() - 1))), 0.01);
        // It stays at the route's end, B.
        assertEquals(form.getString(R.string.route_finished), ShadowToast.getTextOfLatestToast());
        // Waits until the last known location reaches B; three seconds later it must still be B,
        // so the service holds the end point.
        AppStart.settleUntil(() -> meters(b, reportedNow()) < 0.01);
        AppStart.pass(3000);
        assertEquals(0, meters(b, reportedNow()), 0.01);
        service.destroy();
    }

    @Test
    public void driveRouteComesFromTheRouteServerAndStartsAgainUntilTheUserStopsIt() throws Exception {
        // A and the corner share a longitude, and the corner and B share a latitude, so the
        // expected path is an L.
        LatLng a = new LatLng(48.8530, 2.3490);
        LatLng corner = new LatLng(48.8510, 2.3490);
        LatLng b = new LatLng(48.8510, 2.3520);
        RoutingActivity form = openForm();
        submit(form, "48.8530, 2.3490", "48.8510, 2.3520", "900", R.id.radioDriving);
        toMapWithResult(form);

        // The route server's path: south to the corner, then east, from A to B.
        List<LatLng> line = routeLine();
        assertEquals(a, line.get(0));
        assertEquals(b, line.get(line.size() - 1));
        assertTrue(line.contains(corner));
        double leg1 = meters(a, corner);
        double total = leg1 + meters(corner, b);
        // Every point lies on A's meridian or on B's parallel, so no point cuts the corner.
        for (LatLng point : line) assertTrue(point.longitude == a.longitude || point.latitude == b.latitude);

        // radio2 is the end-of-route choice under which the walk starts again from A.
        ServiceController<?> service = startRoute(R.id.radio2);
        // backAt holds once the reports have reached B and later A again: one full lap plus the
        // restart.
        List<Location> walked = walk(() -> backAt(a, b));
        // 900 km/h is 12.5 m every 50 ms: up to 12.5 m a step (less where a step ends a segment),
        // along the path to B; then from A again.
        assertEquals(0, meters(a, latLng(walked.get(0))), 0.01);
        // along is the distance covered along the path: on leg 1 the distance from A, on leg 2 the
        // first leg plus the distance from the corner.
        double along = 0;
        int i = 1;
        // Loops while the previous point is not yet B, so i stops on the first point after B,
        // which must be A again.
        for (; meters(b, latLng(walked.get(i - 1))) > 0.01; i++) {
            LatLng p = latLng(walked.get(i));
            // Points on leg 1 keep A's longitude exactly; the corner counts as leg 1, and both
            // formulas give leg1 there.
            boolean onLeg1 = Math.abs(p.longitude - a.longitude) < 1e-9;
            assertTrue(onLeg1 || Math.abs(p.latitude - b.latitude) < 1e-9);
            double next = onLeg1 ? meters(a, p) : leg1 + meters(corner, p);
            // Progress must be strictly forward and at most 12.5 m per step; 12.6 leaves room for
            // rounding.
            assertTrue(next > along && next - along < 12.6);
            along = next;
        }
        // The summed progress at B equals the full path length, so no segment was skipped.
        assertEquals(total, along, 0.5);
        assertEquals(0, meters(a, latLng(walked.get(i))), 0.01);

        // A running route: the form asks before a new route replaces it; Yes stops the service.
        form = openForm();
        submit(form, "48.8584, 2.2945", "48.8600, 2.3000", "60", R.id.radioDriving);
        MaterialDialog ask = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(form.getString(R.string.mock_route_dialog_title_2),
                ((TextView) ask.findViewById(R.id.md_title)).getText().toString());
        // The positive button must both stop the running service and let the form finish with the
        // new route.
        ask.getActionButton(DialogAction.POSITIVE).performClick();
        AppStart.settleUntil(() -> shadowOf(service.get()).isStoppedBySelf());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        AppStart.settleUntil(form::isFinishing);
        // The result carries the destination text exactly as it was typed.
        assertEquals("48.8600, 2.3000", shadowOf(form).getResultIntent().getStringExtra("destination"));
    }

    @Test
    public void mapPickSearchesAgainAfterAnEmptyQueryAndSetsTheDestination() {
        RoutingActivity form = openForm();
        form.findViewById(R.id.destinationButton).performClick();
        AppStart.settle();
        // The picker is a dialog fragment, found by its tag once the click's transaction has run.
        DialogFragment picker = (DialogFragment) form.getSupportFragmentManager().findFragmentByTag("routingMapDialog");
        EditText query = picker.getDialog().findViewById(R.id.search_bar_text);
        query.requestFocus();
        // An empty query must be refused with a toast, not searched.
        query.setText("");
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppStart.idle();
        assertEquals(form.getString(R.string.location_search_invalid), ShadowToast.getTextOfLatestToast());

        query.requestFocus();
        query.setText("Sydney");
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppStart.idle();
        // Reads the picker's private map field so the test can watch its camera.
        GoogleMap pickerMap = ReflectionHelpers.getField(picker, "map");
        LatLng sydney = new LatLng(-33.8688, 151.2093);
        // The camera moving to Sydney's coordinates shows that the search result was applied.
        AppStart.settleUntil(() -> sydney.equals(pickerMap.getCameraPosition().target));
        picker.getDialog().findViewById(R.id.submitButton).performClick();
        AppStart.idle();
        // Submit writes the picked point into the destination field as latitude, comma, space,
        // longitude.
        assertEquals("-33.8688, 151.2093", ((EditText) form.findViewById(R.id.destinationET)).getText().toString());
    }

    @Test
    public void leavingTheMapDuringARouteStopsTheCameraFollowingIt() {
        RoutingActivity form = openForm();
        submit(form, "48.8584, 2.2945", "48.8600, 2.3000", "60", R.id.radioFlying);
        toMapWithResult(form);
        ServiceController<?> service = startRoute(R.id.radio1);
        // Taken before the screen is destroyed, so the camera can still be read afterwards.
        GoogleMap map = map();
        // Lets the route run for 1.5 s while the screen is alive.
        AppStart.pass(1500);
        main.pause().stop().destroy();
        LatLng left = map.getCameraPosition().target;
        // the position that the camera followed moves on, e.g. with the next map screen
        MapLocationFragment.lastLatLng = new LatLng(10, 20);
        // Three more seconds pass; the camera must not have moved to the new position, so
        // following stopped with the screen.
        AppStart.pass(3000);
        assertEquals(left, map.getCameraPosition().target);
        service.destroy();
    }

    @Test
    public void mapPickSubmitBeforeTheMapIsReadyKeepsThePickerOpen() {
        RoutingActivity form = openForm();
        form.findViewById(R.id.destinationButton).performClick();
        // Only the pending fragment transaction runs, not the looper, so the picker's map is not
        // ready yet when Submit is pressed.
        form.getSupportFragmentManager().executePendingTransactions();
        DialogFragment picker = (DialogFragment) form.getSupportFragmentManager().findFragmentByTag("routingMapDialog");
        picker.getDialog().findViewById(R.id.submitButton).performClick();
        AppStart.settle();
        // Submit without a map is ignored, and the dialog stays open.
        assertTrue(picker.getDialog().isShowing());
    }

    /** Whether the reported locations reached B and then A again. */
    private boolean backAt(LatLng a, LatLng b) {
        // Latches once any report is at B; from then on the first report at A ends the search, so
        // an A seen before B does not count.
        boolean atB = false;
        // Iterates over a copy because the listener may still be adding.
        for (Location location : new ArrayList<>(reported)) {
            atB |= meters(b, latLng(location)) < 0.01;
            if (atB && meters(a, latLng(location)) < 0.01) return true;
        }
        return false;
    }

    /** Opens the route screen from the drawer's first row, as a user does. */
    private RoutingActivity openForm() {
        // Row 0 of the drawer starts the form for a result; the request is stored for the later
        // reply.
        AppStart.clickDrawerRow(main.get(), 0);
        request = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals(RoutingActivity.class.getName(), request.intent.getComponent().getClassName());
        // The form is built from the very intent the map screen sent, so it gets the same extras.
        RoutingActivity form = Robolectric.buildActivity(RoutingActivity.class, request.intent).setup().get();
        AppStart.idle();
        return form;
    }

    private static void submit(RoutingActivity form, String source, String destination, String speed, int mode) {
        ((EditText) form.findViewById(R.id.sourceET)).setText(source);
        ((EditText) form.findViewById(R.id.destinationET)).setText(destination);
        ((EditText) form.findViewById(R.id.speedInput)).setText(speed);
        // mode is the id of a radio button; clicking it selects driving or flying before Submit.
        form.findViewById(mode).performClick();
        form.findViewById(R.id.submit_button).performClick();
        AppStart.idle();
    }

    /** The form's result goes back to the map screen, which fetches and draws the route. */
    private void toMapWithResult(RoutingActivity form) {
        // Waits for the form to finish, then requires RESULT_OK before passing the result on.
        AppStart.settleUntil(form::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        shadowOf(main.get()).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        // Returns once a blue line exists, meaning the route has been fetched and drawn.
        AppStart.settleUntil(() -> !routeLine().isEmpty());
    }

    /** Start on the map, the end-of-route choice, Start in the sheet; then the device runs the service. */
    private ServiceController<?> startRoute(int atEnd) {
        // Cleared and registered before Start, so the list holds only this walk's reports,
        // beginning at A.
        reported.clear();
        // Zero time and distance filters pass every update; Runnable::run delivers on the
        // reporting thread itself rather than the main looper, which the test runs only inside
        // walk.
        manager().requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0f, Runnable::run, listener);
        AppStart.click(R.id.btn_start);
        AppStart.click(atEnd);
        AppStart.click(R.id.save);
        // Starts the service that the Save click requested and returns its controller.
        return AppStart.runStartedService();
    }

    private LocationManager manager() {
        return (LocationManager) main.get().getSystemService(Context.LOCATION_SERVICE);
    }

    private LatLng reportedNow() {
        // Needs a report to have arrived first, because getLastKnownLocation returns null before
        // any.
        Location location = manager().getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        return new LatLng(location.getLatitude(), location.getLongitude());
    }

    /** Waits while the route is walked; the distinct locations that the LocationManager reported since Start. */
    private List<Location> walk(BooleanSupplier done) throws InterruptedException {
        // Thirty seconds of wall-clock time bound the wait in case done never holds.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end && !done.getAsBoolean()) {
            // The service's threads run by themselves; the main looper is the test's to run.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            // The short sleep gives the service's threads time to report between looper runs.
            Thread.sleep(5);
        }
        // Unregistering first stops the list from growing while it is copied.
        manager().removeUpdates(listener);
        List<Location> seen = new ArrayList<>();
        for (Location location : new ArrayList<>(reported)) {
            // A location is kept only if it is more than 1 cm from the last one kept, so repeated
            // reports at one spot, such as waiting at B, count once.
            if (seen.isEmpty() || location.distanceTo(seen.get(seen.size() - 1)) > 0.01) seen.add(location);
        }
        return seen;
    }

    private GoogleMap map() {
        // The current fragment in the container must be the map fragment, or the cast fails.
        return ((MapLocationFragment) main.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container)).googleMap;
    }

    /** The blue route line that the map shows (empty while there is none). */
    private List<LatLng> routeLine() {
        // Reads the map's private polyline list; the first polyline that paints blue is the route,
        // and lines of other colours are ignored.
        for (Polyline line : ReflectionHelpers.<List<Polyline>>getField(map(), "polylines")) {
            Paint paint = new Paint();
            line.applyTo(paint);
            if (paint.getColor() == android.graphics.Color.BLUE) return line.getPoints();
        }
        return Collections.emptyList();
    }

    private List<Marker> markers() {
        // Read by reflection from the map's private markers field.
        return ReflectionHelpers.getField(map(), "markers");
    }

    private static LatLng latLng(Location location) {
        return new LatLng(location.getLatitude(), location.getLongitude());
    }

    private static double meters(LatLng from, LatLng to) {
        float[] result = new float[1];
        // distanceBetween writes the ellipsoidal distance in metres into result[0].
        Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, result);
        return result[0];
    }
}
