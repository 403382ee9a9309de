/*
 * Hosts the map screen and a navigation drawer whose menu rows open the route, coordinates,
 * places, favourites, history and other screens, then turns their results into actions on a
 * MapLocationFragment. onCreate builds the drawer and places the fragment. It then either shows a
 * EULA sheet or goes straight to runStartupChecks, which requests location permissions and runs an
 * ads consent form. Child screens report back through onActivityResult, matched by request code,
 * and several paths reach the map through EventBus posts instead of direct calls. The activity is
 * registered on the default EventBus from onCreate until onDestroy, and the keep-screen-on flag is
 * read on a background thread at each resume and applied on the main thread.
 */
package com.melsarix.toolkit.fake.pro.activity;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.arlib.floatingsearchview.FloatingSearchView;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.material.navigation.NavigationView;
import com.melsarix.toolkit.fake.pro.database.InstructionsActivity;
import com.melsarix.toolkit.fake.pro.fragments.CallFragment;
import com.melsarix.toolkit.fake.pro.mock.MockLocations;
import com.melsarix.toolkit.pulse.fake.gps.pro.R;
import com.solraNia.AdBannerPool;
import com.solraNia.BannerAdLifecycleObserver;

import app.ads.AdManager;
import app.ads.AdsHelper;
import app.ads.AdsReadyEvent;
import app.ads.AdsUnavailableEvent;
import app.ads.AppExecutors;
import app.ads.BannerSize;
import app.ads.ConfigUpdateEvent;
import app.ads.NotificationPermissionHelper;
import app.ads.RemoteConfigManager;
import app.ads.ReservedStub;
import app.ads.SystemBarActivity;
import app.ads.ToastWrapper;
import app.alarm.AppSettings;
import app.alarm.MapUtils;
import app.alarm.MockRouteHelper;
import app.alarm.RewardedAdManager;
import app.alarm.SettingsPrefs;
import app.db.DatabaseHelper;
import app.dialog.AdExitDialog;
import app.favorites.HideSearchEvent;
import app.favorites.LocationEvent;
import app.favorites.MapLocationFragment;
import app.favorites.PermissionGrantedEvent;
import app.favorites.RouteDataEvent;
import app.favorites.ShowRatingEvent;
import app.favorites.SpeechSearchEvent;
import app.joystick.JoystickPresenter;
import app.route.RouteDatabase;
import app.ui.ViewUtils;
import db.InstructionsDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Each interface supplies one callback: BaseExampleFragment.Callbacks gives onSearchViewReady,
 * ResultCallback gives onResult for the location-settings check, and PermissionCallback gives
 * onRationaleNeeded.
 */
public class MainActivity extends SystemBarActivity implements BaseExampleFragment.Callbacks, ResultCallback<LocationSettingsResult>, NotificationPermissionHelper.PermissionCallback {

    /**
     * Holds the drawer's banner. refreshNavAdView empties and refills it each time the drawer
     * starts opening.
     */
    private FrameLayout navAdContainer;
    /**
     * Placeholder view whose height onCreate sets to the adaptive banner height, so it and the
     * banner take the same space.
     */
    private android.view.View drawerShimmerView;

    /**
     * The banner taken from AdBannerPool on the latest drawer opening. The drawer listener
     * destroys it when the drawer closes, so each opening needs a fresh one.
     */
    private AdView adView;


    /**
     * Created once in onCreate and placed in fragment_container. Menu rows, activity results and
     * permission results all forward their work to it.
     */
    public MapLocationFragment mapFragment;

    private NavigationView navigationView;

    private DrawerLayout drawerLayout;
    /**
     * Registered as a field initializer because AndroidX requires registerForActivityResult to be
     * called before the activity reaches STARTED. It is launched from onRationaleNeeded.
     */
    public ActivityResultLauncher<String> notificationPermissionLauncher = registerForActivityResult(

            new ActivityResultContracts.RequestPermission(), granted -> {
                // The granted flag is boxed to Boolean and passed through the static handler, so
                // only an approval has any effect.
                MainActivity.onRemoveAdsConsentChanged(granted);
            });

    private RecyclerView menuRecycler;

    /**
     * Shows a dialog only when Play services report anything other than SUCCESS. The dialog is not
     * cancelable, so Back and outside taps cannot close it; only its buttons can.
     */
    private void showPlayServicesDialog() {
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if (status != ConnectionResult.SUCCESS) {
            MaterialDialog materialDialog =  new MaterialDialog.Builder(this)
                    .title(getString(R.string.update_services))
                    .content(getString(R.string.play_service))
                    .positiveText(getString(R.string.update))
                    .negativeText(getString(R.string.cancel))
                    .positiveColorRes(R.color.positive_text_color)
                    .neutralColorRes(R.color.neutral_text_color)
                    .negativeColorRes(R.color.negative_text_color)
                    .backgroundColorRes(R.color.transparent)
                    .btnSelector(R.drawable.md_button_selector_negative, DialogAction.NEGATIVE)
                    .btnSelector(R.drawable.md_button_selector_negative, DialogAction.NEUTRAL)
                    .btnSelector(R.drawable.md_button_selector_positive, DialogAction.POSITIVE)
                    .cancelable(false).build();

            materialDialog.show();
            MapUtils.applyDialogTextSizes(materialDialog,this);

            // These listeners replace the buttons' own click handling. The positive one only opens
            // the store page, so the dialog is still showing when the user returns.
            materialDialog.getActionButton(DialogAction.POSITIVE).setOnClickListener(v -> openPlayStoreForServices( v));
            materialDialog.getActionButton(DialogAction.NEGATIVE).setOnClickListener(v -> dismissDialog(materialDialog, v));
        }
    }

    /**
     * Reached from onCreate when the EULA was accepted earlier, or from onEulaAccepted right after
     * acceptance. The permission request is issued before the consent form starts.
     */
    private void runStartupChecks() {
        requestLocationPermissions();

        AdsHelper.createConsentForm(this)
                .setCallback(new AdsHelper.ConsentCallback() {
                    // Per-form guard, so a repeated success callback stores consent and posts the
                    // events only once. onFailure has no such guard.
                    private boolean completed;
                    @Override
                    public void onSuccess() {
                        if (completed) return;
                        completed = true;
                        // Consent is stored before the events are posted, so subscribers that read
                        // the stored consent see true. ReservedStub is posted before
                        // AdsReadyEvent.
                        AdsHelper.ConsentStore.setUserConsent(MainActivity.this, true);
                        EventBus.getDefault().post(new ReservedStub());
                        EventBus.getDefault().post(new AdsReadyEvent());
                    }

                    @Override
                    public void onFailure() {

                        // A failure records that consent was not given and posts
                        // AdsUnavailableEvent so ad subscribers can react.
                        AdsHelper.ConsentStore.setUserConsent(MainActivity.this, false);
                        EventBus.getDefault().post(new AdsUnavailableEvent());

                    }
                    })
                .start();

    }

    private void openPlayStoreForServices(View v) {
        // startActivity throws ActivityNotFoundException when nothing can open the URL. That
        // exception and any other are swallowed, leaving the dialog as it was.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.gms")));
        } catch (Exception ignored) {
        }
    }

    private static void dismissDialog(MaterialDialog dialog, View v) {
        dialog.dismiss();
    }

    /**
     * Only true acts: it sets the observer's skipNextResume flag and posts PermissionGrantedEvent.
     * False does nothing, and a null Boolean would throw on unboxing.
     */
    private static void handleRemoveAdsConsent(Boolean approved) {
        if (approved) {
            BannerAdLifecycleObserver.skipNextResume = true;
            EventBus.getDefault().post(new PermissionGrantedEvent());
        }
    }

    /**
     * Runs on a background executor, from the ringtone result (request 3), and writes the
     * "notificationTone" value passed in.
     */
    private static void saveNotificationTone(ContentValues values) {
        DatabaseHelper.updateUserPrefs(values, null);
    }

    /**
     * Runs from a delayed Handler post in onMenuItemSelected, so it can fire after another screen
     * has been started. Any exception is swallowed.
     */
    private void closeDrawer() {
        try {
            drawerLayout.closeDrawer(navigationView);
        } catch (Exception ignored) {
        }
    }

    /**
     * Runs on a background thread (see scheduleKeepScreenRead) because it reads the database. The
     * result is handed back to the main thread, where window flags can be changed.
     */
    private void readKeepScreenPreference() {
        boolean enabled = DatabaseHelper.isKeepScreenOn();
        postKeepScreenOn(enabled);
    }

    /**
     * The flag is added or cleared on every resume, so changing the setting in another screen
     * takes effect when this screen returns.
     */
    private void setKeepScreenOn(boolean enabled) {
        try {
            if (getWindow() != null) {
                if (enabled) {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Callback for the async EULA load. When content is null the spinner keeps running and no text
     * is set, but both buttons are still enabled, so the user can accept or decline after a failed
     * load.
     */
    private static void setEulaText(TextView contentTextView, ProgressBar progressBar, View acceptButton, View declineButton, Spanned content) {
        if (content != null) {

            contentTextView.setText(content);
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        }
        if (acceptButton != null) {
            acceptButton.setEnabled(true);
        }
        if (declineButton != null) {
            declineButton.setEnabled(true);
        }
    }

    private void onEulaDeclined(EulaBottomSheetDialog dialog, View v) {
        dialog.dismiss();
        // finishAffinity closes this activity and every activity below it in the task, so
        // declining leaves the app.
        finishAffinity();
    }

    private void onEulaAccepted(EulaBottomSheetDialog dialog, View v) {
        dialog.dismiss();
        // Acceptance is saved before the startup checks, so the next launch skips the sheet and
        // goes straight to runStartupChecks from onCreate.
        AppSettings.acceptEula();
        runStartupChecks();

    }

    private void onRemoveAdsAccepted(MaterialDialog dialog, View v) {
        dialog.dismiss();
        // Only the construction happens here; the instance is not kept in a field.
        new RewardedAdManager(this);

    }

    private static void dismissRemoveAdsDialog(MaterialDialog dialog, View v) {
        dialog.dismiss();
    }

    /**
     * Called when the drawer starts settling while not fully open. There are three outcomes.
     * Config off: the shimmer is hidden and removed. Config on but shouldShowAds false: the
     * shimmer is removed. Both true: the shimmer is shown and a new pooled banner replaces the
     * container's contents. Any exception leaves the drawer as it was.
     */
    private void refreshNavAdView() {


        boolean showBannerAds = RemoteConfigManager.getInstance().shouldShowNavigationDrawerBanner();

        try {

            if (showBannerAds) {

                boolean showGoogleAds = AdsHelper.shouldShowAds(this);
                if (showGoogleAds) {
                    drawerShimmerView.setVisibility(android.view.View.VISIBLE);
                    adView = AdBannerPool.getAdaptiveBanner(this);
                    // Clearing first drops the banner from the previous opening, which was
                    // destroyed when the drawer closed, so only the new banner is attached.
                    navAdContainer.removeAllViews();
                    navAdContainer.addView(adView);
                } else {
                    app.ads.MapUtils.removeShimmer(navAdContainer);
                }
            } else {

                drawerShimmerView.setVisibility(android.view.View.INVISIBLE);
                app.ads.MapUtils.removeShimmer(navAdContainer);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Handles request 87 from the coordinates and places screens. zoom is -1 when absent. Accuracy
     * and altitude are read only for a single-coordinate result, with defaults from SettingsPrefs;
     * otherwise both stay 0. For example, fromSingleCoordinates=false with an "accuracy" extra of
     * 20 still passes 0.
     */
    private void handleCoordinatesResult(Intent data) {
        String coordinates = data.getStringExtra("coordinates");
        float zoom = data.getFloatExtra("zoom", -1.0f);
        boolean fromHistory = data.getBooleanExtra("fromCoordinatesHistory", false);
        boolean fromSingleCoordinates = data.getBooleanExtra("fromSingleCoordinates", false);
        int accuracy = 0;
        int altitude = 0;
        if (fromSingleCoordinates) {
            accuracy = data.getIntExtra("accuracy", SettingsPrefs.getAccuracy());
            altitude = data.getIntExtra("altitude", SettingsPrefs.getAltitude());
        }
        MockRouteHelper.startMockRoute(coordinates,
                this, fromHistory, zoom, fromSingleCoordinates, accuracy, altitude);
    }

    /**
     * Both buttons start disabled and are enabled only once eula.html has been read. The sheet is
     * not cancelable, so accept or decline is the only way out, and its ad space is hidden.
     */
    private void showEulaDialog() {

        EulaBottomSheetDialog bottomSheetDialog = new EulaBottomSheetDialog(this);
        bottomSheetDialog.setUpOnShowListener();
        bottomSheetDialog.setCancelable(false);
        bottomSheetDialog.show();

        View adViewSpace = bottomSheetDialog.findViewById(R.id.adViewSpace);
        if (adViewSpace != null) {
            adViewSpace.setVisibility(View.GONE);
        }

        View declineButton = bottomSheetDialog.findViewById(R.id.decline);
        if (declineButton != null) {
            declineButton.setEnabled(false);
            declineButton.setOnClickListener(v -> onEulaDeclined(bottomSheetDialog, v));
        }

        View acceptButton = bottomSheetDialog.findViewById(R.id.accept);
        if (acceptButton != null) {
            acceptButton.setEnabled(false);
            acceptButton.setOnClickListener(v -> onEulaAccepted(bottomSheetDialog, v));
        }

        ProgressBar progressBar = bottomSheetDialog.findViewById(R.id.progress);
        TextView contentTextView = bottomSheetDialog.findViewById(R.id.contentTextView);

        if (contentTextView != null) {
            // This callback is the only thing that enables the two buttons, and it is scheduled
            // only when the text view is found in the sheet.
            ViewUtils.readAssetTextAsync(this, "eula.html", content -> setEulaText(contentTextView, progressBar, acceptButton, declineButton, content));
        }

    }

    /**
     * Returns at once when shouldShowAds is false, so no dialog appears in that state. Yes leads
     * to onRemoveAdsAccepted and No only dismisses.
     */
    private void showRemoveAdsDialog() {


        if (!AdsHelper.shouldShowAds(this)) {
            return;
        }

        String msg = getString(R.string.first_time_remove_ads_init_msg_new) + "\n\n" + getString(R.string.first_time_remove_ads_init_msg2);


        MaterialDialog materialDialog = (new MaterialDialog.Builder(this))
                .title(getResources().getString(R.string.remove_ads_init_title))
                .content(msg)
                .positiveText(getResources().getString(R.string.yes))
                .negativeText(getResources().getString(R.string.no))
                .backgroundColorRes(R.color.transparent)
                .positiveColorRes(R.color.positive_text_color)
                .neutralColorRes(R.color.neutral_text_color)
                .negativeColorRes(R.color.negative_text_color)
                .btnSelector(R.drawable.md_button_selector_negative, DialogAction.NEGATIVE)
                .btnSelector(R.drawable.md_button_selector_negative, DialogAction.NEUTRAL)
                .btnSelector(R.drawable.md_button_selector_positive, DialogAction.POSITIVE)
                .cancelable(false)
                .build();
        materialDialog.show();
        MapUtils.applyDialogTextSizes(materialDialog,this);

        materialDialog.getActionButton(DialogAction.POSITIVE).setOnClickListener(v -> onRemoveAdsAccepted(materialDialog, v));
        materialDialog.getActionButton(DialogAction.NEGATIVE).setOnClickListener(v -> dismissRemoveAdsDialog(materialDialog, v));
    }

    /**
     * Public static entry used by notificationPermissionLauncher's result callback.
     */
    public static void onRemoveAdsConsentChanged(Boolean approved) {
        handleRemoveAdsConsent(approved);
    }


    @Override
    public void onRationaleNeeded() {

        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU) on. On older
        // versions this callback does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            notificationPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS);
        }
    }

    @Override
    public void onSearchViewReady(FloatingSearchView searchView) {
        // Links the search bar's menu button to the drawer, so tapping it opens the drawer.
        searchView.attachNavigationDrawerToMenuButton(drawerLayout);
    }

    /**
     * Asks only for what is missing, under request code 101, which onRequestPermissionsResult
     * handles together with 301. A missing fine-location grant adds both fine and coarse location.
     * For example, fine denied and INTERNET granted gives [ACCESS_FINE_LOCATION,
     * ACCESS_COARSE_LOCATION]. INTERNET is an install-time permission, so it is normally already
     * granted. With nothing missing, no request is made.
     */
    public void requestLocationPermissions() {

        List<String> permissionsNeeded = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {


            permissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
            permissionsNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET)
                != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(Manifest.permission.INTERNET);
        }
        if (!permissionsNeeded.isEmpty()) {
            // Copies the list into the array form that requestPermissions takes, keeping the same
            // order.
            String[] permssionArray = new String[permissionsNeeded.size()];
            for (int i = 0; i < permissionsNeeded.size(); i++) {
                permssionArray[i] = permissionsNeeded.get(i);
            }
            ActivityCompat.requestPermissions(this,
                    permssionArray,
                    101);
        }

    }

    /**
     * Resets and then activates the mock-location state before moving the map. Missing latitude,
     * longitude or zoom extras become -1. The event goes straight to the fragment when it exists
     * and is posted on the bus otherwise. ShowRatingEvent is posted in both cases.
     */
    public void handleMockLocationIntent(Intent data) {
        MockLocations.getInstance().reset();
        MockLocations.getInstance().activate();
        double latitude = data.getDoubleExtra("latitude", -1);
        double longitude = data.getDoubleExtra("longitude", -1);
        float zoom = data.getFloatExtra("zoom", -1);
        LocationEvent event = new LocationEvent();
        event.latitude = latitude;
        event.longitude = longitude;
        event.zoom = zoom;
        event.isPinned = true;
        if (mapFragment != null) {
            mapFragment.onLocationUpdate(event);
        } else {
            EventBus.getDefault().post(event);
        }

        EventBus.getDefault().post(new ShowRatingEvent());
    }

    /**
     * position is the menu row. Rows 0–7 need mock location to be allowed and location
     * permission to be granted, and they return early without closing the drawer if either check
     * fails. Rows 8–11 skip both checks. The request codes here must match the branches in
     * onActivityResult.
     */
    public void onMenuItemSelected(int position) {
        // Milliseconds before the drawer closes after a row is handled. Row 9 sets it to 0. Rows
        // that return early never schedule the close.
        int delay = 550;
        switch (position) {
            case 0: {
                if (!MapUtils.isMockLocationAllowed(this)) {
                    MapUtils.showInstructions(this);

                    return;
                }

                // mapFragment is set in onCreate and is dereferenced here without a null check.
                if (!mapFragment.checkLocationPermission()) return;

                // Passing null starts RoutingActivity with no start point, under request 570.
                onStartRoutingActivity(null);
                break;
            }
            case 1: {

                if (!MapUtils.isMockLocationAllowed(this)) {
                    MapUtils.showInstructions(this);

                    return;
                }

                if (!mapFragment.checkLocationPermission()) return;

                Intent intent = new Intent(this, MultiPointRouteActivity.class);
                // Request 8037 is answered by findMultiStopRoute in onActivityResult.
                startActivityForResult(intent, 8037);
                overridePendingTransition(R.anim.activity_slide_in, R.anim.activity_slide_nothing);
                break;
            }
            case 2: {
                if (!MapUtils.isMockLocationAllowed(this)) {
                    MapUtils.showInstructions(this);
                    return;
                }
                if (!mapFragment.checkLocationPermission())
                    return;
                Intent myIntent = new Intent(this, CoordinatesActivity.class);
                // CoordinatesActivity and LocationsActivity both use 87, so both must return the
                // extras that handleCoordinatesResult reads.
                startActivityForResult(myIntent, 87);
                overridePendingTransition(R.anim.activity_slide_in, R.anim.activity_slide_nothing);
                break;
            }

            case 3: {


                if (!MapUtils.isMockLocationAllowed(this)) {
                    MapUtils.showInstructions(this);

                    return;
                }

                if (!mapFragment.checkLocationPermission())
                    return;

                Intent myPlacesIntent = new Intent(this, LocationsActivity.class);
                startActivityForResult(myPlacesIntent, 87);
                overridePendingTransition(R.anim.activity_slide_in, R.anim.activity_slide_nothing);
                break;
            }
            case 4: {

                if (!MapUtils.isMockLocationAllowed(this)) {
                    MapUtils.showInstructions(this);

                    return;
                }

                if (!mapFragment.checkLocationPermission())
                    return;
                Intent myPlacesIntent = new Intent(getApplicationContext(), FavoriteActivity.class);
                // Request 47 shares a branch with 37: a "choice" extra is passed to IntentRouter.
                startActivityForResult(myPlacesIntent, 47);
                overridePendingTransition(R.anim.activity_slide_in, R.anim.activity_slide_nothing);
                break;
            }
            case 5: {

                if (!MapUtils.isMockLocationAllowed(this)) {
                    MapUtils.showInstructions(this);

                    return;
                }

                if (!mapFragment.checkLocationPermission())
                    return;

                Intent myPlacesIntent = new Intent(getApplicationContext(), HistoryActivity.class);
                // HistoryActivity and InstructionsActivity both use 37, so InstructionsActivity's
                // result also goes to IntentRouter.
                startActivityForResult(myPlacesIntent, 37);
                overridePendingTransition(R.anim.activity_slide_in, R.anim.activity_slide_nothing);
                break;
            }
            case 6: {

                if (!MapUtils.isMockLocationAllowed(this)) {
                    MapUtils.showInstructions(this);

                    return;
                }

                if (!mapFragment.checkLocationPermission())
                    return;

                Intent myIntent = new Intent(this, ToolsActivity.class);
                // Started without a result, so onActivityResult does no follow-up for this row.
                startActivity(myIntent);
                overridePendingTransition(R.anim.activity_slide_in, R.anim.activity_slide_nothing);

                break;
            }
            case 7: {

                if (!MapUtils.isMockLocationAllowed(this)) {
                    MapUtils.showInstructions(this);

                    return;
                }

                if (!mapFragment.checkLocationPermission())
                    return;
                // The static running flag is set before the screen starts. Its request code 27
                // makes the map reapply user preferences on return.
                CallFragment.running = true;
                Intent myPlacesIntent = new Intent(getApplicationContext(), CallFragment.class);
                startActivityForResult(myPlacesIntent, 27);
                overridePendingTransition(R.anim.activity_slide_in, R.anim.activity_slide_nothing);
                break;
            }
            case 8: {
                // A failed start is swallowed, and the drawer still closes after the delay.
                try {
                    Intent myPlacesIntent = new Intent(getApplicationContext(), InstructionsActivity.class);
                    startActivityForResult(myPlacesIntent, 37);
                    overridePendingTransition(R.anim.activity_slide_in, R.anim.activity_slide_nothing);
                } catch (Exception ex) {
                }
                break;
            }
            case 9: {
                delay = 0;
                try {
                    showRemoveAdsDialog();
                } catch (Exception ignored) {
                }
                break;
            }
            case 10: {
                try {
                    // Opens this app's own store listing. Any failure to start it is swallowed.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.melsarix.toolkit.pulse.fake.gps.pro"));
                    startActivity(intent);
                    overridePendingTransition(R.anim.activity_slide_in, R.anim.activity_slide_nothing);
                } catch (Exception ignored) {
                }
                break;
            }
            case 11: {
                Intent myIntent = new Intent(this, ShareAppActivity.class);
                startActivity(myIntent);
                overridePendingTransition(R.anim.activity_slide_in, R.anim.activity_slide_nothing);
                break;
            }
        }
        // A main-looper Handler runs the close on the UI thread after the delay chosen above.
        Handler handle = new Handler(Looper.getMainLooper());
        handle.postDelayed(this::closeDrawer, delay);
    }


    /**
     * Answers a location-settings check. RESOLUTION_REQUIRED opens the system dialog under request
     * 1000, and cancelling it shows a toast in onActivityResult. SETTINGS_CHANGE_UNAVAILABLE is
     * only logged, and every other code, success included, does nothing.
     */
    @Override
    public void onResult(LocationSettingsResult result) {
        final Status status = result.getStatus();
        result.getLocationSettingsStates();
        switch (status.getStatusCode()) {
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                try {
                    status.startResolutionForResult(this, 1000);
                } catch (Exception ignored) {
                }
                break;
            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                Log.i("", "LocationSettingsStatusCodes ................. SETTINGS_CHANGE_UNAVAILABLE");
                break;
            default:
                break;

        }
    }

    /**
     * Called from onResume. The value is read off the main thread and applied back on it through
     * postKeepScreenOn.
     */
    public void scheduleKeepScreenRead() {
        AppExecutors.runInBackground(this::readKeepScreenPreference);
    }

    /**
     * Window flags must be set on the main thread, so the value is posted there even when the
     * caller is already on it.
     */
    public void postKeepScreenOn(boolean enabled) {
        AppExecutors.runOnMain(() -> setKeepScreenOn(enabled));
    }


    /**
     * The first chain handles child screens by request code, each checking resultCode its own way.
     * Any other request code reaches the trailing switch, which acts only on RESULT_CANCELED or
     * RESULT_OK; any other result code does nothing there.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // From RoutingActivity. A "cancel" extra shows the first-launch ad and stops. Otherwise a
        // route is searched only when both source and destination are present and the fragment
        // exists. speedUnit defaults to 0.
        if (requestCode == 570) {
            if (resultCode == RESULT_OK && data != null) {
                boolean cancel = data.getBooleanExtra("cancel", false);

                if (cancel) {
                    AdManager.obtainForDisplay(this).showOnFirstLaunch(this);
                    return;
                }

                String source = data.getStringExtra("source");
                String destination = data.getStringExtra("destination");
                boolean isDestinationGeocoded = data.getBooleanExtra("isDestinationGeocoded", false);
                boolean isSourceGeocoded = data.getBooleanExtra("isSourceGeocoded", false);
                String sourceName = data.getStringExtra("sourceName");
                String destinationName = data.getStringExtra("destinationName");
                int speedType = data.getIntExtra("speedUnit", 0);
                String speed = data.getStringExtra("speed");
                boolean isHistory = data.getBooleanExtra("fromHistory", false);
                boolean isFlyMode = data.getBooleanExtra("isFlyMode", false);
                if (source != null && destination != null) {
                    if (mapFragment != null) {
                        mapFragment.findRoute(source, destination, true,
                                isSourceGeocoded, isDestinationGeocoded, isHistory,
                                sourceName, destinationName, speedType, speed, isFlyMode);
                    }
                }

            }
        }
        else if (requestCode == 8037) {

            // From MultiPointRouteActivity. The AdManager call here runs only on cancel. A normal
            // result passes the coordinate string, speed and historyId to findMultiStopRoute.
            if (resultCode == RESULT_OK && data != null) {
                boolean cancel = data.getBooleanExtra("cancel", false);
                if (cancel) {
                    AdManager.obtainForDisplay(this).showOnFirstLaunch(this);
                    return;
                }

                String historyId = data.getStringExtra("historyId");
                String coords = data.getStringExtra("coordinates");

                int speedType = data.getIntExtra("speedUnit", 0);
                String speed = data.getStringExtra("speed");
                boolean isHistory = data.getBooleanExtra("fromHistory", false);
                if (mapFragment != null) {

                    mapFragment.findMultiStopRoute(coords,
                            true, isHistory, speedType, speed, historyId);
                }
            }
        }
        else if (requestCode == 87) {

            // Runs before the result is checked, so it runs on every return from the coordinates
            // and places screens, cancelled ones included.
            AdManager.obtainForDisplay(this).showOnFirstLaunch(this);

            if (resultCode == RESULT_OK && data != null) {
                boolean cancel = data.getBooleanExtra("cancel", false);
                if (cancel) {
                    return;
                }

                handleCoordinatesResult(data);
            }
        }
        else if (requestCode == 47 || requestCode == 37) {
            // Favourites (47) and history or instructions (37) share this path. choice is -1 when
            // the extra is absent, and IntentRouter receives it as is.
            AdManager.obtainForDisplay(this).showOnFirstLaunch(this);
            if (resultCode == RESULT_OK && data != null) {
                boolean cancel = data.getBooleanExtra("cancel", false);
                if (cancel) {
                    return;
                }

                int choice = data.getIntExtra("choice", -1);
                IntentRouter.route(this, data, choice);

            }

        }

        else if (requestCode == 27) {

            // No result check: preferences are reapplied on every return, however the screen was
            // left.
            if (mapFragment != null) {
                mapFragment.applyUserPreferences();
            }

            AdManager.obtainForDisplay(this).showOnFirstLaunch(this);
        } else if (requestCode == 108) {
            // The bookmark icon is set only when the result came from the joystick and a favourite
            // was added, and only while the map fragment exists.
            if (data != null) {
                boolean fromJoystick = data.getBooleanExtra("fromJoystick",false);
                boolean addedToFav = data.getBooleanExtra("favoriteAdded",false);
                if(fromJoystick && addedToFav){
                    if(mapFragment!=null) {
                        JoystickPresenter.getInstance().setBookmarkIcon(true);
                    }
                }
            }
            AdManager.obtainForDisplay(this).showOnFirstLaunch(this);
        }else if (requestCode == 307) {

            // A result without "cancel" starts mocking and returns before the ad call. A cancelled
            // result shows the ad. A null intent does neither.
            if (data != null) {
                boolean cancel = data.getBooleanExtra("cancel", false);
                if (!cancel) {
                    if (mapFragment != null) {
                        mapFragment.startMocking();
                    }
                    return;
                }
                AdManager.obtainForDisplay(this).showOnFirstLaunch(this);
            }
        }else {
            switch (resultCode) {
                // System screens (settings, resolution dialogs) come back cancelled when declined
                // or left with Back; the cases below check resultCode where it matters.
                case RESULT_CANCELED:
                // Both result codes fall into the same request-code switch.
                case RESULT_OK:
                    switch (requestCode) {
                        case 9888: {
                            // Checks the GPS provider on any return, so the toast appears whenever
                            // GPS is still off, whatever the result code.
                            LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                            if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                                Toast.makeText(this, getResources().getString(R.string.gps_not_enabled), Toast.LENGTH_LONG).show();
                            }
                        }
                        break;
                        case 1200: {
                            // Acts only on a cancelled result: the map rechecks GPS and a toast
                            // reports that it is off.
                            if (resultCode != RESULT_CANCELED) {
                                break;
                            }
                            mapFragment.checkGPS();
                            Toast.makeText(this, getResources().getString(R.string.gps_not_enabled), Toast.LENGTH_LONG).show();
                            break;
                        }
                        case 501: {

                            // Only the first recognition result is used as the search word. A null
                            // or empty list posts nothing.
                            if (data != null) {
                                List<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                                if (results != null && !results.isEmpty()) {
                                    String searchWord = results.get(0);
                                    EventBus.getDefault().post(new SpeechSearchEvent(searchWord));
                                }
                            }
                            break;
                        }

                        case 7022: {
                            if (data != null) {
                                // The path of the returned URI is shown by file name only. For
                                // example, a path ending in "/routes/trip.gpx" shows "trip.gpx",
                                // and the full path is stored as the pending label.
                                String FilePath = data.getData().getPath();
                                if (mapFragment.tvPlay != null) {
                                    File f = new File(FilePath);
                                    mapFragment.tvPlay.setText(f.getName());

                                }
                                if (mapFragment.tvStatus != null) {
                                    mapFragment.tvStatus.setText(getString(R.string.remove));
                                }
                                MapLocationFragment.setPendingLabel(FilePath);
                            }
                            break;
                        }
                        case 9999: {
                            if (data != null) {
                                // Queries the picked contact's phone number and display name,
                                // reads only the first row, and closes the cursor afterwards.
                                Uri contactData = data.getData();
                                String[] projection = {ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.Contacts.DISPLAY_NAME};
                                Cursor c = getContentResolver().query(contactData, projection, null, null, null);
                                if (c.moveToFirst()) {
                                    int numberColumn = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                                    String number = c.getString(numberColumn);
                                    int nameColumn = c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                                    String name = c.getString(nameColumn);
                                }
                                c.close();
                            }
                            break;
                        }
                        case 9990: {
                            if (data != null) {
                                // Same contact lookup as 9999, for a separate request code.
                                Uri contactData = data.getData();
                                String[] projection = {ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.Contacts.DISPLAY_NAME};
                                Cursor c = getContentResolver().query(contactData, projection, null, null, null);
                                if (c.moveToFirst()) {
                                    int numberColumn = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                                    String number = c.getString(numberColumn);
                                    int nameColumn = c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                                    String name = c.getString(nameColumn);
                                }
                                c.close();
                            }
                            break;
                        }
                        case 3: {
                            if (data != null) {
                                // The picked ringtone URI is turned into a display key on the main
                                // thread. The database write then runs on a background thread with
                                // the prepared values.
                                Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                                ContentValues values = new ContentValues();
                                values.put("notificationTone", MapUtils.uriDisplayKey(uri, getApplicationContext()));
                                AppExecutors.runInBackground(() -> saveNotificationTone(values));
                                for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                                }
                            }
                            break;
                        }
                        case 901: {
                            // The settings screen returns RESULT_CANCELED on Back whether or not
                            // the user allowed it, so only the permission itself tells.
                            if (Settings.canDrawOverlays(this)) {
                                mapFragment.startMocking();
                            }
                            break;
                        }
                        case InstructionsDialog.REQUEST_DEVELOPER_OPTIONS: {
                            // Shows the instructions again while mock location is still not
                            // allowed after returning from the developer options screen.
                            if (!MapUtils.isMockLocationAllowed(this)) {
                                MapUtils.showInstructions(this);
                            }
                            break;
                        }
                        case 1000:
                            // Only a cancelled resolution dialog (see onResult) shows the denied
                            // toast; an accepted one does nothing here.
                            if (resultCode != RESULT_CANCELED) {
                                break;
                            }
                            Toast.makeText(this, getString(R.string.location_denied_message), Toast.LENGTH_LONG).show();
                            break;
                    }
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back steps are tried in order and each one ends the handling: close the drawer, clear
        // search focus, hide the speed slider, and only then exit.
        if (drawerLayout.isDrawerOpen(navigationView)) {
            drawerLayout.closeDrawer(navigationView);
            return;
        }
        try {
            // With no fragment or no search view, HideSearchEvent is posted and Back goes on to
            // the next step. A focused search bar only loses focus.
            if (mapFragment != null && mapFragment.searchView != null) {
                if (mapFragment.searchView.isSearchBarFocused()) {
                    mapFragment.searchView.clearSearchFocus();
                    return;
                }
            } else {
                EventBus.getDefault().post(new HideSearchEvent());
            }
        } catch (Exception e) {
            // If the search check throws, the search is hidden through the bus, the error is
            // logged, and Back continues.
            EventBus.getDefault().post(new HideSearchEvent());
            ViewUtils.logException(this, "X_OnBackPressedSearchView", e);
        }

        // A visible speed slider is faded out, and that press goes no further.
        if (mapFragment != null && mapFragment.speedSliderLayout.getVisibility() == View.VISIBLE) {
            ViewUtils.fadeOutGone(mapFragment.speedSliderLayout);
            return;
        }

        try {
            // Remote config picks a confirming exit dialog or the default back action. If the
            // config call throws, the default action runs.
            if (RemoteConfigManager.getInstance().shouldShowExitDialog()) {
                AdExitDialog exitDialog = new AdExitDialog(this, null);
                exitDialog.showDialog(this, -1);
            } else {
                super.onBackPressed();
            }
        } catch (Exception e) {
            super.onBackPressed();
        }

        // Runs on every path that reaches here, including the one that only shows the exit dialog.
        overridePendingTransition(R.anim.activity_slide_nothing, R.anim.activity_slide_out);
    }

    /**
     * setTheme must come before super.onCreate and setContentView so the layout inflates with this
     * theme. The bus is registered before anything that can post events, so early events reach
     * this activity's subscribers.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            setTheme(R.style.MyMaterialTheme_coord);
        } catch (Exception ignored) {
        }
        super.onCreate(savedInstanceState);

        EventBus.getDefault().register(this);

        setContentView(com.melsarix.toolkit.pulse.fake.gps.pro.R.layout.activity_main);



        // Binds a collapsible banner to the bottom container, separate from the drawer's banner.
        BannerAdLifecycleObserver.startWithSize(this, findViewById(com.melsarix.toolkit.pulse.fake.gps.pro.R.id.ad_view_container), BannerSize.Collapsible);



        // These calls create shared instances up front. AppSettings is constructed here, before
        // isEulaAccepted is read below.
        RouteDatabase.getInstance(this);

        new AppSettings(this);


        MenuAdapter adapter;
        menuRecycler = findViewById(R.id.menuRv);
        menuRecycler.setLayoutManager(new LinearLayoutManager(this));

        // Tells the RecyclerView that adapter changes do not change its own size, so they do not
        // trigger a relayout of its parent.
        menuRecycler.setHasFixedSize(true);
        adapter = new MenuAdapter(this);
        menuRecycler.setAdapter(adapter);

        drawerShimmerView = findViewById(R.id.shimmer_view_container_drawer);
        ViewGroup.LayoutParams shimmerParams = drawerShimmerView.getLayoutParams();
        // The height is changed on the existing params object before the first layout pass, so no
        // setLayoutParams call is made.
        shimmerParams.height = AdBannerPool.getAdaptiveBannerHeightPx(this);
        navAdContainer = findViewById(R.id.adViewContainerNavView);


        drawerLayout = findViewById(R.id.drawer_layout);

        // Destroys the banner each time the drawer closes and fetches a new one as it starts to
        // open.
        drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                try {
                    if (adView != null) {
                        adView.destroy();
                    }
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {

                super.onDrawerOpened(drawerView);

            }

            @Override
            public void onDrawerStateChanged(int newState) {
                // isDrawerOpen is true only when the drawer is fully open. Settling while not open
                // therefore covers a drawer sliding open and one sliding back shut after a partial
                // drag, and both refresh the ad.
                if (newState == DrawerLayout.STATE_SETTLING) {
                    if (!drawerLayout.isDrawerOpen(GravityCompat.START)) {

                        refreshNavAdView();
                        try {
                            // Scrolls the menu back to the top for each opening.
                            menuRecycler.smoothScrollToPosition(0);
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
        });


        navigationView = findViewById(R.id.nav_view);

        // A null tint list keeps each menu icon in its own colours.
        navigationView.setItemIconTintList(null);
        try {
            // The drawer fills the whole screen width and the menu takes 94% of it. For example,
            // 1080 px gives a 1080 px drawer and (int)(0.94*1080) = 1015 px for the menu.
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams) navigationView.getLayoutParams();
            params.width = screenWidth;

            ViewGroup.LayoutParams layoutParams = menuRecycler.getLayoutParams();
            layoutParams.width = (int) (0.94 * screenWidth);

        } catch (Exception ignored) {
        }

        // Both are created with the application context, so they do not hold onto this activity.
        new SettingsPrefs(getApplicationContext());
        DatabaseHelper.getInstance(getApplicationContext());


        // The fragment is created before the startup checks run, because permission results call
        // into mapFragment.
        mapFragment = new MapLocationFragment();


        // replace swaps out any fragment already in the container, including one restored after
        // recreation, so mapFragment always refers to the one shown. commit() schedules the
        // transaction rather than running it immediately.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, mapFragment)
                .commit();

        // Runs on every launch, whether or not the EULA has been accepted.
        showPlayServicesDialog();

        boolean eulaAccepted = AppSettings.isEulaAccepted();

        // Without an accepted EULA the startup checks wait for onEulaAccepted. Otherwise they run
        // now.
        if (!eulaAccepted) {
            showEulaDialog();
        } else {
            runStartupChecks();

        }

        AppUpdateHelper.initIfEnabled(this);

    }


    @Override
    public void onDestroy() {
        // Unregisters to balance the register in onCreate. The joystick is paused only when the
        // mock-location service is not running, so a running service keeps it active.
        EventBus.getDefault().unregister(this);
        if (!MapUtils.isMockLocationServiceRunning(this)) {
            JoystickPresenter.getInstance().pauseJoystick();
        }
        super.onDestroy();
    }

    /**
     * Delivered on the main thread. It only hides the drawer ad when the banner is turned off;
     * turning it on takes effect on the next drawer opening through refreshNavAdView.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFirebaseConfigFetched(ConfigUpdateEvent event) {
        try {
            boolean showBannerAds = RemoteConfigManager.getInstance().shouldShowNavigationDrawerBanner();
            if (!showBannerAds) {
                drawerShimmerView.setVisibility(android.view.View.INVISIBLE);
                app.ads.MapUtils.removeShimmer(navAdContainer);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Codes 101 and 301 share handling. Each denied fine, coarse or overlay permission is
            // added to one toast, and a granted fine location turns on the map's my-location
            // layer. For example, fine denied and coarse granted shows the message followed by
            // "Fine Location". A denied INTERNET entry is not listed. Any exception drops the
            // toast.
            case 101:
            case 301: {
                try {
                    // Set on every answer to this request, granted or not.
                    BannerAdLifecycleObserver.skipNextResume = true;

                    StringBuilder deniedPermission = new StringBuilder();
                    for (int i = 0; i < permissions.length; i++) {
                        String permission = permissions[i];
                        if (grantResults[i] == PackageManager.PERMISSION_DENIED) {

                            if (permission.contains("ACCESS_FINE_LOCATION")) {
                                deniedPermission.append("Fine Location").append("\n");
                            } else if (permission.contains("ACCESS_COARSE_LOCATION")) {
                                deniedPermission.append("Coarse Location").append("\n");
                            } else if (permission.contains("SYSTEM_ALERT_WINDOW")) {
                                deniedPermission.append("System Alert Window").append("\n");
                            }
                        } else {

                            if (permission.contains("ACCESS_FINE_LOCATION")) {
                                mapFragment.enableMyLocation();
                            }
                        }
                    }
                    // An empty builder means nothing listed was denied, so no toast is shown.
                    if (!deniedPermission.toString().isEmpty()) {
                        String msg = getString(R.string.following_permission_not_granted) + ": " + deniedPermission;
                        ToastWrapper.showToast(this, msg, Toast.LENGTH_SHORT);
                    }
                } catch (Exception e) {
                }
                break;
            }
            // Only the first entry is checked, and only a denied READ_EXTERNAL_STORAGE produces a
            // toast. An empty result array shows nothing.
            case 201: {
                try {
                    StringBuilder deniedPermission = new StringBuilder();
                    if (permissions.length > 0) {
                        String permission = permissions[0];
                        if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                            if (permission.contains("READ_EXTERNAL_STORAGE")) {
                                deniedPermission.append("READ_EXTERNAL_STORAGE").append("\n");
                            }

                        }
                    }
                    String msg;
                    if (!deniedPermission.toString().isEmpty()) {
                        msg = getString(R.string.following_permission_not_granted) + ": " + deniedPermission.toString();
                        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                }

                break;
            }

        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Rereads the preference on every resume, so a change made in another screen applies on
        // return.
        scheduleKeepScreenRead();
    }

    /**
     * Subscribed on the main thread for RouteDataEvent and also called directly with null from
     * menu row 0. An event adds its latitude, longitude and zoom as extras, and the result returns
     * under 570.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStartRoutingActivity(RouteDataEvent data) {
        Intent intent = new Intent(this, RoutingActivity.class);
        if (data != null) {
            intent.putExtra("latitude", data.latitude);
            intent.putExtra("longitude", data.longitude);
            intent.putExtra("zoom", data.zoom);
        }
        startActivityForResult(intent, 570);
        overridePendingTransition(R.anim.activity_slide_in, R.anim.activity_slide_nothing);
    }


}
