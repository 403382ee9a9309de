package app.joystick;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.melsarix.toolkit.fake.pro.activity.ApplicationMain;
import com.melsarix.toolkit.fake.pro.mock.Geoloc;
import com.melsarix.toolkit.fake.pro.mock.MockLocationProvider;
import com.melsarix.toolkit.fake.pro.mock.MockLocations;
import com.melsarix.toolkit.pulse.fake.gps.pro.R;

import app.ads.AppExecutors;
import app.ads.ToastThrottle;
import app.alarm.AppSettings;
import app.alarm.MapUtils;
import app.alarm.SettingsPrefs;
import app.db.DatabaseHelper;
import app.favorites.BooleanValueEvent;
import app.favorites.JoystickPreferences;
import app.favorites.MapLocationFragment;
import app.favorites.SelectedIndexEvent;

import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import overlay.OverlayController;

public class JoystickPresenter implements JoystickCallbacks {
    private static final JoystickPresenter INSTANCE = new JoystickPresenter();
    private final AtomicBoolean paused = new AtomicBoolean(false);
    public static double DEFAULT_STEP = 0.0005;
    private MapLocationFragment fragment;
    private Context context;
    private Activity activity;
    private JoystickView joystickView;
    private OverlayController overlayController;
    private Geoloc location;
    private double currentStep = 0.0005;
    private double stepDelta;
    private boolean mocking = false;
    private boolean stopRequested = false;

    private JoystickPresenter() {
    }

    public static JoystickPresenter getInstance() {
        return INSTANCE;
    }

    private boolean checkPaused() {
        if (paused.get()) {
            try {
                if (context != null) {
                    ToastThrottle.showThrottled(context, R.string.joystick_is_paused, Toast.LENGTH_SHORT);
                }
            } catch (Exception ignored) {
            }
            return true;
        }
        return false;
    }

    private static void resetModeFlags() {
        DatabaseHelper.setJoystickId(0);
    }

    private void createJoystickView() {
        if (joystickView == null) {
            joystickView = new JoystickView(context);
            joystickView.setJoyStickController(INSTANCE);
        }
    }

    private void initStep() {
        currentStep = DatabaseHelper.getJoystickStep();
        int index = DatabaseHelper.joystickStepToIndex(String.valueOf(currentStep));
        stepDelta = JoystickPreferences.getStepLength(activity) / 111111.0 * (index + 1);
        AppExecutors.runOnMain(this::createJoystickView);
    }

    private static void resetModeFlagsAsync() {
        DatabaseHelper.setJoystickId(0);
    }

    private void shrinkJoystick(int value) {
        joystickView.setPanelSize(value);
    }

    private void decreasePanelSize() {
        int value = AppSettings.getJoyStickSize() - 25;
        AppSettings.setJoyStickSize(value);
        AppExecutors.runOnMain(() -> shrinkJoystick(value));
    }

    private void growJoystick(int value) {
        joystickView.setPanelSize(value);
    }

    private void increasePanelSize() {
        int value = AppSettings.getJoyStickSize() + 25;
        AppSettings.setJoyStickSize(value);
        AppExecutors.runOnMain(() -> growJoystick(value));
    }

    private void onRemovedFromFavorites() {
        joystickView.setBookmarkIcon(false);
        showToastOnUi(context.getString(R.string.removed_from_fav));
    }

    private void saveCurrentLocation() {
        fragment.setRouteFromMap(location.getLatitude(), location.getLongitude(), true);
    }

    private void onAddedToFavorites() {
        showToastOnUi(context.getString(R.string.added_to_fav));
    }

    private void addBookmark(float zoom) {
        DatabaseHelper.insertGeofence(location.getLatitude(), location.getLongitude(), context.getResources().getConfiguration().locale, "", "", true, zoom, context);
        AppExecutors.runOnMain(this::onAddedToFavorites);
    }

    private void showAddBookmark() {
        joystickView.setBookmarkIcon(true);
        float zoom = 14.0F;

        try {
            String raw = SettingsPrefs.getValue("zoom");
            if (!raw.isEmpty()) {
                zoom = Float.parseFloat(raw);
            }
        } catch (Exception ignored) {
        }

        final float zoomValue = zoom;
        AppExecutors.runInBackground(() -> addBookmark(zoomValue));
    }

    private void toggleBookmark() {
        if (DatabaseHelper.hasGeofence(location.getLatitude(), location.getLongitude())) {
            DatabaseHelper.deleteGeofence(location.getLatitude(), location.getLongitude());
            AppExecutors.runOnMain(this::onRemovedFromFavorites);
        } else if (ApplicationMain.isActivityResumed()) {
            AppExecutors.runOnMain(this::saveCurrentLocation);
        } else {
            AppExecutors.runOnMain(this::showAddBookmark);
        }
    }

    private static void enableMode() {
        DatabaseHelper.setJoystickId(1);
    }

    private static void enableModeFlags() {
        DatabaseHelper.setJoystickId(1);
    }

    private void showToast(String message) {
        try {
            Toast.makeText(fragment.getActivity(), message, Toast.LENGTH_SHORT).show();
        } catch (Exception ignored) {
        }
    }

    private void updateBookmarkIcon(boolean isFavourite) {
        joystickView.setBookmarkIcon(isFavourite);
    }

    private void updateBookmarkState() {
        boolean exists = DatabaseHelper.hasGeofence(location.getLatitude(), location.getLongitude());
        AppExecutors.runOnMain(() -> updateBookmarkIcon(exists));
    }

    private double offsetCoordinate(double value, boolean direction) {
        return direction ? value + stepDelta : value - stepDelta;
    }

    private void moveLongitude(boolean direction) {
        if (checkPaused()) {
            return;
        }
        location = MockLocations.getInstance().getSelectedLocation();
        if (location != null) {
            double prevLat = location.getLatitude();
            if (direction) {
                prevLat += 0.00000005D;
            } else {
                prevLat -= 0.00000005D;
            }
            double oldLng = location.getLongitude();
            location.setLongitude(offsetCoordinate(location.getLongitude(), direction));
            float bearing = (float) MapUtils.computeBearing(prevLat, oldLng, location.getLatitude(), location.getLongitude());
            applyLocation(bearing);
        }
    }

    private void moveLatitude(boolean direction) {
        if (checkPaused()) {
            return;
        }
        location = MockLocations.getInstance().getSelectedLocation();
        if (location != null) {
            double prevLat = location.getLatitude();
            double oldLng = location.getLongitude();
            if (direction) {
                oldLng += 0.00000005D;
            } else {
                oldLng -= 0.00000005D;
            }
            location.setLatitude(offsetCoordinate(location.getLatitude(), direction));
            float bearing = (float) MapUtils.computeBearing(prevLat, oldLng, location.getLatitude(), location.getLongitude());
            applyLocation(bearing);
        }
    }

    private void handleBookmarkClick() {
        if (checkPaused()) {
            return;
        }
        DatabaseHelper.getInstance(context);

        try {
            if (MapUtils.isMockLocationServiceRunning(activity)) {
                AppExecutors.runInBackground(this::toggleBookmark);
            }
        } catch (Exception ignored) {
        }

        try {
            fragment.updateLocation(location.getLatitude(), location.getLongitude());
        } catch (Exception ignored) {
        }
    }

    private synchronized void showJoystickView() {
        AppExecutors.runInBackground(JoystickPresenter::enableModeFlags);
        if (!joystickView.isAttached()) {
            joystickView.show();
        }
    }

    private void showToastOnUi(String text) {
        try {
            if (fragment != null && fragment.getActivity() != null) {
                fragment.getActivity().runOnUiThread(() -> showToast(text));
            }
        } catch (Exception ignored) {
        }
    }

    private void applyLocation(float bearing) {
        MockLocations.getInstance().setCoordinates(
                location.getLatitude(),
                location.getLongitude()
        );
        MockLocations.getInstance().getSelectedLocation().setHeading(bearing);
        MockLocations.getInstance().setProviderName(null);
        AppSettings.setLocation(location.getLatitude(), location.getLongitude());
        try {
            fragment.onLocationSelected(location);
        } catch (Exception ignored) {
        }
        try {
            DatabaseHelper.getInstance(context);
            AppExecutors.runInBackground(this::updateBookmarkState);
        } catch (Exception ignored) {
        }
    }

    public void pauseJoystick() {
        if (joystickView != null && joystickView.isAttached()) {
            joystickView.hide();
        }
        stopRequested = true;
        EventBus.getDefault().post(new SelectedIndexEvent(1));
    }

    public void detachListener() {
        if (joystickView != null && joystickView.isAttached()) {
            joystickView.hide();
        }
        EventBus.getDefault().unregister(this);
    }

    public void stopJoystick() {
        if (overlayController != null) {
            try {
                overlayController.hide();
            } catch (Exception ignored) {
            }
            overlayController = null;
        }
        AppExecutors.runInBackground(JoystickPresenter::resetModeFlags);
        EventBus.getDefault().post(new SelectedIndexEvent(2));
    }

    public void attach(Context context, MapLocationFragment fragment, Activity activity) {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        SettingsPrefs.init(activity);
        DatabaseHelper.getInstance(context);
        this.context = context;
        this.activity = activity;
        this.fragment = fragment;
        AppExecutors.runInBackground(this::initStep);
    }

    public boolean hasOverlay() {
        return overlayController != null;
    }

    public boolean isJoystickVisible() {
        return joystickView != null && joystickView.isAttached();
    }

    @Override
    public void moveLeft() {
        moveLongitude(false);
    }

    @Override
    public void onBookmarkLongClick() {

    }

    @Override
    public void closeJoystick() {
        try {
            JoystickPresenter.getInstance().suspendJoystick();
            AppExecutors.runInBackground(JoystickPresenter::resetModeFlagsAsync);
            if (MapUtils.isMockLocationServiceRunning(activity)) {
                activity.startService(new Intent(context, MockLocationProvider.class));
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void moveDown() {
        moveLatitude(false);
    }

    @Override
    public void moveUp() {
        moveLatitude(true);
    }

    @Override
    public void moveRight() {
        moveLongitude(true);
    }

    @Override
    public void enlargePanel() {
        AppExecutors.runInBackground(this::increasePanelSize);
    }

    @Override
    public void shrinkPanel() {
        AppExecutors.runInBackground(this::decreasePanelSize);
    }

    public void setStep(double step) {
        currentStep = step;
        // Before attach there is no activity; attach's initStep then reads the stored step.
        if (activity != null) {
            stepDelta = JoystickPreferences.getStepLength(activity) / 111111.0 * (DatabaseHelper.joystickStepToIndex(String.valueOf(step)) + 1);
        }
    }

    @Override
    public void onBookmarkClick() {
        handleBookmarkClick();
    }

    public void setOverlay(OverlayController overlay) {
        overlayController = overlay;
        AppExecutors.runInBackground(JoystickPresenter::enableMode);
    }

    public void setLocationFromLatLng(LatLng loc) {
        if (loc == null) {
            loc = new LatLng(0, 0);
        }
        MockLocations.getInstance().setMocked(false);
        location = new Geoloc(loc.latitude, loc.longitude);
        showJoystickView();
        stopRequested = true;
        applyLocation(location.getHeading());
    }

    public void suspendJoystick() {
        pauseJoystick();
    }

    /**
     * Shows the D-pad again (with the joystick flag set) when show is true; false hides it.
     */
    public void setJoystickShown(boolean show) {
        if (show) {
            showJoystickView();
        } else if (joystickView != null && joystickView.isAttached()) {
            joystickView.hide();
        }
    }

    public void setBookmarkIcon(boolean isFavourite) {
        try {
            joystickView.setBookmarkIcon(isFavourite);
        } catch (Exception ignored) {
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBroadcastPauseResumeState(BooleanValueEvent event) {
        paused.set(event.value);
    }

    public void setMockLocation(Geoloc loc) {
        if (location == null) {
            location = loc;
            MockLocations.getInstance().replaceLocation(loc);
        } else {
            location = MockLocations.getInstance().getSelectedLocation();
        }
        location.setLatitude(loc.getLatitude());
        location.setLongitude(loc.getLongitude());
        MockLocations.getInstance().replaceLocation(loc);
        MockLocations.getInstance().setProviderName(null);
        AppSettings.setLocation(location.getLatitude(), location.getLongitude());
        try {
            fragment.onLocationSelectedOnUi(location);
        } catch (Exception ignored) {
        }
    }
}
