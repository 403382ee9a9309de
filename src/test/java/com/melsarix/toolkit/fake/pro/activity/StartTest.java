/*
 * Walks MainActivity through a first launch and a second one. On the first launch the licence
 * sheet must be accepted, which requests fine location; the permission grant and the dialog's
 * button2 then lead to the map fragment. The second launch in the same test shows neither the
 * licence nor the dialog and opens the map directly. Declining the licence finishes the activity.
 */
package com.melsarix.toolkit.fake.pro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.melsarix.toolkit.pulse.fake.gps.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.favorites.MapLocationFragment;
import testutil.AppStart;

/** The first start: licence sheet, permission request, consent form, then the map; a later start. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void firstStartShowsLicenceThenMapAndLaterStartGoesStraightToMap() {
        ActivityController<MainActivity> first = AppStart.launch();
        // Both buttons are enabled at once, and the licence text is shown.
        assertTrue(AppStart.shown(R.id.accept).isEnabled());
        assertTrue(AppStart.shown(R.id.decline).isEnabled());
        assertNotNull(AppStart.shown(R.id.contentTextView));

        AppStart.click(R.id.accept);
        // Accept asks for fine location first.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(first.get()).getLastRequestedPermission().requestedPermissions[0]);
        AppStart.allowPermissions(first.get());
        AppStart.click(android.R.id.button2);
        assertTrue(first.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof MapLocationFragment);
        assertNotNull(AppStart.shown(R.id.btn_start));
        assertNotNull(AppStart.shown(R.id.floating_search_view));
        // The first activity is destroyed fully before the second launch, which must still find
        // the licence accepted.
        first.pause().stop().destroy();

        AppStart.launch();
        assertNull(AppStart.shown(R.id.accept));
        assertNull(AppStart.shown(android.R.id.button2));
        assertNotNull(AppStart.shown(R.id.btn_start));
    }

    @Test
    public void declineQuits() {
        ActivityController<MainActivity> controller = AppStart.launch();
        AppStart.click(R.id.decline);
        // Declining finishes the activity at once, with no map shown.
        assertTrue(controller.get().isFinishing());
    }
}
