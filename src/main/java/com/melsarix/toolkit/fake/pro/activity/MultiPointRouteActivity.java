/*
 * Lets the user enter a multi-point route as "latitude, longitude" lines, together with a positive
 * whole-number speed and a km or miles unit, and returns it to the calling activity as its result.
 * The coordinate text can come from saved settings, from a history/favourite launch extra, from
 * points picked in the map dialog (setRouteCoordinates), or from the routing history screen, whose
 * result is passed straight through. On submit, submitRoute validates the input and asks for
 * confirmation if a mock location is already active. startRouteCalculation then stops tracking and
 * blocks touches, and sendRouteResult saves the settings on a background thread before finishing
 * on the main thread. The fields speed, unitType and zoom are shared by the UI callbacks and
 * sendRouteResult.
 */
package com.melsarix.toolkit.fake.pro.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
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
import app.route.RouteDatabase;
import app.ui.ViewUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

public class MultiPointRouteActivity extends SystemBarActivity {
    private EditText coordinatesInput;
    /**
     * Stays -1 until setRouteCoordinates supplies the map's zoom, so a route typed by hand is
     * returned with a "zoom" extra of -1.
     */
    private float zoom = -1;
    private EditText speedInput;
    /**
     * Starts from the saved setting and is overwritten by each submit's parse, even when that
     * parse is then rejected as zero or negative.
     */
    private int speed;
    /**
     * 0 means kilometres (chipKms); onUnitChanged stores 1 for any other checked chip.
     */
    private int unitType;
    private TextInputLayout coordinatesOutline;
    private TextInputLayout speedOutline;
    /**
     * Loaded on a background thread in onCreate and null until that finishes; showMapDialog hands
     * over whatever it holds at that moment.
     */
    private UserPreferenceEntity userPreference;

    // -------------------------------------------------------------------------
    // Helpers
    // -------------------------------------------------------------------------

    private void finishWithResult(Intent resultIntent) {
        // The result has to be set before finish() so that the caller receives RESULT_OK together
        // with the route extras.
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Runs on a background thread. It saves the coordinates, resets the interval unit and value to
     * -1, and saves the parsed speed and unit. The returned "speed" extra is the raw text, while
     * the settings keep the parsed int.
     */
    private void sendRouteResult(String coordinatesText, String speedText) {
        AppSettings.setMultiPointRouteCoordinates(coordinatesText);
        AppSettings.setIntervalUnit(-1);
        AppSettings.setIntervalValue(-1);
        AppSettings.setMultiPointRouteSpeed(speed);
        AppSettings.setMultiPointRouteSpeedUnit(unitType);
        Intent resultIntent = new Intent();
        resultIntent.putExtra("coordinates", coordinatesText);
        resultIntent.putExtra("zoom", zoom);
        resultIntent.putExtra("speed", speedText);
        resultIntent.putExtra("speedUnit", unitType);
        // Finishing is posted back to the main thread because this method runs off it.
        AppExecutors.runOnMain(() -> finishWithResult(resultIntent));
    }

    private void loadUserPreference() {
        // Runs on a background thread started in onCreate.
        userPreference = DatabaseHelper.getUserPreferences();
    }

    private void focusSpeedInput(View v) {
        speedInput.requestFocus();
        // Puts the caret after the existing text; for "40" the selection becomes 2.
        speedInput.setSelection(speedInput.getText().length());
        KeyboardHelper.showKeyboard(this, speedInput);
    }

    private void openRoutingHistory(View v) {
        Intent goIntent = new Intent(this, RoutingHistoryActivity.class);
        goIntent.putExtra("isMultiPointRoute", true);
        // Request code 9090 is matched in onActivityResult; the extra opens the history screen in
        // multi-point mode.
        startActivityForResult(goIntent, 9090);
        overridePendingTransition(R.anim.activity_slide_in, R.anim.activity_slide_nothing);
    }

    /**
     * Only the Send action submits and consumes the event; returning false for other actions
     * leaves them to the default handling.
     */
    private boolean onCoordinatesEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEND) {
            submitRoute();
            return true;
        }
        return false;
    }

    private void onSubmitClick(View v) {
        submitRoute();
    }

    private void onMapClick(TextInputLayout coordinatesTil, View v) {
        // Empty input skips validation so the map can be opened to start a new route, but
        // non-empty text must validate, with no message resource (-1), before the map opens.
        if (coordinatesInput.getText() != null && !TextUtils.isEmpty(coordinatesInput.getText())) {
            if (!ViewUtils.validateCoordinates(MultiPointRouteActivity.this, coordinatesInput, coordinatesTil, false, -1))
                return;
        }
        showMapDialog();
    }

    private void copyCoordinates(View v) {
        // Falls back to an empty string so that copying still works when the field has no text.
        String coordinatesText = coordinatesInput.getText() != null ? coordinatesInput.getText().toString() : "";
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(getString(R.string.multiple_coordinates), coordinatesText);
        clipboard.setPrimaryClip(clip);
        ToastWrapper.showShortRes(MultiPointRouteActivity.this, R.string.gnt_copied);
    }

    private void onClearClick(View v) {
        showClearPointsDialog();
    }

    private void onUnitChanged(ChipGroup group, int checkedId) {
        // NO_ID arrives when the group loses its selection; the previous unit is kept in that
        // case.
        if (checkedId == View.NO_ID) return;
        if (checkedId == R.id.chipKms) {
            unitType = 0;
        } else {
            unitType = 1;
        }
        // The unit is saved as soon as it changes, independent of submitting.
        AppSettings.setMultiPointRouteSpeedUnit(unitType);
    }

    /**
     * The dialogs use autoDismiss(false), so each button handler has to dismiss the dialog itself.
     */
    private void onClearConfirmed(MaterialDialog dialog, View v) {
        dialog.dismiss();
        coordinatesInput.setText("");
    }

    private static void dismissDialog(MaterialDialog dialog, View v) {
        dialog.dismiss();
    }

    private static void dismissMockDialog(MaterialDialog dialog, View v) {
        dialog.dismiss();
    }

    /**
     * The original coordinate and speed strings captured at submit time are used, not the current
     * field contents.
     */
    private void onMockRouteConfirmed(MaterialDialog dialog, String coordinatesText, String speedText, View v) {
        dialog.dismiss();
        startRouteCalculation(coordinatesText, speedText);
    }

    private void startRouteCalculation(String coordinatesText, String speedText) {
        // Tracking is stopped first; the progress view and touch blocker then keep the screen from
        // being edited while the background save runs, up to finish.
        MapUtils.stopTracking();
        findViewById(R.id.progress).setVisibility(View.VISIBLE);
        ViewUtils.addTouchBlocker(MultiPointRouteActivity.this, findViewById(R.id.rootLayout));
        AppExecutors.runInBackground(() -> sendRouteResult(coordinatesText, speedText));
    }

    // -------------------------------------------------------------------------

    public void setRouteCoordinates(List<LatLng> latLngList, float currentZoom) {
        // Each point is rounded to 5 decimals with HALF_UP and written as one "lat, lng" line.
        this.zoom = currentZoom;
        StringBuilder latLngStringBuilder = new StringBuilder();
        for (LatLng latLng : latLngList) {
            // For example, 12.345678 becomes 12.34568 and 12.3 stays 12.3.
            double lat = BigDecimal.valueOf(latLng.latitude).setScale(5, RoundingMode.HALF_UP).doubleValue();
            double lng = BigDecimal.valueOf(latLng.longitude).setScale(5, RoundingMode.HALF_UP).doubleValue();
            latLngStringBuilder
                    .append(lat)
                    .append(", ")
                    .append(lng)
                    .append("\n");
        }
        // trim() drops the trailing newline; two points give "1.0, 2.0\n3.0, 4.0".
        coordinatesInput.setText(latLngStringBuilder.toString().trim());
        coordinatesInput.setSelection(coordinatesInput.getText().length());
    }

    private void showMapDialog() {
        // The keyboard is hidden before the dialog opens. The dialog receives the preference
        // entity and the current text as "savedCoordinates", with "" when the text is null.
        KeyboardHelper.hideKeyboard(this);
        FragmentManager fm = getSupportFragmentManager();
        MultiPointRouteMapDialog multiPointRouteMapDialog = new MultiPointRouteMapDialog();
        Bundle args = new Bundle();
        args.putParcelable("userPreferenceEntity", userPreference);
        args.putString("savedCoordinates", coordinatesInput.getText() == null ? "" : coordinatesInput.getText().toString());
        multiPointRouteMapDialog.setArguments(args);
        multiPointRouteMapDialog.show(fm, "multiPointRouteMapDialog");
    }

    /**
     * Shows three example lines built from the localized words for latitude and longitude; this is
     * used only when no coordinates are restored.
     */
    private void setDefaultHint() {
        String cLAT = getString(R.string.latitude);
        String cLONG = getString(R.string.longitude);
        String cLATLONG = cLAT + ", " + cLONG;
        String demoHint = cLATLONG + "\n"
                + cLATLONG + "\n"
                + cLATLONG;
        coordinatesInput.setHint(demoHint);
        coordinatesInput.requestFocus();
    }

    /**
     * Asks for confirmation before erasing the coordinate text; clearing happens only through
     * onClearConfirmed.
     */
    private void showClearPointsDialog() {
        Resources res = getResources();
        MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title(res.getString(R.string.strres_clear_existing_points_title))
                .content(res.getString(R.string.strres_clear_existing_points_message))
                .positiveText(res.getString(R.string.yes))
                .negativeText(res.getString(R.string.no))
                // ---- Dialog background and button text colors ----
                .backgroundColorRes(R.color.transparent)
                .positiveColorRes(R.color.positive_text_color)
                .neutralColorRes(R.color.neutral_text_color)
                .negativeColorRes(R.color.negative_text_color)

                // ---- Buttons background ----
                .btnSelector(R.drawable.md_button_selector_negative, DialogAction.NEGATIVE)
                .btnSelector(R.drawable.md_button_selector_negative, DialogAction.NEUTRAL)
                .btnSelector(R.drawable.md_button_selector_positive, DialogAction.POSITIVE)

                // ---- Behavior ----
                .autoDismiss(false)

                .build();

        // Show it
        dialog.show();

        // Text sizes are applied after show(), once the dialog's views exist.
        MapUtils.applyDialogTextSizes(dialog, this);

        // The listeners are attached to the action buttons directly, since autoDismiss(false)
        // leaves dismissal to them.
        dialog.getActionButton(DialogAction.POSITIVE).setOnClickListener(v -> onClearConfirmed(dialog, v));
        dialog.getActionButton(DialogAction.NEGATIVE).setOnClickListener(v -> dismissDialog(dialog, v));
    }

    private void submitRoute() {
        KeyboardHelper.hideKeyboard(this);
        final String coordinatesText = String.valueOf(coordinatesInput.getText()).trim();
        // Passing true and a message resource makes empty or malformed coordinates fail here, and
        // the method stops without touching the speed.
        if (!ViewUtils.validateCoordinates(MultiPointRouteActivity.this, coordinatesInput, coordinatesOutline, true, R.string.strres_multi_point_route_validation))
            return;

        // Blank speed is rejected before parsing, with the same toast that is used for unparsable
        // values.
        if (speedInput.getText() == null || speedInput.getText().toString().trim().isEmpty()) {
            Toast.makeText(getApplicationContext(), getString(R.string.speed_invalid), Toast.LENGTH_SHORT).show();
            return;
        }
        final String speedText = speedInput.getText().toString();
        try {
            // Only whole numbers parse. "12.5" throws NumberFormatException, while "0" and "-3"
            // parse but reach the explicit throw; both paths end in the catch below.
            speed = Integer.parseInt(speedText);
            if (speed <= 0) {
                throw new RuntimeException("invalid speed");
            }
        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(), getString(R.string.speed_invalid), Toast.LENGTH_SHORT).show();
            return;
        }

        // When a mock location is already active, the user must confirm before a new route is
        // started; otherwise the route starts at once.
        if (MockLocations.getInstance().isMocked()) {
            Resources res = getResources();
            MaterialDialog dialog = new MaterialDialog.Builder(this)
                    .title(res.getString(R.string.mock_route_dialog_title_2)) // Title
                    .content(res.getString(R.string.mock_route_dialog_msg_2)) // Content
                    .positiveText(res.getString(R.string.yes))
                    .negativeText(res.getString(R.string.no))
                    // ---- Dialog background and button text colors ----
                    .backgroundColorRes(R.color.transparent)
                    .positiveColorRes(R.color.positive_text_color)
                    .neutralColorRes(R.color.neutral_text_color)
                    .negativeColorRes(R.color.negative_text_color)

                    // ---- Buttons background ----
                    .btnSelector(R.drawable.md_button_selector_negative, DialogAction.NEGATIVE)
                    .btnSelector(R.drawable.md_button_selector_negative, DialogAction.NEUTRAL)
                    .btnSelector(R.drawable.md_button_selector_positive, DialogAction.POSITIVE)

                    // ---- Behavior ----
                    .autoDismiss(false)       // Buttons dismiss the dialog themselves

                    .build();

            // Show it
            dialog.show();

            MapUtils.applyDialogTextSizes(dialog, this);

            // Yes starts the route with the validated strings; No only closes the dialog and
            // leaves the input as it is.
            dialog.getActionButton(DialogAction.POSITIVE).setOnClickListener(v -> onMockRouteConfirmed(dialog, coordinatesText, speedText, v));
            dialog.getActionButton(DialogAction.NEGATIVE).setOnClickListener(v -> dismissMockDialog(dialog, v));
        } else {
            startRouteCalculation(coordinatesText, speedText);
        }
    }

    /**
     * Cancellation is also reported as RESULT_OK, so the caller has to check the "cancel" extra
     * rather than the result code.
     */
    public void cancelAndExit() {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("cancel", true);
        setResult(RESULT_OK, resultIntent);
        finish();
        overridePendingTransition(R.anim.activity_slide_nothing, R.anim.activity_slide_out);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A history result with data is forwarded unchanged as this activity's result and ends it;
        // a cancelled result or null data leaves the screen open.
        if (requestCode == 9090 && resultCode == RESULT_OK) {
            if (data != null) {
                setResult(RESULT_OK, data);
                finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back is routed through cancelAndExit so the caller always gets the "cancel" extra.
        cancelAndExit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shared singletons are set up before the layout and listeners use them.
        RouteDatabase.getInstance(this);
        setContentView(R.layout.activity_multi_point_route);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.strres_multi_point_route));
        }
        // Created before the static AppSettings getters below are read.
        new AppSettings(this);
        DatabaseHelper.getInstance(this);
        BannerAdLifecycleObserver.startWithKeyword(
                this,
                findViewById(R.id.ad_view_container),
                "FakeGPS_ShouldUseMedRectMultiPRoute"
        );

        // The preference is loaded off the main thread so that database access does not block
        // startup.
        AppExecutors.runInBackground(this::loadUserPreference);
        coordinatesInput = findViewById(R.id.coordinates);
        coordinatesOutline = findViewById(R.id.filledCoordinates);
        findViewById(R.id.speedParent).setOnClickListener(this::focusSpeedInput);
        speedOutline = findViewById(R.id.speedOutline);
        speedOutline.setDefaultHintTextColor(ColorStateList.valueOf(Color.BLACK));
        TextInputLayout til = findViewById(R.id.filledCoordinates);
        ViewUtils.applyHintColor(this, til);
        // A history/favourite launch with both extras present wins. Otherwise the saved text is
        // used, and failing that the hint is shown. -1 is the default for a missing extra, so a
        // coordinate of exactly -1 counts as missing. For latitude 48.85 and longitude 2.35 the
        // field gets "48.85, 2.35".
        String previousRouteCoordinates = AppSettings.getMultiPointRouteCoordinates();
        if (getIntent().getBooleanExtra("fromHistoryFav", false)) {
            double latitudeFromHistoryFav = getIntent().getDoubleExtra("latitude", -1);
            double longitudeFromHistoryFav = getIntent().getDoubleExtra("longitude", -1);
            if (latitudeFromHistoryFav != -1 && longitudeFromHistoryFav != -1) {
                previousRouteCoordinates = latitudeFromHistoryFav + ", " + longitudeFromHistoryFav;
                coordinatesInput.setText(previousRouteCoordinates);
            } else {
                if (previousRouteCoordinates != null) {
                    coordinatesInput.setText(previousRouteCoordinates);
                } else {
                    setDefaultHint();
                }
            }

        } else {
            if (previousRouteCoordinates != null) {
                coordinatesInput.setText(previousRouteCoordinates);
            } else {
                setDefaultHint();
            }
        }
        findViewById(R.id.history_button).setOnClickListener(this::openRoutingHistory);
        // The same validation watcher is attached to both inputs, each with its own outline for
        // error display.
        ViewUtils.addValidationWatcher(this, coordinatesInput, til);
        coordinatesInput.setOnEditorActionListener(this::onCoordinatesEditorAction);
        findViewById(R.id.submit_button).setOnClickListener(this::onSubmitClick);
        findViewById(R.id.mapButton).setOnClickListener(v -> onMapClick(til, v));
        findViewById(R.id.copyButton).setOnClickListener(this::copyCoordinates);
        findViewById(R.id.clearButton).setOnClickListener(this::onClearClick);
        speedInput = findViewById(R.id.speedInput);
        // The saved speed is shown as text, so a submit without edits re-parses this same value.
        speed = AppSettings.getMultiPointRouteSpeed();
        speedInput.setText(String.valueOf(speed));
        ViewUtils.addValidationWatcher(this, speedInput, speedOutline);
        unitType = AppSettings.getMultiPointRouteSpeedUnit();
        Chip chipMiles = findViewById(R.id.chipMiles);
        Chip chipKms = findViewById(R.id.chipKms);
        // The chip is checked before the group listener is registered, so this initial selection
        // does not trigger onUnitChanged or a save.
        if (unitType == 0) {
            chipKms.setChecked(true);
        } else {
            chipMiles.setChecked(true);
        }
        ChipGroup unitGroup = findViewById(R.id.unitChipGroup);
        unitGroup.setOnCheckedChangeListener(this::onUnitChanged);
    }

    @Override
    protected void onDestroy() {
        // Like onPause and onResume, this only delegates to the superclass.
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar Up button behaves like Back. Any exception is swallowed, and the superclass
        // is still called for every item.
        if (item.getItemId() == android.R.id.home) {
            try {
                KeyboardHelper.hideKeyboard(this);
                cancelAndExit();
            } catch (Exception ignored) {

            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
