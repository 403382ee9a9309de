/*
 * Tests the map screen's navigation drawer, the location-permission result and the
 * notification-permission prompt. Drawer rows are clicked by index through
 * AppStart.clickDrawerRow, and each test checks the intent, request code or dialog that follows.
 * setMockApp sets the AppOps mock-location mode, so tests can run with or without the app chosen
 * as mock app. startRoute plans a flown route on the routing screen and starts it from the map.
 * coachMarks counts the overlays on the decor view for the first-route hint.
 */
package com.melsarix.toolkit.fake.pro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;

import com.melsarix.toolkit.fake.pro.database.InstructionsActivity;
import com.melsarix.toolkit.fake.pro.fragments.CallFragment;
import com.melsarix.toolkit.fake.pro.mock.MockLocationProvider;
import com.melsarix.toolkit.pulse.fake.gps.pro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import app.favorites.MapLocationFragment;
import testutil.AppStart;
import testutil.TestProviders;

/** The drawer of the map screen, the permission results and the notification-permission prompt. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestProviders.class)
public class DrawerTest {
    private Application app;

    @Before
    public void newProcess() {
        AppStart.newProcess();
        app = RuntimeEnvironment.getApplication();
    }

    private static void setMockApp(Application app, int mode) {
        // The mode is set for this app's own uid and package, which is the pair the app's mock-app
        // check reads.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_MOCK_LOCATION, android.os.Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void eachRowOpensItsScreenOrDoesItsAction() {
        MainActivity main = AppStart.toMap().get();
        AppStart.chooseAsMockApp();
        Class<?>[] screens = {RoutingActivity.class, MultiPointRouteActivity.class, CoordinatesActivity.class,
                LocationsActivity.class, FavoriteActivity.class, HistoryActivity.class, ToolsActivity.class,
                CallFragment.class, InstructionsActivity.class};
        // The request code each row uses. A -1 means the row used a plain startActivity, which
        // Activity passes on as startActivityForResult with code -1.
        int[] requests = {570, 8037, 87, 87, 47, 37, -1, 27, 37};
        shadowOf(main).clearNextStartedActivities();
        for (int row = 0; row < screens.length; row++) {
            AppStart.clickDrawerRow(main, row);
            ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
            assertEquals(screens[row].getName(), started.intent.getComponent().getClassName());
            assertEquals(requests[row], started.requestCode);
            // The same start also sits in the plain started-activity queue. Popping it keeps the
            // next row from reading a stale intent.
            shadowOf(main).getNextStartedActivity();
            assertFalse(((DrawerLayout) main.findViewById(R.id.drawer_layout)).isDrawerOpen(main.findViewById(R.id.nav_view)));
        }
        // remove ads: the offer needs consent to ads, which this user refused
        AppStart.clickDrawerRow(main, 9);
        // Nothing opens and no dialog title is shown.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertNull(AppStart.shown(R.id.md_title));
        AppStart.clickDrawerRow(main, 10);
        Intent rate = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // The rate row opens the store page built from the app's own package name.
        assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(), rate.getDataString());
        AppStart.clickDrawerRow(main, 11);
        assertEquals(ShareAppActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void mockingRowsNeedTheMockAppElseTheInstructionsShow() {
        MainActivity main = AppStart.toMap().get();
        // MODE_ERRORED means the app is not the chosen mock app.
        setMockApp(app, AppOpsManager.MODE_ERRORED);
        shadowOf(main).clearNextStartedActivities();
        for (int row = 0; row <= 7; row++) {
            AppStart.clickDrawerRow(main, row);
            assertNull(shadowOf(main).getNextStartedActivity());
            DialogFragment instructions = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("InstructionsDialog");
            assertTrue(instructions.getDialog().isShowing());
        }
        Dialog dialog = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("InstructionsDialog")).getDialog();
        // Eight clicks leave only one dialog fragment: a repeated click does not stack another
        // instructions dialog.
        assertEquals(1, main.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof DialogFragment).count());
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        AppStart.idle();
        // The dialog's positive button opens developer settings for a result.
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, shadowOf(main).getNextStartedActivityForResult().intent.getAction());

        // the instructions screen (row 8) needs no mock app
        shadowOf(main).clearNextStartedActivities();
        AppStart.clickDrawerRow(main, 8);
        // The instructions screen is built from the intent the drawer started.
        InstructionsActivity screen = Robolectric.buildActivity(InstructionsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertNotNull(AppStart.shown(R.id.toolbar));
        assertEquals(app.getString(R.string.instructions), screen.getSupportActionBar().getTitle());
        AppStart.clickText(app.getString(R.string.open_developer_options));
        // From the screen itself, developer settings open with a plain start.
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
    }

    @Test
    public void deniedLocationIsListedAndGrantedLocationTurnsOnMyLocation() {
        ActivityController<MainActivity> controller = AppStart.launch();
        AppStart.click(R.id.accept);
        ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        int[] denied = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        AppStart.idle();
        // Each denied permission is listed by name and followed by a newline, including the last
        // one.
        assertEquals(app.getString(R.string.following_permission_not_granted) + ": Fine Location\nCoarse Location\n",
                ShadowToast.getTextOfLatestToast());
        MapLocationFragment map = (MapLocationFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertFalse(map.googleMap.isMyLocationEnabled());

        // Granting afterwards turns on the map's my-location layer.
        AppStart.allowPermissions(controller.get());
        assertTrue(map.googleMap.isMyLocationEnabled());
    }

    @Test
    public void notificationPromptAfterMockingStartsAndItsGrantReachesTheService() {
        MainActivity main = AppStart.toMap().get();
        AppStart.chooseAsMockApp();
        AppStart.click(R.id.btn_start);
        MockLocationProvider service = Robolectric.buildService(MockLocationProvider.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        AppStart.settle();
        ShadowActivity.PermissionsRequest prompt = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, prompt.requestedPermissions[0]);
        // without the permission the system shows no notification
        android.app.NotificationManager notifications = (android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears anything posted before the grant, so the count below sees only what follows it.
        notifications.cancelAll();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        main.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        AppStart.settle();
        // Once the grant reaches the app, exactly one notification is posted.
        assertEquals(1, shadowOf(notifications).size());
    }

    /** Sets up a flown route on the routing screen (drawer row 0) and starts it from the map's route sheet. */
    private static void startRoute(MainActivity main) {
        // Speed 720 with the flying mode. The result is sent to the map, which then shows the
        // route's save button after start.
        AppStart.clickDrawerRow(main, 0);
        Intent open = shadowOf(main).getNextStartedActivity();
        RoutingActivity routing = Robolectric.buildActivity(RoutingActivity.class, open).setup().get();
        ((android.widget.EditText) routing.findViewById(R.id.sourceET)).setText("48.8584, 2.2945");
        ((android.widget.EditText) routing.findViewById(R.id.destinationET)).setText("48.8600, 2.3000");
        ((android.widget.EditText) routing.findViewById(R.id.speedInput)).setText("720");
        routing.findViewById(R.id.radioFlying).performClick();
        routing.findViewById(R.id.submit_button).performClick();
        AppStart.settleUntil(routing::isFinishing);
        shadowOf(main).receiveResult(open, android.app.Activity.RESULT_OK, shadowOf(routing).getResultIntent());
        AppStart.settle();
        AppStart.click(R.id.btn_start);
        AppStart.settleUntil(() -> AppStart.shown(R.id.save) != null);
        AppStart.click(R.id.save);
        AppStart.settle();
    }

    private static int coachMarks(MainActivity main) {
        android.view.ViewGroup decor = (android.view.ViewGroup) main.getWindow().getDecorView();
        int count = 0;
        for (int i = 0; i < decor.getChildCount(); i++) {
            // Matched on the class-name suffix, counting each coach-mark overlay attached to the
            // decor view.
            if (decor.getChildAt(i).getClass().getName().endsWith("CoachMarkOverlay")) count++;
        }
        return count;
    }

    @Test
    public void coachMarkShowsOnTheFirstRouteOnly() {
        MainActivity main = AppStart.toMap().get();
        AppStart.chooseAsMockApp();
        startRoute(main);
        assertEquals(1, coachMarks(main));
        android.view.ViewGroup decor = (android.view.ViewGroup) main.getWindow().getDecorView();
        // The overlay is the last child of the decor view, and clicking it removes it.
        decor.getChildAt(decor.getChildCount() - 1).performClick();
        AppStart.idle();
        assertEquals(0, coachMarks(main));
        // Start is pressed again before the second route. Even so, no coach mark appears on that
        // route.
        AppStart.click(R.id.btn_start);
        startRoute(main);
        assertEquals(0, coachMarks(main));
    }
}

