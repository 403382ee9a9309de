/*
 * Covers the map's save button, which opens AddFavoriteActivity for a result with the camera's
 * centre, a map snapshot and a name from the geocoder shadow. Before each test, toMap starts a
 * fresh process, sets the name the geocoder returns, and points the camera at a fixed point.
 * openAddFavorite presses save, checks the request, and builds the screen from the intent the map
 * sent. The tests then submit and read the saved row, the toast and the activity result.
 */
package com.melsarix.toolkit.fake.pro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.melsarix.toolkit.pulse.fake.gps.pro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import app.db.DatabaseHelper;
import app.db.LocationItem;
import app.favorites.MapLocationFragment;
import testutil.AppStart;
import testutil.DeviceGeocoder;

/** The map's save button: a snapshot of the map centre, named on the add-favourite screen, saved. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class AddFavoriteTest {
    private MainActivity main;

    @Before
    public void toMap() {
        AppStart.newProcess();
        // The name field is filled from this geocoder answer. The empty-name test replaces it with
        // null before the screen opens.
        DeviceGeocoder.knows("Champ de Mars, Paris");
        main = AppStart.toMap().get();
        MapLocationFragment map = (MapLocationFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The latitude and longitude shown on the add screen are this camera target, printed as
        // 48.8584 and 2.2945.
        map.googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(48.8584, 2.2945), 15f, 0f, 0f)));
        AppStart.idle();
    }

    @Test
    public void saveButtonOpensAddFavoriteWithSnapshotAndNameAndSaveStoresIt() {
        Activity add = openAddFavorite();
        assertEquals("48.8584", ((TextView) add.findViewById(R.id.latitude)).getText().toString());
        assertEquals("2.2945", ((TextView) add.findViewById(R.id.longitude)).getText().toString());
        assertNotNull(((ImageView) add.findViewById(R.id.screenshot)).getDrawable());
        // The name comes from the geocoder, not from user typing.
        assertEquals("Champ de Mars, Paris", ((TextView) add.findViewById(R.id.nameInput)).getText().toString());

        add.findViewById(R.id.submit_button).performClick();
        // The row is written asynchronously, so the test waits for it and then expects exactly one
        // row.
        AppStart.settleUntil(() -> !DatabaseHelper.getGeofences(add).isEmpty());
        List<?> favorites = DatabaseHelper.getGeofences(add);
        assertEquals(1, favorites.size());
        LocationItem saved = (LocationItem) favorites.get(0);
        assertEquals("Champ de Mars, Paris", saved.getName());
        assertEquals(48.8584, Double.parseDouble(saved.getLatitude()), 1e-9);
        assertEquals(add.getString(R.string.added_to_fav), ShadowToast.getTextOfLatestToast());
        assertTrue(add.isFinishing());
        // The result extra tells the map that a favourite was added.
        assertTrue(shadowOf(add).getResultIntent().getBooleanExtra("favoriteAdded", false));
    }

    @Test
    public void emptyNameIsRefusedAndNothingSaved() {
        // With no geocoder answer, the name field stays empty, so submit must be refused.
        DeviceGeocoder.knows(null);
        Activity add = openAddFavorite();
        add.findViewById(R.id.submit_button).performClick();
        AppStart.settle();
        assertEquals(add.getString(R.string.fav_valid), ShadowToast.getTextOfLatestToast());
        // A refused submit keeps the screen open and writes nothing.
        assertFalse(add.isFinishing());
        assertTrue(DatabaseHelper.getGeofences(add).isEmpty());
    }

    /** Presses the map's save button and starts the screen it asks for, as the system does. */
    private Activity openAddFavorite() {
        AppStart.click(R.id.btn_save);
        // The screen is started only after later looper work, so the test waits for a started
        // activity to appear.
        AppStart.settleUntil(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // The request code under which the map expects this screen's result.
        assertEquals(108, started.requestCode);
        Intent intent = started.intent;
        assertEquals(AddFavoriteActivity.class.getName(), intent.getComponent().getClassName());
        Activity add = Robolectric.buildActivity(AddFavoriteActivity.class, intent).setup().get();
        AppStart.settle();
        return add;
    }
}
