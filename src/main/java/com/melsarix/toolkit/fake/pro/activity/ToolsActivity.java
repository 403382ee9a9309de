/*
 * Runs the tools screen, which offers three actions: clearing mock location test providers and
 * then showing the address of a fresh fix, writing an encrypted backup to a document the user
 * picks, and restoring from one. Backup and restore both go through the system document picker via
 * two result launchers, then do their work on a background thread from AppExecutors while the
 * shared progress dialog is shown; the results return to the main thread to dismiss that dialog
 * and show a toast. The backup is one JSON object holding two settings snapshots, two database
 * files in URL-safe Base64 and thumbnail data, encrypted as a whole; restore undoes each step. The
 * reset flow shares locationHandled and fusedLocationClient with locationCallback so that only the
 * first fix is used.
 */
package com.melsarix.toolkit.fake.pro.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.util.IOUtils;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melsarix.toolkit.pulse.fake.gps.pro.R;
import com.solraNia.BannerAdLifecycleObserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

import org.greenrobot.eventbus.EventBus;

import app.ads.AppExecutors;
import app.ads.SystemBarActivity;
import app.ads.ToastWrapper;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import app.favorites.ToggleEvent;

import app.geocoding.GeocodingService;

import app.route.RouteDatabase;

import app.db.DatabaseHelper;

import app.alarm.AppSettings;
import app.alarm.MapUtils;
import app.alarm.SettingsPrefs;

public class ToolsActivity extends SystemBarActivity {

    /**
     * Registered as a field initializer so registration happens before the activity is started, as
     * the result API requires; files picked for restore arrive in onOpenDocumentResult.
     */
    private final ActivityResultLauncher<Intent> openDocumentLauncher = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(),
        result -> onOpenDocumentResult((ActivityResult) result)
    );

    /**
     * Document-creation results for a backup arrive in onCreateDocumentResult.
     */
    private final ActivityResultLauncher<Intent> createDocumentLauncher = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(),
        result -> onCreateDocumentResult((ActivityResult) result)
    );
    /**
     * Stays null until the first reset, which is why onDestroy and the callback check it before
     * use.
     */
    private FusedLocationProviderClient fusedLocationClient;
    /**
     * Shared by all three flows; each showProgressDialog call replaces the reference, and the
     * completion handlers dismiss whichever dialog is current.
     */
    private MaterialDialog progressDialog;
    /**
     * Cleared at the start of each reset and set by the first location result, so results that
     * arrive before updates stop are ignored.
     */
    private boolean locationHandled;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.activity_slide_nothing, R.anim.activity_slide_out);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The client exists only after a reset was started; removing the callback here keeps
        // updates from being delivered after the activity is gone.
        if (fusedLocationClient != null) {
            fusedLocationClient.removeLocationUpdates(locationCallback);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tools);

        androidx.appcompat.widget.Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setTitle(getString(R.string.tools));
        }

        // The instances are discarded; only the constructor calls with this context matter, ahead
        // of the static SettingsPrefs and AppSettings calls that backup and restore make later.
        new SettingsPrefs(this);
        new AppSettings(this);

        BannerAdLifecycleObserver.startWithKeyword(this, findViewById(R.id.ad_view_container), "FakeGPS_ShouldUseMedRectTools");

        findViewById(R.id.resetMockLocation).setOnClickListener(this::onResetMockLocationClick);
        findViewById(R.id.backupData).setOnClickListener(this::onBackupClick);
        findViewById(R.id.restoreData).setOnClickListener(this::onRestoreClick);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow goes through onBackPressed so it gets the same finish and slide-out
        // animation; any exception from that is swallowed and super still runs.
        if (item.getItemId() == android.R.id.home) {
            try {
                onBackPressed();
            } catch (Exception ignored) {
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private void onResetMockLocationClick(View v) {
        resetMockLocation();
    }

    private void onBackupClick(View v) {
        // ACTION_CREATE_DOCUMENT lets the user choose where to save; the title only suggests a
        // file name, which the user may change.
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_TITLE, "fake_gps_backup.xp");
        createDocumentLauncher.launch(intent);
    }

    private void onRestoreClick(View v) {
        // Any type is accepted here; a file that fails decryption or parsing ends in
        // showRestoreError.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("*/*");
        openDocumentLauncher.launch(intent);
    }

    private void resetMockLocation() {
        // Returns before any dialog or provider work when the permission check fails.
        if (!MapUtils.checkLocationPermission(this, true)) {
            return;
        }

        showProgressDialog();
        // Posts ToggleEvent(false) on the default EventBus for whatever subscribers are
        // registered.
        EventBus.getDefault().post(new ToggleEvent(false));
        // Reset so the callback accepts the next fix delivered after this request.
        locationHandled = false;
        try {
            LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) {
            // Each provider call has its own try so that one failing, for example
            // removeTestProvider throwing IllegalArgumentException for a provider that was never
            // added, does not skip the others.
            try {
                locationManager.removeTestProvider(LocationManager.NETWORK_PROVIDER);
            }
            catch (Exception ignored) {
            }
            try {
                locationManager.removeTestProvider(LocationManager.GPS_PROVIDER);
            }
            catch (Exception ignored) {
            }
            try {
                locationManager.removeTestProvider(LocationManager.PASSIVE_PROVIDER);
            }
            catch (Exception ignored) {
            }
            // Clearing is attempted after removal for all three providers, so whichever of the two
            // calls the provider still accepts gets applied.
            try {
                locationManager.clearTestProviderLocation(LocationManager.NETWORK_PROVIDER);
            }
            catch (Exception ignored) {
            }
            try {
                locationManager.clearTestProviderLocation(LocationManager.GPS_PROVIDER);
            }
            catch (Exception ignored) {
            }
            try {
                locationManager.clearTestProviderLocation(LocationManager.PASSIVE_PROVIDER);
            }
            catch (Exception ignored) {
            }
            // FUSED_PROVIDER exists only from API 31; its clear call has no try of its own, so a
            // failure there reaches the outer catch, which ends the provider cleanup only because
            // it is the last step.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                locationManager.removeTestProvider(LocationManager.FUSED_PROVIDER);
            }
            catch (Exception ignored) {
            }
            locationManager.clearTestProviderLocation(LocationManager.FUSED_PROVIDER);
            }
            }
        }
        catch (Exception ignored) {
        }

        // Start FusedLocationProviderClient
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        // Dropping any earlier registration of the same callback first keeps repeated resets from
        // stacking registrations.
        fusedLocationClient.removeLocationUpdates(locationCallback);
        LocationRequest locationRequest = new LocationRequest();
        // An interval of 0 asks for updates as fast as the provider can give them; only the first
        // result is used.
        locationRequest.setInterval(0);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        // flush any batched locations
        fusedLocationClient.flushLocations();
        // and request location updates
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            fusedLocationClient.requestLocationUpdates(
                locationRequest,
                locationCallback,
                null);
        }
    }

    private final LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            super.onLocationResult(locationResult);
            try {
                // Only the first result after a reset is processed; later deliveries return here.
                if (locationHandled) {
                    return;
                }
                // The flag is set before updates are removed, so a result delivered in between
                // still returns early.
                locationHandled = true;
                if (fusedLocationClient != null) {
                    fusedLocationClient.removeLocationUpdates(locationCallback);
                }
                GeocodingService.AddressCallback callback = response -> showLocationDialog(response);
                // Uses the last location in the batch; the address string comes back through the
                // callback to showLocationDialog.
                GeocodingService.reverseGeocode(locationResult.getLastLocation().getLatitude(), locationResult.getLastLocation().getLongitude(), callback, ToolsActivity.this);
            } catch (Exception e) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }
        // Dismisses the progress dialog first, then shows the geocoder response, with null turned
        // into empty content.
        void showLocationDialog(String response) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (response == null) {
                response = "";
            }

            final MaterialDialog locationUpdatedDialog = new MaterialDialog.Builder(ToolsActivity.this)
                .title(getResources().getString(R.string.location_updated))
                .content(response)
                .positiveText(getResources().getString(R.string.close))
                .backgroundColorRes(R.color.transparent)
                .positiveColorRes(R.color.positive_text_color)
                .neutralColorRes(R.color.neutral_text_color)
                .negativeColorRes(R.color.negative_text_color)
                .btnSelector(R.drawable.md_button_selector_negative, DialogAction.NEGATIVE)
                .btnSelector(R.drawable.md_button_selector_negative, DialogAction.NEUTRAL)
                .btnSelector(R.drawable.md_button_selector_positive, DialogAction.POSITIVE)
                .cancelable(true)
                .build();

            locationUpdatedDialog.show();
            // Text sizes are applied after show(), the same order every dialog in this class uses.
            MapUtils.applyDialogTextSizes(locationUpdatedDialog, ToolsActivity.this);

            // The positive button gets an explicit listener that closes the dialog.
            View.OnClickListener onClickListener = v -> locationUpdatedDialog.dismiss();
            locationUpdatedDialog.getActionButton(DialogAction.POSITIVE).setOnClickListener(onClickListener);
        }
    };

    /**
     * Indeterminate because progress(true, 0) is set, and not cancelable, so it stays up until a
     * completion or error handler dismisses it.
     */
    private void showProgressDialog() {
        progressDialog = new MaterialDialog.Builder(this)
            .content(R.string.please_wait)
            .cancelable(false)
            .positiveColorRes(R.color.positive_text_color)
            .neutralColorRes(R.color.neutral_text_color)
            .negativeColorRes(R.color.negative_text_color)
            .backgroundColorRes(R.color.transparent)
            .btnSelector(R.drawable.md_button_selector_negative, DialogAction.NEGATIVE)
            .btnSelector(R.drawable.md_button_selector_negative, DialogAction.NEUTRAL)
            .btnSelector(R.drawable.md_button_selector_positive, DialogAction.POSITIVE)
            .widgetColorRes(R.color.green)
            .progress(true, 0)
            .show();

        MapUtils.applyDialogTextSizes(progressDialog, this);
    }

    private void onOpenDocumentResult(ActivityResult result) {
        // A cancelled picker or a result without a Uri does nothing.
        if (result.getResultCode() != RESULT_OK || result.getData() == null || result.getData().getData() == null) {
            return;
        }

        MaterialDialog restoreConfirmDialog = new MaterialDialog.Builder(this)
            .title(R.string.gnt_restore_data_dialog_title)
            .content(R.string.gnt_restore_data_dialog_msg)
            .cancelable(false)
            .positiveText(getResources().getString(R.string.yes))
            .negativeText(getResources().getString(R.string.cancel))
            .positiveColorRes(R.color.positive_text_color)
            .neutralColorRes(R.color.neutral_text_color)
            .negativeColorRes(R.color.negative_text_color)
            .backgroundColorRes(R.color.transparent)
            .btnSelector(R.drawable.md_button_selector_negative, DialogAction.NEGATIVE)
            .btnSelector(R.drawable.md_button_selector_negative, DialogAction.NEUTRAL)
            .btnSelector(R.drawable.md_button_selector_positive, DialogAction.POSITIVE)
            .widgetColorRes(R.color.green)
            .show();

        MapUtils.applyDialogTextSizes(restoreConfirmDialog, this);
        // The confirm button captures the picker result so the restore can read its Uri later; the
        // negative button only closes the dialog.
        restoreConfirmDialog.getActionButton(DialogAction.POSITIVE).setOnClickListener(v -> confirmRestore(restoreConfirmDialog, result, v));
        restoreConfirmDialog.getActionButton(DialogAction.NEGATIVE).setOnClickListener(v -> dismissDialogOnClick(restoreConfirmDialog, v));
    }

    private void onCreateDocumentResult(ActivityResult result) {
        // Same guard as restore; a backup needs no confirmation and starts at once.
        if (result.getResultCode() != RESULT_OK || result.getData() == null || result.getData().getData() == null) {
            return;
        }

        showProgressDialog();
        AppExecutors.runInBackground(() -> writeBackupFile(result));
    }

    private void confirmRestore(MaterialDialog restoreConfirmDialog, ActivityResult result, View v) {
        // The confirm dialog closes before the progress dialog appears, so only one dialog is
        // shown.
        restoreConfirmDialog.dismiss();
        showProgressDialog();
        AppExecutors.runInBackground(() -> restoreFromFile(result));
    }

    private void writeBackupFile(ActivityResult result) {
        try {
            // The Uri is non-null here because onCreateDocumentResult checked it before starting
            // this task.
            Uri uri = result.getData().getData();
            // Try-with-resources closes the stream before the completion message is posted; any
            // exception from building, encrypting or writing shows the backup error instead.
            try (OutputStream os = getContentResolver().openOutputStream(uri)) {
                if (os != null) {
                    os.write(buildBackupData());
                    os.flush();
                }
            }
            AppExecutors.runOnMain(this::showBackupCompleted);
        } catch (Exception e) {
            AppExecutors.runOnMain(this::showBackupError);
        }
    }

    private byte[] buildBackupData() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        // Both snapshots are stored as strings, which restorePreferences and restoreSettings later
        // parse as JSON objects of string values.
        String preferenceManager = SettingsPrefs.getSettingsSnapshot();
        String settings = AppSettings.getSharedValue();

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("preferenceManager", preferenceManager);
        jsonObject.put("settings", settings);

        String dbHandlerPath = getDbHandlerPath();
        File dbHandlerFile = new File(dbHandlerPath);
        // A database file that does not exist leaves its key out, and restore then skips it
        // because writeBase64File returns on null.
        if (dbHandlerFile.exists()) {
            try (InputStream is = new FileInputStream(dbHandlerFile)) {
                byte[] dbByteArray = IOUtils.toByteArray(is);
                // URL_SAFE uses '-' and '_', NO_PADDING drops '=', and NO_WRAP omits line breaks;
                // 4 bytes become 6 characters instead of 8, and these flags must match the decode
                // in writeBase64File.
                dbByteArray = Base64.encode(dbByteArray, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
                // Base64 output is ASCII, so converting it to a UTF-8 string loses nothing.
                String dbHandlerData = new String(dbByteArray, StandardCharsets.UTF_8);
                jsonObject.put("dbHandler", dbHandlerData);
            }
        }

        String routingDbPath = getRoutingDbPath();
        File routingDbFile = new File(routingDbPath);
        if (routingDbFile.exists()) {
            try (InputStream is = new FileInputStream(routingDbFile)) {
                byte[] routingDbByteArray = IOUtils.toByteArray(is);
                routingDbByteArray = Base64.encode(routingDbByteArray, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
                String routingDbData = new String(routingDbByteArray, StandardCharsets.UTF_8);
                jsonObject.put("routingdb", routingDbData);
            }
        }

        // Add thumbnail data to main json object
        jsonObject.put("thumbnailBackupData", ThumbnailBackupDataGenerator.generateJson(this));

        byte[] jsonByteArray = jsonObject.toString().getBytes(StandardCharsets.UTF_8);
        // The whole JSON is encrypted in one doFinal call and held in memory; createCipher(true)
        // here and createCipher(false) in restoreFromFile pair the two directions.
        jsonByteArray = AppSettings.createCipher(true).doFinal(jsonByteArray);
        return jsonByteArray;
    }

    private void restoreFromFile(ActivityResult result) {
        try {
            Uri uri = result.getData().getData();
            try (InputStream is = getContentResolver().openInputStream(uri)) {
                if (is == null) {
                    // A null stream is turned into an exception so it ends in showRestoreError
                    // like any other failure.
                    throw new RuntimeException("InputStream null");
                }
                byte[] backupData = IOUtils.toByteArray(is);
                // A file not produced by buildBackupData fails here or during parsing, and the
                // restore reports an error.
                backupData = AppSettings.createCipher(false).doFinal(backupData);
                String backupJson = new String(backupData, StandardCharsets.UTF_8);

                // Parse json data into objects
                BackupRestoreData restoreData = new Gson().fromJson(backupJson, BackupRestoreData.class);

                // Steps run in a fixed order: settings first, then each database file followed by
                // its helper reset, then thumbnails; an exception partway stops the sequence and
                // leaves the earlier steps applied.
                restorePreferences(restoreData.getPreferenceManager());
                restoreSettings(restoreData.getSettings());
                writeBase64File(restoreData.getDbHandlerData(), getDbHandlerPath());
                // Each reset runs only after its database file has been rewritten, so the helper
                // is reset after the new bytes are on disk.
                DatabaseHelper.reset(this);
                writeBase64File(restoreData.getRoutingDBData(), getRoutingDbPath());
                RouteDatabase.resetInstance(this);
                restoreThumbnails(restoreData.getThumbnailBackupData());
            }

            AppExecutors.runOnMain(this::showRestoreCompleted);
        } catch (Exception e) {
            AppExecutors.runOnMain(this::showRestoreError);
        }
    }

    private void writeBase64File(String base64Data, String location) throws IOException {
        // A backup made while this database file did not exist has no entry for it.
        if (base64Data == null) return;
        // Decoded with the same flags used in buildBackupData; a string with other characters
        // makes Base64.decode throw.
        byte[] bytes = base64Data.getBytes(StandardCharsets.UTF_8);
        bytes = Base64.decode(bytes, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
        File db = new File(location);
        // The old file is deleted first so the stream writes a fresh file; the result of delete is
        // not checked.
        if (db.exists()) {
            db.delete();
        }
        try (FileOutputStream fos = new FileOutputStream(db)) {
            fos.write(bytes);
            fos.flush();
        }
    }

    private JsonObject parseJsonObject(String jsonObjectString) {
        // The cast throws ClassCastException when the text parses to something other than a JSON
        // object.
        return (JsonObject) new JsonParser().parse(jsonObjectString);
    }

    /**
     * Each value is read with getAsString, so numbers and booleans are stored as text and a
     * non-primitive value may throw, ending the restore.
     */
    private void restorePreferences(String preferencesString) throws ClassNotFoundException {
        JsonObject data = parseJsonObject(preferencesString);

        for (Map.Entry<String, JsonElement> prefData : data.entrySet()) {
            String key = prefData.getKey();
            String value = prefData.getValue().getAsString();
            SettingsPrefs.setSharedValue(key, value);
        }
    }

    /**
     * Same per-key copy as restorePreferences, applied to AppSettings.
     */
    private void restoreSettings(String settingsString) throws ClassNotFoundException {
        JsonObject data = parseJsonObject(settingsString);
        for (Map.Entry<String, JsonElement> setting : data.entrySet()) {
            String key = setting.getKey();
            String value = setting.getValue().getAsString();
            AppSettings.setSharedValue(key, value);
        }
    }

    /**
     * Every entry is decoded with the backup's Base64 flags and written to its stored path,
     * replacing any file there; a null list throws and ends the restore.
     */
    private void restoreThumbnails(List<ThumbnailBackupData> backupData) throws IOException {
        for (ThumbnailBackupData data : backupData) {
            byte[] rawBytes = data.getBase64().getBytes(StandardCharsets.UTF_8);
            byte[] decoded = Base64.decode(rawBytes, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
            try (FileOutputStream fos = new FileOutputStream(data.getPath())) {
                fos.write(decoded);
                fos.flush();
            }
        }
    }

    /**
     * The database files where the app's own helpers keep them, for whichever user or storage
     * volume the app runs on.
     */
    private String getRoutingDbPath() {
        return getDatabasePath("iHArrived").getPath();
    }

    /**
     * Paired with the dbHandler key in the backup, as getRoutingDbPath is with routingdb.
     */
    private String getDbHandlerPath() {
        return getDatabasePath("iArrived").getPath();
    }

    private void showRestoreCompleted() {
        // Any exception from dismissing, such as a null or detached dialog, is swallowed so the
        // toast still appears; the other three result handlers do the same.
        try {
            progressDialog.dismiss();
        } catch (Exception ignored) {
        }
        ToastWrapper.showShortRes(this, R.string.gnt_restore_completed);
    }

    private void showRestoreError() {
        try {
            progressDialog.dismiss();
        } catch (Exception ignored) {
        }
        ToastWrapper.showShortRes(this, R.string.error_occurred);
    }

    private void showBackupCompleted() {
        try {
            progressDialog.dismiss();
        } catch (Exception ignored) {
        }
        ToastWrapper.showShortRes(this, R.string.gnt_backup_completed);
    }

    private void showBackupError() {
        try {
            progressDialog.dismiss();
        } catch (Exception ignored) {
        }
        ToastWrapper.showShortRes(this, R.string.error_occurred);
    }

    /**
     * Static helper for the restore dialog's negative button; the clicked view is not used.
     */
    private static void dismissDialogOnClick(MaterialDialog dialog, View v) {
        dialog.dismiss();
    }
}
