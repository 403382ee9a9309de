/*
 * Robolectric tests cover the saved-route history of the point-to-point route form. Routes are
 * made through the form, sent to the main map, started and saved. They are then listed, filtered
 * by search, renamed, deleted and started again from RoutingHistoryActivity. A Geocoder shadow
 * names each end by its coordinates rounded to three decimals and gives nothing below latitude
 * -60. The main activity controller and the last form request are shared by the helpers, so
 * openForm must come before backToMap. The drawn route is the blue polyline read by reflection,
 * and stored routes are read straight from RouteDatabase.
 */
package com.melsarix.toolkit.fake.pro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.melsarix.toolkit.pulse.fake.gps.pro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import app.favorites.MapLocationFragment;
import testutil.AppStart;
import testutil.TestProviders;

/** The saved routes: listed with their names, searched, renamed, deleted and started again. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TestProviders.class, RoutingHistoryTest.DeviceGeocoder.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RoutingHistoryTest {
    // Set in the before hook and used by every helper that reaches the main activity or its map.
    private ActivityController<MainActivity> main;

    /** The device's geocoder: names a point by its rounded coordinates, and none in Antarctica. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Below latitude -60 the list is empty, so such a point gets no name. Any other point
            // gets one line with three decimals: 48.8584, 2.2945 becomes "Near 48.858, 2.295".
            // Locale.ROOT keeps the dot as the decimal mark.
            if (latitude < -60) return Collections.emptyList();
            Address address = new Address(Locale.US);
            address.setAddressLine(0, String.format(Locale.ROOT, "Near %.3f, %.3f", latitude, longitude));
            return Collections.singletonList(address);
        }
    }

    @Before
    public void toMap() {
        // A fresh process and joystick state come first. Then the main map opens, and the app is
        // chosen as the mock app.
        AppStart.newProcess();
        AppStart.newJoystickState();
        main = AppStart.toMap();
        AppStart.chooseAsMockApp();
    }

    @Test
    public void savedRoutesAreSearchedRenamedDeletedAndStartedAgain() {
        // A flying route at 720 is made, then a driving route at 900. Only the drive's line is
        // kept, to compare once it is started again.
        startRoute("48.8584, 2.2945", "48.8600, 2.3000", "720", R.id.radioFlying);
        List<LatLng> driven = startRoute("48.8530, 2.3490", "48.8510, 2.3520", "900", R.id.radioDriving);

        RoutingActivity form = openForm();
        form.findViewById(R.id.history_button).performClick();
        ShadowActivity.IntentForResult open = shadowOf(form).getNextStartedActivityForResult();
        RoutingHistoryActivity history = Robolectric.buildActivity(RoutingHistoryActivity.class, open.intent).setup().get();
        // Rows load asynchronously. The drive, saved second, is listed first.
        AppStart.settleUntil(() -> rows(history).size() == 2);
        assertEquals("[Near 48.853, 2.349 > Near 48.851, 2.352 900 km/hr, Near 48.858, 2.295 > Near 48.860, 2.300 720 km/hr]",
                texts(history).toString());

        // Submitting the query "720" filters the list down to the fly route, which becomes row 0
        // for the rename.
        history.searchView.setQuery("720", true);
        AppStart.idle();
        assertEquals("[Near 48.858, 2.295 > Near 48.860, 2.300 720 km/hr]", texts(history).toString());

        // Rename the fly route; an empty name is refused.
        rows(history).get(0).performClick();
        // Clicking a row opens a sheet, and edit_fav shows the name fields. Saving an empty source
        // name is refused with the invalid_source_name toast.
        Dialog sheet = ShadowDialog.getLatestDialog();
        click(sheet, R.id.edit_fav);
        ((EditText) sheet.findViewById(R.id.sourceET)).setText("");
        click(sheet, R.id.save);
        assertEquals(history.getString(R.string.invalid_source_name), ShadowToast.getTextOfLatestToast());
        ((EditText) sheet.findViewById(R.id.sourceET)).setText("Home");
        ((EditText) sheet.findViewById(R.id.destinationET)).setText("Work");
        // With both names set and the sheet closed, the row shows Home > Work, and the stored
        // source name is Home.
        click(sheet, R.id.save);
        AppStart.settle();
        click(sheet, R.id.btn_close);
        assertEquals("[Home > Work 720 km/hr]", texts(history).toString());
        assertTrue(routeNames().contains("Home"));

        // Delete it: the list reloads with the drive route.
        rows(history).get(0).findViewById(R.id.delete_fav).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // The deletion is confirmed through the dialog. The list reloads with only the drive, and
        // one route remains stored.
        AppStart.settleUntil(() -> texts(history).toString().contains("900"));
        assertEquals("[Near 48.853, 2.349 > Near 48.851, 2.352 900 km/hr]", texts(history).toString());
        assertEquals(1, routeNames().size());

        // Start the drive route again: it comes back through the route form to the map, from the store.
        rows(history).get(0).performClick();
        // save finishes history with fromHistory set and the source as "lat,lng" rounded to three
        // decimals: 48.8530, 2.3490 gives "48.853,2.349".
        click(ShadowDialog.getLatestDialog(), R.id.save);
        AppStart.settleUntil(history::isFinishing);
        Intent picked = shadowOf(history).getResultIntent();
        assertTrue(picked.getBooleanExtra("fromHistory", false));
        assertEquals("48.853,2.349", picked.getStringExtra("source"));
        shadowOf(form).receiveResult(open.intent, Activity.RESULT_OK, picked);
        // The form finishes at once when it gets a history result.
        assertTrue(form.isFinishing());
        // Old polylines are cleared first, so the blue line found next can only be the one redrawn
        // from the store. It must equal the line first drawn for the drive.
        clearMap();
        backToMap(form);
        assertEquals(driven, routeLine());
    }

    @Test
    public void aRouteWhoseEndsGotNoNamesOpensForRenaming() {
        // Both ends lie near latitude -77.8, where the geocoder shadow returns no address.
        startRoute("-77.8460, 166.6760", "-77.8500, 166.7000", "60", R.id.radioFlying);
        RoutingActivity form = openForm();
        form.findViewById(R.id.history_button).performClick();
        RoutingHistoryActivity history = Robolectric.buildActivity(RoutingHistoryActivity.class,
                shadowOf(form).getNextStartedActivityForResult().intent).setup().get();
        AppStart.settleUntil(() -> rows(history).size() == 1);
        rows(history).get(0).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        click(sheet, R.id.edit_fav);
        // Editing such a route shows the source field visible and empty.
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.sourceET).getVisibility());
        assertEquals("", ((EditText) sheet.findViewById(R.id.sourceET)).getText().toString());
    }

    /** A stored fly route started again saves no other route: one deleted before stays deleted. */
    @Test
    public void storedFlyRouteStartedAgainBringsBackNoDeletedRoute() {
        startRoute("48.8584, 2.2945", "48.8600, 2.3000", "720", R.id.radioFlying);
        startRoute("48.8530, 2.3490", "48.8510, 2.3520", "900", R.id.radioDriving);
        RoutingActivity form = openForm();
        form.findViewById(R.id.history_button).performClick();
        ShadowActivity.IntentForResult open = shadowOf(form).getNextStartedActivityForResult();
        RoutingHistoryActivity history = Robolectric.buildActivity(RoutingHistoryActivity.class, open.intent).setup().get();
        AppStart.settleUntil(() -> rows(history).size() == 2);
        // Row 0 is the drive, saved second. Deleting it leaves only the fly route.
        rows(history).get(0).findViewById(R.id.delete_fav).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        AppStart.settleUntil(() -> rows(history).size() == 1);
        assertEquals("[Near 48.858, 2.295 > Near 48.860, 2.300 720 km/hr]", texts(history).toString());

        rows(history).get(0).performClick();
        click(ShadowDialog.getLatestDialog(), R.id.save);
        AppStart.settleUntil(history::isFinishing);
        shadowOf(form).receiveResult(open.intent, Activity.RESULT_OK, shadowOf(history).getResultIntent());
        // The stored fly route is started again and saved. The count must stay at one, so the
        // deleted drive does not return.
        clearMap();
        backToMap(form);
        AppStart.click(R.id.btn_start);
        AppStart.click(R.id.save);
        AppStart.settle();
        assertEquals(1, routeNames().size());
    }

    /** A route made and started as a user does: it is saved, and its ends get the geocoder's names. */
    private List<LatLng> startRoute(String source, String destination, String speed, int mode) {
        RoutingActivity form = openForm();
        ((EditText) form.findViewById(R.id.sourceET)).setText(source);
        ((EditText) form.findViewById(R.id.destinationET)).setText(destination);
        ((EditText) form.findViewById(R.id.speedInput)).setText(speed);
        // mode is the id of the radio button, either radioFlying or radioDriving.
        form.findViewById(mode).performClick();
        form.findViewById(R.id.submit_button).performClick();
        AppStart.settleUntil(form::isFinishing);
        backToMap(form);
        // The blue line is read before the route starts, as it was drawn from the form's input.
        List<LatLng> line = routeLine();
        // The stored count expected once this route is saved: one more than now.
        int count = routeNames().size() + 1;
        AppStart.click(R.id.btn_start);
        AppStart.click(R.id.save);
        // Waits until the new route is stored and no source name is null, since names may arrive
        // after the record does.
        AppStart.settleUntil(() -> routeNames().size() == count && !routeNames().contains(null));
        return line;
    }

    private List<String> routeNames() {
        List<String> names = new ArrayList<>();
        // Only routes whose multi-point flag is false are read, and each record's source name is
        // collected.
        for (Object route : app.route.RouteDatabase.getRoutesByMultiPoint(false)) {
            names.add(((app.route.RouteRecord) route).getSourceName());
        }
        return names;
    }

    // The last request opened by openForm. backToMap answers it, so each form must be paired with
    // its own request.
    private ShadowActivity.IntentForResult request;

    private RoutingActivity openForm() {
        // Drawer row 0 opens the point-to-point RoutingActivity for a result.
        AppStart.clickDrawerRow(main.get(), 0);
        request = shadowOf(main.get()).getNextStartedActivityForResult();
        RoutingActivity form = Robolectric.buildActivity(RoutingActivity.class, request.intent).setup().get();
        AppStart.idle();
        return form;
    }

    private void backToMap(RoutingActivity form) {
        shadowOf(main.get()).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        // Waits until some blue route line has been drawn on the main map.
        AppStart.settleUntil(() -> !routeLine().isEmpty());
    }

    private void clearMap() {
        // Empties the map's own polylines list, so a stale line cannot satisfy the next routeLine
        // read.
        ReflectionHelpers.<List<?>>getField(map(), "polylines").clear();
    }

    private com.google.android.gms.maps.GoogleMap map() {
        return ((MapLocationFragment) main.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container)).googleMap;
    }

    private List<LatLng> routeLine() {
        // The route line is found by colour. Each line's style is applied to a fresh Paint, and
        // the first blue one wins. If none is blue, an empty list comes back.
        for (Polyline line : ReflectionHelpers.<List<Polyline>>getField(map(), "polylines")) {
            android.graphics.Paint paint = new android.graphics.Paint();
            line.applyTo(paint);
            if (paint.getColor() == android.graphics.Color.BLUE) return line.getPoints();
        }
        return Collections.emptyList();
    }

    private static void click(Dialog dialog, int id) {
        // Idles after the click, so work the click posts to the main looper has run before the
        // next check.
        dialog.findViewById(id).performClick();
        AppStart.idle();
    }

    /** The shown route rows of the list (banners left out). */
    private static List<View> rows(RoutingHistoryActivity history) {
        // Only children holding a source view count. Only children currently laid out in the
        // RecyclerView are seen.
        RecyclerView list = history.findViewById(R.id.recyclerView);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.source) != null) rows.add(list.getChildAt(i));
        }
        return rows;
    }

    private static List<String> texts(RoutingHistoryActivity history) {
        List<String> texts = new ArrayList<>();
        for (View row : rows(history)) {
            // Each row reads as "source > destination speed", the form the assertions spell out.
            texts.add(((TextView) row.findViewById(R.id.source)).getText() + " > "
                    + ((TextView) row.findViewById(R.id.destination)).getText() + " "
                    + ((TextView) row.findViewById(R.id.speed)).getText());
        }
        return texts;
    }
}
