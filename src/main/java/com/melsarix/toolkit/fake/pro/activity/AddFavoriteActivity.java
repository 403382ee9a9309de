/*
 * Receives a screenshot path, coordinates, zoom and a joystick flag from the starting intent,
 * displays them, and prefills a name by reverse geocoding while a wait dialog is up. Submitting
 * through the button or the keyboard's send action checks the trimmed name, queues a database
 * insert on a background executor, and returns to the caller with the extras fromJoystick and
 * favoriteAdded. Going back instead deletes the screenshot in the background and returns. The
 * background insert reads filePath, latitude, longitude and zoom, which onCreate fills from the
 * intent extras.
 */
package com.melsarix.toolkit.fake.pro.activity;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.melsarix.toolkit.pulse.fake.gps.pro.R;
import com.solraNia.BannerAdLifecycleObserver;

import java.io.File;
import java.text.DecimalFormat;

import app.ui.ViewUtils;

import app.alarm.KeyboardHelper;
import app.alarm.MapUtils;
import app.alarm.AppSettings;

import app.db.DatabaseHelper;

import app.geocoding.GeocodingService;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import app.ads.SystemBarActivity;
import app.ads.AppExecutors;

/**
 * Activity responsible for creating and saving favorite locations.
 * <p>
 * Displays a screenshot of a location, acquires a human-readable name via reverse geocoding or user input,
 * shows latitude and longitude, and saves the entry into the local database.
 * </p>
 * <p>
 * The user can edit the name using a text field, submit the favorite, or discard it and return to the previous screen.
 * </p>
 */
public class AddFavoriteActivity extends SystemBarActivity {

    /**
     * Keeps at most five fraction digits and drops trailing zeros, so 12.3456789 shows as 12.34568
     * and 10.5 stays 10.5.
     */
    private final DecimalFormat coordFormat = new DecimalFormat("#.#####");

    private String filePath;
    private double latitude;
    private double longitude;
    private String lastName;
    private TextInputLayout nameLayout;
    private TextInputEditText nameInput;
    /**
     * Holds the last success toast so the next one can cancel it.
     */
    private Toast toast;
    private boolean fromJoystick;
    /**
     * Becomes true once the insert is queued, not when it finishes; only finishWithResult reads
     * it.
     */
    private boolean favoriteAdded;
    /**
     * onCreate overwrites this with getFloat("zoom"), which gives 0 when the extra is absent, so
     * -1 remains only when the intent has no extras.
     */
    private float zoom = -1f;
    private FrameLayout adContainer;

    /**
     * Shows a toast message when a favorite is successfully added.
     */
    private void showAddedToast() {
        try {
            if (toast != null)
                toast.cancel();
            toast = Toast.makeText(getApplicationContext(), getString(R.string.added_to_fav), Toast.LENGTH_SHORT);
            toast.show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Validates the entered name and saves the favorite in the background.
     */
    private void saveFavorite() {
        // Declared outside the try so the finally block can dismiss it.
        MaterialDialog dialog = null;
        try {
            KeyboardHelper.hideKeyboard(AddFavoriteActivity.this);
            // Exit early if the input is empty or invalid
            if (nameInput.getText() == null || String.valueOf(nameInput.getText()).trim().isEmpty()) {
                // An empty or whitespace-only name returns here before any dialog exists, so the
                // screen stays open and the toast and finish below are skipped.
                Toast.makeText(getApplicationContext(), getString(R.string.fav_valid), Toast.LENGTH_SHORT).show();
                return;
            }

            // The insert is queued rather than awaited, so the finally block dismisses this dialog
            // within the same call.
            dialog = new MaterialDialog.Builder(this)
                    .content(R.string.please_wait)
                    .cancelable(false)
                    .positiveColorRes(R.color.positive_text_color)
                    .neutralColorRes(R.color.neutral_text_color)
                    .negativeColorRes(R.color.negative_text_color)
                    .backgroundColorRes(R.color.transparent)
                    .btnSelector(R.drawable.md_button_selector_negative, DialogAction.NEGATIVE)
                    .btnSelector(R.drawable.md_button_selector_negative, DialogAction.NEUTRAL)
                    .btnSelector(R.drawable.md_button_selector_positive, DialogAction.POSITIVE)
                    .widgetColorRes(R.color.green).progress(true, 0).show();
            MapUtils.applyDialogTextSizes(dialog, AddFavoriteActivity.this);

            // Trimmed once and captured in a final local, so the background task does not read the
            // view.
            final String favoriteName = String.valueOf(nameInput.getText()).trim();
            // The activity finishes right after this is queued, so the insert can run after the
            // screen is gone, still using this activity as its context.
            AppExecutors.runInBackground(() -> AddFavoriteActivity.this.saveFavoriteWithName(favoriteName));

            // Notify result and exit
            this.favoriteAdded = true;
        } catch (Exception ignored) {
        } finally {
            try {
                if (dialog != null && dialog.isShowing()) dialog.dismiss();
            } catch (Exception ignored) {
            }
        }
        // Runs after the try completes or after a swallowed exception; only the empty-name return
        // skips it.
        showAddedToast();
        finishWithResult();
    }

    /**
     * Deletes the screenshot file from storage.
     */
    private void deleteScreenshot() {
        try {
            // A null filePath makes the File constructor throw, and the catch absorbs it.
            File screenshot = new File(filePath);
            if (screenshot.exists()) screenshot.delete();
        } catch (Exception ignored) {
        }
    }

    // Callback for handling the "Send" action in name input
    private boolean onNameEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the send action saves; returning false for other actions leaves them to the
        // editor's default handling.
        if (actionId == EditorInfo.IME_ACTION_SEND) {
            saveFavorite();
            return true;
        }
        return false;
    }

    // Callback when a name is fetched via geocoding
    private void applySuggestedName(MaterialDialog dialog, String name) {
        // A null name leaves the field as it is and puts the cursor at 0; for "Main St" the cursor
        // lands after the seventh character.
        lastName = name;
        if (name != null) nameInput.setText(name);
        nameInput.setSelection(lastName != null ? lastName.length() : 0);

        try {
            if (dialog.isShowing()) dialog.dismiss();
        } catch (Exception ignored) {
        }
    }

    // Callback for submit button click
    private void onSubmitClicked(View v) {
        saveFavorite();
    }

    /**
     * Inserts a new geofence into the database using the provided name and coordinates.
     *
     * @param favoriteName The name to associate with the saved location.
     */
    private void saveFavoriteWithName(String favoriteName) {
        // Uses the current locale and the zoom taken from the intent; it runs on the background
        // executor, not the main thread.
        DatabaseHelper.insertGeofence(
                latitude,
                longitude,
                getResources().getConfiguration().locale,
                filePath,
                favoriteName,
                false,
                this.zoom,
                AddFavoriteActivity.this
        );
    }

    /**
     * Returns the result to the calling activity and closes this screen.
     */
    public void finishWithResult() {
        // The caller reads both flags; favoriteAdded stays false when the user leaves through back
        // or up.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("fromJoystick", this.fromJoystick);
        returnIntent.putExtra("favoriteAdded", this.favoriteAdded);
        setResult(RESULT_OK, returnIntent);
        finish();
        // Applies the slide-out exit animation; it is called right after finish().
        overridePendingTransition(R.anim.activity_slide_nothing, R.anim.activity_slide_out);
    }

    @Override
    public void onBackPressed() {
        // Deletes the screenshot on the background executor and does not wait for it before
        // finishing.
        AppExecutors.runInBackground(this::deleteScreenshot);
        finishWithResult();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_favorite);
        adContainer = findViewById(R.id.ad_view_container);
        BannerAdLifecycleObserver.startWithKeyword(this, adContainer, "FakeGPS_ShouldUseMedRectAddFav");
        DatabaseHelper.getInstance(this);

        // Setup name input
        nameInput = findViewById(R.id.nameInput);
        nameInput.setOnEditorActionListener(this::onNameEditorAction);

        nameLayout = findViewById(R.id.filledName);
        ViewUtils.applyHintColor(this, nameLayout);
        ViewUtils.addValidationWatcher(this, nameInput, nameLayout);

        // Extract data from intent
        Bundle bundle = getIntent().getExtras();

        // Progress dialog setup
        MaterialDialog dialog = new MaterialDialog.Builder(this)
                .content(R.string.please_wait)
                .cancelable(false)
                .positiveColorRes(R.color.positive_text_color)
                .neutralColorRes(R.color.neutral_text_color)
                .negativeColorRes(R.color.negative_text_color)
                .backgroundColorRes(R.color.transparent)
                .btnSelector(R.drawable.md_button_selector_negative, DialogAction.NEGATIVE)
                .btnSelector(R.drawable.md_button_selector_negative, DialogAction.NEUTRAL)
                .btnSelector(R.drawable.md_button_selector_positive, DialogAction.POSITIVE)
                .widgetColorRes(R.color.green).progress(true, 0).show();
        MapUtils.applyDialogTextSizes(dialog, this);

        // Captures the wait dialog so the geocoder result can fill the name and dismiss it.
        GeocodingService.AddressCallback callback = name -> AddFavoriteActivity.this.applySuggestedName(dialog, name);

        new AppSettings(AddFavoriteActivity.this);
        // Without extras the coordinates stay 0, filePath stays null and no geocoding starts.
        if (bundle != null) {
            filePath = bundle.getString("path");
            // A missing coordinate falls back to 0, which then shows as "0".
            latitude = bundle.getDouble("latitude", 0);
            longitude = bundle.getDouble("longitude", 0);
            fromJoystick = bundle.getBoolean("fromJoystick");
            this.zoom = bundle.getFloat("zoom");

            // The callback passed here fills the name field and dismisses the wait dialog.
            GeocodingService.reverseGeocode(latitude, longitude, callback, this);
            dialog.show();
        }

        // Setup toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // The action bar can be null, so the up arrow and title are only set when one exists.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.add_favorite));
        }

        // UI components
        TextView latitudeTV = findViewById(R.id.latitude);
        TextView longitudeTV = findViewById(R.id.longitude);
        AppCompatImageView screenshot = findViewById(R.id.screenshot);
        // Set coordinate values
        latitudeTV.setText(coordFormat.format(latitude));
        longitudeTV.setText(coordFormat.format(longitude));

        // Set screenshot if available
        if (filePath != null) {
            File file = new File(filePath);
            // The bitmap is decoded only when the file exists; decodeFile returns null for data it
            // cannot decode, which leaves the image empty.
            if (file.exists()) {
                screenshot.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
            }
        }

        // Submit button
        findViewById(R.id.submit_button).setOnClickListener(this::onSubmitClicked);

        TextInputLayout filledName = findViewById(R.id.filledName);
        ViewUtils.applyHintColor(AddFavoriteActivity.this, filledName);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow takes the same path as back, deleting the screenshot and finishing, then
        // still falls through to the superclass.
        if (item.getItemId() == android.R.id.home) {
            try {
                KeyboardHelper.hideKeyboard(AddFavoriteActivity.this);
                onBackPressed();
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
