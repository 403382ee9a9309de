/*
 * Static helpers for a map screen that drives a mock position. The camera position is saved to and
 * rebuilt from SettingsPrefs string keys. The favorites/history sort dialog writes an SQL ORDER BY
 * fragment into AppSettings and reloads the list. Smaller helpers check location services,
 * permissions and the mock-location app op, report non-fatal errors to Crashlytics, restyle map
 * and dialog controls, gzip strings and compute bearings. The sort flow runs in a fixed order:
 * showSortDialog highlights the current order and binds listeners, and each listener moves to a
 * background thread and stores the new order. dismissAndRefresh then posts the dismiss to the main
 * thread and reloads the calling activity.
 */
package app.alarm;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.melsarix.toolkit.fake.pro.activity.FavoriteActivity;
import com.melsarix.toolkit.fake.pro.activity.HistoryActivity;
import com.melsarix.toolkit.fake.pro.activity.InstructionsDialogManager;
import com.melsarix.toolkit.fake.pro.database.UserPreferenceEntity;
import com.melsarix.toolkit.fake.pro.mock.Geoloc;
import com.melsarix.toolkit.fake.pro.mock.MockLocationProvider;
import com.melsarix.toolkit.fake.pro.mock.MockLocations;
import com.melsarix.toolkit.fake.pro.mock.NonFatalFirebaseException;
import com.melsarix.toolkit.fake.pro.mock.NonFatalFirebaseGoogleMapSnapshotException;
import com.melsarix.toolkit.pulse.fake.gps.pro.R;

import app.db.DatabaseHelper;
import app.favorites.IntValueEvent;
import app.favorites.StopEvent;
import app.favorites.ToggleEvent;
import app.ads.AppExecutors;
import app.ads.ToastWrapper;
import app.ui.ViewUtils;

import org.greenrobot.eventbus.EventBus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Holds only static members; being abstract, it cannot be instantiated directly, so callers use it
 * through the class name.
 */
public abstract class MapUtils {

    /**
     * Matches an optional sign, optional integer digits, an optional point, at least one digit and
     * an optional exponent: "-12.5e3" and ".5" match in full, while "5." does not, because a point
     * must be followed by digits.
     */
    public static final Pattern NUMBER_PATTERN = java.util.regex.Pattern.compile("[-+]?[0-9]*\\.?[0-9]+([eE][-+]?[0-9]+)?");

    /**
     * A raw-typed, unsynchronized HashMap shared by every caller in the process, so entry types
     * are only checked where it is used and threads must coordinate access themselves.
     */
    public static final Map cache = new HashMap<>();

    private static int sequence = 0;

    public static String encodedValue = "JmFjY2VwdC1sYW5ndWFnZT0=";

    public static String encodedExtra = "JmZvcm1hdD1qc29u";

    /**
     * The Base64 suffix of the geocoding URL (AppSettings.buildUrl). It is a hidden piece that the
     * sources do not hold, so it is empty.
     */
    public static String formatParamBlob = "";

    /**
     * Takes the target from the arguments but zoom, bearing and tilt from SettingsPrefs, and does
     * not call SettingsPrefs.init itself. Returns null when any of the three is null or empty. A
     * stored value that is not a number throws NumberFormatException from Float.valueOf, because
     * nothing here catches it.
     */
    public static CameraPosition buildCameraPosition(double lat, double lng) {
        String zoom = SettingsPrefs.getValue("zoom");
        String bearing = SettingsPrefs.getValue("bearing");
        String tilt = SettingsPrefs.getValue("tilt");
        if (zoom != null && !zoom.isEmpty() && bearing != null && !bearing.isEmpty() && tilt != null && !tilt.isEmpty()) {
            float zoom_value = Float.valueOf(zoom);
            float bearing_value = Float.valueOf(bearing);
            float tilt_value = Float.valueOf(tilt);
            LatLng location = new LatLng(lat, lng);
            return new CameraPosition.Builder()
                    .target(location)
                    .zoom(zoom_value)
                    .bearing(bearing_value)
                    .tilt(tilt_value)
                    .build();
        }
        return null;
    }

    /**
     * Reads back all five keys written by saveCameraPosition after initialising SettingsPrefs with
     * the context. If any key is missing or empty it returns null, so a first launch, or one where
     * only saveZoom has run, gets no camera position. Non-numeric values throw
     * NumberFormatException.
     */
    public static CameraPosition loadCameraPosition(Context context) {
        SettingsPrefs.init(context);


        String lat = SettingsPrefs.getValue("latitude");
        String lng = SettingsPrefs.getValue("longitude");
        String zoom = SettingsPrefs.getValue("zoom");
        String bearing = SettingsPrefs.getValue("bearing");
        String tilt = SettingsPrefs.getValue("tilt");

        if (lat != null && !lat.isEmpty() && lng != null && !lng.isEmpty() && zoom != null && !zoom.isEmpty() && bearing != null && !bearing.isEmpty() && tilt != null && !tilt.isEmpty()) {
            double lat_value = Double.valueOf(lat);
            double lng_value = Double.valueOf(lng);

            float zoom_value = Float.valueOf(zoom);
            float bearing_value = Float.valueOf(bearing);
            float tilt_value = Float.valueOf(tilt);

            LatLng location = new LatLng(lat_value, lng_value);

            return new CameraPosition.Builder()
                    .target(location)
                    .zoom(zoom_value)
                    .bearing(bearing_value)
                    .tilt(tilt_value)
                    .build();
        }
        return null;
    }

    public static String uriDisplayKey(Uri uri, Context context) {
        String scheme = uri.getScheme();

        String result = "";
        if (scheme.equals("file")) {
            result = uri.getLastPathSegment();
        } else if (scheme.equals("content")) {
            String[] projection = {android.provider.MediaStore.Audio.Media.TITLE};
            Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
            // A null or empty cursor leaves the name as "", but the cursor is still closed below
            // whenever it is non-null.
            if (cursor != null && cursor.getCount() != 0) {
                int columnIndex = cursor.getColumnIndexOrThrow(android.provider.MediaStore.Audio.Media.TITLE);
                cursor.moveToFirst();
                result = cursor.getString(columnIndex);
            }
            if (cursor != null) {
                cursor.close();
            }
        }

        // the file name taken from the path is computed but not used
        uri.getPath().substring(uri.getPath().lastIndexOf("/") + 1);

        // The path is appended even when the name is empty, so the key is never empty; a URI with
        // no resolvable title gives "##" followed by its path.
        return result + "##" + uri.getPath();
    }

    /**
     * Accepts 1 to 100 inclusive; 0 and negatives are rejected.
     */
    public static boolean isValidPercentage(int percent) {
        if (percent > 0 && percent <= 100) {
            return true;
        }
        return false;
    }

    /**
     * Accepts -500 to 10000 inclusive, so both bounds themselves are valid.
     */
    public static boolean isValidAltitude(int altitude) {
        if (altitude >= -500 && altitude <= 10000) {
            return true;
        }
        return false;
    }

    /**
     * Reports whether device location services are switched on; this says nothing about whether
     * this app holds a location permission.
     */
    public static boolean isLocationEnabled(Context context) {
        return LocationManagerCompat.isLocationEnabled((LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE));
    }

    /**
     * Looks for a running service whose class name equals MockLocationProvider's. It matches on
     * the fully qualified name, so renaming or moving that class changes nothing here.
     * getRunningServices only lists services the platform lets this caller see.
     */
    public static boolean isMockLocationServiceRunning(Activity context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (MockLocationProvider.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Asks AppOpsManager whether the mock-location op is allowed for this process's uid under the
     * package name written inline. Any exception, such as a missing service or a uid and package
     * mismatch, leaves the result false rather than failing.
     */
    public static boolean isMockLocationAllowed(Activity context) {

        boolean allowMockLocation = false;

        try {
            AppOpsManager opsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            // Only MODE_ALLOWED counts; every other mode, including default and ignored, yields
            // false.
            if (opsManager.checkOp(AppOpsManager.OPSTR_MOCK_LOCATION, android.os.Process.myUid(), "com.melsarix.toolkit.pulse.fake.gps.pro") == AppOpsManager.MODE_ALLOWED) {
                allowMockLocation = true;
            }
        } catch (Exception ignore) {
        }

        return allowMockLocation;

    }

    /**
     * Must run on the main thread, because it touches a view; postStepSpinnerSelection takes care
     * of that.
     */
    private static void setStepSpinnerSelection(View view, int selection) {
        Spinner spinner = view.findViewById(R.id.step_spinner);
        spinner.setSelection(selection);
    }

    /**
     * Reads the stored step index on the calling thread (a background thread when called from
     * bindSettingsView) and only then posts the spinner update to the main thread, so the database
     * read never blocks the UI.
     */
    private static void postStepSpinnerSelection(View view) {
        int currentSelection = DatabaseHelper.getJoystickStepIndex();
        AppExecutors.runOnMain(() -> setStepSpinnerSelection(view, currentSelection));
    }

    /**
     * The leading expression is 0 for rows with a name and 1 for null or empty names, and it sorts
     * ascending by default, so unnamed rows come last in both the ascending and descending name
     * orders. The second argument is the column key that showSortDialog matches on.
     */
    private static void applyFeatureNameDescSort(BannerBottomSheetDialog dialog, boolean isFavoriteFragment, AppCompatActivity activity) {
        AppSettings.setSortOrderAndColumn(" ORDER BY featureName IS NULL OR featureName='', featureName DESC", "featureName");
        dismissAndRefresh(dialog, isFavoriteFragment, activity);
    }

    /**
     * Each click handler only hops to a background thread; the sort change, the reload and the
     * main-thread dismiss all happen in the apply method it calls.
     */
    private static void onFeatureNameDescClick(BannerBottomSheetDialog dialog, boolean isFavoriteFragment, AppCompatActivity activity, View v) {
        AppExecutors.runInBackground(() -> {
            applyFeatureNameDescSort(dialog, isFavoriteFragment, activity);
        });
    }

    /**
     * CAST to decimal makes the database compare coordinates as numbers rather than text, so 9.1
     * sorts below 10.5 instead of after it as the string "9.1" would.
     */
    private static void applyLatitudeDescSort(BannerBottomSheetDialog dialog, boolean isFavoriteFragment, AppCompatActivity activity) {
        AppSettings.setSortOrderAndColumn(" ORDER BY CAST(latitude as decimal) DESC", "latitude");
        dismissAndRefresh(dialog, isFavoriteFragment, activity);
    }

    private static void onLatitudeDescClick(BannerBottomSheetDialog dialog, boolean isFavoriteFragment, AppCompatActivity activity, View v) {
        AppExecutors.runInBackground(() -> {
            applyLatitudeDescSort(dialog, isFavoriteFragment, activity);
        });
    }

    private static void applyLongitudeDescSort(BannerBottomSheetDialog dialog, boolean isFavoriteFragment, AppCompatActivity activity) {
        AppSettings.setSortOrderAndColumn(" ORDER BY CAST(longitude as decimal) DESC", "longitude");
        dismissAndRefresh(dialog, isFavoriteFragment, activity);
    }

    private static void onLongitudeDescClick(BannerBottomSheetDialog dialog, boolean isFavoriteFragment, AppCompatActivity activity, View v) {
        AppExecutors.runInBackground(() -> {
            applyLongitudeDescSort(dialog, isFavoriteFragment, activity);
        });
    }

    /**
     * Sorts by the _timestamp column; the column key "_timestamp" is what lights the date buttons
     * in showSortDialog.
     */
    private static void applyDateDescSort(BannerBottomSheetDialog dialog, boolean isFavoriteFragment, AppCompatActivity activity) {
        AppSettings.setSortOrderAndColumn(" ORDER BY _timestamp DESC", "_timestamp");
        dismissAndRefresh(dialog, isFavoriteFragment, activity);
    }

    private static void onDateDescClick(BannerBottomSheetDialog dialog, boolean isFavoriteFragment, AppCompatActivity activity, View v) {
        AppExecutors.runInBackground(() -> {
            applyDateDescSort(dialog, isFavoriteFragment, activity);
        });
    }

    private static void applyFeatureNameAscSort(BannerBottomSheetDialog dialog, boolean isFavoriteFragment, AppCompatActivity activity) {
        AppSettings.setSortOrderAndColumn(" ORDER BY featureName IS NULL OR featureName='', featureName ASC", "featureName");
        dismissAndRefresh(dialog, isFavoriteFragment, activity);
    }

    private static void onFeatureNameAscClick(BannerBottomSheetDialog dialog, boolean isFavoriteFragment, AppCompatActivity activity, View v) {
        AppExecutors.runInBackground(() -> {
            applyFeatureNameAscSort(dialog, isFavoriteFragment, activity);
        });
    }

    private static void applyLatitudeAscSort(BannerBottomSheetDialog dialog, boolean isFavoriteFragment, AppCompatActivity activity) {
        AppSettings.setSortOrderAndColumn(" ORDER BY CAST(latitude as decimal) ASC", "latitude");
        dismissAndRefresh(dialog, isFavoriteFragment, activity);
    }

    private static void onLatitudeAscClick(BannerBottomSheetDialog dialog, boolean isFavoriteFragment, AppCompatActivity activity, View v) {
        AppExecutors.runInBackground(() -> {
            applyLatitudeAscSort(dialog, isFavoriteFragment, activity);
        });
    }

    private static void applyLongitudeAscSort(BannerBottomSheetDialog dialog, boolean isFavoriteFragment, AppCompatActivity activity) {
        AppSettings.setSortOrderAndColumn(" ORDER BY CAST(longitude as decimal) ASC", "longitude");
        dismissAndRefresh(dialog, isFavoriteFragment, activity);
    }

    private static void onLongitudeAscClick(BannerBottomSheetDialog dialog, boolean isFavoriteFragment, AppCompatActivity activity, View v) {
        AppExecutors.runInBackground(() -> {
            applyLongitudeAscSort(dialog, isFavoriteFragment, activity);
        });
    }

    private static void applyDateAscSort(BannerBottomSheetDialog dialog, boolean isFavoriteFragment, AppCompatActivity activity) {
        AppSettings.setSortOrderAndColumn(" ORDER BY _timestamp ASC", "_timestamp");
        dismissAndRefresh(dialog, isFavoriteFragment, activity);
    }

    private static void onDateAscClick(BannerBottomSheetDialog dialog, boolean isFavoriteFragment, AppCompatActivity activity, View v) {
        AppExecutors.runInBackground(() -> {
            applyDateAscSort(dialog, isFavoriteFragment, activity);
        });
    }

    /**
     * Wraps the exception twice, first in a RuntimeException and then in
     * NonFatalFirebaseException, before recording it. Any exception thrown by Crashlytics itself,
     * for example when it is not initialised, is swallowed, so reporting never breaks the caller.
     */
    public static void recordNonFatal(Exception e) {
        try {
            FirebaseCrashlytics.getInstance().recordException(new NonFatalFirebaseException(new RuntimeException(e)));
        } catch (Exception ignore) {
            // do nothing
        }
    }

    /**
     * Goes through recordNonFatal, so a plain message ends up under the same double wrapping as a
     * caught exception.
     */
    public static void recordNonFatalMessage(String message) {
        recordNonFatal(new Exception(message));
    }

    /**
     * Unlike recordNonFatal, this wraps the exception only once, in the map-snapshot exception
     * type, so these reports are grouped apart from the general non-fatal ones.
     */
    public static void recordMapSnapshotException(Exception e) {
        try {
            FirebaseCrashlytics.getInstance().recordException(new NonFatalFirebaseGoogleMapSnapshotException(e));
        } catch (Exception ignore) {
            // do nothing
        }
    }

    /**
     * Builds the map-snapshot exception straight from the message, with no cause attached.
     */
    public static void recordMapSnapshotMessage(String message) {
        try {
            FirebaseCrashlytics.getInstance().recordException(new NonFatalFirebaseGoogleMapSnapshotException(message));
        } catch (Exception ignore) {
            // do nothing
        }
    }

    /**
     * Fills the settings panel from the stored preferences. Switches read preference ints where 1
     * means on and any other value means off, and the spinners take stored values as positions.
     * Failures while setting spinner positions are ignored, so a bad stored index leaves the
     * spinner at its current position instead of crashing. The step spinner is filled last,
     * asynchronously, because its value comes from the database.
     */
    public static void bindSettingsView(View view, UserPreferenceEntity preferences, Activity parentActivity) {
        // The instance is discarded, so only its constructor's effect is used, and that runs
        // before the static AppSettings reads below.
        new AppSettings(parentActivity);

        SwitchCompat satellite_switch = view.findViewById(R.id.satellite_switch);
        satellite_switch.setChecked(preferences.getPrefPriority() == 1);

        SwitchCompat screen_on_switch = view.findViewById(R.id.screen_on_switch);
        screen_on_switch.setChecked(preferences.getPrefGroup() == 1);

        SwitchCompat traffic_switch = view.findViewById(R.id.traffic_switch);
        traffic_switch.setChecked(preferences.getDefaultCount() == 1);

        SwitchCompat history_switch = view.findViewById(R.id.history_switch);
        history_switch.setChecked(AppSettings.isHistoryEnabled());

        SwitchCompat compass_switch = view.findViewById(R.id.compass_switch);
        compass_switch.setChecked(preferences.getPrefOrder() == 1);

        String[] mode_array = parentActivity.getResources().getStringArray(R.array.time_unit);
        ArrayAdapter mode_adapter = new ArrayAdapter<>(parentActivity, R.layout.spinner_text, mode_array);
        mode_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        Spinner provider_spinner = view.findViewById(R.id.provider_spinner);
        String[] mode_provider = parentActivity.getResources().getStringArray(R.array.provider);
        ArrayAdapter mode_provider_adapter = new ArrayAdapter<>(parentActivity, R.layout.spinner_text, mode_provider);
        mode_provider_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        provider_spinner.setAdapter(mode_provider_adapter);
        // The stored provider type is used directly as the adapter position, so the order of
        // R.array.provider must match the stored values.
        try {
            provider_spinner.setSelection(preferences.getPrefType());
        } catch (Exception ignore) {
        }

        try {
            Spinner favorite_capacity = view.findViewById(R.id.history_spinner);
            // The stored history limit is used as a position in whatever entries the history
            // spinner already holds; this method does not set an adapter on it.
            favorite_capacity.setSelection(AppSettings.getHistoryLimit());
        } catch (Exception ignore) {
        }

        // The database read runs off the main thread, and the spinner update is posted back to the
        // main thread, so the step spinner may update just after the rest of the panel is shown.
        AppExecutors.runInBackground(() -> postStepSpinnerSelection(view));
    }

    /**
     * Stops mocking in a fixed order. Subscribers first receive the toggle-off event, then the
     * mock flag and the active setting are cleared. Next comes the play-icon event and then the
     * stop event, and the provider is asked to stop last, so by the time StopEvent is posted both
     * flags already read false.
     */
    public static void stopTracking() {
        EventBus.getDefault().post(new ToggleEvent(false));
        MockLocations.getInstance().setMocked(false);
        AppSettings.setActive(false);

        EventBus.getDefault().post(new IntValueEvent(R.drawable.play));

        EventBus.getDefault().post(new StopEvent());
        MockLocations.getInstance().requestStop();

    }

    /**
     * Writes the same five keys that loadCameraPosition reads, as strings from String.valueOf; a
     * zoom of 15 is stored as "15.0" and read back through Float.valueOf.
     */
    public static void saveCameraPosition(CameraPosition position) {
        SettingsPrefs.putValue("tilt", String.valueOf(position.tilt));
        SettingsPrefs.putValue("bearing", String.valueOf(position.bearing));
        SettingsPrefs.putValue("latitude", String.valueOf(position.target.latitude));
        SettingsPrefs.putValue("longitude", String.valueOf(position.target.longitude));
        SettingsPrefs.putValue("zoom", String.valueOf(position.zoom));
    }

    /**
     * Updates only the zoom key, leaving target, bearing and tilt as they were last saved.
     */
    public static void saveZoom(CameraPosition position) {
        SettingsPrefs.putValue("zoom", String.valueOf(position.zoom));
    }

    public static void showInstructions(AppCompatActivity activity) {
        InstructionsDialogManager.getInstance().show(activity);
    }

    /**
     * Shows the sort sheet, highlights the button for the current order and binds one listener per
     * button. The activity must be a FavoriteActivity when isFavoriteFragment is true and a
     * HistoryActivity otherwise, because dismissAndRefresh casts it to one of those.
     */
    public static void showSortDialog(AppCompatActivity activity, boolean isFavoriteFragment) {
        int currentColor = 0;

        new AppSettings(activity);

        final BannerBottomSheetDialog dialog = new BannerBottomSheetDialog(activity, false, R.layout.alert_dialog_sorting);
        // The buttons are looked up only after show(), from the shown dialog.
        dialog.show();


        ImageView name_asc = dialog.findViewById(R.id.name_asc);
        ImageView latitude_asc = dialog.findViewById(R.id.latitude_asc);
        ImageView longitude_asc = dialog.findViewById(R.id.longitude_asc);
        ImageView date_asc = dialog.findViewById(R.id.date_asc);

        ImageView name_desc = dialog.findViewById(R.id.name_desc);
        ImageView latitude_desc = dialog.findViewById(R.id.latitude_desc);
        ImageView longitude_desc = dialog.findViewById(R.id.longitude_desc);
        ImageView date_desc = dialog.findViewById(R.id.date_desc);

        // If any button is missing, the sheet stays open with nothing highlighted and no listeners
        // bound.
        if (name_asc == null || latitude_asc == null || longitude_asc == null || date_asc == null || name_desc == null || latitude_desc == null || longitude_desc == null || date_desc == null) {
            return;
        }

        // Direction is inferred from the stored ORDER BY text: any fragment containing "DESC"
        // counts as descending, and everything else, including an order with neither keyword,
        // counts as ascending.
        boolean ascending = !AppSettings.getSortOrder().contains("DESC");

        currentColor = ContextCompat.getColor(activity, R.color.colorPrimary);

        // highlight the button of the current sort order
        switch (AppSettings.getSortOrderColumn()) {
            case "latitude":
                if (ascending) {
                    latitude_asc.setBackgroundResource(R.drawable.rect_sort);
                    latitude_asc.setColorFilter(currentColor);
                } else {
                    latitude_desc.setBackgroundResource(R.drawable.rect_sort);
                    latitude_desc.setColorFilter(currentColor);
                }
                break;
            case "longitude":
                if (ascending) {
                    longitude_asc.setBackgroundResource(R.drawable.rect_sort);
                    longitude_asc.setColorFilter(currentColor);
                } else {
                    longitude_desc.setBackgroundResource(R.drawable.rect_sort);
                    longitude_desc.setColorFilter(currentColor);
                }
                break;

            case "_timestamp":
                if (ascending) {
                    date_asc.setBackgroundResource(R.drawable.rect_sort);
                    date_asc.setColorFilter(currentColor);
                } else {
                    date_desc.setBackgroundResource(R.drawable.rect_sort);
                    date_desc.setColorFilter(currentColor);
                }
                break;

            case "featureName":
                if (ascending) {
                    name_asc.setBackgroundResource(R.drawable.rect_sort);
                    name_asc.setColorFilter(currentColor);
                } else {
                    name_desc.setBackgroundResource(R.drawable.rect_sort);
                    name_desc.setColorFilter(currentColor);
                }
                break;
        }

        // Each listener passes the same dialog, flag and activity through to the background
        // handler, so one tap changes the order, closes this sheet and reloads the list it was
        // opened from.
        name_asc.setOnClickListener(v -> onFeatureNameAscClick(dialog, isFavoriteFragment, activity, v));

        latitude_asc.setOnClickListener(v -> onLatitudeAscClick(dialog, isFavoriteFragment, activity, v));

        longitude_asc.setOnClickListener(v -> onLongitudeAscClick(dialog, isFavoriteFragment, activity, v));

        date_asc.setOnClickListener(v -> onDateAscClick(dialog, isFavoriteFragment, activity, v));

        name_desc.setOnClickListener(v -> onFeatureNameDescClick(dialog, isFavoriteFragment, activity, v));

        latitude_desc.setOnClickListener(v -> onLatitudeDescClick(dialog, isFavoriteFragment, activity, v));

        longitude_desc.setOnClickListener(v -> onLongitudeDescClick(dialog, isFavoriteFragment, activity, v));

        date_desc.setOnClickListener(v -> onDateDescClick(dialog, isFavoriteFragment, activity, v));

    }

    /**
     * Called from a background thread by the sort handlers. The dismiss is posted to the main
     * thread, while the reload runs right away on the calling thread, so the reload can start
     * before the sheet has closed.
     */
    private static void dismissAndRefresh(Dialog dialog, boolean isFavoriteFragment, Activity activity) {
        AppExecutors.runOnMain(() -> dialog.dismiss());

        // The flag decides the cast: passing true with any activity other than FavoriteActivity,
        // or false with any activity other than HistoryActivity, throws ClassCastException.
        if (isFavoriteFragment) {
            FavoriteActivity favoriteActivity = (FavoriteActivity) activity;

            favoriteActivity.reloadFavorites();
        } else {
            HistoryActivity historyActivity = (HistoryActivity) activity;

            historyActivity.reloadHistory();
        }
    }

    /**
     * Repositions the built-in map controls: the my-location button is put above the zoom control,
     * the zoom control is pushed up by a scaled margin, and one more child of the map's parent is
     * moved to the right above the my-location button. Any exception, such as a missing tag or an
     * unexpected layout params type, is swallowed; steps already applied before it stay in place.
     */
    public static void adjustMapControls(View view) {

        try {

            // Returns early when the view, or a descendant with id 1, is absent, which leaves the
            // controls in their default places.
            if (view == null || view.findViewById(Integer.parseInt("1")) == null) {
                return;
            }

            // place the my-location button above the zoom controls
            View googleMapMyLocationButton = view.findViewWithTag("GoogleMapMyLocationButton");
            View googleMapZoomInButton = view.findViewWithTag("GoogleMapZoomInButton");
            View googleMapZoomControl = (View) googleMapZoomInButton.getParent();

            RelativeLayout.LayoutParams myLocationButtonLayoutParams = (RelativeLayout.LayoutParams) googleMapMyLocationButton.getLayoutParams();
            // addRule with 0 clears ALIGN_PARENT_TOP, so the ABOVE rule on the next line is what
            // places the button.
            myLocationButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            myLocationButtonLayoutParams.addRule(RelativeLayout.ABOVE, googleMapZoomControl.getId());

            if (googleMapZoomControl.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                Context context = view.getContext();
                // Get scaled height in pixels
                int scaledHeight = context.getResources().getDimensionPixelSize(R.dimen._20sdp);
                // The extra bottom margin is added to the current one, so each call pushes the
                // zoom control up by another _20sdp: with a 10 px margin and a 40 px dimension,
                // one call gives 50 px and a second call gives 90 px.
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) googleMapZoomControl.getLayoutParams();
                marginLayoutParams.setMargins(
                        marginLayoutParams.leftMargin,
                        marginLayoutParams.topMargin,
                        marginLayoutParams.rightMargin,
                        marginLayoutParams.bottomMargin + scaledHeight);
            }

            View mapView = view.findViewById(Integer.parseInt("1"));

            // move the fifth child of the map's parent to the right, above the my-location button
            ViewGroup mapParent = (ViewGroup) mapView.getParent();

            if (mapParent != null) {
                // Child index 4 is looked up by position; getChildAt returns null when the parent
                // has fewer than five children, and that case skips the move.
                View googlePowered = mapParent.getChildAt(4);

                if (googlePowered != null) {
                    RelativeLayout.LayoutParams googlePoweredLayoutParams = (RelativeLayout.LayoutParams) googlePowered.getLayoutParams();
                    googlePoweredLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_START);
                    googlePoweredLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_END);
                    googlePoweredLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
                    googlePoweredLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    googlePoweredLayoutParams.addRule(RelativeLayout.ABOVE, googleMapMyLocationButton.getId());
                    // The old start margin is reused as both the right and bottom margin, and the
                    // left and top margins become 0, so the view keeps its original inset distance
                    // from the right and bottom edges.
                    int bottomRight = googlePoweredLayoutParams.getMarginStart();
                    googlePoweredLayoutParams.setMargins(0, 0, googlePoweredLayoutParams.getMarginStart(), bottomRight);
                    googlePoweredLayoutParams.setMarginEnd(googlePoweredLayoutParams.getMarginStart());
                }
            }
        } catch (Exception ignore) {
        }

    }

    /**
     * Compress a string and return a byte array, or null on failure.
     */
    public static byte[] compress(String str) {
        // The buffer size is only an initial capacity hint. Closing the gzip stream before
        // toByteArray is required, because the gzip trailer is written on close. A null input
        // causes NullPointerException, which is caught and returns null.
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream(str.length());
            GZIPOutputStream gzip = new GZIPOutputStream(byteStream);
            // getBytes uses the platform default charset, so decompress gives back the same text
            // only if its reader decodes with that same charset.
            gzip.write(str.getBytes());
            gzip.close();
            byte[] compressed = byteStream.toByteArray();
            byteStream.close();
            return compressed;
        } catch (Exception e) {
            return null;
        }

    }

    /**
     * Decompress a byte array and return a string, or null on failure.
     */
    public static String decompress(byte[] bytes) {
        // Input that is not gzip data, or a null array, throws inside the try and returns null, so
        // callers must treat null as a failure. The 4 KiB value is the inflater's buffer size, not
        // a limit on output size.
        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
            return ViewUtils.readStreamToString(new GZIPInputStream(bis, 4 * 1024));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Sets dialog text sizes from scaled dimensions: 16sdp for every action button, 17sdp for the
     * content and 22sdp for the title. Any view that is missing is skipped, and an exception
     * anywhere stops the remaining updates without failing.
     */
    public static void applyDialogTextSizes(MaterialDialog dialog, Context context) {
        try {
            int textSize = context.getResources().getDimensionPixelSize(R.dimen._16sdp);

            TextView positiveButton = dialog.getActionButton(DialogAction.POSITIVE);
            if (positiveButton != null) {
                // getDimensionPixelSize already converts the value to pixels, so the size is
                // applied in PX units to avoid scaling it a second time.
                positiveButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }

            TextView negativeButton = dialog.getActionButton(DialogAction.NEGATIVE);
            if (negativeButton != null) {
                negativeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }

            TextView neutralButton = dialog.getActionButton(DialogAction.NEUTRAL);
            if (neutralButton != null) {
                neutralButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }

            TextView contentView = dialog.findViewById(R.id.md_content);
            if (contentView != null) {
                contentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen._17sdp));
            }

            TextView titleView = dialog.findViewById(R.id.md_title);
            if (titleView != null) {
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen._22sdp));
            }
        } catch (Exception ignore) {

        }
    }

    /**
     * When location services are off, this returns false regardless of permissions, showing a
     * toast only if warn is true. Otherwise it returns true if either the fine or the coarse
     * permission is granted. A permission check failure shows no toast, even when warn is true.
     */
    public static boolean checkLocationPermission(Context context, boolean warn) {
        if (!MapUtils.isLocationEnabled(context)) {
            if (warn) {
                ToastWrapper.showShortRes(context, R.string.location_services_disabled);
            }
            return false;
        }

        return ContextCompat.checkSelfPermission(context,
                        Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(context,
                        Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED;

    }

    /**
     * Computes the initial great-circle bearing, in degrees, from the first point to the second.
     * Example: from (0,0) to (0,1), x is 0 and y is positive, so atan2 gives 90 (due east). From
     * (0,0) to (1,0), y is 0, so the result is 0 (due north).
     */
    public static double computeBearing(double lat1, double lng1, double lat2, double lng2) {
        lat1 = Math.toRadians(lat1);
        lng1 = Math.toRadians(lng1);
        lat2 = Math.toRadians(lat2);
        lng2 = Math.toRadians(lng2);

        double dlLon = lng2 - lng1;

        double y = Math.sin(dlLon) * Math.cos(lat2);
        double x = (Math.cos(lat1) * Math.sin(lat2)) - (Math.sin(lat1) * Math.cos(lat2) * Math.cos(dlLon));

        double bearing = Math.toDegrees(Math.atan2(y, x));

        // atan2 in degrees already lies between -180 and 180, so the first branch covers every
        // result below 180 and the modular expression only handles the value 180 itself.
        return ((bearing >= -180) && (bearing < 180))
                ? bearing
                : ((bearing % 360) + 360) % 360 + (-180);
    }

    /**
     * With no next point, the current heading is returned unchanged. Otherwise the bearing is
     * computed as a double and narrowed to float. currentLoc must not be null in either case.
     */
    public static float getBearingTo(Geoloc currentLoc, Geoloc nextLoc) {
        float bearing;
        if (nextLoc == null) {
            bearing = currentLoc.getHeading();
        } else {
            bearing = (float) computeBearing(
                    currentLoc.getLatitude(),
                    currentLoc.getLongitude(),
                    nextLoc.getLatitude(),
                    nextLoc.getLongitude());
        }
        return bearing;
    }

    /**
     * Compares against the decimal form of the number: 1250 matches the filter "25", and -7
     * matches "-".
     */
    public static boolean containsText(int value, String filter) {
        return containsIgnoreCase(String.valueOf(value), filter);
    }

    /**
     * Check if {@code filter} is a substring of the lower-cased {@code name}.
     *
     * @param name   string to check
     * @param filter filter substring
     * @return whether the {@code filter} is a substring of the lower-cased {@code name}
     */

    public static boolean containsIgnoreCase(final String name, final String filter) {
        // A null name yields false instead of throwing. The filter is used as given, so only a
        // filter that is already lower-case can match the lower-cased name.
        if (name == null) {
            return false;
        }
        return name.toLowerCase().contains(filter);
    }

}
