/*
 * Screen for entering a list of "latitude, longitude" lines and an update frequency, then handing
 * them back to the activity that opened it. onCreate wires the views, restores saved coordinates
 * and, on a background thread, reads the stored preferences before building the frequency spinner
 * and unit chips on the main thread. Spinner and chip changes are written back through
 * DatabaseHelper off the main thread. Submitting validates the text and may ask for confirmation
 * if mocking is already active. It then converts the frequency into an interval, stores the
 * coordinates and finishes with a result holding the coordinates and map zoom. Back and home
 * finish with a "cancel" flag instead.
 */
package com.melsarix.toolkit.fake.pro.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.textfield.TextInputLayout;
import com.melsarix.toolkit.fake.pro.database.UserPreferenceEntity;
import com.melsarix.toolkit.fake.pro.database.routehistory.LocationsHistoryActivity;
import com.melsarix.toolkit.fake.pro.mock.MockLocationProvider;
import com.melsarix.toolkit.fake.pro.mock.MockLocations;
import com.melsarix.toolkit.pulse.fake.gps.pro.R;
import com.solraNia.BannerAdLifecycleObserver;

import app.ads.AppExecutors;
import app.ads.SystemBarActivity;
import app.ads.ToastWrapper;
import app.alarm.AppSettings;
import app.alarm.KeyboardHelper;
import app.alarm.MapUtils;
import app.db.DatabaseHelper;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import app.route.RouteDatabase;
import app.ui.ViewUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class LocationsActivity extends SystemBarActivity {
    /**
     * Selected interval unit: 0 for seconds, 1 for minutes, set by onUnitChecked or from stored
     * preferences.
     */
    private int unitIndex;
    private EditText coordinatesInput;
    private TextInputLayout coordinatesLayout;
    private Toast toast;
    /**
     * Stays -1 unless populateCoordinates supplies a zoom level, and is returned as the "zoom"
     * extra on submit.
     */
    private float zoom = -1;
    /**
     * Filled by a background read in onCreate and handed to the map dialog.
     */
    private UserPreferenceEntity preference;
    /**
     * Zero-based spinner position until applyFrequency runs, after which it holds the computed
     * interval.
     */
    private int frequencyIndex;
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 9090 is the history screen opened by openHistory. A successful pick is passed
        // straight on as this screen's own result, and the screen closes.
        if (requestCode == 9090 && resultCode == RESULT_OK && data != null) {
            setResult(RESULT_OK, data);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    int getFrequencyIndex() {
        return frequencyIndex;
    }

    void setFrequencyIndex(int frequencyIndex) {
        this.frequencyIndex = frequencyIndex;
    }

    private void loadUserPreference() {
        preference = DatabaseHelper.getUserPreferences();
    }

    private void openHistory(View view){
        Intent intent = new Intent(this, LocationsHistoryActivity.class);
        startActivityForResult(intent, 9090);
        overridePendingTransition(R.anim.activity_slide_in, R.anim.activity_slide_nothing);
    }

    private void copyCoordinates(View view) {
        // A null editor text is copied as an empty string.
        String text = coordinatesInput.getText() != null ? coordinatesInput.getText().toString() : "";
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(getString(R.string.multiple_coordinates), text);
        clipboard.setPrimaryClip(clip);
        ToastWrapper.showShortRes(LocationsActivity.this, R.string.gnt_copied);
    }

    private void clearCoordinates(View view) {
        showClearDialog();
    }

    private void onMapButtonClicked(View view) {
        // The map dialog opens when the field is empty or its text passes validation; text that
        // fails validation keeps it closed.
        if (coordinatesInput.getText() == null || TextUtils.isEmpty(coordinatesInput.getText())
                || ViewUtils.validateCoordinates(LocationsActivity.this, coordinatesInput, coordinatesLayout, false, -1)) {
            showMapDialog();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RouteDatabase.getInstance(this);
        setContentView(R.layout.activity_locations);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.multiple_coordinates));
        }
        new AppSettings(LocationsActivity.this);
        DatabaseHelper.getInstance(LocationsActivity.this);
        BannerAdLifecycleObserver.startWithKeyword(this, findViewById(R.id.ad_view_container), "FakeGPS_ShouldUseMedRectLocations");
        AppExecutors.runInBackground(
                () -> {
                    loadUserPreference();
                }
        );
        findViewById(R.id.history_button).setOnClickListener(view -> openHistory(view));
        ((TextInputLayout) findViewById(R.id.frequencyOutline)).setDefaultHintTextColor(ColorStateList.valueOf(Color.BLACK));

        coordinatesLayout = findViewById(R.id.filledCoordinates);
        ViewUtils.applyHintColor(this, coordinatesLayout);
        coordinatesInput = findViewById(R.id.coordinates);
        // Coordinates from an earlier submission are shown again; with none, a three-line example
        // hint is shown and the field takes focus.
        String previous = AppSettings.getBatchCoordinates();
        if (previous != null) {
            applyTextSize(R.dimen._18sdp);
            coordinatesInput.setText(previous);
        } else {
            applyTextSize(R.dimen._14sdp);
            setDefaultHint();
        }
        ViewUtils.addValidationWatcher(this, coordinatesInput, coordinatesLayout);

        findViewById(R.id.mapButton).setOnClickListener(view -> onMapButtonClicked(view));
        coordinatesInput.setOnEditorActionListener((textView, actionId, keyEvent) -> onEditorAction(textView, actionId, keyEvent));

        findViewById(R.id.submit_button).setOnClickListener(view -> onSubmitClicked(view));

        Spinner spinner = findViewById(R.id.frequencySpinner);
        // Shared between the spinner setup and FrequencyListener; starting at zero makes the
        // listener ignore the first selection callback it receives.
        AtomicInteger atomicInteger = new AtomicInteger(0);
        ChipGroup unitGroup = findViewById(R.id.unitChipGroup);
        unitGroup.setOnCheckedChangeListener((group, checkedId) -> onUnitChecked(group, checkedId));
        Chip chipSeconds = findViewById(R.id.chipSeconds);
        Chip chipMinutes = findViewById(R.id.chipMinutes);
        TextView tvFrequencyValue = findViewById(R.id.tvFrequencyValue);

        findViewById(R.id.tvFrequencyLayout).setOnClickListener(view -> openSpinner(spinner, view));

        // Preferences are read off the main thread, and loadFrequencyOptions posts the view setup
        // back to the main thread.
        AppExecutors.runInBackground(
                () -> {
                    loadFrequencyOptions(spinner, chipSeconds, chipMinutes, tvFrequencyValue, atomicInteger);
                }
        );

        findViewById(R.id.copyButton).setOnClickListener(view -> copyCoordinates(view));
        findViewById(R.id.clearButton).setOnClickListener(view -> clearCoordinates(view));
    }

    private void onUnitChecked(ChipGroup group, int checkedId) {
        // NO_ID arrives when no chip is checked; unitIndex then keeps its previous value.
        if (checkedId == View.NO_ID) return;
        Chip chosen = group.findViewById(checkedId);
        // Any chip other than the seconds chip counts as minutes.
        if (chosen.getId() == R.id.chipSeconds) {
            unitIndex = 0; // seconds
        } else {
            unitIndex = 1; // minutes
        }
        AppExecutors.runInBackground(
                () -> {
                    saveUnit();
                }
        );
    }

    private void saveUnit() {
        ContentValues values = new ContentValues();
        // Stored as text and read back with Integer.parseInt in setupFrequencySpinner.
        values.put("unit", String.valueOf(unitIndex));
        DatabaseHelper.updateUserPrefs(values, null);
    }

    private static void openSpinner(Spinner spinner, View view) {
        spinner.performClick();
    }

    private void loadFrequencyOptions(Spinner spinner, Chip chipSeconds, Chip chipMinutes, TextView tvFrequencyValue, AtomicInteger atomicInteger) {
        UserPreferenceEntity preference = DatabaseHelper.getUserPreferences();
        String[] nums = new String[60];
        // Options "1" to "60"; spinner position i means a frequency of i + 1.
        for (int i = 0; i < 60; i++) nums[i] = String.valueOf(i + 1);
        AppExecutors.runOnMain(
                () -> {
                    setupFrequencySpinner(nums, spinner, preference, chipSeconds, chipMinutes, tvFrequencyValue, atomicInteger);
                }
        );
    }

    private void setupFrequencySpinner(String[] nums, Spinner spinner, UserPreferenceEntity preference, Chip chipSeconds, Chip chipMinutes, TextView tvFrequencyValue, AtomicInteger atomicInteger) {
        ArrayAdapter<String> smallAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, nums);
        smallAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(smallAdapter);

        // Checking a chip here fires onUnitChecked, which saves the same unit back.
        unitIndex = Integer.parseInt(preference.getUnit());
        if (unitIndex == 0) chipSeconds.setChecked(true);
        else chipMinutes.setChecked(true);

        try {
            // The frequency index is stored in the "notificationTone" column. If it is missing or
            // not a number, the exception is swallowed and the spinner keeps its default selection
            // and label.
            frequencyIndex = Integer.parseInt(preference.getNotificationTone());
            spinner.setSelection(frequencyIndex);
            tvFrequencyValue.setText(String.valueOf(frequencyIndex + 1));
        } catch (Exception e) {
        }

        // Attached only after the initial selection is applied; the counter handles the first
        // callback still delivered to it.
        spinner.setOnItemSelectedListener(
                new FrequencyListener(this, atomicInteger, tvFrequencyValue)
        );
    }
    private void onClearConfirmed(MaterialDialog dialog, View ignoredView) {
        dialog.dismiss();
        coordinatesInput.setText("");
    }

    private static void onClearCancelled(MaterialDialog dialog, View ignoredView) {
        dialog.dismiss();
    }

    /**
     * Submits the text captured when the confirmation dialog was built, not the field's current
     * contents.
     */
    private void onRouteConfirmed(MaterialDialog dialog, String coordinates, View ignoredView) {
        dialog.dismiss();
        startSubmit(coordinates);
    }

    private static void onRouteCancelled(MaterialDialog dialog, View ignoredView) {
        dialog.dismiss();
    }

    private boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        // Only the keyboard's Send action submits; other actions return false so the default
        // handling still runs.
        if (actionId == EditorInfo.IME_ACTION_SEND) {
            validateAndSubmit();
            return true;
        }
        return false;
    }

    private void onSubmitClicked(View view) {
        validateAndSubmit();
    }

    @Override
    public void onBackPressed() {
        cancelAndFinish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes the keyboard and cancels like Back, and any exception there is ignored.
        if (item.getItemId() == android.R.id.home) {
            try {
                KeyboardHelper.hideKeyboard(LocationsActivity.this);
                cancelAndFinish();
            } catch (Exception e) {
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Replaces the field with one "lat, lng" line per point. Each value is rounded to five
     * decimals with HALF_UP, so 12.345675 becomes 12.34568. The trailing newline is trimmed and
     * the cursor moves to the end.
     */
    public void populateCoordinates(List<LatLng> coordinates, float zoomLevel) {
        zoom = zoomLevel;
        StringBuilder builder = new StringBuilder();
        for (LatLng point : coordinates) {
            double lat = BigDecimal.valueOf(point.latitude).setScale(5, RoundingMode.HALF_UP).doubleValue();
            double lng = BigDecimal.valueOf(point.longitude).setScale(5, RoundingMode.HALF_UP).doubleValue();
            builder.append(lat).append(", ").append(lng).append("\n");
        }
        coordinatesInput.setText(builder.toString().trim());
        coordinatesInput.setSelection(coordinatesInput.getText().length());
    }

    private void showMapDialog() {
        KeyboardHelper.hideKeyboard(LocationsActivity.this);
        // The fragment gets the loaded preference and the current text under the keys
        // "userPreferenceEntity" and "savedCoordinates".
        FragmentManager fm = getSupportFragmentManager();
        RoutingMapDialogFragment routingMapDialogFragment = new RoutingMapDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable("userPreferenceEntity", preference);
        String coordinates = coordinatesInput.getText() == null ? "" : coordinatesInput.getText().toString();
        args.putString("savedCoordinates", coordinates);
        routingMapDialogFragment.setArguments(args);
        routingMapDialogFragment.show(fm, "locationsMapDialog");
    }

    private void applyTextSize(int dimen) {
    }

    private void setDefaultHint() {
        // Repeats the "latitude, longitude" line three times to show the one-point-per-line
        // format.
        String only = getString(R.string.latitude) + ", " + getString(R.string.longitude);
        StringBuilder hint = new StringBuilder(only);
        hint.append("\n").append(only).append("\n").append(only);
        coordinatesInput.setHint(hint.toString());
        coordinatesInput.requestFocus();
    }

    /**
     * Turns the zero-based index into the interval given to MockLocations. The pre-increment makes
     * it one-based, and minutes multiply by 60: index 4 gives 5 in seconds mode and 300 in minutes
     * mode. The result overwrites frequencyIndex, so the field no longer holds a spinner position.
     */
    private void applyFrequency() {
        try {
            int value = ++frequencyIndex;
            if (unitIndex == 1) {
                frequencyIndex = value * 60;
            }
            MockLocations.getInstance().setUpdateInterval(frequencyIndex);
        } catch (Exception ignored) {
        }
    }

    private void showClearDialog() {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(LocationsActivity.this);
        // Not cancelable, so the dialog closes only through its Yes or No buttons; Yes empties the
        // field.
        MaterialDialog dialog = builder.title(getResources().getString(R.string.strres_clear_existing_points_title))
                .content(getResources().getString(R.string.strres_clear_existing_points_message))
                .positiveText(getResources().getString(R.string.yes))
                .negativeText(getResources().getString(R.string.no)).backgroundColorRes(R.color.transparent).positiveColorRes(R.color.positive_text_color).neutralColorRes(R.color.neutral_text_color).negativeColorRes(R.color.negative_text_color)
                .btnSelector(R.drawable.md_button_selector_negative, DialogAction.NEGATIVE).btnSelector(R.drawable.md_button_selector_negative, DialogAction.NEUTRAL).btnSelector(R.drawable.md_button_selector_positive, DialogAction.POSITIVE).cancelable(false).build();
        dialog.show();
        MapUtils.applyDialogTextSizes(dialog,  this);
        dialog.getActionButton(DialogAction.POSITIVE).setOnClickListener(view -> onClearConfirmed(dialog, view));
        dialog.getActionButton(DialogAction.NEGATIVE).setOnClickListener(view -> onClearCancelled(dialog, view));
    }

    private void showToast() {
        try {
            // Cancels the previous toast first so repeated submits don't queue up messages.
            if (toast != null) {
                toast.cancel();
            }
            toast = Toast.makeText(getApplicationContext(), getString(R.string.readinv_csv), Toast.LENGTH_SHORT);
            toast.show();
        } catch (Exception e) {
        }
    }

    private void finishWithResult(Intent result) {
        // The result must be set before finish() so the caller receives it.
        setResult(RESULT_OK, result);
        showToast();
        finish();
    }

    private void validateAndSubmit() {
        KeyboardHelper.hideKeyboard(LocationsActivity.this);
        // Empty input tints the field's background and shows a message instead of submitting.
        if (coordinatesInput.getText().length() == 0) {
            coordinatesInput.getBackground().setColorFilter(Color.parseColor("#E91E63"), PorterDuff.Mode.SRC_IN);
            Toast.makeText(getApplicationContext(), getString(R.string.latlng_valid), Toast.LENGTH_SHORT).show();
            return;
        }

        String coordinatesText = String.valueOf(coordinatesInput.getText()).trim();

        boolean valid = ViewUtils.validateCoordinates(LocationsActivity.this, coordinatesInput, coordinatesLayout, false, -1);
        if (!valid) return;

        // When mocking is not active, the trimmed text is submitted at once. Otherwise a
        // confirmation dialog decides, and only Yes submits.
        boolean record = MockLocations.getInstance().isMocked();
        if (!record) {
            startSubmit(coordinatesText);
            return;
        }

        MaterialDialog.Builder builder = new MaterialDialog.Builder(LocationsActivity.this);
        MaterialDialog dialog = builder.title(getResources().getString(R.string.mock_route_dialog_title_2))
                .content(getResources().getString(R.string.mock_route_dialog_msg_2))
                .positiveText(getResources().getString(R.string.yes))
                .negativeText(getResources().getString(R.string.no)).backgroundColorRes(R.color.transparent).positiveColorRes(R.color.positive_text_color).neutralColorRes(R.color.neutral_text_color).negativeColorRes(R.color.negative_text_color)
                .btnSelector(R.drawable.md_button_selector_negative, DialogAction.NEGATIVE).btnSelector(R.drawable.md_button_selector_negative, DialogAction.NEUTRAL).btnSelector(R.drawable.md_button_selector_positive, DialogAction.POSITIVE).cancelable(false).build();
        dialog.show();
        MapUtils.applyDialogTextSizes(dialog,  this);
        dialog.getActionButton(DialogAction.POSITIVE).setOnClickListener(view -> onRouteConfirmed(dialog, coordinatesText, view));
        dialog.getActionButton(DialogAction.NEGATIVE).setOnClickListener(view -> onRouteCancelled(dialog, view));
    }

    private void startMockService() {
        Intent intent = new Intent(getApplicationContext(), MockLocationProvider.class);
        startService(intent);
    }

    private void saveFrequency() {
        ContentValues values = new ContentValues();
        // Saves the zero-based spinner index, not the computed interval.
        values.put("notificationTone", String.valueOf(frequencyIndex));
        DatabaseHelper.updateUserPrefs(values, null);

        // If the mock location service is already running, it is started again on the main thread
        // so it receives a fresh start command.
        if (MapUtils.isMockLocationServiceRunning(LocationsActivity.this)) {
            AppExecutors.runOnMain(() -> startMockService());
        }
    }

    private void startSubmit(String coordinatesText) {
        // Stops tracking, shows the progress view and blocks touches before the background work,
        // so the screen can't be used while the result is prepared.
        MapUtils.stopTracking();
        findViewById(R.id.progress).setVisibility(View.VISIBLE);
        ViewUtils.addTouchBlocker(LocationsActivity.this, findViewById(R.id.rootLayout));
        AppExecutors.runInBackground(
                () -> {
                    submitCoordinates(coordinatesText);
                }
        );
    }
    private void submitCoordinates(String coordinatesText) {
        // Runs before the result is built so MockLocations already has the new interval when the
        // screen closes.
        applyFrequency();
        AppSettings.setBatchCoordinates(coordinatesText);
        // Both interval settings are reset to -1 on every submit.
        AppSettings.setIntervalUnit(-1);
        AppSettings.setIntervalValue(-1);
        Intent result = new Intent();
        result.putExtra("coordinates", coordinatesText);
        result.putExtra("zoom", zoom);
        // finish and the toast need the main thread, so the final step is posted there.
        AppExecutors.runOnMain(() -> finishWithResult(result));
    }

    /**
     * Called by FrequencyListener on each real selection; the database write runs off the main
     * thread.
     */
    void scheduleSave() {
        AppExecutors.runInBackground(
                () -> {
                    saveFrequency();
                }
        );
    }

    public void cancelAndFinish() {
        // Still RESULT_OK, so the caller tells a cancel from a submit by the "cancel" extra rather
        // than the result code.
        Intent result = new Intent();
        result.putExtra("cancel", true);
        setResult(RESULT_OK, result);
        finish();
        overridePendingTransition(R.anim.activity_slide_nothing, R.anim.activity_slide_out);
    }

}
