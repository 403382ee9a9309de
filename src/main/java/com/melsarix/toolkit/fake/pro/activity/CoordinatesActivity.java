/*
 * onCreate fills the four fields from the launching intent or from AppSettings and attaches text
 * watchers that check altitude and accuracy on every edit, storing a value and a validity flag.
 * Latitude and longitude are parsed only when the user submits, through the submit button or the
 * keyboard send action. validateAndSubmit runs its checks in order, asks for confirmation if a
 * mock is already running, and proceedWithMock then saves the values on a background thread before
 * posting the result and finish back to the main thread. Back and Up both return RESULT_OK with a
 * "cancel" extra instead of coordinates.
 */
package com.melsarix.toolkit.fake.pro.activity;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputLayout;
import com.melsarix.toolkit.fake.pro.mock.MockLocations;
import com.melsarix.toolkit.pulse.fake.gps.pro.R;
import com.solraNia.BannerAdLifecycleObserver;

import app.ui.ViewUtils;

import app.alarm.MapUtils;
import app.alarm.AppSettings;
import app.alarm.SettingsPrefs;

import app.alarm.KeyboardHelper;

import app.ads.AppExecutors;
import app.ads.SystemBarActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.DialogAction;

/**
 * Screen for entering latitude, longitude, altitude and accuracy. It saves the values to
 * AppSettings and returns them to the caller as a result intent.
 */
public class CoordinatesActivity extends SystemBarActivity {
    /**
     * Hold raw text only; the parsed values land in latitude and longitude when validateAndSubmit
     * runs.
     */
    private EditText latitudeEditText, longitudeEditText;
    /**
     * Set by the text watchers after every edit and set true in onCreate for the prefilled values;
     * validateAndSubmit stops while either is false.
     */
    private boolean accuracyValid, altitudeValid;

    private EditText altitudeEditText, accuracyEditText;
    /**
     * The last toast shown, kept so that a new coordinates toast cancels the previous one.
     */
    private Toast toast;
    private double latitude, longitude;
    private TextInputLayout latitudeLayout, longitudeLayout;
    /**
     * The last valid values from the watchers. An invalid edit clears the validity flag but leaves
     * the previous value here.
     */
    private int accuracy, altitude;

    /**
     * Runs on the main thread; the result is set before finish so that the caller receives it.
     */
    private void finishWithResult(Intent resultIntent) {
        setResult(RESULT_OK, resultIntent);
        showCoordinatesToast();
        finish();
    }
    /**
     * Runs on a background executor. It saves both the text form and the numeric location, then
     * builds the result; for example latitude 40.5 and longitude -3.7 give "coordinates" =
     * "40.5,-3.7". The toast, setResult and finish are posted to the main thread.
     */
    private void sendCoordinates() {
        AppSettings.setLatitudeText(String.valueOf(latitude));
        AppSettings.setLongitudeText(String.valueOf(longitude));
        AppSettings.setAccuracy(accuracy);
        AppSettings.setAltitude(altitude);
        AppSettings.setLocation(latitude, longitude);

        final Intent result = new Intent();
        result.putExtra("coordinates", latitude + "," + longitude);
        result.putExtra("fromCoordinatesHistory", true);
        result.putExtra("fromSingleCoordinates", true);
        result.putExtra("accuracy", accuracy);
        result.putExtra("altitude", altitude);
        AppExecutors.runOnMain(() -> finishWithResult(result));
    }
    /**
     * Only IME_ACTION_SEND submits and is consumed; other actions return false and keep their
     * default handling.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEND) {
            validateAndSubmit();
            return true;
        }
        return false;
    }
    private void onSubmitClicked(View v) {
        validateAndSubmit();
    }
    /**
     * Setting the button listeners replaced the dialog's own click handling, so each handler
     * dismisses the dialog itself.
     */
    private void onMockRouteConfirmed(MaterialDialog dialog, View v) {
        dialog.dismiss();
        proceedWithMock();
    }
    private static void onMockRouteCancelled(MaterialDialog dialog, View v) {
        dialog.dismiss();
    }
    /**
     * Tracking stops before anything else. The progress view and the touch blocker are never
     * removed here, because the activity finishes once sendCoordinates completes, so the form
     * cannot be edited or submitted twice meanwhile.
     */
    private void proceedWithMock() {
        MapUtils.stopTracking();
        final View progressView = findViewById(R.id.progress);
        progressView.setVisibility(View.VISIBLE);
        final ViewGroup rootView = findViewById(R.id.rootLayout);
        ViewUtils.addTouchBlocker(this, rootView);
        AppExecutors.runInBackground(this::sendCoordinates);
    }
    /**
     * The text is built from the localized labels; with 40.5 and -3.7 it reads the latitude label,
     * ": 40.5, ", the longitude label, then ": -3.7".
     */
    private void showCoordinatesToast() {
        try {
            if (toast != null) {
                toast.cancel();
            }
            final String latLabel     = getString(R.string.latitude);
            final String longLabel    = getString(R.string.longitude);
            final String message      = latLabel + ": " + latitude + ", " + longLabel + ": " + longitude;
            toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
            toast.show();
        } catch (Exception ignored) {}
    }
    /**
     * The first failing check returns: empty latitude, empty longitude, unparsable latitude,
     * unparsable longitude, then the accuracy and altitude flags. Only when all pass does the
     * running-mock check choose between the confirmation dialog and proceedWithMock.
     */
    private void validateAndSubmit() {
        KeyboardHelper.hideKeyboard(this);

        if (latitudeEditText.getText().length() == 0) {
            final ColorStateList red = ColorStateList.valueOf(Color.RED);
            latitudeLayout.setBoxStrokeColorStateList(red);
            Toast.makeText(getApplicationContext(), getString(R.string.latitude_valid), Toast.LENGTH_SHORT).show();
            latitudeEditText.requestFocus();
            return;
        }

        if (longitudeEditText.getText().length() == 0) {
            final ColorStateList red = ColorStateList.valueOf(Color.RED);
            longitudeLayout.setBoxStrokeColorStateList(red);
            Toast.makeText(getApplicationContext(), getString(R.string.longitude_valid), Toast.LENGTH_SHORT).show();
            longitudeEditText.requestFocus();
            return;
        }
        try {
            // parseDouble trims surrounding whitespace and accepts forms such as "1e2"; text such
            // as "abc" or "." throws, which turns the outline red and leaves the previous value in
            // the field.
            latitude = Double.parseDouble(String.valueOf(latitudeEditText.getText()));
        } catch (Exception ignored) {
            final ColorStateList red = ColorStateList.valueOf(Color.RED);
            latitudeLayout.setBoxStrokeColorStateList(red);
            Toast.makeText(getApplicationContext(), getString(R.string.latitude_valid), Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            longitude = Double.parseDouble(String.valueOf(longitudeEditText.getText()));
        } catch (Exception ignored) {
            final ColorStateList red = ColorStateList.valueOf(Color.RED);
            longitudeLayout.setBoxStrokeColorStateList(red);
            Toast.makeText(getApplicationContext(), getString(R.string.longitude_valid), Toast.LENGTH_SHORT).show();
            return;
        }

        if (!accuracyValid) {
            Toast.makeText(getApplicationContext(), getString(R.string.invalid_accuracy_toast), Toast.LENGTH_SHORT).show();
            accuracyEditText.requestFocus();
            return;
        }
        if (!altitudeValid) {
            Toast.makeText(getApplicationContext(), getString(R.string.invalid_altitude_toast_new), Toast.LENGTH_SHORT).show();
            altitudeEditText.requestFocus();
            return;
        }

        // Ask for confirmation before replacing a running mock
        if (MockLocations.getInstance().isMocked()) {

            // cancelable(false) means only the two buttons close the dialog; back and outside taps
            // do nothing.
            final MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
                    .title(getResources().getString(R.string.mock_route_dialog_title_2))
                    .content(getResources().getString(R.string.mock_route_dialog_msg_2))
                    .positiveText(getResources().getString(R.string.yes))
                    .negativeText(getResources().getString(R.string.no))
                    .backgroundColorRes(R.color.transparent)
                    .positiveColorRes(R.color.positive_text_color)
                    .neutralColorRes(R.color.neutral_text_color)
                    .negativeColorRes(R.color.negative_text_color)
                    .btnSelector(R.drawable.md_button_selector_negative, DialogAction.NEGATIVE)
                    .btnSelector(R.drawable.md_button_selector_negative, DialogAction.NEUTRAL)
                    .btnSelector(R.drawable.md_button_selector_positive, DialogAction.POSITIVE)
                    .cancelable(false);

            final MaterialDialog mockRouteDialog = builder.build();
            mockRouteDialog.show();

            // Text sizes and button listeners are set after show, on the views of the built
            // dialog.
            MapUtils.applyDialogTextSizes(mockRouteDialog, this);
            mockRouteDialog.getActionButton(DialogAction.POSITIVE)
                    .setOnClickListener(view -> onMockRouteConfirmed(mockRouteDialog, view));
            mockRouteDialog.getActionButton(DialogAction.NEGATIVE)
                    .setOnClickListener(view -> CoordinatesActivity.onMockRouteCancelled(mockRouteDialog, view));
            return;
        }
      proceedWithMock();
    }
    /**
     * Static setters that the anonymous text watchers call with CoordinatesActivity.this.
     */
    static void setAccuracy(CoordinatesActivity activity, int accuracy) {
        activity.accuracy = accuracy;
    }
    static void setAltitude(CoordinatesActivity activity, int altitude) {
        activity.altitude = altitude;
    }
    static void setAccuracyValid(CoordinatesActivity activity, boolean valid) {
        activity.accuracyValid = valid;
    }
    static void setAltitudeValid(CoordinatesActivity activity, boolean valid) {
        activity.altitudeValid = valid;
    }
    /**
     * The result code is RESULT_OK even here, so the caller has to read the "cancel" extra to tell
     * a cancel from a submit. overridePendingTransition after finish sets the slide-out exit
     * animation.
     */
    public void cancelAndFinish() {
        final Intent intent = new Intent();
        intent.putExtra("cancel", true);
        setResult(RESULT_OK, intent);
        finish();
        overridePendingTransition(R.anim.activity_slide_nothing, R.anim.activity_slide_out);
    }

    @Override
    public void onBackPressed() {
        cancelAndFinish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coordinates);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(getString(R.string._coordinates));
        }

        // Neither instance is kept; both constructions run before the AppSettings reads further
        // down.
        new AppSettings(this);
        new SettingsPrefs(this);

        FrameLayout bannerContainer = findViewById(R.id.ad_view_container);
        BannerAdLifecycleObserver.startWithKeyword(this, bannerContainer,"FakeGPS_ShouldUseMedRectCoords");

        latitudeEditText = findViewById(R.id.latitude);
        longitudeEditText = findViewById(R.id.longitude);

        latitudeLayout = findViewById(R.id.filledLatitude);
        ViewUtils.applyHintColor(
                this,
                latitudeLayout
        );
        ViewUtils.addValidationWatcher(
                this,
                latitudeEditText,
                latitudeLayout
        );


        longitudeLayout = findViewById(R.id.filledLongitude);
        ViewUtils.applyHintColor(
                this,
                longitudeLayout
        );
        ViewUtils.addValidationWatcher(
                this,
                longitudeEditText,
                longitudeLayout
        );


        altitudeEditText = findViewById(R.id.altitudeEditText);
        accuracyEditText = findViewById(R.id.accuracyEditText);

        // Coordinates come from the intent only on the history or favourite path; if either extra
        // is missing, both fields use the saved text, so an intent value is never paired with a
        // saved one.
        if (getIntent().getBooleanExtra("fromHistoryFav", false)) {
            // NaN is the "absent" value for both extras, so any real coordinate, -1.0 included,
            // is shown.
            double latitude = getIntent().getDoubleExtra("latitude", Double.NaN);
            double longitude = getIntent().getDoubleExtra("longitude", Double.NaN);
            if (!Double.isNaN(latitude) && !Double.isNaN(longitude)) {
                latitudeEditText.setText(String.valueOf(latitude));
                longitudeEditText.setText(String.valueOf(longitude));
            } else {
                latitudeEditText.setText(AppSettings.getLatitudeText());
                longitudeEditText.setText(AppSettings.getLongitudeText());
            }
        } else {
            latitudeEditText.setText(AppSettings.getLatitudeText());
            longitudeEditText.setText(AppSettings.getLongitudeText());
        }
        // Only the longitude field submits from the keyboard.
        longitudeEditText.setOnEditorActionListener(this::onEditorAction);
        findViewById(R.id.submit_button).setOnClickListener(this::onSubmitClicked);

        TextInputLayout altitudeInputLayout = findViewById(R.id.altitudeTextInputLayout);
        ViewUtils.applyHintColor(
                this,
                altitudeInputLayout
        );
        ViewUtils.addValidationWatcher(
                this,
                altitudeEditText,
                altitudeInputLayout
        );

        altitudeInputLayout.setHint(getString(R.string.altitude) + " (m)");
        // The saved altitude is written in before the change listener is added, so prefilling does
        // not run the check; that is why altitudeValid is set true by hand. setSelection moves the
        // cursor to the end of the text.
        altitude = AppSettings.getAltitude();
        String altitudeStr = String.valueOf(altitude);
        altitudeEditText.setText(altitudeStr);
        altitudeEditText.setSelection(
                altitudeStr.length()
        );
        altitudeValid = true;
        altitudeEditText.addTextChangedListener(new TextChangeWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    // Empty text counts as 0. Text that does not fit in an int, such as
                    // "99999999999", throws and marks the field invalid while keeping the last
                    // valid altitude.
                    int altitude = s.toString().isEmpty() ? 0 : Integer.parseInt(s.toString());
                    if (MapUtils.isValidAltitude(altitude)) {
                        setAltitudeValid(CoordinatesActivity.this, true);
                        setAltitude(CoordinatesActivity.this, altitude);
                    } else {
                        ViewUtils.setValidState(CoordinatesActivity.this, altitudeInputLayout, false);
                        setAltitudeValid(CoordinatesActivity.this, false);
                    }
                } catch (Exception ignored) {
                    setAltitudeValid(CoordinatesActivity.this, false);
                }
            }

        });

        TextInputLayout accuracyInputLayout = findViewById(R.id.accuracyTextInputLayout);
        ViewUtils.applyHintColor(
                this,
                accuracyInputLayout
        );
        ViewUtils.addValidationWatcher(
                this,
                accuracyEditText,
                accuracyInputLayout
        );
        accuracyInputLayout.setHint(getString(R.string.accuracy) + " (m)");
        // As with altitude, the saved accuracy is set before its change listener exists, so
        // accuracyValid is set true directly.
        this.accuracy = AppSettings.getAccuracy();
        String accStr = String.valueOf(accuracy);
        accuracyValid = true;
        accuracyEditText.setText(accStr);
        accuracyEditText.setSelection(
                accStr.length()
        );
        accuracyEditText.addTextChangedListener(new TextChangeWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    // Empty text counts as 0; a value MapUtils.isValidPercentage rejects turns the
                    // outline red and clears the flag, keeping the last valid accuracy.
                    int acc = s.toString().isEmpty() ? 0 : Integer.parseInt(s.toString());
                    if (MapUtils.isValidPercentage(acc)) {
                        setAccuracyValid(CoordinatesActivity.this, true);
                        setAccuracy(CoordinatesActivity.this, acc);
                    } else {
                        ViewUtils.setValidState(
                                CoordinatesActivity.this,
                                accuracyInputLayout,
                                false
                        );
                        setAccuracyValid(CoordinatesActivity.this, false);
                    }
                } catch (Exception e) {
                    setAccuracyValid(CoordinatesActivity.this, false);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up hides the keyboard and cancels; super is still called afterwards and its return value
        // is used, so the event is not reported as handled here.
        if (item.getItemId() == android.R.id.home) {
            try {
                KeyboardHelper.hideKeyboard(this);
                cancelAndFinish();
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
