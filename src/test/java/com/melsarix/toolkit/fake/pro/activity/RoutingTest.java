package com.melsarix.toolkit.fake.pro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.melsarix.toolkit.fake.pro.mock.MockLocationProvider;
import com.melsarix.toolkit.pulse.fake.gps.pro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import app.favorites.MapLocationFragment;
import testutil.AppStart;
import testutil.TestProviders;

/** A route from A to B: the form, the route drawn on the map, and the service walking it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestProviders.class)
public class RoutingTest {
    private ActivityController<MainActivity> main;
    private ShadowActivity.IntentForResult request;

    @Before
    public void toMap() {
        AppStart.newProcess();
        AppStart.newJoystickState();
        main = AppStart.toMap();
        AppStart.chooseAsMockApp();
        // The device's geocoder names the route's ends when the route is saved.
        Address address = new Address(Locale.US);
        address.setAddressLine(0, "Champ de Mars, Paris");
        shadowOf(new Geocoder(main.get())).setFromLocation(Collections.singletonList(address));
    }

    @Test
    public void formRejectsMissingPlacesAndSpeed() {
        RoutingActivity form = openForm();
        submit(form, "", "", "60", R.id.radioDriving);
        assertEquals(form.getString(R.string.source_invalid), ShadowToast.getTextOfLatestToast());
        submit(form, "48.8584, 2.2945", "  ", "60", R.id.radioDriving);
        assertEquals(form.getString(R.string.destination_invalid), ShadowToast.getTextOfLatestToast());
        submit(form, "48.8584, 2.2945", "Paris", "0", R.id.radioDriving);
        assertEquals(form.getString(R.string.speed_invalid), ShadowToast.getTextOfLatestToast());
        submit(form, "48.8584, 2.2945", "Paris", "", R.id.radioDriving);
        assertEquals(form.getString(R.string.speed_invalid), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(form).getResultIntent());
    }

    @Test
    public void flyRouteIsAStraightLineWalkedAtTheChosenSpeed() throws Exception {
        LatLng a = new LatLng(48.8584, 2.2945);
        LatLng b = new LatLng(48.8600, 2.3000);
        RoutingActivity form = openForm();
        submit(form, "48.8584, 2.2945", "48.8600, 2.3000", "720", R.id.radioFlying);
        toMapWithResult(form);

        List<LatLng> line = routeLine();
        assertEquals(23, line.size()); // about 440 m, sampled every 20 m
        for (int i = 0; i < line.size(); i++) assertEquals(20.0 * i, meters(a, line.get(i)), 0.5);
        assertEquals(a, markers().get(0).getPosition());

        ServiceController<?> service = startRoute(R.id.radio1);
        List<Location> walked = walk();
        // 720 km/h is 10 m every 50 ms: the reported points lie on the line 10 m apart, in order.
        assertTrue(walked.size() > 10);
        double last = -1;
        for (Location location : walked) {
            double along = meters(a, new LatLng(location.getLatitude(), location.getLongitude()));
            assertEquals(0, along % 10 > 5 ? 10 - along % 10 : along % 10, 0.3);
            assertTrue(along > last);
            last = along;
        }
        // It stays at the route's end (the last 20 m sample).
        assertEquals(form.getString(R.string.route_finished), ShadowToast.getTextOfLatestToast());
        LatLng end = line.get(line.size() - 1);
        AppStart.settleUntil(() -> meters(end, reported()) < 0.01);
        AppStart.pass(3000);
        assertEquals(0, meters(end, reported()), 0.01);
        service.destroy();
    }

    /** Opens the route screen from the drawer's first row, as a user does. */
    private RoutingActivity openForm() {
        AppStart.clickDrawerRow(main.get(), 0);
        request = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals(RoutingActivity.class.getName(), request.intent.getComponent().getClassName());
        RoutingActivity form = Robolectric.buildActivity(RoutingActivity.class, request.intent).setup().get();
        AppStart.idle();
        return form;
    }

    private static void submit(RoutingActivity form, String source, String destination, String speed, int mode) {
        ((EditText) form.findViewById(R.id.sourceET)).setText(source);
        ((EditText) form.findViewById(R.id.destinationET)).setText(destination);
        ((EditText) form.findViewById(R.id.speedInput)).setText(speed);
        form.findViewById(mode).performClick();
        form.findViewById(R.id.submit_button).performClick();
        AppStart.idle();
    }

    /** The form's result goes back to the map screen, which fetches and draws the route. */
    private void toMapWithResult(RoutingActivity form) {
        AppStart.settleUntil(form::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        shadowOf(main.get()).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        AppStart.settleUntil(() -> !routeLine().isEmpty());
    }

    /** Start on the map, the end-of-route choice, Start in the sheet; then the device runs the service. */
    private ServiceController<?> startRoute(int atEnd) {
        AppStart.click(R.id.btn_start);
        AppStart.click(atEnd);
        AppStart.click(R.id.save);
        return AppStart.runStartedService();
    }

    private LatLng reported() {
        Location location = ((LocationManager) main.get().getSystemService(Context.LOCATION_SERVICE))
                .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        return new LatLng(location.getLatitude(), location.getLongitude());
    }

    /** The distinct locations that the LocationManager reports while the route is walked. */
    private List<Location> walk() throws InterruptedException {
        LocationManager manager = (LocationManager) main.get().getSystemService(Context.LOCATION_SERVICE);
        List<Location> seen = new ArrayList<>();
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end && ShadowToast.getTextOfLatestToast() == null) {
            Location location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (location != null && (seen.isEmpty()
                    || location.distanceTo(seen.get(seen.size() - 1)) > 0.01)) {
                seen.add(location);
            }
            // The service's threads run by themselves; the main looper is the test's to run.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
        return seen;
    }

    private GoogleMap map() {
        return ((MapLocationFragment) main.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container)).googleMap;
    }

    /** The blue route line that the map shows (empty while there is none). */
    private List<LatLng> routeLine() {
        for (Polyline line : ReflectionHelpers.<List<Polyline>>getField(map(), "polylines")) {
            Paint paint = new Paint();
            line.applyTo(paint);
            if (paint.getColor() == android.graphics.Color.BLUE) return line.getPoints();
        }
        return Collections.emptyList();
    }

    private List<Marker> markers() {
        return ReflectionHelpers.getField(map(), "markers");
    }

    private static double meters(LatLng from, LatLng to) {
        float[] result = new float[1];
        Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, result);
        return result[0];
    }
}
