/*
 * Drives the location-mocking flow on the map screen under Robolectric, with the TestProviders
 * shadow installed. Each test starts a fresh process on the map and marks the app as the
 * mock-location app. pickPoint drags the map and returns the chosen point as the save button shows
 * it, start() presses Start and builds the MockLocationProvider service for the Intent the app
 * sent, and reported() reads the network provider's last location to see what is being mocked.
 * Every service that is built is kept in services and destroyed after the test. notificationAction
 * hands the notification's intents back to the running service by hand.
 */
package app.favorites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.melsarix.toolkit.fake.pro.activity.CoordinatesActivity;
import com.melsarix.toolkit.fake.pro.activity.MainActivity;
import com.melsarix.toolkit.fake.pro.fragments.CallFragment;
import com.melsarix.toolkit.fake.pro.mock.MockLocationProvider;
import com.melsarix.toolkit.pulse.fake.gps.pro.R;
import com.solraNia.DrawableCache;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import app.alarm.AppSettings;
import app.db.DatabaseHelper;
import app.db.LocationItem;
import db.InstructionsDialog;
import testutil.AppStart;
import testutil.TestProviders;

/**
 * Mocking the location at a point picked on the map: Start and its checks, the service's test
 * provider, Pause and Resume, the notification's actions, Stop, a new point from the coordinates
 * screen while mocking, keep-screen-on and reopening the map while mocking.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestProviders.class)
public class MockAtPointTest {
    private Application app;
    private LocationManager locationManager;
    private ActivityController<MainActivity> controller;
    /**
     * Holds every service built by runService, so endServices can destroy each one even when a
     * test started several.
     */
    private final List<ServiceController<MockLocationProvider>> services = new ArrayList<>();

    @Before
    public void toMap() {
        AppStart.newProcess();
        app = RuntimeEnvironment.getApplication();
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // controller is replaced whenever a test relaunches the activity, so map() and the other
        // helpers always act on the current one.
        controller = AppStart.toMap();
        // The mock-app choice is granted up front so Start passes its first check, unless a test
        // revokes it.
        AppStart.chooseAsMockApp();
    }

    /** The services' threads end with them, as with the process on a device. */
    @After
    public void endServices() {
        // Destroying each controller ends that service's work; otherwise a service from one test
        // could keep reporting locations into the next.
        for (ServiceController<MockLocationProvider> service : services) service.destroy();
    }

    @Test
    public void startMocksThePickedPointUntilStopOnTwoPoints() {
        // The returned string has the form "lat, lng", exactly as the save button prints it.
        String first = pickPoint(-150, 120);
        ServiceController<MockLocationProvider> service = start();
        assertReported(first);
        // An app asking the fused provider gets the point too.
        Location[] fused = new Location[1];
        // One update is enough here. The callback keeps the single location the fused client
        // delivers, and the idle() below lets that delivery run.
        LocationServices.getFusedLocationProviderClient(app).requestLocationUpdates(LocationRequest.create().setNumUpdates(1),
                new LocationCallback() {
                    @Override
                    public void onLocationResult(LocationResult result) {
                        fused[0] = result.getLastLocation();
                    }
                }, null);
        AppStart.idle();
        // Passing both coordinates through round() puts them in the same five-decimal form as the
        // picked point.
        assertEquals(first, round(fused[0].getLatitude()) + ", " + round(fused[0].getLongitude()));
        // While mocking, the Start icon becomes the stop drawable. The check compares identity, so
        // it relies on DrawableCache returning one instance per resource.
        assertSame(DrawableCache.getDrawable(app, R.drawable.stop), ((ImageView) AppStart.shown(R.id.iv_start)).getDrawable());
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        // The foreground notification shows the point as "Latitude: lat | Longitude: lng", built
        // here from the "lat, lng" string.
        assertEquals("Latitude: " + first.replace(", ", " | Longitude: "), "" + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        // The history row and its screenshot are written after mocking starts, so the test waits
        // until thumbnail() finds a non-empty file.
        AppStart.settleUntil(() -> thumbnail(first) != null);
        assertNotNull(thumbnail(first));

        // Pressing the same button a second time stops the mock.
        AppStart.click(R.id.btn_start);
        // Stop makes the service stop itself, clears the mocked location, removes notification 42,
        // restores the play icon and leaves no marker; the marker list is read by reflection from
        // googleMap.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertNull(reported());
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(42));
        assertSame(DrawableCache.getDrawable(app, R.drawable.play), ((ImageView) AppStart.shown(R.id.iv_start)).getDrawable());
        assertTrue(((List<?>) ReflectionHelpers.getField(map().googleMap, "markers")).isEmpty());

        // A second pick and start in the same process shows that a stopped mock can be started
        // again at a new point.
        String second = pickPoint(200, -90);
        assertFalse(first.equals(second));
        start();
        assertReported(second);
    }

    @Test
    public void pauseAndResumeReleaseAndHoldThePointAlsoFromTheNotification() {
        String point = pickPoint(120, 60);
        ServiceController<MockLocationProvider> service = start();
        // btn_pause toggles. The first press releases the mocked location and relabels the button
        // to resume.
        AppStart.click(R.id.btn_pause);
        AppStart.settle();
        assertNull(reported());
        assertEquals(app.getString(R.string.resume), ((TextView) AppStart.shown(R.id.tv_pause)).getText().toString());
        // The second press holds the point again. The location returns asynchronously, which is
        // why the test waits for it.
        AppStart.click(R.id.btn_pause);
        AppStart.settleUntil(() -> reported() != null);
        assertReported(point);
        assertEquals(app.getString(R.string.drawer_pause), ((TextView) AppStart.shown(R.id.tv_pause)).getText().toString());

        // Notification action 1 performs the same toggle as btn_pause, and the label on screen
        // follows it.
        notificationAction(service, 1);
        assertNull(reported());
        assertEquals(app.getString(R.string.resume), ((TextView) AppStart.shown(R.id.tv_pause)).getText().toString());
        notificationAction(service, 1);
        AppStart.settleUntil(() -> reported() != null);
        assertReported(point);

        // Notification action 0 stops the mock, reaching the same end state as Stop on screen and
        // also disabling the pause button.
        notificationAction(service, 0);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertNull(reported());
        assertSame(DrawableCache.getDrawable(app, R.drawable.play), ((ImageView) AppStart.shown(R.id.iv_start)).getDrawable());
        assertFalse(AppStart.shown(R.id.btn_pause).isEnabled());
        assertTrue(((List<?>) ReflectionHelpers.getField(map().googleMap, "markers")).isEmpty());
    }

    @Test
    public void dismissingTheNotificationTurnsTheStartButtonBack() throws PendingIntent.CanceledException {
        pickPoint(120, 60);
        start();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Sends the notification's delete intent, as swiping it away would. Unlike
        // notificationAction, nothing is handed to the service by hand here.
        shadowOf(manager).getNotification(42).deleteIntent.send();
        AppStart.settle();
        assertNull(shadowOf(manager).getNotification(42));
        assertSame(DrawableCache.getDrawable(app, R.drawable.play), ((ImageView) AppStart.shown(R.id.iv_start)).getDrawable());
    }

    @Test
    public void coordinatesEnteredWhileMockingStopTheRunningMockAndMockTheirPoint() {
        pickPoint(90, 30);
        ServiceController<MockLocationProvider> first = start();
        // Drawer row 2 opens the coordinates screen for a result, and the form is built from that
        // very Intent.
        AppStart.clickDrawerRow(controller.get(), 2);
        ShadowActivity.IntentForResult request = shadowOf(controller.get()).getNextStartedActivityForResult();
        CoordinatesActivity form = Robolectric.buildActivity(CoordinatesActivity.class, request.intent).setup().get();
        ((EditText) form.findViewById(R.id.latitude)).setText("-33.85678");
        ((EditText) form.findViewById(R.id.longitude)).setText("151.21529");
        form.findViewById(R.id.submit_button).performClick();
        // Submitting finishes the form. The checks below show the running mock has already stopped
        // before the map receives any result.
        AppStart.settleUntil(form::isFinishing);
        assertTrue(shadowOf(first.get()).isStoppedBySelf());
        assertNull(reported());

        // Delivering the form's result to the map makes it request a new service, which runService
        // then runs.
        shadowOf(controller.get()).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        AppStart.idle();
        runService(shadowOf(app).getNextStartedService());
        AppStart.settleUntil(() -> reported() != null);
        // The typed coordinates come back unchanged at five decimals.
        assertReported("-33.85678, 151.21529");
        assertSame(DrawableCache.getDrawable(app, R.drawable.stop), ((ImageView) AppStart.shown(R.id.iv_start)).getDrawable());
    }

    @Test
    public void reopeningTheMapWhileMockingShowsTheMockedPointAgain() {
        String point = pickPoint(-80, -140);
        start();
        // Destroying the activity leaves the service running, because its controller stays in
        // services and is not destroyed.
        controller.pause().stop().destroy();
        // The device's part: the service is still running.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, MockLocationProvider.class);
        // Robolectric's ActivityManager reports only the services set on it, so this list is how
        // the relaunched map sees the service as running.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));

        // The relaunched map restores a selected marker at the mocked point, while the location
        // keeps being reported.
        controller = AppStart.launch();
        Marker pin = map().selectedMarker;
        assertNotNull(pin);
        assertEquals(point, round(pin.getPosition().latitude) + ", " + round(pin.getPosition().longitude));
        assertReported(point);
    }

    @Test
    public void keepScreenOnFollowsItsSettingAlsoOnReopening() {
        // Drawer row 7 opens the settings screen, which is built here as CallFragment from the
        // started Intent.
        AppStart.clickDrawerRow(controller.get(), 7);
        Intent settings = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        // Clicking screenLayou toggles keep-screen-on, and the map window's FLAG_KEEP_SCREEN_ON
        // follows once things settle.
        Robolectric.buildActivity(CallFragment.class, settings).setup().get().findViewById(R.id.screenLayou).performClick();
        AppStart.settle();
        assertTrue(keepsScreenOn(controller.get()));
        controller.pause().stop().destroy();
        // A relaunched activity reads the saved setting and sets the flag again.
        controller = AppStart.launch();
        AppStart.settle();
        assertTrue(keepsScreenOn(controller.get()));

        // The same Intent builds a second settings screen, and its click turns the setting off.
        Robolectric.buildActivity(CallFragment.class, settings).setup().get().findViewById(R.id.screenLayou).performClick();
        AppStart.settle();
        assertFalse(keepsScreenOn(controller.get()));
    }

    @Test
    public void startWaitsForTheMockAppChoiceLocationServicesAndThePermission() {
        // With the mock-location app op errored, Start shows the instructions dialog instead of
        // starting a service.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_MOCK_LOCATION,
                android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        AppStart.click(R.id.btn_start);
        assertTrue(((InstructionsDialog) controller.get().getSupportFragmentManager().findFragmentByTag("InstructionsDialog")).isShowing());
        assertNull(shadowOf(app).getNextStartedService());
        ((InstructionsDialog) controller.get().getSupportFragmentManager().findFragmentByTag("InstructionsDialog")).dismiss();

        // Each later step first restores the check before it, so only the check under test fails:
        // the app op, then location services, then the fine location permission.
        AppStart.chooseAsMockApp();
        shadowOf(locationManager).setLocationEnabled(false);
        AppStart.click(R.id.btn_start);
        assertEquals(app.getString(R.string.location_services_disabled), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AppStart.click(R.id.btn_start);
        // Without the permission, Start requests it with code 301 and starts nothing.
        assertEquals(301, shadowOf(controller.get()).getLastRequestedPermission().requestCode);
        assertNull(shadowOf(app).getNextStartedService());
        assertSame(DrawableCache.getDrawable(app, R.drawable.play), ((ImageView) AppStart.shown(R.id.iv_start)).getDrawable());
    }

    @Test
    public void decliningTheLocationSettingsDialogWarnsThatGpsIsOff() {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Delivers a cancelled result for request 1200 while the GPS provider is off, and the map
        // warns with a toast.
        shadowOf(controller.get()).callOnActivityResult(1200, Activity.RESULT_CANCELED, null);
        AppStart.idle();
        assertEquals(app.getString(R.string.gps_not_enabled), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withHistoryOffStartSavesNoHistoryRow() {
        // With history off, mocking still works and the picked marker stays visible, but no
        // history row is written.
        AppSettings.setHistoryEnabled(false);
        String point = pickPoint(60, 60);
        start();
        assertReported(point);
        assertTrue(DatabaseHelper.getHistory(app).isEmpty());
        assertTrue(map().selectedMarker.isVisible());
    }

    @Test
    public void theGpsProviderSettingMocksTheGpsProvider() {
        // Spinner position 0 selects the GPS provider. The settings screen is finished before
        // picking, so the map is back in front.
        AppStart.clickDrawerRow(controller.get(), 7);
        CallFragment settings = Robolectric.buildActivity(CallFragment.class,
                shadowOf(controller.get()).getNextStartedActivityForResult().intent).setup().get();
        AppStart.settle();
        ((Spinner) settings.findViewById(R.id.provider_spinner)).setSelection(0);
        AppStart.settle();
        settings.finish();
        String point = pickPoint(-40, 100);
        AppStart.click(R.id.btn_start);
        // Start is pressed by hand here because start() waits on the network provider, which this
        // setting leaves unmocked.
        runService(shadowOf(app).getNextStartedService());
        AppStart.settleUntil(() -> locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER) != null);
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        assertEquals(point, round(location.getLatitude()) + ", " + round(location.getLongitude()));
        assertNull(reported());
    }

    private static boolean keepsScreenOn(MainActivity activity) {
        // Tests only the keep-screen-on bit in the window's flags.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    private static String round(double value) {
        // Rounds half up at five decimals, then drops trailing zeros through doubleValue. For
        // example, 151.215295 becomes 151.21530 and then "151.2153".
        return String.valueOf(BigDecimal.valueOf(value).setScale(5, RoundingMode.HALF_UP).doubleValue());
    }

    /** The user taps the notification's action at this index; the device delivers it to the service. */
    private void notificationAction(ServiceController<MockLocationProvider> service, int index) {
        // 42 is the id under which these tests read the service's notification.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(42);
        try {
            // In Robolectric, sending the action's PendingIntent only records a started-service
            // Intent. A cancelled intent becomes an AssertionError and fails the test.
            notification.actions[index].actionIntent.send();
        } catch (PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
        // Hands the recorded Intent to the same running service instance instead of building a new
        // one, using start id 2 after the 1 that runService gave.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        AppStart.settle();
    }

    private MapLocationFragment map() {
        // The fragment is looked up on every call because controller changes when a test
        // relaunches the activity.
        return (MapLocationFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Drags the map; returns the picked point as the save button shows it ("lat, lng"). */
    private String pickPoint(float dx, float dy) {
        // find locates the MapView anywhere under the decor view so it can be dragged.
        AppStart.drag(find(controller.get().getWindow().getDecorView(), MapView.class), dx, dy);
        return ((TextView) AppStart.shown(R.id.btn_save)).getText().toString();
    }

    /** Presses Start and does the device's part: runs the service the app asked for. */
    private ServiceController<MockLocationProvider> start() {
        AppStart.click(R.id.btn_start);
        Intent intent = shadowOf(app).getNextStartedService();
        // Fails at once if Start sent an Intent for any other component.
        assertEquals(MockLocationProvider.class.getName(), intent.getComponent().getClassName());
        ServiceController<MockLocationProvider> service = runService(intent);
        // Returns only once the network provider reports a location, so callers can assert on it
        // straight away.
        AppStart.settleUntil(() -> reported() != null);
        return service;
    }

    /** The device's part: runs the service for the Intent the app sent. */
    private ServiceController<MockLocationProvider> runService(Intent intent) {
        ServiceController<MockLocationProvider> service = Robolectric.buildService(MockLocationProvider.class, intent);
        // The controller is added before it is started, so a start that fails is still destroyed
        // in teardown.
        services.add(service);
        // Runs onCreate and then onStartCommand with start id 1.
        return service.create().startCommand(0, 1);
    }

    /** What the LocationManager reports for the network provider, the one mocked by default. */
    private Location reported() {
        // Null means nothing is being mocked on that provider.
        return locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    }

    private void assertReported(String point) {
        Location location = reported();
        assertNotNull(location);
        String[] latLng = point.split(", ");
        // The tolerance of 1e-5 matches the five decimals the point string carries.
        assertEquals(Double.parseDouble(latLng[0]), location.getLatitude(), 1e-5);
        assertEquals(Double.parseDouble(latLng[1]), location.getLongitude(), 1e-5);
    }

    /** The thumbnail file of the newest history row, when that row is at the point. */
    private String thumbnail(String point) {
        List<?> rows = DatabaseHelper.getHistory(app);
        // Returning null keeps settleUntil waiting while there is no history row yet.
        if (rows.isEmpty()) return null;
        LocationItem row = (LocationItem) rows.get(0);
        String[] latLng = point.split(", ");
        // If the newest row is at a different point, the test fails at once instead of waiting.
        assertEquals(Double.parseDouble(latLng[0]), Double.parseDouble(row.getLatitude()), 1e-5);
        assertEquals(Double.parseDouble(latLng[1]), Double.parseDouble(row.getLongitude()), 1e-5);
        String path = row.getScreenshotPath();
        // A missing or empty screenshot file also counts as not yet written.
        return path != null && new java.io.File(path).length() > 0 ? path : null;
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View view, Class<T> type) {
        // Searches depth-first in child order, including the view itself, and returns the first
        // match or null.
        if (type.isInstance(view)) return (T) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
