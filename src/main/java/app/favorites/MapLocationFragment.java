/*
 * Runs the main map screen: it places a pin, starts and stops location mocking through
 * MockLocationProvider, requests and draws routes, drives a joystick overlay, saves favorite and
 * history thumbnails from map snapshots, and manages a search bar backed by a stored history
 * string. Click listeners and EventBus subscribers make up most of the control flow; the bus is
 * registered at the end of onCreateView and unregistered in onDestroyView. Anything that touches
 * the map waits for MapReadyCallback, which assigns googleMap. The static lastLatLng is the shared
 * focus point that start, joystick, pin and history code read and rewrite, while routeInProgress
 * and routePoints carry a fetched route from its callback to the start button. The MockLocations
 * singleton holds the mocked points, selection, zoom and route mode that the service and this
 * screen both read.
 */
package app.favorites;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.internal.MDButton;
import com.appolica.interactiveinfowindow.InfoWindow;
import com.appolica.interactiveinfowindow.InfoWindowManager;
import com.appolica.interactiveinfowindow.fragment.MapInfoWindowFragment;
import com.arlib.floatingsearchview.FloatingSearchView;
import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion;
import com.arlib.floatingsearchview.util.view.SearchInputView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.slider.Slider;
import com.melsarix.toolkit.fake.pro.activity.AddFavoriteActivity;
import com.melsarix.toolkit.fake.pro.activity.ApplicationMain;
import com.melsarix.toolkit.fake.pro.activity.BaseExampleFragment;
import com.melsarix.toolkit.fake.pro.activity.JoystickActivity;
import com.melsarix.toolkit.fake.pro.activity.MainActivity;
import com.melsarix.toolkit.fake.pro.activity.MarkerFactory;
import com.melsarix.toolkit.fake.pro.activity.ShareLocationActivity;
import com.melsarix.toolkit.fake.pro.database.UserPreferenceEntity;
import com.melsarix.toolkit.fake.pro.directions.DirectionsHttpV2;
import com.melsarix.toolkit.fake.pro.fragments.CallFragment;
import com.melsarix.toolkit.fake.pro.fragments.MapWrapperLayout;
import com.melsarix.toolkit.fake.pro.mock.Geoloc;
import com.melsarix.toolkit.fake.pro.mock.MockLocationProvider;
import com.melsarix.toolkit.fake.pro.mock.MockLocations;
import com.melsarix.toolkit.fake.pro.placesearch.SearchSuggestionsPlaces;
import com.melsarix.toolkit.pulse.fake.gps.pro.R;
import com.solraNia.DrawableCache;

import events.JoystickHistoryEvents;

import install.CoachMarks;

import app.ui.CustomDialog;
import app.ui.ViewUtils;

import app.db.DatabaseHelper;

import app.route.RouteDatabase;
import app.route.RouteRecord;

import navigation.NavPolylineRenderer;

import overlay.OverlayController;
import overlay.TouchCallback;

import app.joystick.JoystickPresenter;

import app.ads.AdManager;
import app.ads.AdsHelper;
import app.ads.AppContextHolder;
import app.ads.AppExecutors;
import app.ads.BitmapCache;
import app.ads.NotificationPermissionHelper;
import app.ads.ToastThrottle;
import app.ads.ToastWrapper;

import app.alarm.AppSettings;
import app.alarm.BannerBottomSheetDialog;
import app.alarm.LocationSearch;
import app.alarm.MapUtils;
import app.alarm.RewardedAdManager;
import app.alarm.SettingsPrefs;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The GoogleApiClient, LocationListener and info-window callbacks this class implements are all
 * empty here; the real work starts from view listeners, EventBus subscribers and the inner
 * map-ready callback.
 */
public class MapLocationFragment extends BaseExampleFragment implements InfoWindowManager.WindowShowListener, LocationListener,
        GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks {
    /**
     * Last position the map or the mock focused on, shared by all instances. Several paths fall
     * back to AppSettings.getLatLng() when it is null, and showSelectedMarker always places
     * the pin here.
     */
    public static LatLng lastLatLng;
    /**
     * Cleared in onPause and set again at the very end of onResume; takeSnapshotIfForeground only
     * snapshots the map while it is true.
     */
    public static boolean appInForeground = true;
    public static String pendingLabel;
    /**
     * Static, so every instance shares it: createLocationRequest builds it for one high-accuracy
     * fix with a 1000 ms interval and a 1200 ms fastest interval.
     */
    private static LocationRequest locationRequest;
    /**
     * Built around locationRequest with setAlwaysShow(true) the first time connectGoogleApiClient
     * runs for an instance whose client is still null, then reused by each later call.
     */
    private static LocationSettingsRequest.Builder settingsRequestBuilder;
    /**
     * True only between showSelectedMarker adding the pin and the next clearMap; setRouteFromMap
     * hides selectedMarker for its snapshot only when this is set.
     */
    private static boolean markerShown;
    public static String encodedUrlPart = "aHR0cHM6Ly9ub21pbmF0aW0ub3B";
    /**
     * The red pin that info windows attach to; showSelectedMarker, onMarkSearchLocation,
     * onMapReady and MarkerSelectedEvent each replace it, and showInfoWindow needs it to be
     * non-null.
     */
    public Marker selectedMarker;
    /**
     * Set once a route callback has drawn a route; while true, the start button opens the route
     * dialog instead of starting or stopping the mock. Cancel, start, error, stop and startMocking
     * clear it.
     */
    private boolean routeInProgress;
    /**
     * Raw list of LatLng whose first element is the route start; set by the route callbacks, or
     * rebuilt in onMapReady from the mocked locations when the service is already running.
     */
    private List routePoints;
    /**
     * Only startRouting sets this, to true; updateCamera does nothing until then.
     */
    private boolean isRouting;
    private Slider speedSlider;
    private MaterialButton saveBtn;
    /**
     * Draws the current route polyline; stopping cleans it up, RestartNavigationEvent resets it
     * and MarkerData events move its progress along.
     */
    private NavPolylineRenderer navRenderer;
    private View rootView;
    /**
     * Loaded in onResume unless CallFragment.running is set, and applied by onMapReady when no
     * mocked route is being restored.
     */
    private CameraPosition savedCameraPosition;
    private MainActivity mainActivity;
    /**
     * Vertical pixel offset for every info window, taken from the _58sdp dimension in
     * onCreateView.
     */
    private int infoWindowOffsetY;
    /**
     * The record delivered with the last fetched route; onRouteDialogStart saves it on a
     * background thread before routing starts.
     */
    private RouteRecord routeDetails;
    /**
     * With routeSpeed and routeSpeedUnit below, written by findRoute or findMultiStopRoute just
     * before a request and read only by the fetch methods.
     */
    private boolean routeFromHistory;
    private String routeSpeed;
    private int routeSpeedUnit;
    /**
     * The joystick's current longitude and latitude in degrees; onDragUpdate advances both and
     * copies them into mockModeCurrentLatLngGeoLoc.
     */
    private double joystickLongitude;
    private double joystickLatitude;
    /**
     * The single Geoloc object the joystick mutates in place and hands both to MockLocations on
     * drag start and to JoystickPresenter on every drag update.
     */
    private Geoloc mockModeCurrentLatLngGeoLoc;
    private TextView mockModeLocationNameTextView;
    private View mockModeLocationNameLayout;
    /**
     * Obtained from the MapInfoWindowFragment in setupMap; currentInfoWindowItem below is the last
     * window shown so that hideInfoWindow can close it.
     */
    private InfoWindowManager infoWindowManager;
    private InfoWindow currentInfoWindowItem;
    /**
     * Null until MapReadyCallback.onMapReady assigns it; some methods check for null first, while
     * others such as followCameraPosition and applyMapSettings assume it is set.
     */
    public GoogleMap googleMap;
    /**
     * Set after the user picks an item in the favorite choice dialog so that the re-entry into
     * setRouteFromMap skips the dialog; that second pass resets it to false.
     */
    private boolean favoriteDialogShown;
    public FloatingSearchView searchView;
    private FloatingActionButton updateSpeedFab;
    public View joystickBtn;
    public View pauseBtn;
    public View speedSliderLayout;
    public View startBtn;
    public View speedValueLayout;
    public View closeSpeedBtn;
    private AppCompatImageView pauseIcon;
    private AppCompatImageView startIcon;
    public TextView tvPlay;
    public TextView tvPauseResume;
    public TextView tvStatus;
    public TextView speedValueText;
    public TextView speedUnitText;
    /**
     * Assigned from mainActivity in onCreateView and passed to LocationSearch and used for the
     * marker title string.
     */
    private Context context;
    public GoogleApiClient googleApiClient;
    /**
     * updateCamera zooms to the first location only while this is true and then clears it;
     * startRouting clears it too because it animates the camera itself.
     */
    private boolean firstLocationUpdate = true;
    /**
     * Counts how many times onLocationUpdate re-posted itself while googleMap was still null;
     * values 0 through 4 allow a retry, so at most five retries 100 ms apart happen before the
     * event is handled anyway.
     */
    private int locationUpdateRetry = 0;
    /**
     * Volatile gate for the follow-camera loop: startRouting sets it, while a user camera gesture,
     * the stop branch, ToggleEvent and an inactive mock clear it, which ends the loop at its next
     * tick.
     */
    private volatile boolean fragmentRunning = true;
    /**
     * Bound to the main looper, so followCameraRunnable and its camera calls run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    // Keeps the camera on the mocked position once per second while following is on
    private final Runnable followCameraRunnable = new Runnable() {
        @Override
        public void run() {
            if (fragmentRunning) {
                followCameraPosition();
                // Re-posting itself is what makes this a loop, which is why startRouting removes
                // any pending copy before posting so that two loops never run at once.
                handler.postDelayed(this, 1000L);
            }
        }
    };
    /**
     * Set to 1e-07 in the constructor; the joystick drag code multiplies the speed by the same
     * literal rather than reading this field.
     */
    private final double mockModeSpeedStep;
    /**
     * Temporary pin added at the favorite's coordinates just for the snapshot in setRouteFromMap
     * and removed as soon as the snapshot arrives.
     */
    private Marker tempMarker;

    public MapLocationFragment() {
        mockModeSpeedStep = 1e-07;
        tempMarker = null;
    }

    /**
     * Called on a background thread by applyUserPreferences: the preference row is read there, and
     * only the map changes are posted to the main thread, where GoogleMap calls must run.
     */
    private void loadMapSettings() {
        UserPreferenceEntity entity = DatabaseHelper.getUserPreferences();
        AppExecutors.runOnMain(() -> applyMapSettings(entity));
    }

    private void onRouteStartChipChanged(ChipGroup group, int checkedId) {
        // radio2 maps to 1, radio3 to 2, and radio1 or any other id to 0, the same values
        // showRouteDialog uses to pre-check the chips.
        int value = checkedId == R.id.radio2 ? 1 : checkedId == R.id.radio3 ? 2 : 0;
        RouteStartSettings.setRouteStart(mainActivity, value);
    }

    private void takeSnapshot(GoogleMap.SnapshotReadyCallback callback) {
        // Posting to the main thread lets this be called from any thread while the snapshot itself
        // is taken on the UI thread.
        AppExecutors.runOnMain(() -> takeSnapshotIfForeground(callback));
    }

    private static void dismissRouteDialog(BannerBottomSheetDialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * Loads a fetched route into the shared MockLocations singleton and starts the service in
     * route mode. The singleton is reset and emptied first so stale points cannot come before the
     * new ones; then each LatLng becomes a Geoloc in order, and the service gets the ROUTE_START
     * action. Any exception ends the method quietly, leaving whatever state was already set.
     */
    private void startRouting(List list) {
        try {
            fragmentRunning = true;
            firstLocationUpdate = false;
            MockLocations.getInstance().reset();
            MockLocations.getInstance().getLocations().clear();
            MockLocations.getInstance().setSelectedLocation(null);
            MockLocations.getInstance().activate();
            // Unchecked cast: every element must be a LatLng, as the route callbacks deliver.
            for (LatLng latLng : (List<LatLng>) list) {
                Geoloc geoloc = new Geoloc(latLng.latitude, latLng.longitude);
                MockLocations.getInstance().getLocations().add(geoloc);
            }
            AppSettings.setActive(true);
            // The button views exist only after onCreateView, so the icon swap is skipped if this
            // runs before that.
            if (startBtn != null) {
                startIcon.setImageDrawable(DrawableCache.getDrawable(mainActivity, R.drawable.stop));
                ViewUtils.enableRecursively(pauseBtn);
            }
            if (updateSpeedFab != null) {
                // The speed FAB is shown 280 ms later, and its own method then plays the bounce
                // and the one-time coach mark.
                AppExecutors.runDelayedOnMain(() -> showUpdateSpeedFab(), 280L);
            }
            Intent intent = new Intent(mainActivity, MockLocationProvider.class);
            intent.setAction("com.melsarix.toolkit.fake.pro.mock.ROUTE_START");
            mainActivity.startService(intent);
            isRouting = true;
            // The first point becomes both the shared focus and the camera target; an empty list
            // would throw here, but both route callbacks return early on an empty list.
            LatLng start = lastLatLng = (LatLng) list.get(0);
            float zoom = googleMap.getCameraPosition().zoom;
            // Keeps the follow view close in: a camera at zoom 11 is raised to 14, while one at 16
            // stays at 16.
            if (zoom < 14.0F) {
                zoom = 14.0F;
            }
            // Stores the zoom in the singleton so that onMapReady can restore the same zoom when
            // the screen is rebuilt mid-route.
            MockLocations.getInstance().setZoom(zoom);
            CameraPosition position = new CameraPosition.Builder().target(start).zoom(zoom).build();
            // The follow loop starts whether the animation finishes or the user interrupts it, so
            // the camera tracks the mock either way.
            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(position), new GoogleMap.CancelableCallback() {
                @Override
                public void onCancel() {
                    handler.removeCallbacks(followCameraRunnable);
                    handler.post(followCameraRunnable);
                }

                @Override
                public void onFinish() {
                    try {
                        handler.removeCallbacks(followCameraRunnable);
                        handler.post(followCameraRunnable);
                    } catch (Exception ignored) {
                    }
                }
            });
        } catch (Exception ignored) {
        }
    }

    private void onRouteDialogCancel(BannerBottomSheetDialog dialog, View view) {
        // Posting ToggleEvent(false) reaches onStopMockLocation here, which cleans up the renderer
        // and hides the speed controls before the map is cleared.
        routeInProgress = false;
        dialog.dismiss();
        EventBus.getDefault().post(new ToggleEvent(false));
        clearMap();
    }

    private void startMockService() {
        // Plain start with no action, unlike the ROUTE_START intent in startRouting.
        mainActivity.startService(new Intent(mainActivity, MockLocationProvider.class));
    }

    private void saveRoute() {
        // Runs on a background thread from onRouteDialogStart and passes the current locale along
        // with the record.
        RouteDatabase.saveRouteAsync(routeDetails, getResources().getConfiguration().locale, mainActivity);
    }

    /**
     * Starts free movement with the on-screen joystick, from lastLatLng or the stored position
     * when it is null. The overlay's callbacks move mockModeCurrentLatLngGeoLoc, which is
     * registered with JoystickPresenter and MockLocations, and the service is then started.
     */
    private void startJoystick() {
        if (!MapUtils.isMockLocationAllowed(mainActivity)) {
            MapUtils.showInstructions(mainActivity);
            return;
        }
        if (MapLocationFragment.lastLatLng == null) {
            MapLocationFragment.lastLatLng = AppSettings.getLatLng();
        }
        LatLng start = MapLocationFragment.lastLatLng;
        double longitude = joystickLongitude = start.longitude;
        double latitude = joystickLatitude = start.latitude;
        mockModeCurrentLatLngGeoLoc = new Geoloc(latitude, longitude);
        MockLocations.getInstance().reset();
        AppSettings.setActive(true);
        startIcon.setImageDrawable(DrawableCache.getDrawable(mainActivity, R.drawable.stop));
        ViewUtils.enableRecursively(pauseBtn);
        // Read once when the overlay is built; the drag callback below keeps this value, so a
        // later change of the setting does not affect an overlay already shown.
        int speed = AppSettings.getJoystickSpeed();
        OverlayController controller = new OverlayController(mainActivity, new TouchCallback() {
            @Override
            public void onDragStart() {
                // MapToggleEvent(false) reaches onHideInfoWindow, closing the info window without
                // animation while the user drags.
                EventBus.getDefault().post(new MapToggleEvent(false));
                MockLocations.getInstance().replaceLocation(mockModeCurrentLatLngGeoLoc);
            }

            @Override
            public void onRelease(boolean paused) {
                if (paused) {
                    return;
                }
                MapLocationFragment.lastLatLng = new LatLng(mockModeCurrentLatLngGeoLoc.getLatitude(),
                        mockModeCurrentLatLngGeoLoc.getLongitude());
                try {
                    if (ApplicationMain.isActivityResumed()) {
                        AppExecutors.runInBackground(() -> {
                            boolean show = DatabaseHelper.shouldShowInfoWindow();
                            AppExecutors.runOnMain(() -> EventBus.getDefault().post(new VisibilityEvent(show)));
                        });
                    }
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onDragUpdate(int x, int y, int angle, boolean paused) {
                if (paused) {
                    try {
                        ToastWrapper.makeToastRes(AppContextHolder.getContext(), R.string.joystick_is_paused, Toast.LENGTH_SHORT).show();
                    } catch (Exception ignored) {
                    }
                    return;
                }
                // Step in degrees per drag update, for example a speed of 10 gives 1e-06. The
                // angle is negated before conversion, so angle 0 moves east (longitude grows by
                // the step) and angle 90 gives sin(-π/2) = -1, so latitude drops by the step.
                double step = speed * 1e-07;
                double radians = Math.toRadians((float) -angle);
                double oldLatitude = joystickLatitude;
                double oldLongitude = joystickLongitude;
                joystickLongitude = Math.cos(radians) * step + joystickLongitude;
                joystickLatitude = Math.sin(radians) * step + joystickLatitude;
                mockModeCurrentLatLngGeoLoc.setLatitude(joystickLatitude);
                mockModeCurrentLatLngGeoLoc.setLongitude(joystickLongitude);
                // The heading is the bearing from the previous point to the new one, so the mocked
                // location faces the direction of travel.
                float bearing = (float) MapUtils.computeBearing(oldLatitude, oldLongitude, joystickLatitude,
                        joystickLongitude);
                mockModeCurrentLatLngGeoLoc.setHeading(bearing);
                try {
                    JoystickPresenter.getInstance().setMockLocation(mockModeCurrentLatLngGeoLoc);
                } catch (Exception ignored) {
                }
            }
        });
        JoystickPresenter.getInstance().attach(mainActivity.getBaseContext(), this, mainActivity);
        JoystickPresenter.getInstance().setOverlay(controller);
        controller.show();
        JoystickPresenter.getInstance().setMockLocation(mockModeCurrentLatLngGeoLoc);
        startMockService();
    }

    /**
     * Starting from the route dialog first stops any joystick (pause, then stop, each failure
     * ignored) so the two modes never drive the mock together, saves the route record off the main
     * thread, then hands routePoints to startRouting.
     */
    private void onRouteDialogStart(BannerBottomSheetDialog dialog, View view) {
        routeInProgress = false;
        dialog.dismiss();
        try {
            if (JoystickPresenter.getInstance().isJoystickVisible()) {
                try {
                    JoystickPresenter.getInstance().pauseJoystick();
                } catch (Exception ignored) {
                }
            }
            if (JoystickPresenter.getInstance().hasOverlay()) {
                JoystickPresenter.getInstance().stopJoystick();
            }
        } catch (Exception ignored) {
        }
        if (routeDetails != null) {
            AppExecutors.runInBackground(() -> saveRoute());
        }
        startRouting(routePoints);
        NotificationPermissionHelper.requestNotificationPermission(mainActivity, mainActivity);
        EventBus.getDefault().post(new ShowRatingEvent());
    }

    private void togglePause() {
        // The handler for this event is elsewhere; this screen only updates its pause icon later
        // through BooleanValueEvent.
        EventBus.getDefault().post(new DualFlagEvent(true));
    }

    private void onSpeedChanged(Slider slider, float value, boolean fromUser) {
        // The cast truncates, so a slider value of 37.6 shows as "37".
        speedValueText.setText(String.valueOf((int) value));
    }

    private void onUpdateSpeedFabClick(View view) {
        toggleSpeedSlider();
    }

    private void enablePauseButton() {
        ViewUtils.enableRecursively(pauseBtn);
    }

    /**
     * Either starts mocking at the current focus or stops everything, depending on whether the
     * mock is active or the service is running. Before that, mock permission, location permission
     * and a ready map are required, and a pending route opens the route dialog instead.
     */
    private void onStartClick(View view) {
        if (!MapUtils.isMockLocationAllowed(mainActivity)) {
            MapUtils.showInstructions(mainActivity);
            return;
        }
        if (!checkLocationPermission()) {
            return;
        }
        if (googleMap == null) {
            return;
        }
        if (routeInProgress) {
            showRouteDialog();
            return;
        }
        if (!AppSettings.isActive() && !MapUtils.isMockLocationServiceRunning(mainActivity)) {
            // On some prompt cycles, when a rewarded ad is available, the remove-ads dialog is
            // shown and this tap starts nothing.
            if (AppSettings.shouldShowPromptCycle(mainActivity) && AdsHelper.isRewardedAdAvailable(mainActivity)) {
                showRemoveAdsDialog();
                return;
            }
            MockLocations.getInstance().reset();
            // The focus point becomes the single mocked coordinate; without a focus, the stored
            // location is used and also becomes the focus.
            if (MapLocationFragment.lastLatLng != null) {
                MockLocations mockLocations = MockLocations.getInstance();
                LatLng current = MapLocationFragment.lastLatLng;
                mockLocations.setCoordinates(current.latitude, current.longitude);
                MockLocations.getInstance().setSelectedLocation(null);
            } else {
                Location location = AppSettings.getLocation();
                MapLocationFragment.lastLatLng = new LatLng(location.getLatitude(), location.getLongitude());
                MockLocations.getInstance().setCoordinates(location.getLatitude(), location.getLongitude());
                MockLocations.getInstance().setSelectedLocation(null);
            }
            View nameView = mockModeLocationNameTextView;
            if (nameView != null) {
                nameView.setVisibility(View.GONE);
            }
            View nameLayout = mockModeLocationNameLayout;
            if (nameLayout != null) {
                nameLayout.setVisibility(View.VISIBLE);
            }
            AppSettings.setActive(true);
            this.startIcon.setImageDrawable(DrawableCache.getDrawable(mainActivity, R.drawable.stop));
            startMockService();
            AppExecutors.runDelayedOnMain(() -> enablePauseButton(), 100L);
            new AppSettings(mainActivity);
            if (AppSettings.isHistoryEnabled()) {
                showSelectedMarker(false);
                // History key: latitude and longitude are each rounded half-up to six decimals and
                // joined with no separator, e.g. 10.1234567 and 20.7654321 give
                // "10.12345720.765432".
                BigDecimal decimal = BigDecimal.valueOf(MapLocationFragment.lastLatLng.latitude);
                RoundingMode mode = RoundingMode.HALF_UP;
                String key = "" + decimal.setScale(6, mode).doubleValue()
                        + BigDecimal.valueOf(MapLocationFragment.lastLatLng.longitude).setScale(6, mode).doubleValue();
                LatLng current = MapLocationFragment.lastLatLng;
                // The same key goes to the history row and to saveLocationThumbnail, so the
                // thumbnail path can be attached to that row later.
                DatabaseHelper.addHistory(current.latitude, current.longitude,
                        mainActivity.getResources().getConfiguration().locale, key,
                        googleMap.getCameraPosition().zoom, mainActivity);
                saveLocationThumbnail(key);
            } else {
                // Without history the pin is shown with its info window at once; with history, the
                // window appears only after the thumbnail snapshot, so the snapshot shows the bare
                // pin.
                showSelectedMarker(true);
            }
            EventBus.getDefault().post(new ShowRatingEvent());
            MainActivity activity = mainActivity;
            NotificationPermissionHelper.requestNotificationPermission(activity, activity);
            AdManager.getOrCreate(mainActivity).showEveryNth(mainActivity);
        } else {
            // Stop branch: flags are cleared first so the follow loop and the route dialog stop,
            // then the mock, joystick and route drawing are torn down and ToggleEvent(false) tells
            // the rest of the screen.
            routeInProgress = false;
            fragmentRunning = false;
            MockLocations.getInstance().requestStop();
            MockLocations.getInstance().clearState();
            this.startIcon.setImageDrawable(DrawableCache.getDrawable(mainActivity, R.drawable.play));
            ViewUtils.disableRecursively(pauseBtn);
            try {
                JoystickPresenter.getInstance().pauseJoystick();
            } catch (Exception ignored) {
            }
            try {
                JoystickPresenter.getInstance().stopJoystick();
            } catch (Exception ignored) {
            }
            NavPolylineRenderer renderer = navRenderer;
            if (renderer != null) {
                renderer.cleanup();
            }
            EventBus.getDefault().post(new ToggleEvent(false));
            try {
                ((NotificationManager) mainActivity.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(42);
            } catch (Exception ignored) {
            }
            AppSettings.setActive(false);
            try {
                clearMap();
                markerShown = false;
            } catch (Exception ignored) {
            }
            // The map centre becomes the new focus, so the next start mocks wherever the user is
            // now looking.
            MapLocationFragment.lastLatLng = googleMap.getCameraPosition().target;
        }
    }

    /**
     * Opens JoystickActivity with request code 307, but only when no route is being mocked,
     * because the joystick and routing share the same MockLocations state.
     */
    private void onJoystickClick(View view) {
        if (!MapUtils.isMockLocationAllowed(mainActivity)) {
            MapUtils.showInstructions(mainActivity);
            return;
        }
        if (!checkLocationPermission()) {
            return;
        }
        if (MockLocations.getInstance().isMocked()) {
            Toast.makeText(mainActivity, getString(R.string.joystick_in_routing_mode_error), Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(mainActivity, JoystickActivity.class);
        mainActivity.startActivityForResult(intent, 307);
        mainActivity.overridePendingTransition(R.anim.activity_slide_in, R.anim.activity_slide_nothing);
    }

    private void followCameraPosition() {
        // lastLatLng is refreshed by onLocationUpdate, so each tick re-centres on the latest
        // mocked point while keeping the user's current zoom.
        CameraPosition position = new CameraPosition.Builder().target(lastLatLng)
                .zoom(googleMap.getCameraPosition().zoom).build();
        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(position));
    }

    private void onSaveClick(View view) {
        // -1, -1 is the sentinel that setRouteFromMap reads as "use the map centre".
        setRouteFromMap(-1.0, -1.0, false);
    }

    private void updateCamera(LatLng latLng, int selectedIndex) {
        // Locks on an interned string literal, so this shares one lock with every other block that
        // synchronizes on the same literal, such as the suggestion removal in setupSearchView.
        synchronized ("sam_lee") {
            try {
                if (isRouting) {
                    if (firstLocationUpdate) {
                        firstLocationUpdate = false;
                        // Same zoom floor of 14 as startRouting, applied only to the first update
                        // after routing begins.
                        float zoom = googleMap.getCameraPosition().zoom;
                        if (zoom < 14.0F) {
                            zoom = 14.0F;
                        }
                        MockLocations.getInstance().setZoom(zoom);
                        CameraPosition position = new CameraPosition.Builder().target(latLng).zoom(zoom).build();
                        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(position));
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }

    private void onPauseClick(View view) {
        togglePause();
    }

    private void onCloseSpeedClick(View view) {
        ViewUtils.fadeOutInvisible(speedSliderLayout);
    }

    private void captureJoystickThumbnail(JoystickHistoryEvents.HistoryThumbnailEvent event) {
        saveLocationThumbnail(event.key);
    }

    /**
     * Runs on a background thread; a snapshot is scheduled 200 ms later on the main thread only
     * when the key is non-null and the database has no thumbnail path for it yet.
     */
    private void handleJoystickHistoryThumbnail(JoystickHistoryEvents.HistoryThumbnailEvent event) {
        try {
            String key = event.key;
            if (key != null && DatabaseHelper.getThumbnailPath(key) == null) {
                AppExecutors.runDelayedOnMain(() -> captureJoystickThumbnail(event), 200L);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Multi-stop variant of fetchRoute: on success setReady(true) marks the route as multi-point,
     * which later hides the start marker, draws numbered waypoint markers and picks the
     * multi-point speed settings.
     */
    private void fetchMultiStopRoute(String waypoints, boolean loop, String routeId) {
        DirectionsHttpV2.requestMultiPointRoute(mainActivity, waypoints, routeFromHistory, routeSpeed, routeSpeedUnit,
                routeId, new DirectionsHttpV2.RouteCallback() {
            @Override
            public void onRouteReady(List list, LatLng start, LatLng end, byte[] data, RouteRecord record,
                    List stops) {
                if (list.isEmpty()) {
                    return;
                }
                MockLocations.getInstance().setReady(true);
                MockLocations.getInstance().setWaypoints(stops);
                routeDetails = record;
                routePoints = list;
                routeInProgress = true;
                // The service's static index goes back to 0 so the new route is followed from its
                // first point.
                MockLocationProvider.currentIndex = 0;
                drawRoute(loop, true);
                drawWaypointMarkers();
            }

            @Override
            public void onError() {
                routeInProgress = false;
                // A failed request turns the mock off in the singleton so that nothing is left
                // half-started.
                MockLocations.getInstance().deactivate();
                try {
                    Toast.makeText(mainActivity, getString(R.string.no_route_found), Toast.LENGTH_SHORT).show();
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onStart() {
                // Runs when the request begins, removing the previous route drawing before the new
                // one arrives.
                clearRoute();
            }
        });
    }

    private void showRatingDialog() {
        try {
            // Threshold 4 is handed to the rating dialog builder; exceptions such as a missing
            // activity are swallowed.
            CustomDialog dialog = new CustomDialog.Builder(mainActivity).setThreshold(4).build();
            dialog.setCancelable(false);
            dialog.show();
        } catch (Exception ignored) {
        }
    }

    /**
     * GoogleMap.clear removes every marker and polyline, including selectedMarker, and the info
     * window is closed as well; callers reset markerShown themselves.
     */
    private void clearMap() {
        GoogleMap map = googleMap;
        if (map != null) {
            map.clear();
        }
        hideInfoWindow(false);
    }

    private void hideInfoWindow(boolean animated) {
        try {
            InfoWindowManager manager = this.infoWindowManager;
            if (manager != null) {
                InfoWindow item = this.currentInfoWindowItem;
                if (item != null) {
                    manager.hide(item, animated);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Requests a single origin-to-destination route with the stored from-history flag, speed and
     * speed unit. On success the route is drawn, and routeInProgress makes the next start tap open the route
     * dialog.
     */
    private void fetchRoute(String origin, String destination, boolean loop, boolean sourceIsLatLng,
            boolean destinationIsLatLng, boolean flyMode) {
        DirectionsHttpV2.requestRoute(mainActivity, origin, destination, sourceIsLatLng, destinationIsLatLng, routeFromHistory,
                routeSpeed, routeSpeedUnit, flyMode, new DirectionsHttpV2.RouteCallback() {
            @Override
            public void onRouteReady(List list, LatLng start, LatLng end, byte[] data, RouteRecord record,
                    List stops) {
                if (list.isEmpty()) {
                    return;
                }
                // setReady(false) marks a single route: drawRoute then adds the start marker, and
                // speed settings use the single-route values.
                MockLocations.getInstance().setReady(false);
                MockLocations.getInstance().setWaypoints(null);
                routeDetails = record;
                routePoints = list;
                routeInProgress = true;
                MockLocationProvider.currentIndex = 0;
                drawRoute(loop, true);
            }

            @Override
            public void onError() {
                routeInProgress = false;
                MockLocations.getInstance().deactivate();
                try {
                    Toast.makeText(mainActivity, getString(R.string.no_route_found), Toast.LENGTH_SHORT).show();
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onStart() {
                clearRoute();
            }
        });
    }

    /**
     * Runs on the main thread after the stored step is loaded. With the service running, the
     * joystick starts at the selected mocked location or, failing that, the first mocked point;
     * otherwise it starts at lastLatLng.
     */
    private void startJoystickWithSpeed(double speed) {
        JoystickPresenter.getInstance().attach(mainActivity.getBaseContext(), this, mainActivity);
        if (MapUtils.isMockLocationServiceRunning(mainActivity)) {
            Geoloc geoloc = MockLocations.getInstance().getSelectedLocation();
            if (geoloc == null) {
                geoloc = (Geoloc) MockLocations.getInstance().getLocations().get(0);
            }
            JoystickPresenter.getInstance().setStep(speed);
            JoystickPresenter.getInstance().setLocationFromLatLng(new LatLng(geoloc.getLatitude(), geoloc.getLongitude()));
        } else {
            JoystickPresenter.getInstance().setStep(speed);
            JoystickPresenter.getInstance().setLocationFromLatLng(lastLatLng);
        }
        try {
            startMockService();
        } catch (Exception ignored) {
        }
    }

    /**
     * Only one info window is kept: the old one is hidden first, and the fragment receives the pin
     * position and, when the map exists, its zoom. selectedMarker must be non-null.
     */
    private void showInfoWindow() {
        InfoWindow.MarkerSpecification specification = new InfoWindow.MarkerSpecification(0, infoWindowOffsetY);
        hideInfoWindow(false);
        Bundle bundle = new Bundle();
        bundle.putDouble("latitude", selectedMarker.getPosition().latitude);
        bundle.putDouble("longitude", selectedMarker.getPosition().longitude);
        GoogleMap map = googleMap;
        if (map != null) {
            bundle.putFloat("zoom", map.getCameraPosition().zoom);
        }
        Fragment fragment = new InfoWindowFragment();
        fragment.setArguments(bundle);
        InfoWindow item = currentInfoWindowItem = new InfoWindow(selectedMarker, specification, fragment);
        infoWindowManager.show(item, true);
    }

    private void loadJoystickSpeed() {
        // Called on a background thread; only the joystick start is posted to the main thread.
        double speed = DatabaseHelper.getJoystickStep();
        AppExecutors.runOnMain(() -> startJoystickWithSpeed(speed));
    }

    /**
     * Takes a window of half the width and half the height, centred horizontally and a little
     * above centre vertically: an 800×800 image gives left 200, width 400, height 400 and top
     * (int)(200 / 2.6) = 76.
     */
    private Bitmap cropThumbnail(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int cropWidth = width / 2;
        int left = cropWidth / 2;
        int cropHeight = height / 2;
        return Bitmap.createBitmap(bitmap, left, (int) (cropHeight / 2.6F), cropWidth, cropHeight);
    }

    private void onRewardedAdAccepted(MaterialDialog dialog, View view) {
        dialog.dismiss();
        new RewardedAdManager(mainActivity);
    }

    private void onRewardedAdDeclined(MaterialDialog dialog, View view) {
        Toast.makeText(mainActivity, getString(R.string.rewarded_ad_not_chosen), Toast.LENGTH_LONG).show();
        dialog.dismiss();
    }

    /**
     * Choice 0 first moves the camera to the selected mocked location, so the map-centre fallback
     * in setRouteFromMap then saves that spot; any other choice keeps the current centre.
     * setRouteFromMap is then called again with the flag set so the dialog is skipped.
     */
    private boolean onFavoriteItemSelected(double latitude, double longitude, boolean fromJoystick, MaterialDialog dialog,
            View view, int which, CharSequence text) {
        if (which == 0) {
            Geoloc geoloc = MockLocations.getInstance().getSelectedLocation();
            if (geoloc != null) {
                CameraPosition position = MapUtils.buildCameraPosition(geoloc.getLatitude(), geoloc.getLongitude());
                if (position != null) {
                    googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(position));
                }
            }
        }
        favoriteDialogShown = true;
        setRouteFromMap(latitude, longitude, fromJoystick);
        return true;
    }

    /**
     * Exceptions from cleanup or clearing are ignored so a route request can still start.
     */
    private void clearRoute() {
        try {
            NavPolylineRenderer renderer = navRenderer;
            if (renderer != null) {
                renderer.cleanup();
            }
            clearMap();
        } catch (Exception ignored) {
        }
    }

    private static void markCancelled(boolean[] cancelled, DialogInterface dialog) {
        // One-element array, so the cancel listener lambda can flip a flag that the snapshot
        // callback reads later.
        cancelled[0] = true;
    }

    private void createLocationRequest() {
        locationRequest = LocationRequest.create();
        locationRequest.setInterval(1000L);
        locationRequest.setNumUpdates(1);
        locationRequest.setFastestInterval(1200L);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Failures and background skips are only recorded, so the callback is never called in those
     * cases and callers get no thumbnail.
     */
    private void takeSnapshotIfForeground(GoogleMap.SnapshotReadyCallback callback) {
        try {
            if (appInForeground) {
                googleMap.snapshot(callback);
            } else {
                MapUtils.recordMapSnapshotMessage("X_MapSnapshot_AppInBackgroundCheck - LocationFragment is in background.");
            }
        } catch (Exception e) {
            MapUtils.recordMapSnapshotException(e);
        }
    }

    private void showFabCoachMark() {
        // The coach mark helper is called on every show; CoachMarks decides whether it has already
        // been seen.
        app.ads.MapUtils.playBounceAnimation(updateSpeedFab);
        CoachMarks.showOnce(mainActivity, updateSpeedFab);
    }

    /**
     * Drops the first part and joins the rest trimmed with ", ", e.g. "Cafe, Main St , Town" gives
     * "Main St, Town". With a single part the builder is empty, lastIndexOf returns -1 and
     * substring throws.
     */
    private static String joinAddressParts(String[] parts) {
        StringBuilder builder = new StringBuilder();
        for (int i = 1; i < parts.length; i++) {
            builder.append(parts[i].trim());
            builder.append(", ");
        }
        String joined = builder.toString();
        return joined.substring(0, joined.lastIndexOf(','));
    }

    private void showUpdateSpeedFab() {
        updateSpeedFab.setVisibility(View.VISIBLE);
        AppExecutors.runDelayedOnMain(() -> showFabCoachMark(), 30L);
    }

    /**
     * History is one string with entries separated by "sam_lee". An empty query returns every
     * entry, while other queries keep entries whose raw text contains the query ignoring case; a
     * null query returns none. An entry with a comma splits into its first part as title and the
     * rest as body, and any exception ends the loop with the suggestions gathered so far.
     */
    private List getSuggestions(String query) {
        List suggestions = new ArrayList<>();
        try {
            String history = SettingsPrefs.getSearchHistory();
            if (!history.isEmpty()) {
                for (String entry : history.split("sam_lee")) {
                    String title;
                    String body;
                    if (entry.contains(",")) {
                        String[] parts = entry.split(",");
                        title = parts[0];
                        body = joinAddressParts(parts);
                    } else {
                        body = entry;
                        title = body;
                    }
                    if (query != null && query.isEmpty()) {
                        SearchSuggestionsPlaces places = new SearchSuggestionsPlaces(title, body);
                        places.setSelected(true);
                        suggestions.add(places);
                    } else if (query != null && entry.toLowerCase().contains(query.toLowerCase())) {
                        SearchSuggestionsPlaces places = new SearchSuggestionsPlaces(title, body);
                        places.setSelected(true);
                        suggestions.add(places);
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return suggestions;
    }

    private void moveCamera(CameraPosition position) {
        googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(position));
    }

    /**
     * Builds a request URL from a decoded prefix, the two points, and a decoded suffix that begins
     * with CustomDialog.encodedSegment. Each point is written longitude first: from (1.5, 2.5) to
     * (3.0, 4.0) inserts "2.5,1.5;4.0,3.0".
     */
    public static String buildRouteUrl(LatLng from, LatLng to) {
        return new String(Base64.decode("aHR0cHM6Ly9yb3V0ZXIucHJvamVjdC1vc3JtLm9yZy9yb3V0ZS92MS9kcml2aW5nLw==", 0))
                + from.longitude + "," + from.latitude + ";" + to.longitude + "," + to.latitude
                + new String(Base64.decode(CustomDialog.encodedSegment + "ZW9qc29uJm92ZXJ2aWV3PWZ1bGwmYW5ub3RhdGlvbnM9dHJ1ZQ==", 0));
    }

    private void moveCameraToLocation(Geoloc geoloc) {
        try {
            CameraPosition position = MapUtils.buildCameraPosition(geoloc.getLatitude(), geoloc.getLongitude());
            if (position != null) {
                googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(position));
            }
        } catch (Exception ignored) {
        }
    }

    private static int dpToPx(Context context, float dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 59 dp at density 2.75 is
        // 162.25, plus 0.5 gives 162.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5F);
    }

    /**
     * Called on a background thread from refreshJoystickMarker: the database check runs there and
     * only the presenter update is posted to the main thread.
     */
    private static void enableJoystickMarkerIfNeeded() {
        try {
            if (DatabaseHelper.hasJoystickHandle()) {
                AppExecutors.runOnMain(() -> JoystickPresenter.getInstance().setJoystickShown(true));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Used when a route ends or mocking stops, so the speed FAB and slider do not remain for a
     * route that no longer runs.
     */
    private void hideSpeedControls() {
        FloatingActionButton fab = updateSpeedFab;
        if (fab != null) {
            fab.setVisibility(View.GONE);
        }
        ViewUtils.fadeOutInvisible(speedSliderLayout);
    }

    /**
     * Rebuilds the window only if it is currently showing, so the new fragment picks up the
     * updated location.
     */
    private void refreshInfoWindow() {
        Marker marker = selectedMarker;
        if (marker != null && marker.isInfoWindowShown()) {
            showInfoWindow();
        }
    }

    private void updateLastLocation(double latitude, double longitude) {
        // Runs on a background thread; only the info-window refresh is posted to the main thread.
        DatabaseHelper.updateLastLocation(latitude, longitude);
        AppExecutors.runOnMain(() -> refreshInfoWindow());
    }

    public static void setPendingLabel(String pendingLabel) {
        MapLocationFragment.pendingLabel = pendingLabel;
    }

    /**
     * Wires the search bar: key submit and suggestion taps geocode through LocationSearch and
     * store the result with saveHistory, the menu handles voice search and suggestion removal, and
     * focus or short queries show stored history.
     */
    private void setupSearchView() {
        searchView = rootView.findViewById(R.id.floating_search_view);
        searchView.setShowMoveUpSuggestion(true);
        notifySearchView(searchView);
        SearchInputView inputView = searchView.findViewById(R.id.search_bar_text);
        searchView.setShowSearchKey(true);
        inputView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                try {
                    // Removing the listener first means the margin is computed once, from the
                    // first layout pass with a measured search bar.
                    inputView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    Rect rect = new Rect();
                    inputView.getGlobalVisibleRect(rect);
                    // Place the coordinates button right below the search bar
                    int topMargin = rect.height() + getResources().getDimensionPixelSize(R.dimen._14sdp);
                    // The cast assumes the save button sits in a RelativeLayout; a
                    // ClassCastException is swallowed and the margin stays unchanged.
                    ViewGroup.MarginLayoutParams layoutParams = (RelativeLayout.LayoutParams) saveBtn.getLayoutParams();
                    layoutParams.setMargins(0, topMargin, 0, 0);
                    saveBtn.setLayoutParams(layoutParams);
                } catch (Exception ignored) {
                }
            }
        });
        inputView.setOnSearchKeyListener(() -> onSearchKey());
        searchView.setOnSearchListener(new FloatingSearchView.OnSearchListener() {
            @Override
            public void onSearchAction(String query) {
            }

            @Override
            public void onSuggestionClicked(SearchSuggestion suggestion) {
                // The geocoded text is body and subtitle joined by a comma, the same form
                // saveHistory then trims down to its first part.
                String address = suggestion.getBody() + "," + suggestion.getSubtitle();
                LocationSearch.search(address, context, googleMap, MapLocationFragment.this,
                        (latitude, longitude) -> AppExecutors.runInBackground(
                                () -> saveHistory(address.trim(), latitude, longitude)));
            }
        });
        searchView.setOnMenuItemClickListener(new FloatingSearchView.OnMenuItemClickListener() {
            private void updateSuggestions(List list) {
                searchView.swapSuggestions(list);
            }

            // Runs on a background thread. The whole history is rewritten: every entry is loaded,
            // the first one whose body matches is removed, the preference is emptied, and the rest
            // are saved again one by one.
            private void removeSuggestion(SearchSuggestion suggestion, boolean refresh) {
                synchronized ("sam_lee") {
                    try {
                        List list = getSuggestions("");
                        int index = -1;
                        for (int i = 0; i < list.size(); i++) {
                            // Matched on the body only; the first match is removed.
                            if (((SearchSuggestionsPlaces) list.get(i)).getBody().equals(suggestion.getBody())) {
                                index = i;
                                break;
                            }
                        }
                        if (index != -1) {
                            list.remove(index);
                            // History is rebuilt newest-first, so re-add from the oldest entry
                            Collections.reverse(list);
                            SettingsPrefs.setSearchHistory("");
                            for (SearchSuggestionsPlaces places : (List<SearchSuggestionsPlaces>) list) {
                                // Each entry goes back through saveHistory with the no-coordinates
                                // sentinel; saveHistory puts each new entry first, so the reversal
                                // above restores newest-first order.
                                saveHistory(places.getBody() + "," + places.getSubtitle(), -1.000000889E09, -1.000000889E09);
                            }
                            if (refresh) {
                                List refreshed = getSuggestions("");
                                // Swapping suggestions touches views, so it is posted to the main
                                // thread.
                                AppExecutors.runOnMain(() -> updateSuggestions(refreshed));
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
            }

            @Override
            public void onActionMenuItemSelected(MenuItem item) {
                // Menu item order 300 is the voice item: it launches the speech recognizer with
                // request code 501 and 1.5 s silence limits, and if that throws, it opens the
                // store page of the search app instead.
                if (item.getOrder() == 300) {
                    searchView.clearSearchFocus();
                    try {
                        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                        intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS,
                                1500);
                        intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 1500);
                        mainActivity.startActivityForResult(intent, 501);
                        mainActivity.overridePendingTransition(R.anim.activity_slide_in, R.anim.activity_slide_nothing);
                    } catch (Exception e) {
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.googlequicksearchbox"));
                        mainActivity.startActivity(intent);
                    }
                }
            }

            @Override
            public void onSuggestionRemoved(SearchSuggestion suggestion, boolean refresh) {
                AppExecutors.runInBackground(() -> removeSuggestion(suggestion, refresh));
            }
        });
        // See onQueryChange: only clearing the query or typing up to two characters changes the
        // list.
        searchView.setOnQueryChangeListener((oldQuery, newQuery) -> onQueryChange(oldQuery, newQuery));
        searchView.setOnFocusChangeListener(new FloatingSearchView.OnFocusChangeListener() {
            @Override
            public void onFocus() {
                // Focusing the empty bar shows the full stored history.
                searchView.swapSuggestions(getSuggestions(""));
            }

            @Override
            public void onFocusCleared() {
            }
        });
        searchView.setBackgroundTintList(null);
        searchView.setOnBindSuggestionCallback((view, leftIcon, text, suggestion, position) ->
                onBindSuggestion(view, leftIcon, text, suggestion, position));
    }

    /**
     * Numbered markers are labelled from "1" because i is incremented before the label is built.
     */
    private void drawWaypointMarkers() {
        List list = MockLocations.getInstance().getWaypoints();
        if (list != null && !list.isEmpty()) {
            int i = 0;
            while (i < list.size()) {
                LatLng latLng = (LatLng) list.get(i);
                i++;
                MarkerFactory.createRedMarker(mainActivity, googleMap, latLng, String.valueOf(i));
            }
        }
    }

    public void applyUserPreferences() {
        // The preference read happens on a background thread; see loadMapSettings for the
        // main-thread part.
        AppExecutors.runInBackground(() -> loadMapSettings());
    }

    /**
     * Confirmation sheet for a fetched route: it pre-checks the chip for the saved route-start
     * option (0, 1 or 2), saves changes through onRouteStartChipChanged, and wires close, cancel
     * and start. Each view is looked up by id and skipped when absent.
     */
    private void showRouteDialog() {
        BannerBottomSheetDialog dialog = new BannerBottomSheetDialog(mainActivity, false, R.layout.dialog_route_start);
        dialog.setCancelable(true);
        dialog.show();
        int savedUnit = RouteStartSettings.getRouteStart(mainActivity);
        ChipGroup chipGroup = dialog.findViewById(R.id.unitChipGroup);
        if (chipGroup != null) {
            Chip radio1 = dialog.findViewById(R.id.radio1);
            Chip radio2 = dialog.findViewById(R.id.radio2);
            Chip radio3 = dialog.findViewById(R.id.radio3);
            if (radio1 != null && radio2 != null && radio3 != null) {
                radio1.setChecked(savedUnit == 0);
                radio2.setChecked(savedUnit == 1);
                radio3.setChecked(savedUnit == 2);
            }
            chipGroup.setOnCheckedChangeListener((group, checkedId) -> onRouteStartChipChanged(group, checkedId));
        }
        View btnClose = dialog.findViewById(R.id.btn_close);
        if (btnClose != null) {
            btnClose.setOnClickListener(v -> dismissRouteDialog(dialog, v));
        }
        View editFav = dialog.findViewById(R.id.edit_fav);
        if (editFav != null) {
            editFav.setVisibility(View.GONE);
        }
        TextView titleText = dialog.findViewById(R.id.headerTv);
        if (titleText != null) {
            titleText.setText(R.string.simulate_route);
        }
        View cancelBtn = dialog.findViewById(R.id.cancel);
        if (cancelBtn != null) {
            cancelBtn.setOnClickListener(v -> onRouteDialogCancel(dialog, v));
        }
        View startRouteBtn = dialog.findViewById(R.id.save);
        if (startRouteBtn != null) {
            startRouteBtn.setOnClickListener(v -> onRouteDialogStart(dialog, v));
        }
    }

    private static void enableMarkerMode() {
        DatabaseHelper.setJoystickId(1);
    }

    /**
     * Fits the camera to the route bounds with padding of 20% of the screen width (1080 px gives
     * 216 px), stores the new centre as the focus and saved location, then creates the renderer
     * and either resets it or resumes progress from the sticky MarkerData.
     */
    private void drawRoute(boolean loop, boolean fromRequest) {
        try {
            LatLngBounds bounds = app.ads.MapUtils.boundsOf(routePoints);
            int widthPixels = getResources().getDisplayMetrics().widthPixels;
            CameraUpdate update = CameraUpdateFactory.newLatLngBounds(bounds, widthPixels,
                    getResources().getDisplayMetrics().heightPixels, (int) (widthPixels * 0.2));
            googleMap.moveCamera(update);
            try {
                LatLng target = googleMap.getCameraPosition().target;
                lastLatLng = target;
                AppSettings.setLocation(target.latitude, target.longitude);
                MapUtils.saveCameraPosition(googleMap.getCameraPosition());
            } catch (Exception ignored) {
            }
            MarkerOptions options = new MarkerOptions().position((LatLng) routePoints.get(0))
                    .icon(ViewUtils.createMarkerIcon(mainActivity, R.drawable.marker_start));
            // Only single routes get a start marker; multi-stop routes are marked by the numbered
            // waypoints instead.
            if (!MockLocations.getInstance().isReady()) {
                googleMap.addMarker(options);
            }
            navRenderer = new NavPolylineRenderer(mainActivity, googleMap, routePoints, loop);
            MarkerData lastIndex = EventBus.getDefault()
                    .getStickyEvent(MarkerData.class);
            // && binds tighter than ||, so the renderer resets when neither mocked nor ready, or
            // when no sticky progress with an item exists; otherwise it resumes at that index and
            // point.
            if (!MockLocations.getInstance().isMocked() && !MockLocations.getInstance().isReady()
                    || lastIndex == null || lastIndex.item == null) {
                navRenderer.reset();
            } else {
                LatLng latLng = new LatLng(lastIndex.item.getLatitude(), lastIndex.item.getLongitude());
                navRenderer.syncProgress(lastIndex.index, latLng);
            }
        } catch (Exception e) {
            routeInProgress = false;
            Activity activity = mainActivity;
            if (activity != null && !activity.isFinishing()) {
                Toast.makeText(mainActivity, getString(R.string.error_orrcurred_generic), Toast.LENGTH_SHORT).show();
                clearRoute();
            }
        } catch (OutOfMemoryError e) {
            routeInProgress = false;
            Activity activity = mainActivity;
            if (activity != null && !activity.isFinishing()) {
                Toast.makeText(mainActivity, getString(R.string.route_oom_error), Toast.LENGTH_LONG).show();
                clearRoute();
            }
        }
    }

    private void captureHistoryThumbnail(String key) {
        saveLocationThumbnail(key);
    }

    private void onHistorySaved(boolean adShown, String key) {
        // The thumbnail is captured 200 ms later, and only when showWithTag reported that no ad
        // was shown.
        if (!adShown) {
            AppExecutors.runDelayedOnMain(() -> captureHistoryThumbnail(key), 200L);
        }
    }

    private void launchRouteRequest(String origin, String destination, boolean loop, boolean sourceIsLatLng,
            boolean destinationIsLatLng, boolean flyMode) {
        fetchRoute(origin, destination, loop, sourceIsLatLng, destinationIsLatLng, flyMode);
    }

    private void openOverlaySettings(MaterialDialog dialog, View view) {
        dialog.dismiss();
        // Request code 901 marks the return from the overlay permission screen.
        startActivityForResult(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION",
                Uri.parse("package:" + mainActivity.getPackageName())), 901);
        mainActivity.overridePendingTransition(R.anim.activity_slide_in, R.anim.activity_slide_nothing);
    }

    private void moveToLastLocation() {
        try {
            Location location = AppSettings.getLocation();
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            // A stored coordinate of exactly 0.0 on either axis is treated as "no saved location"
            // and nothing moves.
            if (latitude == 0.0 || longitude == 0.0) {
                return;
            }
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(MapUtils.buildCameraPosition(latitude, longitude)));
            // With exactly one mocked point, that point moves to the stored location too.
            if (MockLocations.getInstance().getLocations().size() == 1) {
                MockLocations.getInstance().setCoordinates(latitude, longitude);
                MockLocations.getInstance().setSelectedLocation(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void dismissOverlayDialog(MaterialDialog dialog, View view) {
        dialog.dismiss();
    }

    private void onRouteFinished(double latitude, double longitude) {
        // The pin is gone after a finished route, so markerShown is cleared before the service
        // restarts in plain mode and the camera moves to the final point.
        markerShown = false;
        if (mainActivity != null) {
            startMockService();
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(MapUtils.buildCameraPosition(latitude, longitude)));
        }
    }

    private void onLocationSettingsResult(LocationSettingsResult result) {
        try {
            Status status = result.getStatus();
            result.getLocationSettingsStates();
            int statusCode = status.getStatusCode();
            // Status 6 is RESOLUTION_REQUIRED, which opens the system dialog with request code
            // 1200; 8502 is SETTINGS_CHANGE_UNAVAILABLE, which falls back to checkGPS.
            if (statusCode != 6) {
                if (statusCode == 8502) {
                    checkGPS();
                }
            } else {
                MainActivity activity = mainActivity;
                if (activity != null) {
                    status.startResolutionForResult(activity, 1200);
                }
            }
        } catch (Exception ignored) {
        }
    }

    // -1.000000889E09 marks an entry without coordinates
    private static void saveHistory(String entry, double latitude, double longitude) {
        try {
            // Entries without "|" are cut to the text before the first comma and then get the
            // coordinates rounded half-up to five decimals: ("Cafe, Main St", 10.123456,
            // 20.654321) becomes "Cafe,10.12346 | 20.65432". With the sentinel they become
            // "Cafe,Cafe", which the check below collapses to "Cafe".
            if (!entry.contains("|")) {
                String[] parts = entry.split(",");
                if (parts.length > 0) {
                    entry = parts[0];
                }
                if (latitude != -1.000000889E09 && longitude != -1.000000889E09) {
                    BigDecimal decimal = BigDecimal.valueOf(latitude);
                    RoundingMode mode = RoundingMode.HALF_UP;
                    entry = entry + "," + decimal.setScale(5, mode).doubleValue() + " | "
                            + BigDecimal.valueOf(longitude).setScale(5, mode).doubleValue();
                } else {
                    entry = entry + "," + entry;
                }
            }
            String[] parts = entry.split(",");
            if (parts.length == 2 && parts[0].trim().equals(parts[1].trim())) {
                entry = parts[0];
            }
            String history = SettingsPrefs.getSearchHistory();
            if (!history.isEmpty()) {
                // The new entry goes first and older ones follow unless they equal it or share its
                // first comma part, ignoring case. The loop breaks once more than 15 entries were
                // kept, so at most 17 remain; each skipped duplicate lowers the count and lets one
                // more older entry through.
                String[] entries = history.split("sam_lee");
                String joined = "" + entry;
                int count = 0;
                for (String previous : entries) {
                    if (count > 15) {
                        break;
                    }
                    boolean duplicate = previous.equalsIgnoreCase(entry);
                    if (!duplicate) {
                        try {
                            duplicate = previous.split(",")[0].equalsIgnoreCase(entry.split(",")[0]);
                        } catch (Exception ignored) {
                        }
                    }
                    if (duplicate) {
                        count--;
                    } else {
                        joined = joined + "sam_lee" + previous;
                        count++;
                    }
                }
                entry = joined;
            }
            SettingsPrefs.setSearchHistory(entry);
        } catch (Exception ignored) {
        }
    }

    /**
     * Unlike showInfoWindow, this marks the fragment as fromSearch, shows without animation and
     * does not hide a previous window first.
     */
    private void showSearchInfoWindow() {
        if (selectedMarker != null) {
            InfoWindow.MarkerSpecification specification = new InfoWindow.MarkerSpecification(0, infoWindowOffsetY);
            Bundle bundle = new Bundle();
            bundle.putDouble("latitude", selectedMarker.getPosition().latitude);
            bundle.putDouble("longitude", selectedMarker.getPosition().longitude);
            bundle.putBoolean("fromSearch", true);
            GoogleMap map = googleMap;
            if (map != null) {
                bundle.putFloat("zoom", map.getCameraPosition().zoom);
            }
            Fragment fragment = new InfoWindowFragment();
            fragment.setArguments(bundle);
            InfoWindow item = currentInfoWindowItem = new InfoWindow(selectedMarker, specification, fragment);
            infoWindowManager.show(item, false);
        }
    }

    private void onSearchKey() {
        searchView.clearSearchFocus();
        String query = searchView.getQuery();
        if (query != null && !query.isEmpty()) {
            String trimmed = query.trim();
            // The untrimmed query is geocoded, while the trimmed one is stored in history.
            LocationSearch.search(query, context, googleMap, this,
                    (latitude, longitude) -> AppExecutors.runInBackground(() -> saveHistory(trimmed, latitude, longitude)));
        }
    }

    private void showRemoveAdsDialog() {
        String message = getString(R.string.first_time_remove_ads_init_msg_new) + "\n\n"
                + getString(R.string.first_time_remove_ads_init_msg2);
        MaterialDialog dialog = new MaterialDialog.Builder(mainActivity)
                .title(getResources().getString(R.string.remove_ads_init_title)).content(message)
                .positiveText(getResources().getString(R.string.yes))
                .negativeText(getResources().getString(R.string.no))
                .backgroundColorRes(R.color.transparent)
                .positiveColorRes(R.color.positive_text_color)
                .neutralColorRes(R.color.neutral_text_color)
                .negativeColorRes(R.color.negative_text_color)
                .btnSelector(R.drawable.md_button_selector_negative, DialogAction.NEGATIVE)
                .btnSelector(R.drawable.md_button_selector_negative, DialogAction.NEUTRAL)
                .btnSelector(R.drawable.md_button_selector_positive, DialogAction.POSITIVE).cancelable(false).build();
        dialog.show();
        MapUtils.applyDialogTextSizes(dialog, mainActivity);
        // Yes creates a RewardedAdManager and No shows a toast; both close the dialog, which
        // cannot be cancelled otherwise.
        dialog.getActionButton(DialogAction.POSITIVE).setOnClickListener(view -> onRewardedAdAccepted(dialog, view));
        dialog.getActionButton(DialogAction.NEGATIVE).setOnClickListener(view -> onRewardedAdDeclined(dialog, view));
    }

    private void onQueryChange(String oldQuery, String newQuery) {
        // Deleting the whole query clears the list; queries of up to two characters filter the
        // history, and longer ones leave the current list as it is.
        if (!oldQuery.equals("") && newQuery.equals("")) {
            searchView.clearSuggestions();
        } else if (newQuery.length() <= 2) {
            searchView.swapSuggestions(getSuggestions(newQuery));
        }
    }

    /**
     * Toggles the slider and, when showing it, loads the speed and unit for the current mode:
     * multi-point settings when MockLocations is ready, single-route ones otherwise; unit 0 shows
     * km/hr and any other value mi/hr.
     */
    private void toggleSpeedSlider() {
        if (speedSliderLayout.getVisibility() == View.VISIBLE) {
            ViewUtils.fadeOutInvisible(speedSliderLayout);
            return;
        }
        ViewUtils.fadeIn(speedSliderLayout);
        int speed;
        int unit;
        if (MockLocations.getInstance().isReady()) {
            speed = AppSettings.getMultiPointRouteSpeed();
            unit = AppSettings.getMultiPointRouteSpeedUnit();
        } else {
            speed = AppSettings.getRouteSpeed();
            unit = AppSettings.getRouteSpeedUnit();
        }
        speedSlider.setValue(speed);
        this.speedValueText.setText(String.valueOf(speed));
        this.speedUnitText.setText(unit == 0 ? " km/hr" : " mi/hr");
    }

    private static void onBindSuggestion(View view, ImageView leftIcon, TextView text, SearchSuggestion suggestion,
            int position) {
    }

    /**
     * Does nothing when the GPS provider is on; otherwise a non-cancelable dialog offers the
     * location settings screen (request code 9888) or a toast saying GPS is still off.
     */
    public void checkGPS() {
        Activity activity = mainActivity;
        if (!((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE))
                .isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            MaterialDialog dialog = new MaterialDialog.Builder(activity)
                    .title(activity.getResources().getString(R.string.enable_gps))
                    .customView(R.layout.alert_dialog_gps, true)
                    .positiveText(activity.getResources().getString(R.string.Ok))
                    .negativeText(activity.getResources().getString(R.string.cancel))
                    .positiveColorRes(R.color.positive_text_color)
                    .neutralColorRes(R.color.neutral_text_color)
                    .negativeColorRes(R.color.negative_text_color)
                    .backgroundColorRes(R.color.transparent)
                    .btnSelector(R.drawable.md_button_selector_negative, DialogAction.NEGATIVE)
                    .btnSelector(R.drawable.md_button_selector_negative, DialogAction.NEUTRAL)
                    .btnSelector(R.drawable.md_button_selector_positive, DialogAction.POSITIVE).cancelable(false)
                    .build();
            dialog.getActionButton(DialogAction.POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        dialog.dismiss();
                        activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 9888);
                        mainActivity.overridePendingTransition(R.anim.activity_slide_in, R.anim.activity_slide_nothing);
                    } catch (Exception ignored) {
                    }
                }
            });
            MDButton negativeButton = dialog.getActionButton(DialogAction.NEGATIVE);
            negativeButton.setTextColor(Color.parseColor("#009688"));
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        dialog.dismiss();
                        Toast.makeText(activity,
                                activity.getResources().getString(R.string.gps_not_enabled), Toast.LENGTH_LONG).show();
                    } catch (Exception ignored) {
                    }
                }
            });
            dialog.show();
            MapUtils.applyDialogTextSizes(dialog, activity);
        }
    }

    private void applyMapSettings(UserPreferenceEntity entity) {
        // Compass only for value 1 and satellite only for map type 1; every other value gives the
        // normal map, and traffic is always off.
        googleMap.getUiSettings().setCompassEnabled(entity.getCompass() == 1);
        if (entity.getMapType() == 1) {
            googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        } else {
            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        }
        googleMap.setTrafficEnabled(false);
    }

    /**
     * The snapshot is cropped to a square of the shorter side, then by cropThumbnail, overlaid by
     * drawMapOverlay and written as a PNG named by the current milliseconds in the app's files
     * directory; the path is stored against key on a background thread. Crop and overlay failures
     * are ignored, so the thumbnail can be saved without them.
     */
    public void saveLocationThumbnail(String key) {
        takeSnapshot(new GoogleMap.SnapshotReadyCallback() {
            Bitmap thumbnail;

            @Override
            public void onSnapshotReady(Bitmap snapshot) {
                // Callers that first placed the pin without its window get it back here, after the
                // snapshot, so the image shows the pin alone.
                showSelectedMarker(true);
                thumbnail = snapshot;
                try {
                    int size = getThumbnailSize(snapshot);
                    Bitmap bitmap = thumbnail = ThumbnailUtils.extractThumbnail(thumbnail, size, size);
                    try {
                        thumbnail = cropThumbnail(bitmap);
                    } catch (Exception ignored) {
                    }
                    try {
                        drawMapOverlay(thumbnail);
                    } catch (Exception ignored) {
                    }
                    File file = new File(mainActivity.getFilesDir(), System.currentTimeMillis() + ".png");
                    try (FileOutputStream stream = new FileOutputStream(file)) {
                        // PNG is lossless, so the quality value 80 has no effect on the output.
                        thumbnail.compress(Bitmap.CompressFormat.PNG, 80, stream);
                    }
                    AppExecutors.runInBackground(() -> DatabaseHelper.setHistoryThumbnail(key, file.getAbsolutePath()));
                } catch (Exception ignored) {
                }
            }
        });
    }

    /**
     * Makes the geoloc the new focus, redraws the pin there without its window, and posts the
     * camera move to the main thread.
     */
    public void onLocationSelected(Geoloc geoloc) {
        try {
            lastLatLng = new LatLng(geoloc.getLatitude(), geoloc.getLongitude());
            if (googleMap != null) {
                clearMap();
                markerShown = false;
            }
            showSelectedMarker(false);
            if (mainActivity == null) {
                try {
                    mainActivity = (MainActivity) getActivity();
                } catch (Exception ignored) {
                }
            }
            CameraPosition position = MapUtils.buildCameraPosition(geoloc.getLatitude(), geoloc.getLongitude());
            if (position != null) {
                AppExecutors.runOnMain(() -> moveCamera(position));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Unlike onLocationSelected, this leaves lastLatLng as it is, so the pin goes to the current
     * focus while the camera moves to the geoloc.
     */
    public void onLocationSelectedOnUi(Geoloc geoloc) {
        try {
            if (googleMap != null) {
                clearMap();
                markerShown = false;
            }
            showSelectedMarker(false);
            if (mainActivity == null) {
                try {
                    mainActivity = (MainActivity) getActivity();
                } catch (Exception ignored) {
                }
            }
            Activity activity = mainActivity;
            if (activity != null) {
                activity.runOnUiThread(() -> moveCameraToLocation(geoloc));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Places the single red pin at lastLatLng after clearing the map, so any route drawing is
     * removed too; markerShown is true only once the marker was added.
     */
    public void showSelectedMarker(boolean showInfo) {
        try {
            if (googleMap != null) {
                MarkerOptions options = new MarkerOptions().position(lastLatLng)
                        .icon(BitmapCache.getBitmapDescriptor(mainActivity, R.drawable.red_pin, app.ads.MapUtils.getDefaultSize()));
                clearMap();
                markerShown = false;
                selectedMarker = googleMap.addMarker(options);
                markerShown = true;
                if (showInfo) {
                    showInfoWindow();
                }
                AppSettings.setInfoWindowVisible(true);
            }
        } catch (Exception ignored) {
        }
    }

    public void refreshJoystickMarker() {
        AppExecutors.runInBackground(() -> enableJoystickMarkerIfNeeded());
    }

    public void updateLocation(double latitude, double longitude) {
        AppExecutors.runInBackground(() -> updateLastLocation(latitude, longitude));
    }

    /**
     * Starts joystick mocking after the overlay permission check: route state and mocked points
     * are cleared, mode 1 loads the stored step before starting, and any other mode opens the
     * overlay joystick. The focus is then keyed for the ad and, with history on, added to history,
     * whose callback may take a thumbnail.
     */
    public void startMocking() {
        if (!checkOverlayPermission()) {
            return;
        }
        try {
            if (mainActivity != null) {
                new AppSettings(mainActivity);
            }
        } catch (Exception ignored) {
        }
        routeInProgress = false;
        MockLocations.getInstance().deactivate();
        MockLocations.getInstance().getLocations().clear();
        MockLocations.getInstance().resetRoute();
        AppExecutors.runInBackground(() -> enableMarkerMode());
        int mode = AppSettings.getJoystickMode();
        try {
            if (mode == 1) {
                startJoystickFromSettings();
            } else {
                startJoystick();
            }
        } catch (Exception ignored) {
        }
        EventBus.getDefault().post(new DualFlagEvent(true, true));
        // BooleanValueEvent(false) reaches onBroadcastPauseResumeState here and shows the pause
        // icon, meaning the mock is running.
        EventBus.getDefault().post(new BooleanValueEvent(false));
        if (MapLocationFragment.lastLatLng == null) {
            MapLocationFragment.lastLatLng = AppSettings.getLatLng();
        }
        BigDecimal decimal = BigDecimal.valueOf(MapLocationFragment.lastLatLng.latitude);
        RoundingMode rounding = RoundingMode.HALF_UP;
        // Same six-decimal key format as onStartClick, e.g. "10.12345720.765432".
        String key = "" + decimal.setScale(6, rounding).doubleValue()
                + BigDecimal.valueOf(MapLocationFragment.lastLatLng.longitude).setScale(6, rounding).doubleValue();
        boolean adShown = AdManager.obtainForDisplay(mainActivity).showWithTag(mainActivity, key);
        new AppSettings(mainActivity);
        if (AppSettings.isHistoryEnabled()) {
            try {
                showSelectedMarker(false);
            } catch (Exception ignored) {
            }
            try {
                LatLng current = MapLocationFragment.lastLatLng;
                DatabaseHelper.addHistoryAsync(current.latitude, current.longitude,
                        mainActivity.getResources().getConfiguration().locale, key,
                        googleMap.getCameraPosition().zoom, mainActivity, () -> onHistorySaved(adShown, key));
            } catch (Exception ignored) {
            }
        }
        View nameView = mockModeLocationNameTextView;
        if (nameView != null) {
            nameView.setVisibility(View.GONE);
        }
        View nameLayout = mockModeLocationNameLayout;
        if (nameLayout != null) {
            nameLayout.setVisibility(View.VISIBLE);
        }
        EventBus.getDefault().post(new ShowRatingEvent());
    }

    /**
     * Returns true only when overlays may be drawn; otherwise it shows a non-cancelable dialog
     * whose positive button opens the overlay permission screen, and returns false at once.
     */
    public boolean checkOverlayPermission() {
        if (!Settings.canDrawOverlays(mainActivity)) {
            MaterialDialog dialog = new MaterialDialog.Builder(mainActivity)
                    .title(mainActivity.getResources().getString(R.string.enable_overlay))
                    .content(mainActivity.getResources().getString(R.string.overlay_settings))
                    .positiveText(mainActivity.getResources().getString(R.string.show_overlay_settings))
                    .negativeText(mainActivity.getResources().getString(R.string.cancel))
                    .positiveColorRes(R.color.positive_text_color)
                    .neutralColorRes(R.color.neutral_text_color)
                    .negativeColorRes(R.color.negative_text_color)
                    .backgroundColorRes(R.color.transparent)
                    .btnSelector(R.drawable.md_button_selector_negative, DialogAction.NEGATIVE)
                    .btnSelector(R.drawable.md_button_selector_negative, DialogAction.NEUTRAL)
                    .btnSelector(R.drawable.md_button_selector_positive, DialogAction.POSITIVE).cancelable(false)
                    .build();
            dialog.show();
            MapUtils.applyDialogTextSizes(dialog, mainActivity);
            dialog.getActionButton(DialogAction.POSITIVE).setOnClickListener(view -> openOverlaySettings(dialog, view));
            dialog.getActionButton(DialogAction.NEGATIVE).setOnClickListener(view -> dismissOverlayDialog(dialog, view));
            return false;
        }
        return true;
    }

    /**
     * Returns false with a throttled toast when location services are off, or after requesting
     * fine and coarse location (request code 301) when fine location is not granted. An exception
     * while checking the services is recorded and the permission check still runs.
     */
    public boolean checkLocationPermission() {
        try {
            if (!MapUtils.isLocationEnabled(mainActivity)) {
                ToastThrottle.showThrottled(mainActivity, R.string.location_services_disabled, Toast.LENGTH_SHORT);
                return false;
            }
        } catch (Exception e) {
            MapUtils.recordNonFatal(e);
        }
        if (ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
            ActivityCompat.requestPermissions(mainActivity, permissions, 301);
            return false;
        }
        return true;
    }

    @Override
    public void onWindowShowStarted(InfoWindow item) {
    }

    @Override
    public void onWindowShown(InfoWindow item) {
    }

    @Override
    public void onWindowHideStarted(InfoWindow item) {
    }

    /**
     * SecurityException covers a missing location permission; the control setup below runs either
     * way.
     */
    public void enableMyLocation() {
        try {
            if (!googleMap.isMyLocationEnabled()) {
                googleMap.setMyLocationEnabled(true);
                googleMap.getUiSettings().setMyLocationButtonEnabled(true);
            }
        } catch (SecurityException ignored) {
        }
        try {
            googleMap.getUiSettings().setZoomControlsEnabled(true);
            googleMap.getUiSettings().setMapToolbarEnabled(false);
            googleMap.getUiSettings().setZoomGesturesEnabled(true);
            Fragment fragment = (MapInfoWindowFragment) getChildFragmentManager().findFragmentById(R.id.mapView);
            if (fragment != null) {
                MapUtils.adjustMapControls(fragment.getView());
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onWindowHidden(InfoWindow item) {
    }

    public int getThumbnailSize(Bitmap bitmap) {
        return Math.min(bitmap.getWidth(), bitmap.getHeight());
    }

    /**
     * The first call for an instance builds the client and the shared settings request; every call
     * then connects and checks location settings, with the result going to
     * onLocationSettingsResult.
     */
    public void connectGoogleApiClient() {
        if (googleApiClient == null) {
            createLocationRequest();
            googleApiClient = new GoogleApiClient.Builder(mainActivity).addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
            settingsRequestBuilder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
            settingsRequestBuilder.setAlwaysShow(true);
        }
        googleApiClient.connect();
        LocationServices.SettingsApi.checkLocationSettings(googleApiClient, settingsRequestBuilder.build())
                .setResultCallback(result -> onLocationSettingsResult(result));
    }

    public void setupMap() {
        MapInfoWindowFragment fragment = (MapInfoWindowFragment) getChildFragmentManager().findFragmentById(R.id.mapView);
        if (fragment != null) {
            infoWindowManager = fragment.infoWindowManager();
            infoWindowManager.setHideOnFling(false);
            infoWindowManager.setShowAnimation(AnimationUtils.loadAnimation(mainActivity, R.anim.show_infowindow));
            infoWindowManager.setHideAnimation(AnimationUtils.loadAnimation(mainActivity, R.anim.hide_infowindow));
            // The map arrives asynchronously in MapReadyCallback, so googleMap stays null until
            // then.
            fragment.getMapAsync(new MapReadyCallback());
        }
    }

    /**
     * Stores the from-history flag, speed and speed unit that fetchRoute reads, then requests the route.
     */
    public void findRoute(String origin, String destination, boolean loop, boolean sourceIsLatLng, boolean destinationIsLatLng,
            boolean fromHistory, String originLabel, String destinationLabel, int speedUnit, String speed,
            boolean flyMode) {
        routeFromHistory = fromHistory;
        routeSpeed = speed;
        routeSpeedUnit = speedUnit;
        launchRouteRequest(origin, destination, loop, sourceIsLatLng, destinationIsLatLng, flyMode);
    }

    /**
     * Same as findRoute but for a waypoint string and a route id, going to fetchMultiStopRoute.
     */
    public void findMultiStopRoute(String waypoints, boolean loop, boolean fromHistory, int speedUnit, String speed,
            String routeId) {
        routeFromHistory = fromHistory;
        routeSpeed = speed;
        routeSpeedUnit = speedUnit;
        fetchMultiStopRoute(waypoints, loop, routeId);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MainActivity) {
            mainActivity = (MainActivity) context;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBroadcastPauseResumeState(BooleanValueEvent event) {
        // value true means paused: the button then shows play and "resume".
        int icon = event.value ? R.drawable.play : R.drawable.ic_pause_black_24dp;
        pauseIcon.setImageResource(icon);
        tvPauseResume.setText(event.value ? R.string.resume : R.string.drawer_pause);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onClearMap(StopEvent event) {
        if (googleMap != null) {
            clearMap();
            markerShown = false;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCloseInfoWindow(MarkerSelectedEvent event) {
        // selected chooses the animated window; otherwise the search-style window is shown for the
        // event's marker.
        selectedMarker = event.marker;
        if (event.selected) {
            showInfoWindow();
        } else {
            showSearchInfoWindow();
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    /**
     * Order matters here: context and the presenter are set before the API client connects and the
     * map loads, the sticky BooleanValueEvent restores the pause state, the start icon follows
     * whether the service is running, and the bus is registered last, once every view field is
     * set.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        rootView = inflater.inflate(R.layout.location_fragment, group, false);
        SettingsPrefs.init(context = mainActivity);
        JoystickPresenter.getInstance().attach(mainActivity.getBaseContext(), this, mainActivity);
        DatabaseHelper.getInstance(mainActivity);
        infoWindowOffsetY = (int) getResources().getDimension(R.dimen._58sdp);
        if (!JoystickPresenter.getInstance().isJoystickVisible() && !JoystickPresenter.getInstance().hasOverlay()) {
            // With no joystick shown and no overlay, the stored joystick id goes back to 0 on a
            // background thread.
            AppExecutors.runInBackground(() -> DatabaseHelper.setJoystickId(0));
        }
        connectGoogleApiClient();
        setupMap();
        saveBtn = rootView.findViewById(R.id.btn_save);
        saveBtn.setOnClickListener(view -> onSaveClick(view));
        this.tvPauseResume = rootView.findViewById(R.id.tv_pause);
        this.pauseIcon = rootView.findViewById(R.id.iv_pause);
        pauseBtn = rootView.findViewById(R.id.btn_pause);
        pauseIcon.setImageResource(R.drawable.ic_pause_black_24dp);
        tvPauseResume.setText(R.string.drawer_pause);
        BooleanValueEvent state = EventBus.getDefault().getStickyEvent(BooleanValueEvent.class);
        if (state != null) {
            int icon = state.value ? R.drawable.play : R.drawable.ic_pause_black_24dp;
            this.pauseIcon.setImageResource(icon);
            this.tvPauseResume.setText(state.value ? R.string.resume : R.string.drawer_pause);
        }
        pauseBtn.setOnClickListener(view -> onPauseClick(view));
        speedValueLayout = rootView.findViewById(R.id.speedSliderValueLayout);
        speedUnitText = rootView.findViewById(R.id.speedSliderUnit);
        speedValueText = rootView.findViewById(R.id.speedSliderValue);
        speedSliderLayout = rootView.findViewById(R.id.flSliderSpeed);
        closeSpeedBtn = rootView.findViewById(R.id.closeSpeedDialog);
        closeSpeedBtn.setOnClickListener(view -> onCloseSpeedClick(view));
        speedSlider = rootView.findViewById(R.id.sliderSpeed);
        speedSlider.addOnSliderTouchListener(new Slider.OnSliderTouchListener() {
            @Override
            public void onStartTrackingTouch(Slider slider) {
                speedValueLayout.animate().scaleX(1.1F).scaleY(1.1F).setDuration(80L).start();
            }

            @Override
            public void onStopTrackingTouch(Slider slider) {
                // The released value is stored for the current route mode on a background thread
                // and posted as FloatValueEvent so the running mock can pick it up.
                float value = slider.getValue();
                AppExecutors.runInBackground(() -> {
                    if (MockLocations.getInstance().isReady()) {
                        AppSettings.setMultiPointRouteSpeed((int) value);
                    } else {
                        AppSettings.setRouteSpeed((int) value);
                    }
                });
                EventBus.getDefault().post(new FloatValueEvent(value));
                // A ViewPropertyAnimator starts by itself on the next frame, so the missing
                // start() still animates.
                speedValueLayout.animate().scaleX(1.0F).scaleY(1.0F).setDuration(80L);
            }
        });
        speedSlider.addOnChangeListener((Slider.OnChangeListener) (slider, value, fromUser) ->
                onSpeedChanged(slider, value, fromUser));
        updateSpeedFab = rootView.findViewById(R.id.updateRouteSpeed);
        updateSpeedFab.setOnClickListener(view -> onUpdateSpeedFabClick(view));
        startIcon = rootView.findViewById(R.id.iv_start);
        startBtn = rootView.findViewById(R.id.btn_start);
        startIcon.setImageDrawable(DrawableCache.getDrawable(mainActivity, R.drawable.play));
        // Reopening the screen while mocking shows the stop icon, and the speed FAB only when a
        // route is being mocked.
        if (MapUtils.isMockLocationServiceRunning(mainActivity)) {
            startIcon.setImageDrawable(DrawableCache.getDrawable(mainActivity, R.drawable.stop));
            ViewUtils.enableRecursively(pauseBtn);
            if (MockLocations.getInstance().isMocked() || MockLocations.getInstance().isReady()) {
                updateSpeedFab.setVisibility(View.VISIBLE);
            }
        } else {
            startIcon.setImageDrawable(DrawableCache.getDrawable(mainActivity, R.drawable.play));
            ViewUtils.disableRecursively(pauseBtn);
        }
        startBtn.setOnClickListener(view -> onStartClick(view));
        joystickBtn = rootView.findViewById(R.id.btn_joystick);
        joystickBtn.setOnClickListener(view -> onJoystickClick(view));
        EventBus.getDefault().register(this);
        return rootView;
    }

    @Override
    public void onDestroy() {
        // The route drawing is cleaned up only when the service is not running.
        if (navRenderer != null && !MapUtils.isMockLocationServiceRunning(mainActivity)) {
            navRenderer.cleanup();
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        // The follow-camera loop would keep moving this view's map after it is gone.
        handler.removeCallbacks(followCameraRunnable);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Several handlers check mainActivity for null because it is cleared here.
        mainActivity = null;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHideFloatingSearchView(HideSearchEvent event) {
        try {
            // Also called from onPause with a null event, which this handler does not read.
            if (searchView.isSearchBarFocused()) {
                searchView.clearSearchFocus();
            }
        } catch (Exception ignored) {
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHideInfoWindow(MapToggleEvent event) {
        // The event's value decides whether the hide is animated.
        hideInfoWindow(event.value);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onJoystickHistoryThumbnail(JoystickHistoryEvents.HistoryThumbnailEvent event) {
        // Moves the database check off the main thread; see handleJoystickHistoryThumbnail.
        AppExecutors.runInBackground(() -> handleJoystickHistoryThumbnail(event));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onKeepScreenOn(FlagEvent event) {
        MainActivity activity = mainActivity;
        if (activity != null) {
            activity.postKeepScreenOn(event.flag);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLastKnownLocationIndex(MarkerData event) {
        if (event != null && event.item != null) {
            int index = event.index;
            double progress = event.distance;
            // An index of -1 or a distance of -1.0 means no progress to show.
            if (index != -1 && progress != -1.0) {
                LatLng latLng = new LatLng(event.item.getLatitude(), event.item.getLongitude());
                NavPolylineRenderer renderer = navRenderer;
                if (renderer != null) {
                    renderer.updateProgress(index, latLng);
                }
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
    }

    /**
     * Main handler for location events from the mock. It waits briefly for the map, stops the
     * follow loop when the mock is inactive, handles a finished route (isSet), only adjusts the
     * camera during route mocking, and otherwise moves the single pin and camera to the new point.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLocationUpdate(LocationEvent event) {
        try {
            if (googleMap == null) {
                int retry = locationUpdateRetry;
                if (retry <= 4) {
                    // The map may not be ready yet, try again shortly
                    locationUpdateRetry = retry + 1;
                    AppExecutors.runDelayedOnMain(() -> onLocationUpdate(event), 100L);
                    return;
                }
            }
            // Reached after the map is ready or after the retries ran out; the counter restarts
            // for the next event.
            locationUpdateRetry = 0;
            if (!MockLocations.getInstance().isActive()) {
                fragmentRunning = false;
                return;
            }
            if (checkLocationPermission()) {
                double latitude = event.latitude;
                double longitude = event.longitude;
                float zoom = event.zoom;
                boolean updateSelection = event.isPinned;
                int index = event.selectedIndex;
                lastLatLng = new LatLng(latitude, longitude);
                if (event.isSet) {
                    NavPolylineRenderer renderer = navRenderer;
                    if (renderer != null) {
                        renderer.cleanup();
                    }
                    if (googleMap != null) {
                        clearMap();
                        markerShown = false;
                    }
                    // A finished route at exactly 0.0 on either axis gets no camera move, toast or
                    // service restart, but the controls are still hidden and the pin shown.
                    if (latitude != 0.0 && longitude != 0.0) {
                        onRouteFinished(latitude, longitude);
                        Toast.makeText(mainActivity, R.string.route_finished, Toast.LENGTH_SHORT).show();
                    }
                    hideSpeedControls();
                    showSelectedMarker(true);
                    return;
                }
                AppSettings.setActive(true);
                // Brings the buttons back to the running state if the event arrives while they
                // still show stopped.
                if (!pauseBtn.isEnabled()) {
                    startIcon.setImageDrawable(DrawableCache.getDrawable(mainActivity, R.drawable.stop));
                    ViewUtils.enableRecursively(pauseBtn);
                }
                // During route mocking the route stays drawn and only the first-update zoom runs.
                if (MockLocations.getInstance().isMocked()) {
                    updateCamera(lastLatLng, index);
                    return;
                }
                routeInProgress = false;
                startMockService();
                if (googleMap != null) {
                    clearMap();
                    markerShown = false;
                }
                if (updateSelection) {
                    MockLocations.getInstance().setCoordinates(latitude, longitude);
                    MockLocations.getInstance().setSelectedLocation(null);
                }
                showSelectedMarker(true);
                // A zoom of 0 or less leaves the saved zoom unchanged.
                if (zoom > 0.0F) {
                    SettingsPrefs.putValue("zoom", String.valueOf(zoom));
                }
                CameraPosition position = MapUtils.buildCameraPosition(latitude, longitude);
                if (position != null) {
                    googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(position));
                }
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * The pin is added only when the animation finishes; if it is cancelled, no pin appears. The
     * previous marker is not removed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMarkSearchLocation(LatLngZoomEvent event) {
        hideInfoWindow(false);
        lastLatLng = event.position;
        CameraPosition position = new CameraPosition.Builder().target(event.position).zoom(event.zoom).build();
        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(position), new GoogleMap.CancelableCallback() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onFinish() {
                try {
                    MarkerOptions options = new MarkerOptions().position(event.position)
                            .icon(BitmapCache.getBitmapDescriptor(mainActivity, R.drawable.red_pin, app.ads.MapUtils.getDefaultSize()));
                    selectedMarker = googleMap.addMarker(options);
                    showSearchInfoWindow();
                } catch (Exception ignored) {
                }
            }
        });
    }

    @Override
    public void onPause() {
        // Camera position is saved unless CallFragment.running is set, and the first mocked point
        // is stored so it can be restored later.
        appInForeground = false;
        if (!CallFragment.running) {
            GoogleMap map = googleMap;
            if (map != null) {
                MapUtils.saveCameraPosition(map.getCameraPosition());
            }
        }
        try {
            List list = MockLocations.getInstance().getLocations();
            if (!list.isEmpty()) {
                Geoloc geoloc = (Geoloc) list.get(0);
                AppSettings.setLocation(geoloc.getLatitude(), geoloc.getLongitude());
            }
        } catch (Exception ignored) {
        }
        onHideFloatingSearchView(null);
        super.onPause();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRestartNavigation(RestartNavigationEvent event) {
        NavPolylineRenderer renderer = navRenderer;
        if (renderer != null) {
            renderer.reset();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            if (!CallFragment.running) {
                savedCameraPosition = MapUtils.loadCameraPosition(mainActivity);
            }
        } catch (Exception ignored) {
        }
        try {
            Marker marker = selectedMarker;
            if (marker != null && marker.isInfoWindowShown()) {
                showInfoWindow();
                AppSettings.setInfoWindowVisible(true);
            }
        } catch (Exception ignored) {
        }
        appInForeground = true;
    }

    /**
     * Unlike the rounded keys elsewhere, this key joins the raw doubles, e.g. 10.5 and 20.25 give
     * "10.520.25".
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSaveHistoryFromInfoWindow(LatLngPair event) {
        try {
            new AppSettings(mainActivity);
            if (AppSettings.isHistoryEnabled()) {
                String key = "" + event.latitude + event.longitude;
                DatabaseHelper.addHistory(event.latitude, event.longitude,
                        mainActivity.getResources().getConfiguration().locale, key,
                        googleMap.getCameraPosition().zoom, mainActivity);
                saveLocationThumbnail(key);
            }
        } catch (Exception ignored) {
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowInfoWindow(VisibilityEvent event) {
        // Always redraws the pin with its window; the event's flag is not read here.
        showSelectedMarker(true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowInterstitialAd(JoystickHistoryEvents.InterstitialAdEvent event) {
        AdManager.obtainForDisplay(mainActivity).showOnFirstLaunch(mainActivity);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onShowRatingDialog(ShowRatingEvent event) {
        // Delivered on a background thread, so the dialog is posted to the main thread 250 ms
        // later.
        AppExecutors.runDelayedOnMain(() -> showRatingDialog(), 250L);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSpeechSearch(SpeechSearchEvent event) {
        // The trimmed query is written into the bar and used both for the search and the history
        // entry.
        String query = event.query.trim();
        ((SearchInputView) searchView.findViewById(R.id.search_bar_text)).setText(query);
        LocationSearch.search(query, context, googleMap, this,
                (latitude, longitude) -> AppExecutors.runInBackground(() -> saveHistory(query, latitude, longitude)));
    }

    @Override
    public void onStart() {
        GoogleApiClient client = this.googleApiClient;
        if (client != null) {
            client.connect();
        }
        super.onStart();
    }

    /**
     * Shares the selected mocked location: the camera moves there, a progress dialog waits for a
     * square snapshot saved as a PNG, and ShareLocationActivity gets its path, coordinates and
     * zoom. The dialog is dismissed and the bitmap recycled whether or not that worked.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStartShareLocationActivity(HistoryRouteEvent event) {
        try {
            Geoloc location = MockLocations.getInstance().getSelectedLocation();
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(
                    MapUtils.buildCameraPosition(location.getLatitude(), location.getLongitude())));
            MaterialDialog progressDialog = new MaterialDialog.Builder(mainActivity).content(R.string.please_wait).cancelable(false)
                    .positiveColorRes(R.color.positive_text_color)
                    .neutralColorRes(R.color.neutral_text_color)
                    .negativeColorRes(R.color.negative_text_color)
                    .backgroundColorRes(R.color.transparent)
                    .btnSelector(R.drawable.md_button_selector_negative, DialogAction.NEGATIVE)
                    .btnSelector(R.drawable.md_button_selector_negative, DialogAction.NEUTRAL)
                    .btnSelector(R.drawable.md_button_selector_positive, DialogAction.POSITIVE)
                    .widgetColorRes(R.color.green).progress(true, 0).show();
            MapUtils.applyDialogTextSizes(progressDialog, mainActivity);
            takeSnapshot(new GoogleMap.SnapshotReadyCallback() {
                @Override
                public void onSnapshotReady(Bitmap bitmap) {
                    try {
                        try {
                            int size = getThumbnailSize(bitmap);
                            // Only a square crop is made here, without cropThumbnail or the
                            // overlay used for favorites and history.
                            bitmap = ThumbnailUtils.extractThumbnail(bitmap, size, size);
                            File file = new File(mainActivity.getFilesDir(), System.currentTimeMillis() + ".png");
                            try (FileOutputStream stream = new FileOutputStream(file)) {
                                bitmap.compress(Bitmap.CompressFormat.PNG, 80, stream);
                            }
                            Intent intent = new Intent(mainActivity, ShareLocationActivity.class);
                            intent.putExtra("path", file.getAbsolutePath());
                            intent.putExtra("latitude", location.getLatitude());
                            intent.putExtra("longitude", location.getLongitude());
                            intent.putExtra("zoom", event.zoom);
                            mainActivity.startActivity(intent);
                            mainActivity.overridePendingTransition(R.anim.activity_slide_in,
                                    R.anim.activity_slide_nothing);
                        } catch (Exception e) {
                            Toast.makeText(mainActivity, getResources().getString(R.string.error_occurred),
                                    Toast.LENGTH_SHORT).show();
                        }
                    } finally {
                        try {
                            progressDialog.dismiss();
                        } catch (Exception ignored) {
                        }
                        try {
                            bitmap.recycle();
                        } catch (Exception ignored) {
                        }
                    }
                }
            });
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onStop() {
        GoogleApiClient client = this.googleApiClient;
        // Disconnecting only a connected client; onStart connects it again.
        if (client != null && client.isConnected()) {
            this.googleApiClient.disconnect();
        }
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStopMockLocation(ToggleEvent event) {
        // The event's value is not read: any ToggleEvent stops following, drops the pending route
        // and hides the speed controls.
        fragmentRunning = false;
        routeInProgress = false;
        NavPolylineRenderer renderer = navRenderer;
        if (renderer != null) {
            renderer.cleanup();
        }
        hideSpeedControls();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateFab(IntValueEvent event) {
        // The event carries a drawable id; the play icon means stopped, so the pause button is
        // disabled.
        startIcon.setImageDrawable(DrawableCache.getDrawable(mainActivity, event.value));
        if (event.value == R.drawable.play) {
            ViewUtils.disableRecursively(pauseBtn);
        } else {
            ViewUtils.enableRecursively(pauseBtn);
        }
    }

    /**
     * Draws the logo bottom-centred and the dot centred 65 px lower, in place on the given bitmap:
     * on a 400×400 image a 100×40 logo lands at x 150, y 360.
     */
    public void drawMapOverlay(Bitmap bitmap) {
        Bitmap logo = BitmapCache.getBitmap(mainActivity, R.drawable.google);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(logo, Math.max(0, canvas.getWidth() - logo.getWidth()) / 2,
                Math.max(0, canvas.getHeight() - logo.getHeight()), paint);
        Bitmap dot = BitmapCache.getScaledBitmap(mainActivity, R.drawable.dot, app.ads.MapUtils.getLargeSize());
        canvas.drawBitmap(dot, (bitmap.getWidth() - dot.getWidth()) / 2,
                (bitmap.getHeight() - dot.getHeight()) / 2 + 65, paint);
    }

    /**
     * Used for joystick mode 1: marks the mock active and updates the buttons, then loads the
     * stored step on a background thread before starting the joystick.
     */
    public void startJoystickFromSettings() {
        if (!MapUtils.isMockLocationAllowed(mainActivity)) {
            MapUtils.showInstructions(mainActivity);
            return;
        }
        DatabaseHelper.getInstance(mainActivity);
        MockLocations.getInstance().reset();
        AppSettings.setActive(true);
        startIcon.setImageDrawable(DrawableCache.getDrawable(mainActivity, R.drawable.stop));
        ViewUtils.enableRecursively(pauseBtn);
        AppExecutors.runInBackground(() -> loadJoystickSpeed());
    }

    /**
     * Saves a favorite: while mocking, and unless coming back from the choice dialog, it first
     * asks which point to save. Otherwise it shows a progress dialog, places a temporary pin at
     * the given or map-centre point, snapshots the map and opens AddFavoriteActivity with the
     * thumbnail path, coordinates, zoom and joystick flag.
     */
    public void setRouteFromMap(double latitude, double longitude, boolean fromJoystick) {
        Activity activity = mainActivity;
        if (activity != null && !activity.isFinishing() && this.googleMap != null) {
            boolean[] cancelled = {false};
            if (!favoriteDialogShown && latitude == -1.0 && longitude == -1.0
                    && (AppSettings.isActive() || MapUtils.isMockLocationServiceRunning(mainActivity))) {
                // While mocking, ask whether to save the map center or the mocked location
                MaterialDialog choiceDialog = new MaterialDialog.Builder(mainActivity).title(R.string.fav_loc_title)
                        .items(R.array.favorite_items)
                        .itemsCallbackSingleChoice(-1, (dialog, view, which, text) ->
                                onFavoriteItemSelected(latitude, longitude, fromJoystick, dialog, view, which, text))
                        .build();
                choiceDialog.show();
                MapUtils.applyDialogTextSizes(choiceDialog, mainActivity);
                return;
            }
            favoriteDialogShown = false;
            MaterialDialog progressDialog = new MaterialDialog.Builder(mainActivity).content(R.string.please_wait).cancelable(false)
                    .positiveColorRes(R.color.positive_text_color)
                    .neutralColorRes(R.color.neutral_text_color)
                    .negativeColorRes(R.color.negative_text_color)
                    .backgroundColorRes(R.color.transparent)
                    .btnSelector(R.drawable.md_button_selector_negative, DialogAction.NEGATIVE)
                    .btnSelector(R.drawable.md_button_selector_negative, DialogAction.NEUTRAL)
                    .btnSelector(R.drawable.md_button_selector_positive, DialogAction.POSITIVE)
                    .widgetColorRes(R.color.green).progress(true, 0).show();
            MapUtils.applyDialogTextSizes(progressDialog, mainActivity);
            progressDialog.setOnCancelListener(dialog -> markCancelled(cancelled, dialog));
            double[] coords = {latitude, longitude};
            LatLng target = this.googleMap.getCameraPosition().target;
            // -1, -1 means the map centre; note that a real point at exactly those coordinates is
            // read the same way.
            if (latitude == -1.0 && longitude == -1.0) {
                coords[0] = target.latitude;
                coords[1] = target.longitude;
            }
            boolean[] markerHidden = {false};
            try {
                Marker marker = selectedMarker;
                // The regular pin is hidden so the snapshot shows only the temporary pin at the
                // favorite's point.
                if (marker != null && markerShown) {
                    marker.setVisible(false);
                    markerHidden[0] = true;
                }
                LatLng position = new LatLng(coords[0], coords[1]);
                MarkerOptions options = new MarkerOptions().position(position)
                        .icon(BitmapCache.getBitmapDescriptor(mainActivity, R.drawable.red_pin, app.ads.MapUtils.getDefaultSize()));
                tempMarker = this.googleMap.addMarker(options);
            } catch (Exception ignored) {
            }
            takeSnapshot(new GoogleMap.SnapshotReadyCallback() {
                Bitmap thumbnail;

                @Override
                public void onSnapshotReady(Bitmap snapshot) {
                    thumbnail = snapshot;
                    try {
                        // The regular pin and its window come back as soon as the image exists,
                        // before any file work.
                        if (markerHidden[0]) {
                            selectedMarker.setVisible(true);
                            showInfoWindow();
                        }
                    } catch (Exception ignored) {
                    }
                    if (tempMarker != null) {
                        tempMarker.remove();
                    }
                    // A cancelled dialog needs no dismiss, so this returns before the finally
                    // block.
                    if (cancelled[0]) {
                        return;
                    }
                    try {
                        File file;
                        try {
                            int size = getThumbnailSize(thumbnail);
                            Bitmap bitmap = thumbnail = ThumbnailUtils.extractThumbnail(thumbnail, size, size);
                            try {
                                thumbnail = cropThumbnail(bitmap);
                            } catch (Exception ignored) {
                            }
                            try {
                                drawMapOverlay(thumbnail);
                            } catch (Exception ignored) {
                            }
                            file = new File(mainActivity.getFilesDir(), System.currentTimeMillis() + ".png");
                            try (FileOutputStream stream = new FileOutputStream(file)) {
                                thumbnail.compress(Bitmap.CompressFormat.PNG, 80, stream);
                            }
                            if (!cancelled[0]) {
                                Intent intent = new Intent(mainActivity, AddFavoriteActivity.class);
                                intent.putExtra("path", file.getAbsolutePath());
                                intent.putExtra("latitude", coords[0]);
                                intent.putExtra("longitude", coords[1]);
                                intent.putExtra("fromJoystick", fromJoystick);
                                GoogleMap map = googleMap;
                                if (map != null && map.getCameraPosition() != null) {
                                    intent.putExtra("zoom", googleMap.getCameraPosition().zoom);
                                } else {
                                    // Falls back to zoom 17 when there is no camera position.
                                    intent.putExtra("zoom", 17);
                                }
                                // Request code 108 lets the activity handle the result of adding
                                // the favorite.
                                mainActivity.startActivityForResult(intent, 108);
                                mainActivity.overridePendingTransition(R.anim.activity_slide_in,
                                        R.anim.activity_slide_nothing);
                                return;
                            }
                        } catch (Exception e) {
                            Toast.makeText(mainActivity, getResources().getString(R.string.error_occurred),
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Cancelled while the thumbnail was written, drop it
                        try {
                            if (file.exists()) {
                                file.delete();
                            }
                        } catch (Exception ignored) {
                        }
                    } finally {
                        try {
                            progressDialog.dismiss();
                        } catch (Exception ignored) {
                        }
                    }
                }
            });
        }
    }

    /**
     * Completes map setup once the map exists: listeners, controls, search view and preferences,
     * then either restores a running mock or applies the saved camera.
     */
    private final class MapReadyCallback implements OnMapReadyCallback {
        /**
         * Returning false keeps the map's default marker behaviour, so the camera still centres on
         * the marker after the custom window is shown.
         */
        private boolean onMarkerClick(Marker marker) {
            DatabaseHelper.getInstance(mainActivity);
            try {
                showInfoWindow();
            } catch (Exception ignored) {
            }
            try {
                AppSettings.setInfoWindowVisible(true);
                AppExecutors.runInBackground(() -> {
                    if (DatabaseHelper.hasJoystickHandle()) {
                        DatabaseHelper.setJoystickId(1);
                    }
                });
            } catch (Exception ignored) {
            }
            return false;
        }

        private void onMapClick(LatLng latLng) {
            Marker marker = selectedMarker;
            // Only a visible pin whose window is flagged visible gets the window closed.
            if (marker != null && marker.isVisible() && AppSettings.isInfoWindowVisible()) {
                hideInfoWindow(false);
            }
        }

        private void onCameraMoveStarted(int reason) {
            // Reason 1 is a user gesture: stop following the mocked position
            if (reason == 1) {
                fragmentRunning = false;
            }
        }

        /**
         * Each idle moment updates the focus, saves zoom and camera, and writes the centre into
         * the save button rounded half-up to five decimals: 10.1234567, 20.7654321 show "10.12346,
         * 20.76543".
         */
        private void onCameraIdle() {
            MapLocationFragment.lastLatLng = googleMap.getCameraPosition().target;
            MapUtils.saveZoom(googleMap.getCameraPosition());
            MapUtils.saveCameraPosition(googleMap.getCameraPosition());
            BigDecimal decimal = BigDecimal.valueOf(MapLocationFragment.lastLatLng.latitude);
            RoundingMode mode = RoundingMode.HALF_UP;
            String coordinates = decimal.setScale(5, mode).doubleValue() + ", "
                    + BigDecimal.valueOf(MapLocationFragment.lastLatLng.longitude).setScale(5, mode).doubleValue();
            saveBtn.setText(coordinates);
        }

        @Override
        public void onMapReady(GoogleMap map) {
            // The info window manager needs the map before its listeners are set further down.
            infoWindowManager.onMapReady(map);
            infoWindowManager.setWindowShowListener(MapLocationFragment.this);
            ((MapWrapperLayout) rootView.findViewById(R.id.map_relative_layout))
                    .setMap(map, dpToPx(mainActivity, 59.0F));
            googleMap = map;
            map.setOnMarkerClickListener(marker -> onMarkerClick(marker));
            try {
                googleMap.setMyLocationEnabled(true);
                googleMap.getUiSettings().setMyLocationButtonEnabled(true);
            } catch (SecurityException ignored) {
            }
            // The search view is wired only here because its callbacks use googleMap.
            setupSearchView();
            applyUserPreferences();
            if (!MockLocations.getInstance().isMocked()) {
                moveToLastLocation();
            }
            googleMap.getUiSettings().setZoomControlsEnabled(true);
            googleMap.getUiSettings().setMapToolbarEnabled(false);
            googleMap.getUiSettings().setZoomGesturesEnabled(true);
            try {
                Fragment fragment = (MapInfoWindowFragment) getChildFragmentManager().findFragmentById(R.id.mapView);
                if (fragment != null) {
                    MapUtils.adjustMapControls(fragment.getView());
                }
            } catch (Exception ignored) {
            }
            infoWindowManager.setOnMapClickListener(latLng -> onMapClick(latLng));
            infoWindowManager.setOnCameraMoveStartedListener(reason -> onCameraMoveStarted(reason));
            infoWindowManager.setOnCameraIdleListener(() -> onCameraIdle());
            // With the service running, a mocked route is rebuilt from the singleton's points and
            // redrawn at the stored zoom, centred on the selected point, with waypoints for
            // multi-stop routes; a plain mock gets its pin, info window and saved camera back.
            if (MapUtils.isMockLocationServiceRunning(mainActivity)) {
                markerShown = true;
                if (MockLocations.getInstance().isMocked() && !MockLocations.getInstance().getLocations().isEmpty()) {
                    if (routePoints == null) {
                        routePoints = new ArrayList<>(MockLocations.getInstance().getLocations().size());
                    } else {
                        routePoints.clear();
                    }
                    for (Geoloc geoloc : (ArrayList<Geoloc>) MockLocations.getInstance().getLocations()) {
                        routePoints.add(new LatLng(geoloc.getLatitude(), geoloc.getLongitude()));
                    }
                    float zoom = MockLocations.getInstance().getZoom();
                    MockLocations.getInstance().setZoom(zoom);
                    Geoloc selected = MockLocations.getInstance().getSelectedLocation();
                    LatLng latLng = new LatLng(selected.getLatitude(), selected.getLongitude());
                    CameraPosition position = new CameraPosition.Builder().target(latLng).zoom(zoom).build();
                    googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(position));
                    if (MockLocations.getInstance().isMocked()) {
                        drawRoute(false, false);
                        if (MockLocations.getInstance().isReady()) {
                            drawWaypointMarkers();
                        }
                    }
                } else {
                    try {
                        Location location = AppSettings.getLocation();
                        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                        MarkerOptions options = new MarkerOptions().position(latLng)
                                .icon(BitmapCache.getBitmapDescriptor(mainActivity, R.drawable.red_pin,
                                        app.ads.MapUtils.getDefaultSize()))
                                .title(context.getString(R.string.tap_to_add_an_alarm));
                        selectedMarker = googleMap.addMarker(options);
                        showInfoWindow();
                        AppSettings.setInfoWindowVisible(true);
                        if (savedCameraPosition != null) {
                            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(savedCameraPosition));
                        }
                    } catch (Exception ignored) {
                    }
                }
            } else if (savedCameraPosition != null) {
                googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(savedCameraPosition));
            }
        }
    }
}
