/*
 * Collects a start point, an end point, a speed with its unit and a travel mode, then hands them
 * back to the calling activity as an Intent result. Text watchers on the two location fields keep
 * isSourceValid and isDestinationValid set to whether each field holds non-blank text, and submit
 * checks those flags before it parses the speed. Picking a point on a map goes through
 * LocationSearchFragment, which receives the current field texts, the zoom and the user preference
 * loaded on a background thread; setCoordinateText and setZoom are the public methods that write a
 * picked point or zoom back into this screen. Submitting may first ask for confirmation when
 * MockLocations reports an active mock or a pause request, then saves the settings and builds the
 * result off the main thread before finishing on the main thread. A result chosen in the history
 * screen is passed on to the caller unchanged.
 */
package com.melsarix.toolkit.fake.pro.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import app.ads.AppExecutors;
import app.ads.SystemBarActivity;
import app.ads.ToastWrapper;
import app.alarm.AppSettings;
import app.alarm.KeyboardHelper;
import app.alarm.MapUtils;
import app.db.DatabaseHelper;
import app.route.RouteDatabase;
import app.ui.ViewUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.textfield.TextInputLayout;
import com.melsarix.toolkit.fake.pro.database.UserPreferenceEntity;
import com.melsarix.toolkit.fake.pro.mock.MockLocations;
import com.melsarix.toolkit.pulse.fake.gps.pro.R;
import com.solraNia.BannerAdLifecycleObserver;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

public class RoutingActivity extends SystemBarActivity {

    private EditText sourceEditText;
    private EditText destinationEditText;
    private ViewGroup sourceLayout;
    private ViewGroup destinationLayout;

    /**
     * Only the two text watchers change these flags, so they start false and become meaningful
     * once onCreate fills the fields after the watchers are attached.
     */
    private boolean isDestinationValid = false;
    private boolean isSourceValid = false;
    /**
     * Read from the "zoom" extra, with -1 when the extra is absent; passed on to the map dialog
     * and replaceable through setZoom.
     */
    private float zoom;
    private TextInputLayout speedInputLayout;

    private EditText speedEditText;
    /**
     * Seeded from AppSettings and overwritten by the parse in submit, even when that parse then
     * rejects the value as non-positive.
     */
    private int speed;
    /**
     * 0 means the kilometre chip is checked and 1 the miles chip, both when restoring the chips
     * and in onUnitChanged.
     */
    private int speedUnit;
    private boolean isFlyMode;
    /**
     * Matches one or more signed decimal numbers separated by commas, with optional spaces before
     * each number and around commas. "48.2, -16.37" matches, and so does a lone "48.2", which is
     * why returnRouteResult also requires a comma.
     */
    private static final Pattern coordinatePattern = Pattern.compile("^(\\s*-?\\d+(\\.\\d+)?)(\\s*,\\s*-?\\d+(\\.\\d+)?)*$");
    /**
     * Filled by loadUserPreference on a background thread; it stays null if the map dialog is
     * opened before that load completes.
     */
    private UserPreferenceEntity userPreference;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        RouteDatabase.getInstance(this);
        setContentView(R.layout.activity_routing);

        Toolbar toolbar =  findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(getString(R.string.mock_route_2));
        }

        new AppSettings(this);

        // The preference is read from the database off the main thread and stored in
        // userPreference for showRoutingMapDialog.
        AppExecutors.runInBackground(this::loadUserPreference);
        BannerAdLifecycleObserver.startWithKeyword(this,
                findViewById(R.id.ad_view_container),
                "FakeGPS_ShouldUseMedRectNavRoute");

        // Request code 9090 is the one onActivityResult checks to forward a chosen history entry.
        findViewById(R.id.history_button).setOnClickListener(RoutingActivity.this::openHistory);

        findViewById(R.id.speedParent).setOnClickListener(RoutingActivity.this::focusSpeedInput);
        speedInputLayout = findViewById(R.id.speedOutline);
        speedInputLayout.setDefaultHintTextColor(ColorStateList.valueOf(Color.BLACK));

        speedEditText = findViewById(R.id.speedInput);
        ViewUtils.addValidationWatcher(this, speedEditText, speedInputLayout);
        speed = AppSettings.getRouteSpeed();
        speedEditText.setText(String.valueOf(speed));
        speedUnit = AppSettings.getRouteSpeedUnit();
        Chip chipMiles = findViewById(R.id.chipMiles);
        Chip chipKms = findViewById(R.id.chipKms);
        // The kilometre chip is checked before the group listener is attached, so restoring the
        // saved unit does not call onUnitChanged or write the setting back.
        if (speedUnit == 0) chipKms.setChecked(true);
        else chipMiles.setChecked(true);

        ChipGroup unitGroup = findViewById(R.id.unitChipGroup);
        unitGroup.setOnCheckedChangeListener(RoutingActivity.this::onUnitChanged);

        sourceLayout = findViewById(R.id.sourceLayout);
        destinationLayout = findViewById(R.id.destinationLayout);
        sourceEditText = findViewById(R.id.sourceET);
        // Cleared before the watcher is attached, so this empty text neither marks the field
        // invalid nor shakes it.
        sourceEditText.setText("");
        sourceEditText.addTextChangedListener(sourceWatcher);

        destinationEditText = findViewById(R.id.destinationET);
        destinationEditText.setText("");
        destinationEditText.addTextChangedListener(destinationWatcher);

        findViewById(R.id.swapLocations).setOnClickListener(this::swapLocations);

        zoom = getIntent().getFloatExtra("zoom", -1);
        double lat = getIntent().getDoubleExtra("latitude", -1);
        double lng = getIntent().getDoubleExtra("longitude", -1);
        // -1 doubles as the "no extra" marker, so a coordinate whose latitude or longitude is
        // exactly -1 takes the else branch. With latitude 48.2 and longitude 16.37 the source
        // field gets "48.2, 16.37" and the watcher marks it valid.
        if (lat != -1 && lng != -1) {
            String latLng = lat + ", " + lng;
            sourceEditText.setText(latLng);
            destinationEditText.setText("");
        } else {
            // The source is restored from the end-place setting and the destination from the
            // start-place setting, the same pairing that returnRouteResult and
            // animateSwapLocations use when saving, so the two fields come back as they were left.
            sourceEditText.setText(AppSettings.getDefaultEndPlace());
            destinationEditText.setText(AppSettings.getDefaultStartPlace());
        }
        destinationEditText.setOnEditorActionListener(RoutingActivity.this::onDestinationEditorAction);

        findViewById(R.id.submit_button).setOnClickListener(RoutingActivity.this::onSubmitClicked);

        findViewById(R.id.sourceButton).setOnClickListener(RoutingActivity.this::pickSource);
        findViewById(R.id.destinationButton).setOnClickListener(RoutingActivity.this::pickDestination);

        isFlyMode = AppSettings.isFlyMode();

        int selectedModeId = R.id.radioFlying;
        Chip flyChip = findViewById(R.id.radioFlying);
        // The thicker stroke for the starting mode is set here directly; afterwards the per-chip
        // listeners switch between the 2sdp and 1sdp widths as the selection moves.
        if (isFlyMode)
            flyChip.setChipStrokeWidthResource(R.dimen._2sdp);
        flyChip.setOnCheckedChangeListener((buttonView, isChecked) -> updateFlyingChipStroke(flyChip, buttonView, isChecked));

        Chip drivingChip = findViewById(R.id.radioDriving);
        if (!isFlyMode)
            drivingChip.setChipStrokeWidthResource(R.dimen._2sdp);
        drivingChip.setOnCheckedChangeListener((buttonView, isChecked) -> updateDrivingChipStroke(drivingChip, buttonView, isChecked));

        if (!isFlyMode) {
            selectedModeId = R.id.radioDriving;
        }
        ChipGroup modeGroup = findViewById(R.id.radioGroup);
        // The starting mode is checked before the group listener is attached, so this does not
        // reach onTravelModeChanged or write the fly-mode setting.
        modeGroup.check(selectedModeId);
        modeGroup.setOnCheckedChangeListener(RoutingActivity.this::onTravelModeChanged);
    }

    private void openHistory(View view) {
        startActivityForResult(new Intent(this, RoutingHistoryActivity.class), 9090);
        overridePendingTransition(R.anim.activity_slide_in, R.anim.activity_slide_nothing);
    }

    private void onTravelModeChanged(ChipGroup group, int checkedId) {
        // Any id other than the flying chip, including View.NO_ID when the selection is cleared,
        // counts as driving and is saved at once.
        isFlyMode = (checkedId == R.id.radioFlying);
        AppSettings.setFlyMode(isFlyMode);
    }

    /**
     * Gives the chip a 2sdp stroke while it is checked and a 1sdp stroke otherwise.
     */
    private static void updateDrivingChipStroke(Chip drivingChip, CompoundButton buttonView, boolean isChecked) {
        if (isChecked)
            drivingChip.setChipStrokeWidthResource(R.dimen._2sdp);
        else
            drivingChip.setChipStrokeWidthResource(R.dimen._1sdp);
    }

    /**
     * Gives the flying chip a 2sdp stroke while it is checked and a 1sdp stroke otherwise.
     */
    private static void updateFlyingChipStroke(Chip flyChip, CompoundButton buttonView, boolean isChecked) {
        if (isChecked)
            flyChip.setChipStrokeWidthResource(R.dimen._2sdp);
        else
            flyChip.setChipStrokeWidthResource(R.dimen._1sdp);
    }

    private void onSubmitClicked(View v) {
        submit();
    }

    /**
     * Only the Send action submits and reports the event handled; any other action returns false
     * so the default editor handling still runs.
     */
    private boolean onDestinationEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        if (actionId == EditorInfo.IME_ACTION_SEND) {
            submit();
            handled = true;
        }
        return handled;
    }

    private void focusSpeedInput(View v) {
        speedEditText.requestFocus();
        // Puts the cursor after the existing digits, so typing adds to the value rather than
        // inserting before it.
        speedEditText.setSelection(speedEditText.getText().length());
        KeyboardHelper.showKeyboard(this, speedEditText);
    }

    /**
     * The blue background is set only when the state changes to valid, but while the field stays
     * blank every change sets the red background again and shakes and vibrates the layout again.
     */
    private final TextWatcher destinationWatcher = new TextChangeWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (isValidInput(s.toString())) {
                if (!isDestinationValid) {
                    isDestinationValid = true;
                    destinationLayout.setBackgroundResource(R.drawable.bg_input_blue);
                }
            } else {
                isDestinationValid = false;
                destinationLayout.setBackgroundResource(R.drawable.bg_input_red);
                ViewUtils.shakeAndVibrate(destinationLayout);
            }
        }
    };

    private final TextWatcher sourceWatcher = new TextChangeWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (isValidInput(s.toString())) {
                if (!isSourceValid) {
                    isSourceValid = true;
                    sourceLayout.setBackgroundResource(R.drawable.bg_input_blue);
                }
            } else {
                isSourceValid = false;
                sourceLayout.setBackgroundResource(R.drawable.bg_input_red);
                ViewUtils.shakeAndVibrate(sourceLayout);
            }
        }
    };

    /**
     * Text of only whitespace, such as "   ", is rejected just like an empty string.
     */
    private boolean isValidInput(String input) {
        return input != null && !input.trim().isEmpty();
    }

    private void swapLocations(View view) {
        animateSwapLocations(sourceLayout, sourceEditText, destinationLayout, destinationEditText);
    }

    private void onUnitChanged(ChipGroup group, int checkedId) {
        // A ChipGroup reports View.NO_ID (-1) when its selection is cleared. The stored unit is then kept
        // unchanged.
        if (checkedId == View.NO_ID) return;

        // Any checked id other than the kilometre chip stores unit 1.
        if (checkedId == R.id.chipKms) {
            speedUnit = 0;
        } else {
            speedUnit = 1;
        }

        AppSettings.setRouteSpeedUnit(speedUnit);
    }

    /**
     * Slides the two rows past each other, then swaps their texts and returns them to their layout
     * places. The offset is the difference of their tops: with tops 100 and 260 the first row
     * moves down 160 pixels and the second up 160 over 340 ms. Swapping with setText runs the text
     * watchers, so the validity flags follow the texts they now hold.
     */
    public static void animateSwapLocations(View firstView, EditText firstEditText, View secondView, EditText secondEditText) {
        float offset = secondView.getTop() - firstView.getTop();

        ObjectAnimator animator1 = ObjectAnimator.ofFloat(firstView, View.TRANSLATION_Y, 0f, offset);
        ObjectAnimator animator2 = ObjectAnimator.ofFloat(secondView, View.TRANSLATION_Y, 0f, -offset);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(animator1, animator2);
        set.setDuration(340);
        set.setInterpolator(new FastOutSlowInInterpolator());
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                Editable temp = firstEditText.getText();
                firstEditText.setText(secondEditText.getText());
                secondEditText.setText(temp);
                // The translation is reset after the texts are swapped, so each row shows the
                // other's text in its own place.
                firstView.setTranslationY(0);
                secondView.setTranslationY(0);
                // The swapped texts are saved with the same end/start pairing that onCreate reads.
                AppSettings.setDefaultEndPlace(firstEditText.getText().toString());
                AppSettings.setDefaultStartPlace(secondEditText.getText().toString());
            }
        });
        set.start();
    }

    private void pickDestination(View view) {
        // Type 1 selects the destination field and type 0 the source field, the same codes
        // setCoordinateText uses.
        showRoutingMapDialog(1);
    }

    private void pickSource(View view) {
        showRoutingMapDialog(0);
    }



    public void setZoom(float zoom) {
        this.zoom = zoom;
    }

    /**
     * Rounds each coordinate to 7 decimals with HALF_UP before writing "lat, lng"; 48.123456789
     * becomes 48.1234568, and because the double is printed directly, trailing zeros are dropped,
     * as in 48.1. Type 0 fills the source and any other type fills the destination; setText runs
     * that field's watcher, and the cursor is placed at the end.
     */
    public void setCoordinateText(LatLng latLng, int type) {
        BigDecimal latDecimal = BigDecimal.valueOf(latLng.latitude);
        latDecimal = latDecimal.setScale(7, RoundingMode.HALF_UP);
        double lat = latDecimal.doubleValue();

        BigDecimal lngDecimal = BigDecimal.valueOf(latLng.longitude);
        lngDecimal = lngDecimal.setScale(7, RoundingMode.HALF_UP);
        double lng = lngDecimal.doubleValue();

        String coordinateText = lat + ", " + lng;
        if (type == 0) {
            sourceEditText.requestFocus();
            sourceEditText.setText(coordinateText);
            sourceEditText.setSelection(coordinateText.length());
        } else {
            destinationEditText.requestFocus();
            destinationEditText.setText(coordinateText);
            destinationEditText.setSelection(coordinateText.length());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Only an OK result with data from the history screen is passed straight to this
        // activity's caller, which also closes this screen; any other result goes to the
        // superclass alone.
        if (requestCode == 9090 && resultCode == RESULT_OK && data != null) {
            setResult(Activity.RESULT_OK, data);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        // The slide-out transition is applied after finishing, matching finishWithResult.
        overridePendingTransition(R.anim.activity_slide_nothing, R.anim.activity_slide_out);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any exception from hiding the keyboard or going back is swallowed, and the superclass is
        // still called afterwards.
        if (item.getItemId() == android.R.id.home) {
            try {
                KeyboardHelper.hideKeyboard(this);
                onBackPressed();
            } catch (Exception e) {// ignored
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Hides the keyboard, then opens the map dialog with both current texts, the zoom and the
     * loaded preference; the "type" argument tells it which field a picked point belongs in.
     */
    private void showRoutingMapDialog(int type) {
        KeyboardHelper.hideKeyboard(this);
        FragmentManager fm = getSupportFragmentManager();
        LocationSearchFragment mapDialog = new LocationSearchFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        bundle.putString("source", sourceEditText.getText().toString());
        bundle.putString("destination", destinationEditText.getText().toString());
        bundle.putFloat("zoom", zoom);
        bundle.putParcelable("userPreferenceEntity", userPreference);
        mapDialog.setArguments(bundle);
        mapDialog.show(fm, "routingMapDialog");

    }

    /**
     * Runs on the main thread, posted there by returnRouteResult, so the result is set and the
     * activity finished from the UI thread.
     */
    private void finishWithResult(@NonNull Intent data) {
        setResult(Activity.RESULT_OK, data);
        finish();
        overridePendingTransition(R.anim.activity_slide_nothing, R.anim.activity_slide_out);
    }

    /**
     * Saves mode, places, speed and unit, then marks a place as geocoded only when the coordinate
     * pattern matches and the text contains a comma. "48.2, 16.37" gives true, while "48.2" (a
     * match with no comma) and "Vienna" (no match) both give false. The speed is returned as the
     * original string, while speed itself holds the parsed integer.
     */
    @WorkerThread
    private void returnRouteResult(@NonNull String source, @NonNull String destination, @NonNull String speedStr) {
        AppSettings.setFlyMode(isFlyMode);
        AppSettings.setDefaultEndPlace(source);
        AppSettings.setDefaultStartPlace(destination);
        AppSettings.setRouteSpeed(speed);
        AppSettings.setRouteSpeedUnit(speedUnit);

        Matcher sourceMatcher = coordinatePattern.matcher(source);
        boolean isSourceGeocoded = sourceMatcher.matches();
        if (isSourceGeocoded && !source.contains(","))
            isSourceGeocoded = false;

        Matcher destinationMatcher = coordinatePattern.matcher(destination);
        boolean isDestinationGeocoded = destinationMatcher.matches();
        if (isDestinationGeocoded && !destination.contains(","))
            isDestinationGeocoded = false;

        Intent returnIntent = new Intent();
        returnIntent.putExtra("source", source);
        returnIntent.putExtra("destination", destination);
        returnIntent.putExtra("isDestinationGeocoded", isDestinationGeocoded);
        returnIntent.putExtra("isSourceGeocoded", isSourceGeocoded);
        returnIntent.putExtra("speed", speedStr);
        returnIntent.putExtra("speedUnit", speedUnit);
        returnIntent.putExtra("isFlyMode", isFlyMode);
        // The finished Intent is handed back to the main thread, because finishWithResult sets the
        // result and closes the activity.
        AppExecutors.runOnMain(() -> finishWithResult(returnIntent));
    }

    /**
     * The validity flags are read again here, when the route is started, which on the dialog path
     * happens only after the user confirms.
     */
    private void startRouteCalculation(@NonNull String speedStr) {
        if (!isSourceValid) {
            ToastWrapper.showShortRes(this, R.string.source_invalid);
            return;
        }
        if (!isDestinationValid) {
            ToastWrapper.showShortRes(this, R.string.destination_invalid);
            return;
        }

        // Both texts are trimmed, so returnRouteResult never sees leading or trailing spaces when
        // it tests them against the coordinate pattern.
        final String source = sourceEditText.getText().toString().trim();
        final String destination = destinationEditText.getText().toString().trim();
        findViewById(R.id.progress).setVisibility(View.VISIBLE);
        // The progress indicator and touch blocker cover the screen while the background work
        // runs, up to the point where the activity finishes.
        ViewUtils.addTouchBlocker(this, findViewById(R.id.rootLayout));

        // move to background thread
        AppExecutors.runInBackground(() -> returnRouteResult(source, destination, speedStr));
    }

    private void loadUserPreference() {
        // Called on a background thread from onCreate.
        userPreference = DatabaseHelper.getUserPreferences();
    }

    /**
     * Checks run in a fixed order: keyboard hidden, source flag, destination flag, non-empty
     * speed, then a positive integer. "0", "-5", "abc" and a number beyond int range all end with
     * the speed_invalid toast. After that, an active mock or a pending pause each raise a
     * non-cancelable confirmation, and only a direct path or a Yes reaches startRouteCalculation.
     */
    private void submit() {
        KeyboardHelper.hideKeyboard(this);
        if (!isSourceValid) {
            Toast.makeText(getApplicationContext(), getString(R.string.source_invalid), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!isDestinationValid) {
            Toast.makeText(getApplicationContext(), getString(R.string.destination_invalid), Toast.LENGTH_SHORT).show();
            return;
        }

        if (TextUtils.isEmpty(speedEditText.getText())) {
            Toast.makeText(getApplicationContext(), getString(R.string.speed_invalid), Toast.LENGTH_SHORT).show();
            return;
        }

        final String speedStr = speedEditText.getText().toString();
        try {
            speed = Integer.parseInt(speedStr);
            if (speed <= 0) {
                throw new RuntimeException("invalid speed");
            }
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), getString(R.string.speed_invalid), Toast.LENGTH_SHORT).show();
            return;
        }

        // While a mock is running, Yes stops tracking before the route starts, and No just closes
        // the dialog.
        if (MockLocations.getInstance().isMocked()) {
            MaterialDialog dialog = new MaterialDialog.Builder(this)
                    .title(getString(R.string.mock_route_dialog_title_2))
                    .content(getString(R.string.mock_route_dialog_msg_2))
                    .positiveText(getString(R.string.yes))
                    .negativeText(getString(R.string.no))
                    .backgroundColorRes(R.color.transparent)
                    .positiveColorRes(R.color.positive_text_color)
                    .neutralColorRes(R.color.neutral_text_color)
                    .negativeColorRes(R.color.negative_text_color)
                    .btnSelector(R.drawable.md_button_selector_negative, DialogAction.NEGATIVE)
                    .btnSelector(R.drawable.md_button_selector_negative, DialogAction.NEUTRAL)
                    .btnSelector(R.drawable.md_button_selector_positive, DialogAction.POSITIVE)
                    .cancelable(false)
                    .build();

            dialog.show();
            MapUtils.applyDialogTextSizes(dialog, this);

            dialog.getActionButton(DialogAction.POSITIVE).setOnClickListener(v -> {
                dialog.dismiss();
                MapUtils.stopTracking();

                startRouteCalculation(speedStr);
            });

            dialog.getActionButton(DialogAction.NEGATIVE)
                    .setOnClickListener(v -> {
                        dialog.dismiss();
                    });
        } else if (MockLocations.getInstance().isPauseRequested()) {
            MaterialDialog dialog = new MaterialDialog.Builder(this)
                    .title(getString(R.string.mock_locations_dialog_title))
                    .content(getString(R.string.mock_locations_dialog_title_msg))
                    .positiveText(getString(R.string.yes))
                    .negativeText(getString(R.string.no))
                    .backgroundColorRes(R.color.transparent)
                    .positiveColorRes(R.color.positive_text_color)
                    .neutralColorRes(R.color.neutral_text_color)
                    .negativeColorRes(R.color.negative_text_color)
                    .btnSelector(R.drawable.md_button_selector_negative, DialogAction.NEGATIVE)
                    .btnSelector(R.drawable.md_button_selector_negative, DialogAction.NEUTRAL)
                    .btnSelector(R.drawable.md_button_selector_positive, DialogAction.POSITIVE)
                    .cancelable(false)
                    .build();

            dialog.show();
            MapUtils.applyDialogTextSizes(dialog, this);

            dialog.getActionButton(DialogAction.POSITIVE).setOnClickListener(v -> {
                dialog.dismiss();
                MapUtils.stopTracking();

                startRouteCalculation(speedStr);
            });

            dialog.getActionButton(DialogAction.NEGATIVE)
                    .setOnClickListener(v -> {
                        dialog.dismiss();
                    });
        } else {
            // With neither a running mock nor a pending pause, the route starts without asking.
            startRouteCalculation(speedStr);
        }
    }
}
