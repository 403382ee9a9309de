/*
 * Exercises the map's search bar under Robolectric with the TestProviders shadow. Queries are
 * typed and submitted through the editor action. Results are checked on the map fragment's camera,
 * marker and fields, on the saved search history and on toasts. A place name is answered by the
 * web fallback, a "lat, lng" query is pinned at its coordinates, and a spoken result is searched
 * like typed text. One test swaps the web fallback's first server by reflection and puts it back
 * afterwards. Another starts the mock service, which teardown then destroys.
 */
package app.favorites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.melsarix.toolkit.fake.pro.activity.MainActivity;
import com.melsarix.toolkit.fake.pro.activity.RoutingActivity;
import com.melsarix.toolkit.fake.pro.activity.ShareLocationActivity;
import com.melsarix.toolkit.pulse.fake.gps.pro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.alarm.SettingsPrefs;
import testutil.AppStart;
import testutil.TestProviders;

/** The map's search bar, from the first start, as a user types, taps and speaks. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestProviders.class)
public class SearchTest {
    private MainActivity activity;
    private MapLocationFragment map;
    /**
     * Set only by the test that starts the mock service, so teardown destroys a service only in
     * that case.
     */
    private ServiceController<?> service;
    /**
     * Undoes serverAnswers; it stays null unless a test called it.
     */
    private Runnable serverBack;

    @Before
    public void toMap() {
        AppStart.newProcess();
        activity = AppStart.toMap().get();
        // This is the fragment whose camera, selectedMarker and googleMap fields the tests read.
        map = (MapLocationFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @After
    public void stopService() {
        if (service != null) service.destroy();
        // The server list is static, so without restoring it later tests in the same JVM would
        // still get the error replies.
        if (serverBack != null) serverBack.run();
    }

    /** Android's Geocoder knows no name here, so the web fallback answers; the map pins the place. */
    @Test
    public void placeNameIsFoundThroughTheWebFallbackAndPinned() {
        search("Paris");
        // The search completes asynchronously, and the marker appearing marks the end.
        AppStart.settleUntil(() -> map.selectedMarker != null);

        assertEquals(new LatLng(48.8566, 2.3522), map.googleMap.getCameraPosition().target);
        assertEquals(new LatLng(48.8566, 2.3522), map.selectedMarker.getPosition());
        assertEquals("48.8566", text(R.id.latitude));
        assertEquals("2.3522", text(R.id.longitude));
        assertNotNull(AppStart.shown(R.id.mockLocationStartLayout));
        // History is stored as the name, a comma, then "lat | lng".
        assertEquals("Paris,48.8566 | 2.3522", SettingsPrefs.getSearchHistory());
    }

    /** "lat, lng" moves the map; focusing lists it from history, a tap finds it again, × removes it. */
    @Test
    public void latLngQueryJoinsHistoryWhoseEntryCanBeChosenAndRemoved() {
        search("-33.8688, 151.2093");
        AppStart.settleUntil(() -> map.selectedMarker != null);
        assertEquals(new LatLng(-33.8688, 151.2093), map.selectedMarker.getPosition());

        // Keeps the current marker so the wait below can tell when a new one has been placed.
        Object first = map.selectedMarker;
        // Moves the camera away to 0, 0, so the later target check proves that the history tap
        // moved it back.
        map.googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(0, 0), 5f, 0f, 0f)));
        // Focusing the search bar lists the history entries as suggestion rows.
        AppStart.shown(R.id.search_bar_text).requestFocus();
        AppStart.idle();
        // The row is the text view's grandparent, and its last child is the remove button used
        // below.
        ViewGroup row = (ViewGroup) viewWithText("-33.8688 | 151.2093").getParent().getParent();
        row.performClick();
        AppStart.settleUntil(() -> map.selectedMarker != first);
        assertEquals(new LatLng(-33.8688, 151.2093), map.googleMap.getCameraPosition().target);

        AppStart.shown(R.id.search_bar_text).requestFocus();
        AppStart.idle();
        row = (ViewGroup) viewWithText("-33.8688 | 151.2093").getParent().getParent();
        row.getChildAt(row.getChildCount() - 1).performClick();
        AppStart.settleUntil(() -> viewWithText("-33.8688 | 151.2093") == null);
        assertNull(viewWithText("-33.8688 | 151.2093"));
        // Removing the only entry leaves the stored history empty.
        assertEquals("", SettingsPrefs.getSearchHistory());
    }

    /** A name that no geocoder knows gives the no-result message; an empty query searches nothing. */
    @Test
    public void unknownPlaceGivesNoResultsMessageAndEmptyQueryNothing() {
        int toasts = ShadowToast.shownToastCount();
        search("Atlantis");
        // Toasts are counted rather than only read, because toasts from start-up may already
        // exist.
        AppStart.settleUntil(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals(activity.getString(R.string.no_results_found_for_search), ShadowToast.getTextOfLatestToast());
        assertNull(map.selectedMarker);

        // An empty query shows no toast, so the count stays one above where the test began.
        search("");
        AppStart.settle();
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertNull(map.selectedMarker);
    }

    /** The web fallback answering with a server error gives the no-result message, not a place at 0, 0. */
    @Test
    public void serverErrorOfTheWebFallbackGivesNoResultsMessage() throws Exception {
        // From here on, every request to the web fallback's first server gets status 503.
        serverAnswers(503);
        int toasts = ShadowToast.shownToastCount();
        search("Paris");
        // Waits for either outcome, so a wrongly placed pin also ends the wait and then fails
        // below.
        AppStart.settleUntil(() -> ShadowToast.shownToastCount() > toasts || map.selectedMarker != null);
        assertNull(map.selectedMarker);
        assertEquals(activity.getString(R.string.no_results_found_for_search), ShadowToast.getTextOfLatestToast());
    }

    /** Without a speech recogniser the mic opens its store page; with one, the spoken place is searched. */
    @Test
    public void microphoneSearchesSpokenTextOrOpensStorePageOfRecogniser() {
        // With activity checks on, starting an Intent that nothing resolves throws, so a handler
        // is installed before each tap.
        shadowOf(activity.getApplication()).checkActivities(true);
        Intent store = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.googlequicksearchbox"));
        // At first only the store page resolves, so the mic opens it.
        installHandler(store);
        micButton().performClick();
        assertEquals(store.getData(), shadowOf(activity).getNextStartedActivity().getData());

        // Once a recogniser resolves, the mic starts it for a result instead.
        installHandler(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH));
        micButton().performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult speech = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.intent.getAction());
        // Of the two results the first is used, trimmed: "London " appears as "London" in the bar.
        shadowOf(activity).receiveResult(speech.intent, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("London ", "Londres"))));
        AppStart.settleUntil(() -> map.selectedMarker != null);
        assertEquals("London", text(R.id.search_bar_text));
        assertEquals(new LatLng(51.5074, -0.1278), map.selectedMarker.getPosition());
    }

    /**
     * The found place's window starts the mock there; the mocked point's window then offers copy
     * (clipboard), directions (route screen) and share (share screen with the map's snapshot).
     */
    @Test
    public void infoWindowStartsMockHereThenCopiesRoutesAndShares() {
        search("Paris");
        AppStart.settleUntil(() -> map.selectedMarker != null);
        // Needed so that Start passes the mock-app check.
        AppStart.chooseAsMockApp();
        AppStart.click(R.id.mockLocationStartLayout);
        // runStartedService runs the Intent the app sent, and the controller is kept for teardown.
        service = AppStart.runStartedService();
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        AppStart.settleUntil(() -> locations.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) != null);
        Location mocked = locations.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        assertEquals(48.8566, mocked.getLatitude(), 1e-6);
        assertEquals(2.3522, mocked.getLongitude(), 1e-6);

        AppStart.click(R.id.copyIv);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard holds "lat,lng" with no space after the comma.
        assertEquals("48.8566,2.3522", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(activity.getString(R.string.coordinates_copied), ShadowToast.getTextOfLatestToast());

        AppStart.click(R.id.directionsIv);
        Intent route = shadowOf(activity).getNextStartedActivity();
        assertEquals(RoutingActivity.class.getName(), route.getComponent().getClassName());
        assertEquals(48.8566, route.getDoubleExtra("latitude", 0), 0);

        AppStart.click(R.id.shareIv);
        // The share screen starts only after the map's snapshot is taken, so the test waits for
        // it.
        AppStart.settleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareLocationActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(2.3522, share.getDoubleExtra("longitude", 0), 0);
        // The path extra names a file that decodes as a bitmap.
        assertNotNull(android.graphics.BitmapFactory.decodeFile(share.getStringExtra("path")));
    }

    private static void search(String query) {
        EditText input = (EditText) AppStart.shown(R.id.search_bar_text);
        // Focus comes first so the text and the editor action reach the active bar;
        // IME_ACTION_SEARCH submits the way the keyboard's search key does.
        input.requestFocus();
        input.setText(query);
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** The web server is down: until the test ends it answers every request with this status. */
    @SuppressWarnings("unchecked")
    private void serverAnswers(int status) throws Exception {
        // The class of the connection that URL returns encloses the static SERVERS list that
        // answers web requests.
        Class<?> web = new URL("http://localhost/").openConnection().getClass().getEnclosingClass();
        Field field = web.getDeclaredField("SERVERS");
        field.setAccessible(true);
        List<Object> servers = (List<Object>) field.get(null);
        // Its nested Reply class takes a status and a body.
        Constructor<?> reply = Class.forName(web.getName() + "$Reply", true, web.getClassLoader())
                .getDeclaredConstructor(int.class, String.class);
        reply.setAccessible(true);
        Object geocoding = servers.get(0);
        // A proxy implementing the nested Server interface answers every call with a Reply of the
        // given status and an empty body.
        servers.set(0, Proxy.newProxyInstance(web.getClassLoader(),
                new Class<?>[] {Class.forName(web.getName() + "$Server", true, web.getClassLoader())},
                (proxy, method, args) -> reply.newInstance(status, "")));
        // Keeps the original first entry so teardown can put it back.
        serverBack = () -> servers.set(0, geocoding);
    }

    private static String text(int id) {
        return ((TextView) AppStart.shown(id)).getText().toString();
    }

    private View micButton() {
        ArrayList<View> found = new ArrayList<>();
        // The mic is found inside the search view by its content description, and the first match
        // is taken.
        activity.findViewById(R.id.floating_search_view).findViewsWithText(found,
                activity.getString(R.string.voice_search), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.get(0);
    }

    /** The device has an app that handles this intent. */
    private void installHandler(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        // Any package and class name work here; only the fact that the Intent resolves matters.
        info.activityInfo.packageName = "handler.app";
        info.activityInfo.name = "handler.app.Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    private View viewWithText(String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches any text containing the query, ignoring case, so the loop
        // keeps only shown views with exact text, and the method returns null when there is none.
        activity.findViewById(R.id.floating_search_view).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view.isShown() && ((TextView) view).getText().toString().equals(text)) return view;
        }
        return null;
    }
}
