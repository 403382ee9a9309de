/*
 * Drives the step joystick overlay end to end inside Robolectric, the way a user would. startPad
 * points the map's camera at a fixed point, sets a step on the joystick screen, hands that
 * screen's result back to the map and starts the mock service, then waits for the first reported
 * fix. Each test then presses, holds or drags the pad's views and reads the result back from the
 * LocationManager via reported(), the overlay window via pad() and window(), and the favourites
 * via DatabaseHelper. Moves arrive through the looper and the service, so every check waits with
 * AppStart.settleUntil before it asserts.
 */
package app.joystick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatSpinner;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.melsarix.toolkit.fake.pro.activity.JoystickActivity;
import com.melsarix.toolkit.fake.pro.activity.MainActivity;
import com.melsarix.toolkit.fake.pro.mock.MockLocationProvider;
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

import java.util.concurrent.TimeUnit;

import app.db.DatabaseHelper;
import app.favorites.MapLocationFragment;
import testutil.AppStart;
import testutil.TestProviders;

/** The step joystick (D-pad overlay), started from the map and the joystick screen as a user does. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestProviders.class)
public class JoystickTest {
    /**
     * The camera is pointed here before the pad opens, and startPad asserts that the service's
     * first report is exactly this point.
     */
    private static final double LAT = 48.8584, LNG = 2.2945;
    /** The step chosen on the joystick screen, 11.11 m at "2x step", in degrees. */
    private static final double STEP = 2 * 11.11 / 111111.0;
    /**
     * Kept so the bookmark test can pause and stop the map while the pad stays on screen.
     */
    private ActivityController<MainActivity> map;
    /**
     * Set only by startPad, so it stays null in a test that never opens the pad.
     */
    private ServiceController<?> service;

    @Before
    public void newProcess() {
        // Every test starts from a fresh process and a fresh joystick state, so nothing an earlier
        // test saved can shift the starting point or the step.
        AppStart.newProcess();
        AppStart.newJoystickState();
    }

    @After
    public void stopService() {
        // Destroys the service the test started, so its updates cannot reach the next test.
        if (service != null) service.destroy();
    }

    @Test
    public void padMovesThePointByTheStepAndHoldingRepeats() {
        startPad();
        AppStart.click(R.id.btn_up);
        // The move reaches the LocationManager only after looper work, so the test waits for the
        // latitude to rise before it checks that it rose by exactly one step.
        AppStart.settleUntil(() -> reported().getLatitude() > LAT);
        assertEquals(LAT + STEP, reported().getLatitude(), 1e-7);
        AppStart.click(R.id.btn_right);
        AppStart.settleUntil(() -> reported().getLongitude() > LNG);
        assertEquals(LNG + STEP, reported().getLongitude(), 1e-7);
        // Pressing right must leave the latitude where the up press put it: each button moves one
        // axis only.
        assertEquals(LAT + STEP, reported().getLatitude(), 1e-7);

        View left = AppStart.shown(R.id.btn_left);
        long down = SystemClock.uptimeMillis();
        // Press and hold left for 1300 ms of looper time. From LNG + STEP, the first step plus at
        // least two repeats must carry the longitude to LNG − 2·STEP or lower.
        left.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        ShadowLooper.idleMainLooper(1300, TimeUnit.MILLISECONDS);
        left.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        AppStart.settleUntil(() -> reported().getLongitude() < LNG + STEP - 2.5 * STEP);
        assertTrue(reported().getLongitude() <= LNG + STEP - 3 * STEP + 1e-7);
    }

    /** A tap, then a second short press within 900 ms: each moves the point one step, no more. */
    @Test
    public void aTapLeavesNoRepeatThatMovesDuringTheNextPress() {
        startPad();
        View left = AppStart.shown(R.id.btn_left);
        long down = SystemClock.uptimeMillis();
        left.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // A 100 ms tap followed 100 ms later by an 800 ms press. The test expects exactly two
        // steps, which shows the tap left no pending repeat behind.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        left.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        long again = SystemClock.uptimeMillis();
        left.dispatchTouchEvent(MotionEvent.obtain(again, again, MotionEvent.ACTION_DOWN, 5, 5, 0));
        ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS);
        left.dispatchTouchEvent(MotionEvent.obtain(again, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        AppStart.settleUntil(() -> reported().getLongitude() < LNG - 1.5 * STEP);
        // A further settle after the wait lets any stray repeat run, so the exact LNG − 2·STEP
        // check below would catch it.
        AppStart.settle();
        assertEquals(LNG - 2 * STEP, reported().getLongitude(), 1e-7);
    }

    @Test
    public void plusAndMinusResizeThePadAndDraggingMovesItWithTheFinger() {
        JoystickView pad = startPad();
        // The pad opens 225 dp square. The test expects each plus or minus press to change both
        // sides by 25 dp, giving 250 and back to 225.
        assertEquals(pad.dpToPx(225), window(pad).width);
        AppStart.click(R.id.btn_fly_to_inc);
        AppStart.settleUntil(() -> window(pad).width == pad.dpToPx(250));
        assertEquals(pad.dpToPx(250), window(pad).height);
        AppStart.click(R.id.btn_fly_to_dec);
        AppStart.settleUntil(() -> window(pad).width == pad.dpToPx(225));
        assertEquals(pad.dpToPx(225), window(pad).height);

        long down = SystemClock.uptimeMillis();
        // The finger goes down at (10, 20) and moves to (110, 320), an offset of (100, 300). That
        // offset is what the window's x and y are expected to become.
        pad.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 20, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, 110, 320, 0));
        assertEquals(100, window(pad).x);
        assertEquals(300, window(pad).y);
    }

    @Test
    public void bookmarkAddsThePointToTheFavouritesAndRemovesIt() {
        startPad();
        // The user is in another app, where the pad floats.
        map.pause().stop();
        AppStart.click(R.id.btn_bookmark);
        // The bookmark stores the reported point as a geofence. The write is asynchronous, hence
        // the wait.
        AppStart.settleUntil(() -> DatabaseHelper.hasGeofence(LAT, LNG));
        assertTrue(DatabaseHelper.hasGeofence(LAT, LNG));
        AppStart.settle();
        assertEquals(map.get().getString(R.string.added_to_fav), ShadowToast.getTextOfLatestToast());
        ImageView bookmark = (ImageView) AppStart.shown(R.id.btn_bookmark);
        // The filled icon marks a saved point, and the removal below swaps it for the outline
        // icon.
        assertEquals(R.drawable.fav_main, shadowOf(bookmark.getDrawable()).getCreatedFromResId());

        AppStart.click(R.id.btn_bookmark);
        AppStart.settleUntil(() -> !DatabaseHelper.hasGeofence(LAT, LNG));
        AppStart.settle();
        assertFalse(DatabaseHelper.hasGeofence(LAT, LNG));
        assertEquals(map.get().getString(R.string.removed_from_fav), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.fav_l_main, shadowOf(bookmark.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void closeRemovesThePadAndRestartsTheServiceAtThePoint() {
        startPad();
        AppStart.click(R.id.btn_down);
        AppStart.settleUntil(() -> reported().getLatitude() < LAT);
        // Close is pressed after one step down, so the point the service is restarted at is LAT −
        // STEP, not the starting point.
        AppStart.click(R.id.btn_close);
        AppStart.settle();
        assertNull(pad());
        // Closing the pad asks MockLocationProvider to start again. The test feeds that intent to
        // the same service controller as start id 2.
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MockLocationProvider.class.getName(), restart.getComponent().getClassName());
        service.withIntent(restart).startCommand(0, 2);
        AppStart.settle();
        // After the restart no joystick handle stays in the database, and the reported point keeps
        // the pad's last position.
        assertFalse(DatabaseHelper.hasJoystickHandle());
        assertEquals(LAT - STEP, reported().getLatitude(), 1e-7);
    }

    /**
     * From the start: the map looking at a point, the joystick screen's step joystick with an 11.11 m
     * step at "2x step", back on the map the pad shows and the mock service runs there.
     */
    private JoystickView startPad() {
        // The mock-app choice and the overlay permission must be in place before the joystick
        // button is pressed, or no pad can be shown.
        map = AppStart.toMap();
        AppStart.chooseAsMockApp();
        ShadowSettings.setCanDrawOverlays(true);
        MapLocationFragment fragment = (MapLocationFragment) map.get().getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        fragment.googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(
                new CameraPosition(new LatLng(LAT, LNG), 15f, 0f, 0f)));
        AppStart.click(R.id.btn_joystick);
        // The map opens the joystick screen for a result. The same intent is passed to
        // receiveResult below, which matches the result to that request.
        Intent intent = shadowOf(map.get()).getNextStartedActivityForResult().intent;
        ActivityController<JoystickActivity> screen = Robolectric.buildActivity(JoystickActivity.class, intent).setup();
        ((EditText) screen.get().findViewById(R.id.stepInput)).setText("11.11");
        // The typed step is given time to settle before the spinner changes, so the submit reads
        // both.
        AppStart.settle();
        ((AppCompatSpinner) screen.get().findViewById(R.id.spinner)).setSelection(1);
        AppStart.idle();
        screen.get().findViewById(R.id.v1Submit).performClick();
        AppStart.settleUntil(screen.get()::isFinishing);
        shadowOf(map.get()).receiveResult(intent, shadowOf(screen.get()).getResultCode(),
                shadowOf(screen.get()).getResultIntent());
        screen.pause().stop().destroy();
        // The pad is added as a window only after the map handles the result, hence the wait.
        AppStart.settleUntil(() -> pad() != null);
        service = AppStart.runStartedService();
        // Nothing is reported until the service pushes its first fix, so the point is read only
        // once it exists.
        AppStart.settleUntil(() -> reported() != null);
        assertEquals(LAT, reported().getLatitude(), 1e-7);
        assertEquals(LNG, reported().getLongitude(), 1e-7);
        return pad();
    }

    private static JoystickView pad() {
        // Returns the first window root that is a JoystickView, or null once the pad has been
        // removed.
        for (View root : AppStart.windowRoots()) {
            if (root instanceof JoystickView) return (JoystickView) root;
        }
        return null;
    }

    private static WindowManager.LayoutParams window(View view) {
        // The pad is a window root, so its layout params are the WindowManager ones. They hold the
        // size and the x/y position the tests assert.
        return (WindowManager.LayoutParams) view.getLayoutParams();
    }

    /** What the LocationManager reports (the network provider is the app's default). */
    private static Location reported() {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        // Returns null until the service has set a location, which is why every read follows a
        // wait.
        return manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    }
}
