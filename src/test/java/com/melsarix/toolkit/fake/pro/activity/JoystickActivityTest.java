/*
 * Drives the joystick screen as it is opened from the map's joystick button, setting the overlay
 * permission through ShadowSettings. A valid step length makes the screen finish with
 * selectedJoystick 1. Handing that result to the map must put a JoystickView among the window
 * roots, and reopening the screen then offers Stop. Other tests cover which edits the step field
 * accepts and how Start first sends the user to the system overlay settings when drawing over
 * other apps is not allowed.
 */
package com.melsarix.toolkit.fake.pro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.melsarix.toolkit.pulse.fake.gps.pro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import app.favorites.JoystickPreferences;
import app.joystick.JoystickView;
import testutil.AppStart;

/** The joystick screen, opened from the map's joystick button as a user does. */
@RunWith(RobolectricTestRunner.class)
public class JoystickActivityTest {
    /**
     * The map activity the joystick screen is opened from and reports back to.
     */
    private ActivityController<MainActivity> map;

    @Before
    public void newProcess() {
        AppStart.newProcess();
        AppStart.newJoystickState();
        map = AppStart.toMap();
        AppStart.chooseAsMockApp();
    }

    @Test
    public void stepBelowATenthOfAMetreIsRefusedAndAValidOneStartsThePadOnTheMap() {
        // Overlays are allowed here, so Start goes straight to the step check.
        ShadowSettings.setCanDrawOverlays(true);
        ShadowActivity.IntentForResult opened = openScreen();
        assertEquals(307, opened.requestCode);
        JoystickActivity screen = Robolectric.buildActivity(JoystickActivity.class, opened.intent).setup().get();
        EditText step = screen.findViewById(R.id.stepInput);
        // 0.05 is below the 0.1 minimum, so the screen stays open and shows invalid_step_length.
        step.setText("0.05");
        screen.findViewById(R.id.v1Submit).performClick();
        AppStart.settle();
        assertFalse(screen.isFinishing());
        assertEquals(screen.getString(R.string.invalid_step_length), ShadowToast.getTextOfLatestToast());

        // Exactly 0.1 is accepted and stored as the step length, and the screen finishes with
        // RESULT_OK and selectedJoystick 1.
        step.setText("0.1");
        screen.findViewById(R.id.v1Submit).performClick();
        AppStart.settleUntil(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(1, shadowOf(screen).getResultIntent().getIntExtra("selectedJoystick", 0));
        assertEquals(0.1, JoystickPreferences.getStepLength(screen), 1e-6);
        shadowOf(map.get()).receiveResult(opened.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // The pad appears only after the map receives that result, so the test waits for it.
        AppStart.settleUntil(() -> pad() != null);
        assertNotNull(pad());

        // Back on the screen, the running pad's button reads Stop, and it stops the pad.
        JoystickActivity again = Robolectric.buildActivity(JoystickActivity.class, openScreen().intent).setup().get();
        Button v1 = again.findViewById(R.id.v1Submit);
        assertEquals(again.getString(R.string.stop_camelcase), v1.getText().toString());
        v1.performClick();
        AppStart.settle();
        assertNull(pad());
        assertEquals(again.getString(R.string.start), v1.getText().toString());
        assertFalse(again.isFinishing());
    }

    @Test
    public void stepIsEditedAnywhereInTheField() {
        JoystickActivity screen = Robolectric.buildActivity(JoystickActivity.class, openScreen().intent).setup().get();
        EditText step = screen.findViewById(R.id.stepInput);
        step.setText("1.25");
        // Replacing the whole text and inserting at the front are accepted, but inserting ".555"
        // after "13" is refused and leaves "13".
        step.getText().replace(0, step.length(), "3");
        assertEquals("3", step.getText().toString());
        step.getText().insert(0, "1");
        assertEquals("13", step.getText().toString());
        step.getText().insert(2, ".555");
        assertEquals("13", step.getText().toString());
    }

    @Test
    public void withoutTheOverlayPermissionStartAsksForItFirst() {
        // Without the overlay permission, Start shows the enable_overlay dialog instead of
        // finishing.
        ShadowSettings.setCanDrawOverlays(false);
        JoystickActivity screen = Robolectric.buildActivity(JoystickActivity.class, openScreen().intent).setup().get();
        screen.findViewById(R.id.v1Submit).performClick();
        AppStart.settle();
        assertFalse(screen.isFinishing());
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.enable_overlay),
                ((TextView) dialog.findViewById(R.id.md_title)).getText().toString());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        // The dialog's positive button opens the system overlay settings for this package with
        // request code 901, and the screen stays open.
        assertEquals(901, settings.requestCode);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.intent.getAction());
        assertEquals("package:" + screen.getPackageName(), settings.intent.getDataString());
        assertFalse(screen.isFinishing());

        // The user allows it in the system screen, comes back and taps Start again.
        ShadowSettings.setCanDrawOverlays(true);
        screen.findViewById(R.id.v1Submit).performClick();
        AppStart.settleUntil(screen::isFinishing);
        assertEquals(1, shadowOf(screen).getResultIntent().getIntExtra("selectedJoystick", 0));
    }

    /** The map's joystick button; returns what it started. */
    private ShadowActivity.IntentForResult openScreen() {
        // Each call clicks the map's button again, so every test gets a fresh start request, with
        // request code 307.
        AppStart.click(R.id.btn_joystick);
        return shadowOf(map.get()).getNextStartedActivityForResult();
    }

    private static JoystickView pad() {
        // Returns the first window root that is a JoystickView, or null while no pad is shown; the
        // first test uses this to see the pad start and stop.
        for (View root : AppStart.windowRoots()) {
            if (root instanceof JoystickView) return (JoystickView) root;
        }
        return null;
    }
}
