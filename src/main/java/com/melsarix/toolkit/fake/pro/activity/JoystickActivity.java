/*
 * Lets the user choose and start one of two joystick modes. Mode 1 uses a step-provider spinner
 * and a step length; mode 2 uses a speed. onCreate wires the views, loads saved values from
 * JoystickPreferences, AppSettings and DatabaseHelper, and shows Stop on whichever mode
 * JoystickPresenter reports as running. A Start tap either stops the running mode or, once overlay
 * permission is granted, saves the settings on a background thread and finishes with the chosen
 * mode in the result intent. EventBus posts ad-visibility events, driven by a keyboard watcher,
 * and receives SelectedIndexEvent to reset a button to Start.
 */
package com.melsarix.toolkit.fake.pro.activity;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.ListPopupWindow;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.melsarix.toolkit.pulse.fake.gps.pro.R;
import com.solraNia.BannerAdLifecycleObserver;
import com.solraNia.BannerAdManager;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import app.ui.ViewUtils;

import app.db.DatabaseHelper;

import app.ads.AppExecutors;
import app.ads.SystemBarActivity;
import app.ads.ToastWrapper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import org.greenrobot.eventbus.ThreadMode;

import app.favorites.JoystickPreferences;
import app.favorites.SelectedIndexEvent;

import app.joystick.JoystickPresenter;

import app.alarm.MapUtils;
import app.alarm.AppSettings;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

public class JoystickActivity extends SystemBarActivity implements ToggleListener {
    private FrameLayout adViewContainer;
    /**
     * Joystick mode to submit: 1 for the step mode (V1), 2 for the speed mode (V2). It is set by
     * the two Start buttons and set to 2 when the speed field gains focus.
     */
    private int selectedMode;
    private ViewGroup v1Layout, v2Layout;
    private TextInputEditText speedInput;
    /**
     * Position in the step_provider array. It is restored from DatabaseHelper off the main thread,
     * updated by StepSelectionListener, and saved in submitSelection.
     */
    private int selectedIndex;
    private TextInputLayout stepInputLayout;
    /**
     * False while the step field holds text that does not parse or a value below 0.1.
     * submitSelection refuses mode 1 while this is false.
     */
    private boolean stepValid = true;
    /**
     * Last accepted step length, at least 0.1. A rejected entry leaves the previous value here, so
     * an invalid edit never overwrites it.
     */
    private double stepLength;
    private Button v1Button, v2Button;
    private Toast toast;

    // Used by StepSelectionListener
    static void setSelectedIndex(JoystickActivity activity, int index) {
        // Static package-level setter, so StepSelectionListener can write this private field from
        // outside the class.
        activity.selectedIndex = index;
    }

    // User explicitly exits the screen
    public void cancelAndFinish() {
        Intent i = new Intent();
        // Returns RESULT_OK with a "cancel" flag, not RESULT_CANCELED. A caller tells a cancel
        // from a submit by this extra versus the "selectedJoystick" extra.
        i.putExtra("cancel", true);
        setResult(RESULT_OK, i);
        finish();
        overridePendingTransition(R.anim.activity_slide_nothing, R.anim.activity_slide_out);
    }

    // Back button / swipe to exit
    @Override
    public void onBackPressed() {
        cancelAndFinish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before any view exists; onDestroy unregisters it, so onHideJoystick only
        // receives events while this activity is alive.
        EventBus.getDefault().register(this);
        setContentView(R.layout.activity_joystick);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.joystick));
        }

        watchKeyboardVisibility(this);
        // Both objects are created before the static AppSettings and DatabaseHelper getters used
        // further down in onCreate. The AppSettings instance itself is discarded.
        new AppSettings(this);
        DatabaseHelper.getInstance(this);

        // Ads
        adViewContainer = findViewById(R.id.ad_view_container);
        BannerAdLifecycleObserver.startWithKeyword(this, adViewContainer, "FakeGPS_ShouldUseMedRectJoystick");

        // Spinner setup
        AppCompatSpinner spinner = findViewById(R.id.spinner);
        try {
            // Reads the spinner's private popup field by reflection to cap its dropdown height at
            // _300sdp. Any failure, Error included, is swallowed and leaves the default height.
            Field popup = AppCompatSpinner.class.getDeclaredField("mPopup");
            popup.setAccessible(true);
            ListPopupWindow popupWindow = (ListPopupWindow) popup.get(spinner);
            popupWindow.setHeight(getResources().getDimensionPixelSize(R.dimen._300sdp));
        } catch (Exception | Error ignored) {
        }

        // Horizontal recycler for modes
        RecyclerView recyclerView = findViewById(R.id.horizontalRecyclerView);
        // Two mode thumbnails in order: the first is V1 (step), the second V2 (speed).
        List<Integer> imageList = Arrays.asList(R.drawable.v1, R.drawable.v2);
        JoystickAdapter adapter = new JoystickAdapter(this, imageList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new SpacingItemDecoration(this, R.dimen._25sdp));
        recyclerView.setAdapter(adapter);

        // Step input
        stepInputLayout = findViewById(R.id.stepInputLayout);
        ViewUtils.applyHintColor(this, stepInputLayout);
        stepInputLayout.setHint(getString(R.string.step_length) + " (m)");
        EditText stepInput = findViewById(R.id.stepInput);
        // Limits the decimal input, with 2 passed to DecimalInputFilter, and the input type below
        // allows only unsigned numbers with a decimal point.
        stepInput.setFilters(new InputFilter[]{new DecimalInputFilter(2)});
        stepInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        stepLength = JoystickPreferences.getStepLength(this);
        stepInput.setText(String.valueOf(stepLength));

        final ColorStateList colorOk = ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        final ColorStateList colorError = ColorStateList.valueOf(Color.RED);
        stepInput.addTextChangedListener(new TextChangeWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                super.onTextChanged(s, start, before, count);
                try {
                    // Runs on every keystroke. For example, "0.05" parses but fails the 0.1 check,
                    // and a lone "." throws; both paint the box red and clear stepValid.
                    double value = Double.parseDouble(s.toString());
                    if (value >= 0.1) {
                        stepLength = value;
                        stepInputLayout.setBoxStrokeColorStateList(colorOk);
                        stepValid = true;
                    } else {
                        stepInputLayout.setBoxStrokeColorStateList(colorError);
                        stepValid = false;
                    }
                } catch (Exception e) {
                    stepInputLayout.setBoxStrokeColorStateList(colorError);
                    stepValid = false;
                }
            }
        });

        v1Layout = findViewById(R.id.joystickV1Layout);
        v2Layout = findViewById(R.id.joystickV2Layout);

        int currentSelectedJoystick = JoystickPreferences.getSelectedJoystick(this);
        // Index 0 shows the V1 layout; any other stored value shows V2.
        showVersionLayout(currentSelectedJoystick);
        ((TextView) findViewById(R.id.selected1)).setText(R.string.joystick_step_name);
        ((TextView) findViewById(R.id.selected2)).setText(R.string.joystick_gaming);

        final String[] stepProviders = getResources().getStringArray(R.array.step_provider);
        TextInputLayout filledNameLayout = findViewById(R.id.filledName);
        AutoCompleteTextView spinnerInput = findViewById(R.id.spinnerInput);
        ViewUtils.applyHintColor(this, filledNameLayout);
        spinnerInput.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        // Hides the keyboard and then opens the hidden spinner, so the text field acts only as a
        // label for the spinner.
        filledNameLayout.setEndIconOnClickListener(v -> showSpinnerFromEndIcon(spinner, v));
        // Keeps the keyboard from appearing when the provider field is tapped, because its value
        // only comes from the spinner.
        spinnerInput.setShowSoftInputOnFocus(false);
        // The saved step index is read off the main thread. The spinner itself is then set up back
        // on the main thread in setupSpinner.
        AppExecutors.runInBackground(() -> restoreSpinnerState(spinner, spinnerInput, stepProviders));

        // Speed
        TextInputLayout speedInputLayout = findViewById(R.id.speedInputLayout);
        ViewUtils.applyHintColor(this, speedInputLayout);
        speedInputLayout.setHint(getString(R.string.joystick_speed) + " mtr/s");
        speedInput = findViewById(R.id.speedInput);
        int defaultSpeed = AppSettings.getJoystickSpeed();
        speedInput.setText(String.valueOf(defaultSpeed));
        // Focusing the speed field switches selectedMode to 2 even before a Start button is
        // pressed.
        speedInput.setOnFocusChangeListener((v, hasFocus) -> onSpeedFocusChanged(v, hasFocus));
        // Back while this field has focus re-shows the ad banner, because the keyboard watcher hid
        // it while the keyboard was open.
        speedInput.setOnKeyListener((v, keyCode, event) -> onSpeedKey(v, keyCode, event));

        // Start buttons
        v1Button = findViewById(R.id.v1Submit);
        v1Button.setOnClickListener(v -> onV1SubmitClick(v));
        v2Button = findViewById(R.id.v2Submit);
        v2Button.setOnClickListener(v -> onV2SubmitClick(v));

        // Reflect running state on load
        if (JoystickPresenter.getInstance() != null) {
            // V1 counts as running when the joystick is visible. Otherwise V2 counts as running
            // when an overlay exists. At most one button is turned into a red Stop.
            if (JoystickPresenter.getInstance().isJoystickVisible()) {
                v1Button.setText(R.string.stop_camelcase);
                v1Button.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.soft_red)));
            } else if (JoystickPresenter.getInstance().hasOverlay()) {
                v2Button.setText(R.string.stop_camelcase);
                v2Button.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.soft_red)));
            }
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHideJoystick(SelectedIndexEvent event) {
        // Index 1 resets the V1 button; any other index resets V2. Failures while restyling are
        // ignored.
        int index = event.index;
        try {
            if (index == 1) {
                v1Button.setText(R.string.start);
                v1Button.setBackgroundTintList(null);
                v1Button.setBackgroundResource(R.drawable.start_button_background);
            } else {
                v2Button.setText(R.string.start);
                v2Button.setBackgroundTintList(null);
                v2Button.setBackgroundResource(R.drawable.start_button_background);
            }
        } catch (Exception ignore) {
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            try {
                cancelAndFinish();
            } catch (Exception ignore) {
            }
        }
        // The home press still falls through to the superclass after finishing.
        return super.onOptionsItemSelected(item);
    }

    /* ---------- Helpers ---------- */

    private void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // Any view's window token closes the keyboard for the whole window; the speed field is
            // used because it is kept as a field.
            imm.hideSoftInputFromWindow(speedInput.getWindowToken(), 0);
        } catch (Exception ignore) {
        }
    }

    // Stop V1 (pause) if running; update button UI. Returns true if it stopped something.
    private boolean stopV1Joystick() {
        // V1 is paused rather than stopped, whereas stopV2Joystick calls stopJoystick. The boolean
        // return lets a click handler treat the tap as Stop and not as Start.
        if (JoystickPresenter.getInstance() != null && JoystickPresenter.getInstance().isJoystickVisible()) {
            v1Button.setText(R.string.start);
            try {
                v1Button.setBackgroundTintList(null);
                v1Button.setBackgroundResource(R.drawable.start_button_background);
            } catch (Exception ignore) {
            }
            JoystickPresenter.getInstance().pauseJoystick();
            return true;
        }
        return false;
    }

    // Stop V2 (stop) if running; update button UI. Returns true if it stopped something.
    private boolean stopV2Joystick() {
        if (JoystickPresenter.getInstance() != null && JoystickPresenter.getInstance().hasOverlay()) {
            v2Button.setText(R.string.start);
            try {
                v2Button.setBackgroundTintList(null);
                v2Button.setBackgroundResource(R.drawable.start_button_background);
            } catch (Exception ignore) {
            }
            JoystickPresenter.getInstance().stopJoystick();
            return true;
        }
        return false;
    }

    private void showSpinnerFromEndIcon(AppCompatSpinner spinner, View clicked) {
        hideKeyboard();
        spinner.performClick();
    }

    private void showSpinnerOnClick(AppCompatSpinner spinner, View clicked) {
        hideKeyboard();
        spinner.performClick();
    }

    private void setupSpinner(AppCompatSpinner spinner, AutoCompleteTextView spinnerInput, String[] stepProviders) {
        // Runs on the main thread after restoreSpinnerState has loaded selectedIndex, so the
        // spinner and the label show the saved provider. It assumes the index is inside the
        // step_provider array.
        spinner.setSelection(selectedIndex);
        spinnerInput.setText(stepProviders[selectedIndex]);
        spinnerInput.setOnClickListener(v -> showSpinnerOnClick(spinner, v));
        spinner.setOnItemSelectedListener(new StepSelectionListener(this, spinnerInput, stepProviders));
    }

    private void restoreSpinnerState(AppCompatSpinner spinner, AutoCompleteTextView spinnerInput, String[] stepProviders) {
        selectedIndex = DatabaseHelper.getJoystickStepIndex();
        // The post ensures spinner and text updates happen on the UI thread, since this method
        // runs on a background executor.
        AppExecutors.runOnMain(() -> setupSpinner(spinner, spinnerInput, stepProviders));
    }

    private void onSpeedFocusChanged(View v, boolean hasFocus) {
        if (hasFocus) selectedMode = 2;
    }

    private static boolean onSpeedKey(View v, int keyCode, KeyEvent event) {
        // Returning false below leaves the back key to normal handling; this only adds the ad
        // event.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            EventBus.getDefault().post(new BannerAdManager.AdVisibilityEvent(View.VISIBLE));
        }
        return false;
    }

    /* ---------- Click Handlers (Start/Stop) ---------- */
    private void onV1SubmitClick(View v) {
        // If V1 is running, stop it and return without applying changes
        if (stopV1Joystick()) {
            // Acts as a toggle: a tap on a running mode's button only stops it.
            return; // fully stopped; don't apply any changes or exit
        }
        // Otherwise, stop V2 if running, apply V1, and exit
        stopV2Joystick();
        // Starting V1 first stops V2, so at most one mode is left running by this screen.
        selectedMode = 1;
        checkOverlayThenSubmit();
    }

    private void onV2SubmitClick(View v) {
        // If V2 is running, stop it and return without applying changes
        if (stopV2Joystick()) {
            return; // fully stopped; don't apply any changes or exit
        }
        // Otherwise, stop V1 if running, apply V2, and exit
        stopV1Joystick();
        // Same toggle as V1 with the roles swapped: starting V2 first stops V1.
        selectedMode = 2;
        checkOverlayThenSubmit();
    }

    private void finishWithResult(Intent intent) {
        setResult(RESULT_OK, intent);
        cancelToast();
        finish();
    }

    private void submitSelection() {
        // The mode is saved before validation, so it is stored even when an invalid step makes
        // this method return early.
        AppSettings.setJoystickMode(selectedMode);
        if (selectedMode == 1) {
            if (!stepValid) {
                // Runs on a background thread, so the toast and the finish below are posted to the
                // main thread.
                AppExecutors.runOnMain(() -> ToastWrapper.showShortRes(this, R.string.invalid_step_length));
                return; // stay on page
            }
            DatabaseHelper.setJoystickStep(selectedIndex);
            JoystickPreferences.setStepLength(this, stepLength);
        } else {
            // Used when the speed text is empty or not an integer. For example, " 30 " trims and
            // parses to 30, while "3.5" throws and stays 50.
            int speed = 50;
            try {
                speed = Integer.parseInt(speedInput.getText().toString().trim());
            } catch (Exception ignored) {}
            AppSettings.setJoystickSpeed(speed);
        }

        Intent responseIntent = new Intent();
        responseIntent.putExtra("selectedJoystick", selectedMode);
        // The result carries 1 or 2 under "selectedJoystick", and the toast is cancelled before
        // finishing.
        AppExecutors.runOnMain(() -> finishWithResult(responseIntent));
    }

    private void watchKeyboardVisibility(ToggleListener listener) {
        // Observes the first child of the content frame; every global layout pass re-checks the
        // keyboard state.
        final View contentView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        final int adHeight = 100;
        // The threshold is 148 dp in total: 48 plus an assumed ad height of 100.
        final int fixedHeight = 48 + adHeight;

        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private final Rect visibleFrame = new Rect();
            private boolean keyboardVisible;

            @Override
            public void onGlobalLayout() {
                int fixedHeightPx = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        fixedHeight,
                        contentView.getResources().getDisplayMetrics()
                );

                contentView.getWindowVisibleDisplayFrame(visibleFrame);
                int screenHeight = contentView.getRootView().getHeight();
                int visibleHeight = visibleFrame.bottom - visibleFrame.top;
                // For example, at density 2.0 the threshold is 296 px. A 2000 px root with a 1500
                // px visible frame leaves 500 px hidden, so the keyboard counts as shown.
                boolean nowKeyboardVisible = (screenHeight - visibleHeight) >= fixedHeightPx;

                // The listener fires only when the state flips, not on every layout pass.
                // keyboardVisible starts false, so no event is sent until a keyboard is first
                // detected.
                if (nowKeyboardVisible == keyboardVisible) return;
                keyboardVisible = nowKeyboardVisible;
                listener.onToggled(keyboardVisible);
            }
        });
    }

    private void cancelToast() {
        try {
            if (toast != null) toast.cancel();
        } catch (Exception ignore) {}
    }

    private void checkOverlayThenSubmit() {
        // Without overlay permission the tap ends here after showing the dialog; the selection is
        // not submitted.
        if (!checkOverlayPermission()) return;
        AppExecutors.runInBackground(this::submitSelection);
    }

    public boolean checkOverlayPermission() {
        // The dialog cannot be dismissed by touching outside it, so the user must choose settings
        // or cancel.
        if (!Settings.canDrawOverlays(this)) {
            final MaterialDialog dialog = new MaterialDialog.Builder(this)
                    .title(getResources().getString(R.string.enable_overlay))
                    .content(getResources().getString(R.string.overlay_settings))
                    .positiveText(getResources().getString(R.string.show_overlay_settings))
                    .negativeText(getResources().getString(R.string.cancel))
                    .positiveColorRes(R.color.positive_text_color)
                    .neutralColorRes(R.color.neutral_text_color)
                    .negativeColorRes(R.color.negative_text_color)
                    .backgroundColorRes(R.color.transparent)
                    .btnSelector(R.drawable.md_button_selector_negative, DialogAction.NEGATIVE)
                    .btnSelector(R.drawable.md_button_selector_negative, DialogAction.NEUTRAL)
                    .btnSelector(R.drawable.md_button_selector_positive, DialogAction.POSITIVE)
                    .cancelable(false).build();
            dialog.show();

            // Text sizes are applied after show(), once the dialog's views exist.
            MapUtils.applyDialogTextSizes(dialog, this);

            dialog.getActionButton(DialogAction.POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName()));
                    // Opens the system overlay-permission screen for this package with request
                    // code 901.
                    startActivityForResult(intent, 901);
                    overridePendingTransition(R.anim.activity_slide_in, R.anim.activity_slide_nothing);
                }
            });

            dialog.getActionButton(DialogAction.NEGATIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            // Returning false here also covers the case where the user goes on to grant
            // permission.
            return false;
        }
        return true;
    }

    public void showVersionLayout(int index) {
        if (index == 0) {
            v2Layout.setVisibility(View.GONE);
            v1Layout.setVisibility(View.VISIBLE);
        } else {
            v1Layout.setVisibility(View.GONE);
            v2Layout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onToggled(boolean visible) {
        // Hides the banner while the keyboard is open and shows it again when the keyboard closes.
        if (visible) {
            EventBus.getDefault().post(new BannerAdManager.AdVisibilityEvent(View.GONE));
        } else {
            EventBus.getDefault().post(new BannerAdManager.AdVisibilityEvent(View.VISIBLE));
        }
    }
}
