/*
 * Drives the favourites screen end to end under Robolectric. Each test starts from the map screen
 * with two saved favourites, opens the list through the drawer, and works only through views, menu
 * items and dialogs. It then checks both the rows on screen and the rows in DatabaseHelper. The
 * static helpers read the RecyclerView's laid-out rows as "name | coordinates | date" strings and
 * answer MaterialDialog confirmations. HistoryListTest imports and reuses them, so their output
 * format is shared. The opened field keeps the request the drawer made, so a test can hand the
 * favourites screen's result back to the map.
 */
package com.melsarix.toolkit.fake.pro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.model.LatLng;
import com.melsarix.toolkit.pulse.fake.gps.pro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.db.DatabaseHelper;
import app.db.LocationItem;
import app.favorites.MapLocationFragment;
import testutil.AppStart;

/** Favourites: the list, its search, sort and delete-all, and a row's sheet, opened from the map's drawer. */
@RunWith(RobolectricTestRunner.class)
public class FavoriteListTest {
    /**
     * The map activity every test starts from and returns results to.
     */
    private ActivityController<MainActivity> main;
    /**
     * Set by open(); its intent is the one receiveResult needs to route the favourites result back
     * to the map.
     */
    private ShadowActivity.IntentForResult opened;

    /** The map screen, with two favourites saved as AddFavoriteActivity saves them (one with a thumbnail). */
    @Before
    public void saveTwoFavourites() throws Exception {
        AppStart.newProcess();
        AppStart.newJoystickState();
        main = AppStart.toMap();
        AppStart.chooseAsMockApp();
        Application app = main.get().getApplication();
        // A real 8×8 PNG in the app's files directory is the Eiffel Tower thumbnail, so that row
        // has an image file to load.
        File png = new File(app.getFilesDir(), "eiffel.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 80, out);
        }
        // Saved with zoom 15, which the camera check in the last test expects; Opera House gets
        // zoom 12 and no thumbnail path.
        DatabaseHelper.insertGeofence(48.8583712, 2.2944813, Locale.US, png.getPath(), "Eiffel Tower", false, 15f, app);
        // Keeps the two saves apart in time, so the date sorts and the default order, which puts
        // Opera House first, have a definite result.
        Thread.sleep(10);
        DatabaseHelper.insertGeofence(-33.8567844, 151.213108, Locale.US, null, "Opera House", false, 12f, app);
    }

    private FavoriteActivity open() {
        // Row 4 of the map's drawer starts the favourites screen for a result with request code
        // 47.
        AppStart.clickDrawerRow(main.get(), 4);
        opened = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals(47, opened.requestCode);
        // Robolectric does not run a started activity by itself, so it is built here from the same
        // intent the map started.
        FavoriteActivity fav = Robolectric.buildActivity(FavoriteActivity.class, opened.intent).setup().get();
        AppStart.settle();
        return fav;
    }

    /** The place rows shown: "name | coordinates | date". */
    static List<String> rows(Activity activity) {
        // Only children currently laid out in the RecyclerView are read, and children without a
        // name view are skipped, so only place rows count.
        RecyclerView list = activity.findViewById(R.id.reciterListView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row.findViewById(R.id.name) == null) continue;
            // The latitude view holds both coordinates, so a row reads for example "Eiffel Tower |
            // 48.85837 | 2.29448 | " followed by the saved date.
            rows.add(text(row, R.id.name) + " | " + text(row, R.id.latitude) + " | " + text(row, R.id.saved_on));
        }
        return rows;
    }

    /** The text of the view with this id under root. */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The shown row of the place with this name. */
    static View row(Activity activity, String name) {
        RecyclerView list = activity.findViewById(R.id.reciterListView);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row.findViewById(R.id.name) != null && text(row, R.id.name).equals(name)) return row;
        }
        // The message lists the shown rows, so a missing or renamed row shows what was there
        // instead.
        throw new AssertionError("no row " + name + " in " + rows(activity));
    }

    /** The names of the shown rows, in order, each followed by ';'. */
    static String names(Activity activity) {
        StringBuilder names = new StringBuilder();
        // Cuts each row at its first " |", so an unnamed place adds just ";" and the two
        // favourites give e.g. "Eiffel Tower;Opera House;".
        for (String row : rows(activity)) names.append(row.substring(0, row.indexOf(" |"))).append(';');
        return names.toString();
    }

    /** Answers the confirmation dialog shown last with this button. */
    static void answer(DialogAction which) {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(which).performClick();
        // Callers read rows only after this settle, as every action in these tests is followed by
        // one.
        AppStart.settle();
    }

    @Test
    public void listShowsThumbnailNameCoordinatesDateAndSearchFilters() {
        FavoriteActivity fav = open();
        List<String> rows = rows(fav);
        assertEquals(2, rows.size());
        // Coordinates are cut to five decimals, so -33.8567844 shows as -33.85678 and 151.213108
        // as 151.21311. The date is matched only by shape: a three-letter day, day number,
        // three-letter month, four-digit year and an eight-character time.
        assertTrue(rows.get(0), rows.get(0).matches("Opera House \\| -33\\.85678 \\| 151\\.21311 \\| \\w{3}, \\d+ \\w{3} \\d{4} [0-9:]{8}"));
        assertTrue(rows.get(1), rows.get(1).startsWith("Eiffel Tower | 48.85837 | 2.29448 | "));
        // Only the favourite with a thumbnail path shows the thumbnail container; the one without
        // shows show_fav instead.
        assertEquals(View.VISIBLE, row(fav, "Eiffel Tower").findViewById(R.id.thumbnailContainer).getVisibility());
        assertEquals(View.GONE, row(fav, "Eiffel Tower").findViewById(R.id.show_fav).getVisibility());
        assertEquals(View.VISIBLE, row(fav, "Opera House").findViewById(R.id.show_fav).getVisibility());
        ImageView thumbnail = row(fav, "Eiffel Tower").findViewById(R.id.screenshot);
        ImageView pin = row(fav, "Opera House").findViewById(R.id.iv_placeholder);
        // The two images may be set later than the first settle, so the test waits for both before
        // asserting.
        AppStart.settleUntil(() -> thumbnail.getDrawable() != null && pin.getDrawable() != null);
        assertNotNull(thumbnail.getDrawable());
        assertNotNull(pin.getDrawable());

        // The query is checked against name and coordinate text. "Lovre" matches nothing, "eiffel"
        // matches the name regardless of case, and "151.2" matches Opera House's longitude
        // "151.21311".
        fav.searchView.setQuery("Lovre", true);
        AppStart.settle();
        assertEquals(0, rows(fav).size());
        fav.searchView.setQuery("eiffel", true);
        AppStart.settle();
        assertEquals("Eiffel Tower;", names(fav));
        fav.searchView.setQuery("151.2", true);
        AppStart.settle();
        assertEquals("Opera House;", names(fav));
    }

    @Test
    public void sortSheetOrdersByEachColumnEitherWay() {
        FavoriteActivity fav = open();
        // Each pair is a sort option and the order it must give: 0 for Eiffel Tower first, 1 for
        // Opera House first. Latitude ascending gives 1 because -33.86 is below 48.86. Longitude
        // ascending gives 0 because 2.29 is below 151.21. Date ascending gives 0 because Eiffel
        // Tower was saved first.
        int[][] orders = {{R.id.name_asc, 0}, {R.id.name_desc, 1}, {R.id.latitude_asc, 1}, {R.id.latitude_desc, 0},
                {R.id.longitude_asc, 0}, {R.id.longitude_desc, 1}, {R.id.date_asc, 0}, {R.id.date_desc, 1}};
        for (int[] order : orders) {
            // The sheet is reopened for each option because choosing one closes it, as the
            // isShowing check asserts.
            shadowOf(fav).clickMenuItem(R.id.sort);
            AppStart.idle();
            Dialog sheet = ShadowDialog.getLatestDialog();
            sheet.findViewById(order[0]).performClick();
            AppStart.settle();
            assertFalse(sheet.isShowing());
            // The resource entry name is the assertion message, so a failure names the sort
            // option.
            assertEquals(fav.getResources().getResourceEntryName(order[0]),
                    order[1] == 0 ? "Eiffel Tower;Opera House;" : "Opera House;Eiffel Tower;", names(fav));
        }
    }

    @Test
    public void deleteAllAsksAndEmptiesTheList() {
        FavoriteActivity fav = open();
        // The menu item with id R.id.instructions opens the delete-all confirmation, titled
        // delete_all_fav.
        shadowOf(fav).clickMenuItem(R.id.instructions);
        AppStart.idle();
        assertEquals(fav.getString(R.string.delete_all_fav),
                text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.md_title));
        // Declining must leave both favourites. Only the positive answer clears the list, shows
        // the empty label and empties the stored favourites.
        answer(DialogAction.NEGATIVE);
        assertEquals(2, rows(fav).size());

        shadowOf(fav).clickMenuItem(R.id.instructions);
        AppStart.idle();
        answer(DialogAction.POSITIVE);
        assertEquals(0, rows(fav).size());
        assertEquals(View.VISIBLE, fav.findViewById(R.id.label).getVisibility());
        assertEquals(0, DatabaseHelper.getGeofences(fav).size());
    }

    @Test
    public void rowSheetCopiesSharesAndRenamesButNotToAnEmptyName() {
        FavoriteActivity fav = open();
        row(fav, "Eiffel Tower").performClick();
        AppStart.idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // Clicking a row opens a sheet headed with that place's name.
        assertEquals("Eiffel Tower", text(sheet.getWindow().getDecorView(), R.id.name));

        sheet.findViewById(R.id.copyIv).performClick();
        ClipboardManager clipboard = (ClipboardManager) fav.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copied coordinates use the list's five decimals, joined by a comma without a space.
        assertEquals("48.85837,2.29448", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(fav.getString(R.string.coordinates_copied), ShadowToast.getTextOfLatestToast());

        sheet.findViewById(R.id.btn_share).performClick();
        Intent share = shadowOf(fav).getNextStartedActivity();
        assertEquals(ShareLocationActivity.class.getName(), share.getComponent().getClassName());
        assertEquals("Eiffel Tower", share.getStringExtra("address"));
        // The shared latitude is the rounded 48.85837, compared with zero tolerance, not the
        // stored 48.8583712.
        assertEquals(48.85837, share.getDoubleExtra("latitude", 0), 0);

        sheet.findViewById(R.id.edit_fav).performClick();
        EditText name = sheet.findViewById(R.id.nameET);
        // An empty name is rejected with the invalid_name toast; the edit field stays open and the
        // stored name is unchanged.
        name.setText("");
        sheet.findViewById(R.id.save).performClick();
        AppStart.settle();
        assertEquals(fav.getString(R.string.invalid_name), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, name.getVisibility());
        // Index 1 of getGeofences holds the Eiffel Tower entry, in the same order as the list.
        assertEquals("Eiffel Tower", ((LocationItem) DatabaseHelper.getGeofences(fav).get(1)).getName());

        name.setText("Tour Eiffel");
        sheet.findViewById(R.id.save).performClick();
        AppStart.settle();
        // A valid name closes the edit field and updates the sheet header, the list row and the
        // stored entry, while the list keeps its order.
        assertEquals(View.GONE, name.getVisibility());
        assertEquals("Tour Eiffel", text(sheet.getWindow().getDecorView(), R.id.name));
        assertEquals("Opera House;Tour Eiffel;", names(fav));
        assertEquals("Tour Eiffel", ((LocationItem) DatabaseHelper.getGeofences(fav).get(1)).getName());
    }

    @Test
    public void anUnnamedFavouriteShowsNoNameAfterASortAndCanBeNamed() {
        // A favourite saved with a null name and no thumbnail, at latitude 10.5, which sorts
        // between -33.86 and 48.86.
        DatabaseHelper.insertGeofence(10.5, 20.5, Locale.US, null, null, false, 15f, main.get());
        FavoriteActivity fav = open();
        shadowOf(fav).clickMenuItem(R.id.sort);
        AppStart.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.latitude_asc).performClick();
        AppStart.settle();
        // The unnamed row shows an empty name after sorting, hence the empty entry between two
        // semicolons.
        assertEquals("Opera House;;Eiffel Tower;", names(fav));

        // row(fav, "") finds it because its name view reads as the empty string.
        row(fav, "").performClick();
        AppStart.idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.edit_fav).performClick();
        EditText name = sheet.findViewById(R.id.nameET);
        name.setText("Chad");
        sheet.findViewById(R.id.save).performClick();
        AppStart.settle();
        assertEquals("Opera House;Chad;Eiffel Tower;", names(fav));
    }

    @Test
    public void deleteButtonAsksThenAnimatesTheRowOut() {
        FavoriteActivity fav = open();
        View eiffel = row(fav, "Eiffel Tower");
        // The row's own delete button asks first with delete_this_location; after a yes, one row
        // and one stored favourite remain.
        eiffel.findViewById(R.id.delete_fav).performClick();
        AppStart.idle();
        assertEquals(fav.getString(R.string.delete_this_location),
                text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.md_title));
        answer(DialogAction.POSITIVE);
        assertEquals("Opera House;", names(fav));
        assertEquals(1, DatabaseHelper.getGeofences(fav).size());
    }

    @Test
    public void startComesBackToTheMainScreenWithTheChosenAction() {
        // Clears starts already queued on the map, so open() reads only the drawer's favourites
        // request.
        shadowOf(main.get()).clearNextStartedActivities();
        // Choices 1 to 3 pick radio2 to radio4, and the map must start a screen with request code
        // 87, 570 or 8037. Choice 4 picks radio5 and must start nothing.
        for (int choice = 1; choice <= 4; choice++) {
            FavoriteActivity fav = open();
            row(fav, "Eiffel Tower").performClick();
            AppStart.idle();
            Dialog sheet = ShadowDialog.getLatestDialog();
            sheet.findViewById(new int[]{R.id.radio2, R.id.radio3, R.id.radio4, R.id.radio5}[choice - 1]).performClick();
            sheet.findViewById(R.id.save).performClick();
            AppStart.idle();
            assertTrue(fav.isFinishing());
            // The favourites screen's result is handed back to the map by hand, using the intent
            // open() stored.
            shadowOf(main.get()).receiveResult(opened.intent, shadowOf(fav).getResultCode(), shadowOf(fav).getResultIntent());
            AppStart.idle();
            ShadowActivity.IntentForResult started = shadowOf(main.get()).getNextStartedActivityForResult();
            Intent next = started == null ? null : started.intent;
            if (choice < 4) assertEquals(new int[]{87, 570, 8037}[choice - 1], started.requestCode);
            if (choice == 1) {
                Activity screen = Robolectric.buildActivity(CoordinatesActivity.class, next).setup().get();
                // The next screens get the coordinates with six decimals, 48.858371 and 2.294481,
                // unlike the list's five.
                assertEquals("48.858371", text(screen.getWindow().getDecorView(), R.id.latitude));
                assertEquals("2.294481", text(screen.getWindow().getDecorView(), R.id.longitude));
            } else if (choice == 2) {
                Activity screen = Robolectric.buildActivity(RoutingActivity.class, next).setup().get();
                assertEquals("48.858371, 2.294481", text(screen.getWindow().getDecorView(), R.id.sourceET));
            } else if (choice == 3) {
                Activity screen = Robolectric.buildActivity(MultiPointRouteActivity.class, next).setup().get();
                assertEquals("48.858371, 2.294481", text(screen.getWindow().getDecorView(), R.id.coordinates));
            } else {
                assertNull(next);
                MapLocationFragment map = (MapLocationFragment) main.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                // Choice 4 moves the map camera to the favourite, at its saved zoom of 15.
                assertEquals(new LatLng(48.858371, 2.294481), map.googleMap.getCameraPosition().target);
                assertEquals(15f, map.googleMap.getCameraPosition().zoom, 0);
            }
        }
    }
}
