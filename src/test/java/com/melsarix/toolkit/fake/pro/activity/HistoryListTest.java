/*
 * Drives the history screen end to end in the same way as FavoriteListTest and reuses its row,
 * name and dialog helpers. Setup stores two places with DatabaseHelper.addHistory: London first
 * with a thumbnail, then Tokyo. Each test opens the list from drawer row 5. The last test also
 * runs a route through the map, picks radio1 on a history row, and follows the result back to the
 * map and its started service until the location manager reports the place. TestProviders is
 * registered as a shadow for the whole class.
 */
package com.melsarix.toolkit.fake.pro.activity;

import static com.melsarix.toolkit.fake.pro.activity.FavoriteListTest.answer;
import static com.melsarix.toolkit.fake.pro.activity.FavoriteListTest.names;
import static com.melsarix.toolkit.fake.pro.activity.FavoriteListTest.row;
import static com.melsarix.toolkit.fake.pro.activity.FavoriteListTest.rows;
import static com.melsarix.toolkit.fake.pro.activity.FavoriteListTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.melsarix.toolkit.pulse.fake.gps.pro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Locale;

import app.db.DatabaseHelper;
import com.melsarix.toolkit.fake.pro.mock.MockLocations;
import testutil.AppStart;
import testutil.TestProviders;

/** History: the visited places, their sort and clear, and a row's rename, delete and "mock here". */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestProviders.class)
public class HistoryListTest {
    /**
     * The map activity that opens the history and receives its result.
     */
    private ActivityController<MainActivity> main;
    /**
     * Set by open(); the last test needs its intent to return the history result to the map.
     */
    private ShadowActivity.IntentForResult opened;

    /** The map screen, with two places saved to the history as the map saves them when it starts a mock. */
    @Before
    public void visitTwoPlaces() throws Exception {
        AppStart.newProcess();
        AppStart.newJoystickState();
        main = AppStart.toMap();
        AppStart.chooseAsMockApp();
        Application app = main.get().getApplication();
        // The key joins the coordinates at six decimals, "51.500729" then "-0.124625", and
        // setHistoryThumbnail finds the entry by that same key.
        DatabaseHelper.addHistory(51.5007292, -0.1246254, Locale.US, "51.500729-0.124625", 16f, app);
        AppStart.settle();
        File png = new File(app.getFilesDir(), "1.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 80, out);
        }
        DatabaseHelper.setHistoryThumbnail("51.500729-0.124625", png.getAbsolutePath());
        // Tokyo's key is built the same way, "35.658581" followed by "139.745433", with nothing
        // between them since the longitude has no sign.
        DatabaseHelper.addHistory(35.6585805, 139.7454329, Locale.US, "35.658581139.745433", 14f, app);
        AppStart.settle();
    }

    private HistoryActivity open() {
        // Drawer row 5 starts the history screen with request code 37.
        AppStart.clickDrawerRow(main.get(), 5);
        opened = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals(37, opened.requestCode);
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class, opened.intent).setup().get();
        AppStart.settle();
        return history;
    }

    @Test
    public void historyListsVisitedPlacesAndTheSortSheetOrdersThem() {
        HistoryActivity history = open();
        List<String> rows = rows(history);
        assertEquals(2, rows.size());
        // History rows show a 13-digit number in the name view; Tokyo, added last, is listed
        // first.
        assertTrue(rows.get(0), rows.get(0).matches("\\d{13} \\| 35\\.65858 \\| 139\\.74543 \\| \\w{3}, \\d+ \\w{3} \\d{4} [0-9:]{8}"));
        assertTrue(rows.get(1), rows.get(1).matches("\\d{13} \\| 51\\.50073 \\| -0\\.12463 \\| .*"));
        // The names are taken from the default order, index 1 for London and 0 for Tokyo, so later
        // lookups do not depend on their values.
        String london = names(history).split(";")[1];
        String tokyo = names(history).split(";")[0];
        assertEquals(android.view.View.VISIBLE, row(history, london).findViewById(R.id.thumbnailContainer).getVisibility());
        assertEquals(android.view.View.VISIBLE, row(history, tokyo).findViewById(R.id.show_fav).getVisibility());

        // 0 means London first and 1 means Tokyo first. Latitude ascending puts Tokyo's 35.66
        // before London's 51.50, and longitude descending puts 139.75 before -0.12. Name and date
        // ascending must put London first.
        int[][] orders = {{R.id.name_asc, 0}, {R.id.latitude_asc, 1}, {R.id.longitude_desc, 1}, {R.id.date_asc, 0}};
        for (int[] order : orders) {
            shadowOf(history).clickMenuItem(R.id.sort);
            AppStart.idle();
            ShadowDialog.getLatestDialog().findViewById(order[0]).performClick();
            AppStart.settle();
            assertEquals(history.getResources().getResourceEntryName(order[0]),
                    order[1] == 0 ? london + ";" + tokyo + ";" : tokyo + ";" + london + ";", names(history));
        }
    }

    @Test
    public void clearAllAsksAndEmptiesTheHistory() {
        HistoryActivity history = open();
        // As with favourites, the R.id.instructions menu item asks before clearing, here titled
        // clear_history; declining keeps both rows.
        shadowOf(history).clickMenuItem(R.id.instructions);
        AppStart.idle();
        assertEquals(history.getString(R.string.clear_history),
                text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.md_title));
        answer(DialogAction.NEGATIVE);
        assertEquals(2, rows(history).size());
        shadowOf(history).clickMenuItem(R.id.instructions);
        AppStart.idle();
        answer(DialogAction.POSITIVE);
        assertEquals(0, rows(history).size());
        assertEquals(0, DatabaseHelper.getHistory(history).size());
    }

    @Test
    public void rowIsRenamedAndDeletedAfterAsking() {
        HistoryActivity history = open();
        String tokyo = names(history).split(";")[0];
        row(history, tokyo).performClick();
        AppStart.idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.edit_fav).performClick();
        EditText name = sheet.findViewById(R.id.nameET);
        // The edit field opens filled with the row's current name.
        assertEquals(tokyo, name.getText().toString());
        name.setText("Tokyo Tower");
        sheet.findViewById(R.id.save).performClick();
        AppStart.settle();
        sheet.dismiss();
        // The renamed place stays first, since Tokyo was first before the rename.
        assertTrue(names(history), names(history).startsWith("Tokyo Tower;"));

        row(history, "Tokyo Tower").findViewById(R.id.delete_fav).performClick();
        AppStart.idle();
        assertEquals(history.getString(R.string.delete_this_history),
                text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.md_title));
        // The delete button asks with delete_this_history. A negative answer keeps both rows; a
        // positive one removes the row and its stored entry.
        answer(DialogAction.NEGATIVE);
        assertEquals(2, rows(history).size());
        row(history, "Tokyo Tower").findViewById(R.id.delete_fav).performClick();
        AppStart.idle();
        answer(DialogAction.POSITIVE);
        assertEquals(1, rows(history).size());
        assertEquals(1, DatabaseHelper.getHistory(history).size());
    }

    @Test
    public void mockHereAsksFirstWhileARouteRunsThenMocksThePlace() {
        // Drawer row 0 starts the routing screen. The map is then given a fly-mode route from
        // 48.8584, 2.2945 to 49.8600, 3.3000 at speed 10 as that screen's result.
        AppStart.clickDrawerRow(main.get(), 0);
        ShadowActivity.IntentForResult routing = shadowOf(main.get()).getNextStartedActivityForResult();
        Intent flight = new Intent().putExtra("source", "48.8584, 2.2945").putExtra("destination", "49.8600, 3.3000")
                .putExtra("isSourceGeocoded", true).putExtra("isDestinationGeocoded", true)
                .putExtra("speed", "10").putExtra("speedUnit", 0).putExtra("isFlyMode", true);
        shadowOf(main.get()).receiveResult(routing.intent, Activity.RESULT_OK, flight);
        AppStart.settle();
        // Once the route is started and confirmed, the started service is run and a mock must be
        // active.
        AppStart.click(R.id.btn_start);
        AppStart.click(R.id.save);
        ServiceController<?> route = AppStart.runStartedService();
        assertTrue(MockLocations.getInstance().isMocked());

        HistoryActivity history = open();
        row(history, names(history).split(";")[0]).performClick();
        AppStart.idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // Choosing radio1 and saving while a route runs asks first, titled
        // mock_route_dialog_title_2.
        sheet.findViewById(R.id.radio1).performClick();
        sheet.findViewById(R.id.save).performClick();
        AppStart.idle();
        assertEquals(history.getString(R.string.mock_route_dialog_title_2),
                text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.md_title));
        // Declining leaves the history open and the route mocking; save is pressed again to bring
        // the question back.
        answer(DialogAction.NEGATIVE);
        assertFalse(history.isFinishing());
        assertTrue(MockLocations.getInstance().isMocked());
        sheet.findViewById(R.id.save).performClick();
        AppStart.idle();
        // Agreeing stops the running mock and finishes the history with its result.
        answer(DialogAction.POSITIVE);
        assertTrue(history.isFinishing());
        assertFalse(MockLocations.getInstance().isMocked());
        route.destroy();

        // Handing that result to the map starts a new service, which must report Tokyo, the first
        // row, through the network provider.
        shadowOf(main.get()).receiveResult(opened.intent, shadowOf(history).getResultCode(), shadowOf(history).getResultIntent());
        AppStart.idle();
        ServiceController<?> mock = AppStart.runStartedService();
        LocationManager locations = (LocationManager) history.getSystemService(Context.LOCATION_SERVICE);
        AppStart.settleUntil(() -> locations.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) != null);
        Location reported = locations.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        // The reported position equals the key's six-decimal values 35.658581 and 139.745433
        // within 1e-6, a tolerance the stored 35.6585805 and 139.7454329 also meet.
        assertEquals(35.658581, reported.getLatitude(), 1e-6);
        assertEquals(139.745433, reported.getLongitude(), 1e-6);
        mock.destroy();
    }
}
