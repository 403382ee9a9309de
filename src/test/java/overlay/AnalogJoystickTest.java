/*
 * Drives the analog joystick overlay end to end under Robolectric. Each test starts from reset
 * process and joystick state, walks from the map through the joystick screen and back to the map
 * with the overlay shown and the mock service running, then sends raw touch events to the
 * overlay's knob. Results are read from the network provider's last known location, which
 * TestProviders fills from the app's test-provider updates. A change of more than 1e-4 degree
 * counts as movement, and a value that stays the same across AppStart.idle() shows that the point
 * has stopped.
 */
package overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.melsarix.toolkit.fake.pro.activity.JoystickActivity;
import com.melsarix.toolkit.fake.pro.activity.MainActivity;
import com.melsarix.toolkit.pulse.fake.gps.pro.R;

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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

import app.favorites.MapLocationFragment;
import testutil.AppStart;
import testutil.TestProviders;

/** The gaming joystick (analog overlay), started from the map and the joystick screen as a user does. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestProviders.class)
public class AnalogJoystickTest {
    /**
     * Camera target set before the joystick starts; every test expects the mock point to begin
     * here, to within 1e-7 degree.
     */
    private static final double LAT = 48.8584, LNG = 2.2945;
    private ActivityController<MainActivity> map;
    /**
     * Set only by startOverlay, so a test that fails before the service runs leaves it null; the
     * teardown checks for that.
     */
    private ServiceController<?> service;

    @Before
    public void newProcess() {
        // Order matters: static app state is reset first, then the joystick presenter and point
        // holder, and both happen before any activity is launched.
        AppStart.newProcess();
        AppStart.newJoystickState();
    }

    @After
    public void stopService() {
        if (service != null) service.destroy();
    }

    @Test
    public void draggingTheKnobMovesThePointAlongTheDraggedAngle() {
        View knob = startOverlay();
        // A +100 px pull on x with no y change is due east, so longitude must rise while latitude
        // stays equal to within 1e-9.
        drag(knob, 100, 0);
        Location east = reported();
        assertTrue(east.getLongitude() > LNG + 1e-4);
        assertEquals(LAT, east.getLatitude(), 1e-9);
        // Two more seconds of looper time after the release must leave the longitude as it was, so
        // the point moves only while the knob is held.
        AppStart.idle();
        assertEquals(east.getLongitude(), reported().getLongitude(), 1e-9);

        // Negative dy is upward on screen and must map to north: latitude rises while longitude
        // keeps the value the east drag left.
        drag(knob, 0, -100);
        assertTrue(reported().getLatitude() > LAT + 1e-4);
        assertEquals(east.getLongitude(), reported().getLongitude(), 1e-9);
    }

    @Test
    public void whilePausedTheKnobMovesNothingAndSaysSo() {
        View knob = startOverlay();
        // The pause button is in the overlay window, and AppStart.click finds it by searching
        // every window root.
        AppStart.click(R.id.btn_pause);
        AppStart.settle();
        drag(knob, 100, 0);
        // The expected text comes from the app's own string resource, so the check follows any
        // translation of it.
        assertEquals(map.get().getString(R.string.joystick_is_paused), ShadowToast.getTextOfLatestToast());
        AppStart.click(R.id.btn_pause);
        AppStart.settleUntil(() -> reported() != null);
        // After resuming, the point is still at the start longitude, so nothing from the paused
        // drag was applied later.
        assertEquals(LNG, reported().getLongitude(), 1e-9);
    }

    /** A drag that the system cancels (a parent takes the touch) ends as a release does: the point stops. */
    @Test
    public void aCancelledDragStopsMovingThePoint() {
        View knob = startOverlay();
        // Same press and pull as drag(), but the gesture ends with ACTION_CANCEL instead of
        // ACTION_UP.
        float centre = knob.getWidth() / 2f;
        long down = SystemClock.uptimeMillis();
        knob.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, centre, centre, 0));
        knob.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_MOVE, centre + 100, centre, 0));
        // Half a second with the knob held lets the point move before the cancel arrives.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        knob.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, centre + 100, centre, 0));
        AppStart.settle();
        // The longitude after the cancel is the baseline; further looper time must not change it.
        double east = reported().getLongitude();
        AppStart.idle();
        assertEquals(east, reported().getLongitude(), 1e-9);
    }

    /** Closing the overlay in the middle of a drag ends the knob's updates: the joystick point moves no more. */
    @Test
    public void closingTheOverlayEndsTheKnobsUpdates() {
        View knob = startOverlay();
        float centre = knob.getWidth() / 2f;
        long down = SystemClock.uptimeMillis();
        knob.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, centre, centre, 0));
        knob.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_MOVE, centre + 100, centre, 0));
        // Close is clicked while the finger is still down, so the knob never receives an
        // ACTION_UP.
        AppStart.click(R.id.close);
        AppStart.settle();
        MapLocationFragment fragment = (MapLocationFragment) map.get().getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        // The fragment's private joystick longitude is read directly, so the check is on the
        // joystick point itself and not on what the provider reports.
        double longitude = ReflectionHelpers.getField(fragment, "joystickLongitude");
        AppStart.idle();
        assertEquals(longitude, (double) ReflectionHelpers.getField(fragment, "joystickLongitude"), 1e-12);
    }

    /** Holds the knob pulled (dx, dy) px from its centre for half a second, then lets it go. */
    private static void drag(View knob, float dx, float dy) {
        // The width is used for both axes, so the press lands at the knob's centre only when the
        // knob is square.
        float centre = knob.getWidth() / 2f;
        long down = SystemClock.uptimeMillis();
        knob.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, centre, centre, 0));
        knob.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_MOVE, centre + dx, centre + dy, 0));
        // Advances the main looper clock by 500 ms so that timers running while the knob is held
        // can fire; the release then uses the advanced uptime.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        knob.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, centre + dx, centre + dy, 0));
        // settle also runs the background loopers, so the released position reaches the location
        // manager before the caller reads it.
        AppStart.settle();
    }

    /**
     * From the start: the map looking at a point, the joystick screen's gaming joystick at 100 m/s,
     * back on the map the overlay shows and the mock service runs there. Returns the knob.
     */
    private View startOverlay() {
        map = AppStart.toMap();
        // Without this app-op, TestProviders throws SecurityException on every test-provider call.
        AppStart.chooseAsMockApp();
        ShadowSettings.setCanDrawOverlays(true);
        MapLocationFragment fragment = (MapLocationFragment) map.get().getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        // moveCamera sets the target without animation; the asserts below expect the joystick to
        // start from this point.
        fragment.googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(
                new CameraPosition(new LatLng(LAT, LNG), 15f, 0f, 0f)));
        AppStart.click(R.id.btn_joystick);
        // Robolectric records the map's start-for-result instead of launching it, so the joystick
        // screen is built here from that same intent.
        Intent intent = shadowOf(map.get()).getNextStartedActivityForResult().intent;
        ActivityController<JoystickActivity> screen = Robolectric.buildActivity(JoystickActivity.class, intent).setup();
        RecyclerView styles = screen.get().findViewById(R.id.horizontalRecyclerView);
        // Its view holder exists only because setup() has already laid out the list; a row that is
        // not laid out would give null here.
        styles.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.imageView).performClick();
        AppStart.idle();
        ((EditText) screen.get().findViewById(R.id.speedInput)).setText("100");
        screen.get().findViewById(R.id.v2Submit).performClick();
        // The screen finishes itself after submit; waiting for that ensures its result code and
        // result intent are final.
        AppStart.settleUntil(screen.get()::isFinishing);
        // The result is handed back to the map by hand, as the system would do when the map
        // returns to the front.
        shadowOf(map.get()).receiveResult(intent, shadowOf(screen.get()).getResultCode(),
                shadowOf(screen.get()).getResultIntent());
        screen.pause().stop().destroy();
        // collapsed_iv appearing in any window shows that the overlay has been added.
        AppStart.settleUntil(() -> AppStart.shown(R.id.collapsed_iv) != null);
        // The app only asks for the service; runStartedService creates and starts it as the system
        // would.
        service = AppStart.runStartedService();
        AppStart.settleUntil(() -> reported() != null);
        assertEquals(LAT, reported().getLatitude(), 1e-7);
        assertEquals(LNG, reported().getLongitude(), 1e-7);
        return AppStart.shown(R.id.collapsed_iv);
    }

    /** What the LocationManager reports (the network provider is the app's default). */
    private static Location reported() {
        // Goes through the system service, so the TestProviders shadow answers with what
        // setTestProviderLocation last simulated.
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        return manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    }
}
