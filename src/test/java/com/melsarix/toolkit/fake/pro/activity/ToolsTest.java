/*
 * Drives the tools screen end to end under Robolectric. Each test starts through AppStart on the
 * map screen with the app chosen as mock app, then reaches the tools screen through the drawer and
 * builds it from the intent the map screen started. The backup and restore helpers play the system
 * file picker. They read the document request the screen made, register an in-memory stream for
 * one fixed URI with the shadow content resolver, and return that URI as an OK result. Backups are
 * checked by decrypting them with AppSettings.createCipher(false) and reading the JSON. Restores
 * are checked by reopening the favourites, route history and settings screens.
 */
package com.melsarix.toolkit.fake.pro.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.melsarix.toolkit.fake.pro.fragments.CallFragment;
import com.melsarix.toolkit.fake.pro.mock.MockLocationProvider;
import com.melsarix.toolkit.pulse.fake.gps.pro.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import app.alarm.AppSettings;
import app.db.DatabaseHelper;
import app.route.RouteDatabase;
import app.route.RouteRecord;
import testutil.AppStart;
import testutil.TestProviders;

/** The tools screen (drawer row 6): reset the mock location, back up and restore. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TestProviders.class, ToolsTest.DeviceGeocoder.class})
public class ToolsTest {
    // The one URI both helpers return from the picker. The streams registered on it make the
    // activity's writes land in a byte array and its reads come from given bytes.
    private static final Uri DOCUMENT = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Afake_gps_backup.xp");
    // Replaced when a test simulates a new process, so helpers read main.get() each time instead
    // of keeping the activity.
    private ActivityController<MainActivity> main;
    private Application app;

    // Every test begins here: a new process, the map screen, and the app chosen as mock app. app
    // is kept for the resolver shadows and string lookups below.
    @Before
    public void start() {
        AppStart.newProcess();
        main = AppStart.toMap();
        AppStart.chooseAsMockApp();
        app = RuntimeEnvironment.getApplication();
    }

    // getNextStartedActivity takes the started intent off the queue, so each call needs its own
    // tap on the drawer row.
    private ToolsActivity openTools() {
        AppStart.clickDrawerRow(main.get(), 6);
        return Robolectric.buildActivity(ToolsActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
    }

    /** Backs up into a document the user names in the system's file picker; returns its bytes. */
    private byte[] backup(ToolsActivity tools) {
        // The click only asks for ACTION_CREATE_DOCUMENT. peek leaves the request queued while its
        // action and suggested title are checked.
        tools.findViewById(R.id.backupData).performClick();
        Intent create = shadowOf(tools).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        assertEquals("fake_gps_backup.xp", create.getStringExtra(Intent.EXTRA_TITLE));
        ByteArrayOutputStream document = new ByteArrayOutputStream();
        // Registered before receiveResult, so the stream is in place when the activity opens the
        // returned URI for writing.
        shadowOf(app.getContentResolver()).registerOutputStream(DOCUMENT, document);
        // Simulates the user picking DOCUMENT. The result is delivered against the same intent the
        // activity sent.
        shadowOf(tools).receiveResult(create, Activity.RESULT_OK, new Intent().setData(DOCUMENT));
        // settle lets the write finish. The completion toast is checked, and the bytes are read,
        // only after that.
        AppStart.settle();
        assertEquals(app.getString(R.string.gnt_backup_completed), ShadowToast.getTextOfLatestToast());
        return document.toByteArray();
    }

    /** Picks a document in the system's file picker to restore from, and confirms. */
    private void restore(ToolsActivity tools, byte[] content) {
        // The same picker round trip as in backup, but with ACTION_OPEN_DOCUMENT, and the document
        // is served from the given bytes.
        tools.findViewById(R.id.restoreData).performClick();
        Intent open = shadowOf(tools).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
        shadowOf(app.getContentResolver()).registerInputStream(DOCUMENT, new ByteArrayInputStream(content));
        shadowOf(tools).receiveResult(open, Activity.RESULT_OK, new Intent().setData(DOCUMENT));
        // Runs the looper until the confirmation dialog is up. The title check makes sure the
        // latest dialog is the restore prompt, not an earlier one.
        AppStart.idle();
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.gnt_restore_data_dialog_title), ((TextView) confirm.findViewById(R.id.md_title)).getText().toString());
        // Confirming starts the restore. settle lets it finish so callers can check the resulting
        // toast.
        confirm.getActionButton(DialogAction.POSITIVE).performClick();
        AppStart.settle();
    }

    // Leaves a test provider behind as an ended mock service would, feeds a real GPS fix, then
    // taps reset. It expects the network test provider to be gone and the fix's address to be
    // shown.
    @Test
    public void resetRemovesTheLeftTestProviderAndShowsTheAddressOfAFreshFix() throws Exception {
        AppStart.click(R.id.btn_start);
        // Starts the service from the intent the start button sent, with start id 1. The wait
        // below ends once the network provider has a last known location, which means the mock is
        // live.
        org.robolectric.android.controller.ServiceController<MockLocationProvider> service =
                Robolectric.buildService(MockLocationProvider.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        AppStart.settleUntil(() -> locations.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) != null);
        // the system ends the mock service, which leaves its test provider on the fake point
        service.destroy();
        AppStart.settle();
        // isMock proves the last network location still comes from the test provider after the
        // service is gone.
        assertTrue(locations.getLastKnownLocation(LocationManager.NETWORK_PROVIDER).isMock());
        // the device's own GPS fix
        Location real = new Location(LocationManager.GPS_PROVIDER);
        // These are the only coordinates DeviceGeocoder answers for. That ties the dialog text
        // checked below to this fix.
        real.setLatitude(40.6892);
        real.setLongitude(-74.0445);
        shadowOf(locations).simulateLocation(real);

        openTools().findViewById(R.id.resetMockLocation).performClick();
        AppStart.settle();
        try {
            // setTestProviderLocation throws IllegalArgumentException for an unknown test
            // provider. Reaching the throw therefore means reset left the provider in place.
            locations.setTestProviderLocation(LocationManager.NETWORK_PROVIDER, real);
            throw new AssertionError("the network test provider is still there");
        } catch (IllegalArgumentException removed) {
            // as on a device: no such test provider
        }
        // Reset ends with a dialog whose body is the geocoded address of the real fix, not of the
        // fake point.
        MaterialDialog shown = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.location_updated), ((TextView) shown.findViewById(R.id.md_title)).getText().toString());
        assertEquals("Liberty Island, New York", ((TextView) shown.findViewById(R.id.md_content)).getText().toString());
    }

    // Stores one favourite and one thumbnail, backs up, and checks that the document is encrypted
    // and holds every store.
    @Test
    public void backupWritesSettingsDatabasesAndThumbnailsEncrypted() throws Exception {
        DatabaseHelper.insertGeofence(48.8583712, 2.2944813, Locale.US, null, "Eiffel Tower", false, 15f, app);
        File png = thumbnail("eiffel.png");
        byte[] file = backup(openTools());

        // ISO-8859-1 maps every byte to one char. The plain JSON key must not appear, so the bytes
        // are not raw JSON.
        assertFalse(new String(file, StandardCharsets.ISO_8859_1).contains("preferenceManager"));
        // Decrypting must give UTF-8 JSON with one string per store. For the two databases, a
        // length over 1000 only checks that they carry content.
        JSONObject json = new JSONObject(new String(AppSettings.createCipher(false).doFinal(file), StandardCharsets.UTF_8));
        assertTrue(json.getString("settings").contains("eula_d"));
        assertTrue(json.getString("preferenceManager").contains("initUserPrefs"));
        assertTrue(json.getString("dbHandler").length() > 1000);
        assertTrue(json.getString("routingdb").length() > 1000);
        // Thumbnails go in an array of objects keyed by path. The first entry must be the file
        // written by thumbnail().
        assertEquals(png.getPath(), json.getJSONArray("thumbnailBackupData").getJSONObject(0).getString("path"));
    }

    // Builds favourites, a route and two changed settings, then backs up. It wipes databases,
    // preferences and the thumbnail as clearing app data would. It then restores a bad document,
    // then the real one, and reads everything back through the screens.
    @Test
    public void restoreOverAClearedAppBringsFavouritesRouteSettingsAndThumbnailsBack() throws Exception {
        File png = thumbnail("eiffel.png");
        byte[] pngBytes = Files.readAllBytes(png.toPath());
        // This favourite points at the thumbnail file, so restore must write the file back to the
        // same path.
        DatabaseHelper.insertGeofence(48.8583712, 2.2944813, Locale.US, png.getPath(), "Eiffel Tower", false, 15f, app);
        DatabaseHelper.insertGeofence(-33.8567844, 151.213108, Locale.US, null, "Opera House", false, 12f, app);
        // One saved route, checked later as exactly one row in the routing history.
        RouteDatabase.saveRouteAsync(new RouteRecord("r1", "60", 0, "48.8584, 2.2945", "48.8606, 2.3376"), Locale.US, app);
        // Drawer row 7 opens settings. The satellite row is tapped and accuracy set to 42, and
        // leaving with back stores both.
        AppStart.clickDrawerRow(main.get(), 7);
        CallFragment settings = Robolectric.buildActivity(CallFragment.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
        AppStart.settle();
        settings.findViewById(R.id.satView).performClick();
        ((EditText) settings.findViewById(R.id.accuracyEditText)).setText("42");
        AppStart.settle();
        settings.onBackPressed();
        byte[] file = backup(openTools());

        // the user clears the app's data
        main.pause().stop().destroy();
        // The map screen is destroyed first. Then both named databases are deleted and the
        // thumbnail removed.
        for (String name : new String[]{"iArrived", "iHArrived"}) app.deleteDatabase(name);
        // Each file under shared_prefs is opened by its name without .xml, cleared and committed
        // synchronously, so the next process starts with empty preferences.
        for (String prefs : new File(app.getDataDir(), "shared_prefs").list()) {
            app.getSharedPreferences(prefs.replace(".xml", ""), Context.MODE_PRIVATE).edit().clear().commit();
        }
        png.delete();
        // A new process and map screen. The zero favourite count proves the wipe reached the
        // database.
        AppStart.newProcess();
        main = AppStart.toMap();
        assertEquals(0, DatabaseHelper.getGeofences(app).size());

        ToolsActivity tools = openTools();
        // A document that is not a backup must end in the error toast. The same tools screen then
        // restores the real file.
        restore(tools, "not a backup".getBytes(StandardCharsets.UTF_8));
        assertEquals(app.getString(R.string.error_occurred), ShadowToast.getTextOfLatestToast());
        restore(tools, file);
        assertEquals(app.getString(R.string.gnt_restore_completed), ShadowToast.getTextOfLatestToast());

        // Drawer row 4 opens favourites. Both names must come back, and the thumbnail file must
        // hold exactly the bytes it had before.
        AppStart.clickDrawerRow(main.get(), 4);
        FavoriteActivity favourites = Robolectric.buildActivity(FavoriteActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
        AppStart.settle();
        assertEquals("[Eiffel Tower, Opera House]", texts(favourites, R.id.reciterListView, R.id.name).toString());
        assertArrayEquals(pngBytes, Files.readAllBytes(png.toPath()));
        // Routing history is built directly, not through the drawer. One shown row with a source
        // view means the route came back.
        RoutingHistoryActivity routes = Robolectric.buildActivity(RoutingHistoryActivity.class).setup().get();
        AppStart.settle();
        assertEquals(1, texts(routes, R.id.recyclerView, R.id.source).size());
        // Settings opened again must show the satellite switch on and accuracy 42, both read from
        // the restored preferences.
        AppStart.clickDrawerRow(main.get(), 7);
        settings = Robolectric.buildActivity(CallFragment.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
        AppStart.settle();
        assertTrue(((SwitchCompat) settings.findViewById(R.id.satellite_switch)).isChecked());
        assertEquals("42", ((EditText) settings.findViewById(R.id.accuracyEditText)).getText().toString());
    }

    // Covers a backup taken while the routing database does not exist. Restoring that backup must
    // still complete and bring back the one favourite.
    @Test
    public void backupMadeWithoutARoutingDatabaseRestores() throws Exception {
        DatabaseHelper.insertGeofence(48.8583712, 2.2944813, Locale.US, null, "Eiffel Tower", false, 15f, app);
        // The open instance is closed before its file is deleted.
        RouteDatabase.getInstance(app).close();
        app.deleteDatabase("iHArrived");
        byte[] file = backup(openTools());

        restore(openTools(), file);
        assertEquals(app.getString(R.string.gnt_restore_completed), ShadowToast.getTextOfLatestToast());
        assertEquals(1, DatabaseHelper.getGeofences(app).size());
    }

    /** The device's geocoder: it knows the address of one place. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * Reports a geocoder as available, as Geocoder.isPresent does on a device that has one.
         */
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        /**
         * Answers only within 1e-6 degrees of the reset test's fix, and maxResults is ignored. Any
         * other point, including the fake one, gets an empty list, so it has no address.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            if (Math.abs(latitude - 40.6892) > 1e-6 || Math.abs(longitude + 74.0445) > 1e-6) return Collections.emptyList();
            Address address = new Address(Locale.US);
            address.setAddressLine(0, "Liberty Island, New York");
            return Collections.singletonList(address);
        }
    }

    private File thumbnail(String name) throws Exception {
        // Writes an 8 by 8 ARGB_8888 bitmap as PNG into the app's files directory. The quality
        // argument has no effect because PNG is lossless.
        File png = new File(app.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 80, out);
        }
        return png;
    }

    /** The texts of the shown rows' views with this id, sorted. */
    private static List<String> texts(Activity activity, int listId, int id) {
        List<String> texts = new java.util.ArrayList<>();
        RecyclerView list = activity.findViewById(listId);
        // Only children attached to the RecyclerView are read. Null or hidden views are skipped,
        // and sorting makes the result independent of row order.
        for (int i = 0; i < list.getChildCount(); i++) {
            View view = list.getChildAt(i).findViewById(id);
            if (view != null && view.isShown()) texts.add(((TextView) view).getText().toString());
        }
        Collections.sort(texts);
        return texts;
    }
}
