/*
 * Settings screen built on SystemBarActivity. It reads user preferences from DatabaseHelper on a
 * background thread, then binds switches, spinners and two numeric fields on the main thread. Most
 * switch changes are written back through DatabaseHelper.updateUserPrefs on a background thread.
 * Spinner and text changes go through separate listener and watcher classes, which report back
 * through the static package-level accessors. The accuracyValid and altitudeValid flags, kept by
 * those watchers, decide whether back navigation may leave the screen. The static running flag
 * follows the start/stop lifecycle.
 */
package com.melsarix.toolkit.fake.pro.fragments;

import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import com.melsarix.toolkit.fake.pro.database.UserPreferenceEntity;
import com.melsarix.toolkit.fake.pro.mock.MockLocationProvider;
import com.melsarix.toolkit.pulse.fake.gps.pro.R;
import com.solraNia.BannerAdLifecycleObserver;

import java.util.concurrent.atomic.AtomicInteger;

import app.favorites.ToggleEvent;

import app.alarm.MapUtils;
import app.alarm.BannerBottomSheetDialog;
import app.alarm.AppSettings;
import app.alarm.SettingsPrefs;

import app.db.DatabaseHelper;

import app.ads.AppExecutors;
import app.ads.SystemBarActivity;

import org.greenrobot.eventbus.EventBus;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

public class CallFragment extends SystemBarActivity implements View.OnClickListener {
    /**
     * Static, so one flag is shared by every instance of this screen. It is set true in onStart
     * and onResume, and false in onStop, onDestroy and finish.
     */
    public static boolean running;
    /**
     * Both flags start false and only become true in initSettingsViews, so a back press before the
     * settings load finishes shows the invalid-accuracy dialog.
     */
    private boolean accuracyValid;
    private boolean altitudeValid;
    private EditText altitudeEditText;
    private EditText accuracyEditText;


    /**
     * Matches running services by the MockLocationProvider class name. Integer.MAX_VALUE asks for
     * every entry so none is cut off. ProviderSpinnerListener calls this from a background
     * thread.
     */
    private boolean isMockServiceRunning() {
        ActivityManager manager = (ActivityManager)getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (MockLocationProvider.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The null check covers the dialog shown before initSettingsViews has run. Accuracy is checked
     * first in onBackPressed, so that dialog is the only one that can appear before the fields
     * exist.
     */
    private void focusAccuracyField(MaterialDialog dialog, View view) {
        if (this.accuracyEditText != null) {
            this.accuracyEditText.requestFocus();
        }
        dialog.dismiss();
    }
    private void focusAltitudeField(MaterialDialog dialog, View view) {
        this.altitudeEditText.requestFocus();
        dialog.dismiss();
    }

    /**
     * Unlike the compass, satellite, screen and traffic switches, this writes through AppSettings
     * directly on the calling thread instead of queuing a background task.
     */
    private static void onHistorySwitchChanged(CompoundButton compoundButton, boolean checked) {
        AppSettings.setHistoryEnabled(checked);
    }
    /**
     * Tapping the row toggles the switch, which fires its checked-change listener, so tapping the
     * row and tapping the switch take the same save path.
     */
    private static void toggleHistory(androidx.appcompat.widget.SwitchCompat switchCompat, View view) {
        switchCompat.toggle();
    }
    private static void toggleTraffic(androidx.appcompat.widget.SwitchCompat switchCompat, View view) {
        switchCompat.toggle();
    }

    /**
     * Stores the flag as 1 or 0 under the enableCompass column. It is only reached from a
     * background task, keeping the database write off the main thread.
     */
    private static void saveCompassEnabled(int enabled) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("enableCompass", enabled);
        DatabaseHelper.updateUserPrefs(contentValues, DatabaseHelper.SettingKey.ENABLE_COMPASS);
    }
    private static void onCompassSwitchChanged(CompoundButton compoundButton, boolean checked) {
        int enabled = checked ? 1 : 0;
        AppExecutors.runInBackground(() -> saveCompassEnabled(enabled));
    }
    private static void toggleCompass(androidx.appcompat.widget.SwitchCompat switchCompat, View view) {
        switchCompat.toggle();
    }
    /**
     * The sheet is shown before its views are looked up, and each lookup is null-checked.
     * Navigation inside the WebView is handled by PrivacyPolicyWebClient, which receives the sheet
     * and the privacy button so it can dismiss one and reveal the other.
     */
    private void showPrivacyPolicy(View view) {
        BannerBottomSheetDialog sheet = new BannerBottomSheetDialog(this, false, R.layout.dialog_privacy_policy);
        sheet.enableExpandOnShow();
        sheet.show();
        View adViewSpace = sheet.findViewById(R.id.adViewSpace);
        if (adViewSpace != null) {
            adViewSpace.setVisibility(View.GONE);
        }
        final View privacyBtn = sheet.findViewById(R.id.privacyBtn);
        WebView web = sheet.findViewById(R.id.webView);
        if (web != null) {
            WebSettings settings = web.getSettings();
            settings.setJavaScriptEnabled(false);
            settings.setUserAgentString("user-agent-string");
            web.setWebViewClient(new PrivacyPolicyWebClient(this, sheet, privacyBtn));
            web.loadUrl("https://policy.example/p/privacy.html");
        }
    }
    /**
     * performClick opens the spinner's dropdown, so the whole row behaves like the spinner itself.
     */
    private static void openProviderSpinner(Spinner spinner, View view) {
        spinner.performClick();
    }
    private static void openHistorySpinner(Spinner spinner, View view) {
        spinner.performClick();
    }
    private static void openStepSpinner(Spinner spinner, View view) {
        spinner.performClick();
    }
    /**
     * Must run on the main thread; loadSettings posts it there through AppExecutors.runOnMain.
     * MapUtils.bindSettingsView runs before any listener below is attached, so whatever state it
     * sets on these views does not trigger the save callbacks.
     */
    private void initSettingsViews(View root, UserPreferenceEntity userPreferenceEntity) {
        MapUtils.bindSettingsView(root, userPreferenceEntity, this);
        androidx.appcompat.widget.SwitchCompat historySwitch = root.findViewById(R.id.history_switch);
        historySwitch.setOnCheckedChangeListener((compoundButton, checked) -> {
            CallFragment.onHistorySwitchChanged(compoundButton, checked);
        });
        findViewById(R.id.historyenable_layout).setOnClickListener(view -> {
            CallFragment.toggleHistory(historySwitch, view);
        });
        androidx.appcompat.widget.SwitchCompat satelliteSwitch = root.findViewById(R.id.satellite_switch);
        satelliteSwitch.setOnCheckedChangeListener((compoundButton, checked) -> {
            CallFragment.onSatelliteSwitchChanged(compoundButton, checked);
        });
        findViewById(R.id.satView).setOnClickListener(view -> {
            CallFragment.toggleSatellite(satelliteSwitch, view);
        });
        androidx.appcompat.widget.SwitchCompat screenSwitch = root.findViewById(R.id.screen_on_switch);
        screenSwitch.setOnCheckedChangeListener((compoundButton, checked) -> {
            CallFragment.onScreenSwitchChanged(compoundButton, checked);
        });
        findViewById(R.id.screenLayou).setOnClickListener(view -> {
            CallFragment.toggleScreenOn(screenSwitch, view);
        });
        androidx.appcompat.widget.SwitchCompat trafficSwitch = root.findViewById(R.id.traffic_switch);
        trafficSwitch.setOnCheckedChangeListener((compoundButton, checked) -> {
            CallFragment.onTrafficSwitchChanged(compoundButton, checked);
        });
        findViewById(R.id.tl).setOnClickListener(view -> {
            CallFragment.toggleTraffic(trafficSwitch, view);
        });
        androidx.appcompat.widget.SwitchCompat compassSwitch = root.findViewById(R.id.compass_switch);
        compassSwitch.setOnCheckedChangeListener((compoundButton, checked) -> {
            CallFragment.onCompassSwitchChanged(compoundButton, checked);
        });
        findViewById(R.id.cl).setOnClickListener(view -> {
            CallFragment.toggleCompass(compassSwitch, view);
        });
        findViewById(R.id.privacyPolicy).setOnClickListener(view -> showPrivacyPolicy(view));
        com.google.android.material.textfield.TextInputLayout altitudeLayout = findViewById(R.id.altitudeTextInputLayout);
        app.ui.ViewUtils.applyHintColor(this, altitudeLayout);
        this.altitudeEditText = findViewById(R.id.altitudeEditText);
        String altitudeText = String.valueOf(SettingsPrefs.getAltitude());
        // The text is set before the watcher is attached, so loading the stored value does not
        // re-validate or re-save it. setSelection puts the cursor at the end, for example at 3 for
        // "120".
        this.altitudeEditText.setText(altitudeText);
        this.altitudeEditText.setSelection(altitudeText.length());
        // The stored value is treated as valid without rechecking it; only later edits can clear
        // the flag.
        this.altitudeValid = true;
        this.altitudeEditText.addTextChangedListener(new AltitudeTextWatcher(this, altitudeLayout));
        com.google.android.material.textfield.TextInputLayout accuracyLayout = findViewById(R.id.accuracyTextInputLayout);
        app.ui.ViewUtils.applyHintColor(this, accuracyLayout);
        this.accuracyEditText = findViewById(R.id.accuracyEditText);
        String accuracyText = String.valueOf(SettingsPrefs.getAccuracy());
        this.accuracyValid = true;
        this.accuracyEditText.setText(accuracyText);
        this.accuracyEditText.setSelection(accuracyText.length());
        this.accuracyEditText.addTextChangedListener(new AccuracyTextWatcher(this, accuracyLayout));
        // Each spinner gets its own counter starting at 0, so skipping the first selection
        // callback is tracked separately per spinner.
        AtomicInteger providerCounter = new AtomicInteger(0);
        Spinner providerSpinner = root.findViewById(R.id.provider_spinner);
        providerSpinner.setOnItemSelectedListener(new ProviderSpinnerListener(this, providerCounter));
        findViewById(R.id.provider_layout).setOnClickListener(view -> openProviderSpinner(providerSpinner, view));
        AtomicInteger historyCounter = new AtomicInteger(0);
        Spinner historySpinner = root.findViewById(R.id.history_spinner);
        historySpinner.setOnItemSelectedListener(new HistorySpinnerListener(this, historyCounter));
        findViewById(R.id.history_layout).setOnClickListener(view -> openHistorySpinner(historySpinner, view));
        AtomicInteger stepCounter = new AtomicInteger(0);
        Spinner stepSpinner = root.findViewById(R.id.step_spinner);
        stepSpinner.setOnItemSelectedListener(new StepSpinnerListener(this, stepCounter));
        findViewById(R.id.step_layout).setOnClickListener(view -> openStepSpinner(stepSpinner, view));
        // The progress view is hidden last, after every view has been bound and given its
        // listener.
        findViewById(R.id.progress).setVisibility(View.GONE);
    }
    /**
     * Called from a background task in onCreate. The database read happens here, off the main
     * thread, and only the view binding is moved to the main thread.
     */
    private void loadSettings(final View root) {
        UserPreferenceEntity userPreferences = DatabaseHelper.getUserPreferences();
        AppExecutors.runOnMain(() -> initSettingsViews(root, userPreferences));
    }

    /**
     * The satellite, screen and traffic switches follow the compass pattern. The checked state is
     * turned into 1 or 0, captured for the lambda, and written to its own column on a background
     * thread.
     */
    private static void saveSatelliteView(int enabled) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("satelliteView", enabled);
        DatabaseHelper.updateUserPrefs(contentValues, DatabaseHelper.SettingKey.SATELLITE_VIEW);
    }
    private static void onSatelliteSwitchChanged(CompoundButton compoundButton, boolean checked) {
        int enabled = checked ? 1 : 0;
        AppExecutors.runInBackground(() -> saveSatelliteView(enabled));
    }
    private static void toggleSatellite(androidx.appcompat.widget.SwitchCompat switchCompat, View view) {
        switchCompat.toggle();
    }
    private static void saveKeepScreenOn(int enabled) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("keepScreenOn", enabled);
        DatabaseHelper.updateUserPrefs(contentValues, DatabaseHelper.SettingKey.KEEP_SCREEN_ON);
    }
    private static void onScreenSwitchChanged(CompoundButton compoundButton, boolean checked) {
        int enabled = checked ? 1 : 0;
        AppExecutors.runInBackground(() -> saveKeepScreenOn(enabled));
    }
    private static void toggleScreenOn(androidx.appcompat.widget.SwitchCompat switchCompat, View view) {
        switchCompat.toggle();
    }
    private static void saveShowTraffic(int enabled) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("showTraffic", enabled);
        DatabaseHelper.updateUserPrefs(contentValues, DatabaseHelper.SettingKey.SHOW_TRAFFIC);
    }
    private static void onTrafficSwitchChanged(CompoundButton compoundButton, boolean checked) {
        int enabled = checked ? 1 : 0;
        AppExecutors.runInBackground(() -> saveShowTraffic(enabled));
    }
    private void startMockService() {
        startService(new Intent(getApplicationContext(), MockLocationProvider.class));
    }
    /**
     * The service starts 300 ms after the ToggleEvent is posted. new Handler() binds to the
     * calling thread's looper, so this must run on a looper thread. ProviderSpinnerListener
     * posts it to the main thread for that reason.
     */
    private void startMockServiceDelayed() {
        EventBus.getDefault().post(new ToggleEvent(true));
        new Handler().postDelayed(this::startMockService, 300L);
    }

    /**
     * Package-level static setters let the text watchers update these private flags.
     */
    static void setAccuracyValid(CallFragment callFragment, boolean valid) {
        callFragment.accuracyValid = valid;
    }

    static void setAltitudeValid(CallFragment callFragment, boolean valid) {
        callFragment.altitudeValid = valid;
    }

    /**
     * Package-level bridges let the provider spinner listener query and start the mock location
     * service.
     */
    static boolean isMockServiceRunningFor(CallFragment callFragment) {
        return callFragment.isMockServiceRunning();
    }

    static void launchMockService(CallFragment callFragment) {
        callFragment.startMockServiceDelayed();
    }

    @Override
    public void onClick(View view) {

    }

    /**
     * Clears running as soon as the screen finishes, without waiting for onStop.
     */
    @Override
    public void finish() {
        super.finish();
        running = false;
    }

    /**
     * Accuracy is checked before altitude, so one press shows at most one dialog. The dialog
     * cannot be cancelled, and its only button moves focus to the invalid field. Only when both
     * flags are true does the default back handling run, followed by finish and the slide-out
     * transition.
     */
    @Override
    public void onBackPressed() {
        if (!this.accuracyValid) {
            MaterialDialog dialog = new MaterialDialog.Builder(this)
                    .title(getResources().getString(R.string.invalid_accuracy_value))
                    .content(R.string.invalid_accuracy_msg)
                    .positiveText(getResources().getString(R.string.enter_value))
                    .backgroundColorRes(R.color.transparent)
                    .positiveColorRes(R.color.positive_text_color)
                    .btnSelector(R.drawable.md_button_selector_positive, DialogAction.POSITIVE)
                    .cancelable(false)
                    .build();

            dialog.show();
            MapUtils.applyDialogTextSizes(dialog, this);
            // The positive button's listener is replaced after show, so a click runs
            // focusAccuracyField, which also dismisses the dialog.
            dialog.getActionButton(DialogAction.POSITIVE).setOnClickListener(view -> {
                focusAccuracyField(dialog, view);
            });
        } else if (!this.altitudeValid) {
            MaterialDialog dialog = new MaterialDialog.Builder(this)
                    .title(getResources().getString(R.string.invalid_altitude_value))
                    .content(R.string.invalid_altitude_msg)
                    .positiveText(getResources().getString(R.string.enter_value))
                    .backgroundColorRes(R.color.transparent)
                    .positiveColorRes(R.color.positive_text_color)
                    .btnSelector(R.drawable.md_button_selector_positive, DialogAction.POSITIVE)
                    .cancelable(false)
                    .build();

            dialog.show();
            MapUtils.applyDialogTextSizes(dialog, this);
            dialog.getActionButton(DialogAction.POSITIVE).setOnClickListener(view -> {
                focusAltitudeField(dialog, view);
            });
        } else {
            super.onBackPressed();
            finish();
            // Called right after finish so the exit uses the slide-out animation instead of the
            // default one.
            overridePendingTransition(R.anim.activity_slide_nothing, R.anim.activity_slide_out);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // SettingsPrefs and DatabaseHelper are initialised with this context before the background
        // load that reads them is queued.
        new SettingsPrefs(this);
        DatabaseHelper.getInstance(this);

        setContentView(R.layout.call_fragment);
        setSupportActionBar(findViewById(R.id.toolbar));
        androidx.appcompat.app.ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setTitle(getString(R.string.menu_system_settings));
        }

        new AppSettings(this);
        BannerAdLifecycleObserver.start(this, findViewById(R.id.ad_view_container));
        // The content root is fetched on the main thread and handed to the background task, which
        // only passes it on to initSettingsViews on the main thread.
        final View content = findViewById(android.R.id.content);
        AppExecutors.runInBackground(() -> loadSettings(content));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        running = false;
    }


    @Override
    protected void onPause() {
        super.onPause();

    }


    @Override
    public void onResume() {
        super.onResume();
        // running is set in both onStart and onResume, so it is true again after a pause even
        // though onPause leaves it alone.
        running = true;

    }

    @Override
    public void onStart() {
        super.onStart();
        running = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        running = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow goes through onBackPressed, so the same validation dialogs apply.
        // Any exception from it is caught, and the superclass result is still returned.
        if (item.getItemId() == android.R.id.home) {
            try {
                onBackPressed();
            } catch (Exception e) {

            }
        }
        return super.onOptionsItemSelected(item);
    }
}
