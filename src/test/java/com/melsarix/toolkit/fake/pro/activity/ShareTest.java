/*
 * Checks the two share screens under Robolectric. The location share is started with the intent
 * the map would send: a snapshot file path, coordinates, zoom and a keep flag; the app share is
 * reached through the map screen's drawer. Each Submit is read back as a chooser that wraps an
 * ACTION_SEND, whose text and image stream are checked. The image must be a PNG in the external
 * cache, reached through the app's FileProvider and as wide as the card view. The before-hook
 * makes the geocoder shadow know one address, which the shared text must contain.
 */
package com.melsarix.toolkit.fake.pro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.TextView;

import com.melsarix.toolkit.pulse.fake.gps.pro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

import testutil.AppStart;
import testutil.DeviceGeocoder;

/** The share screens: a text with the place or the app's download line, and the card as a PNG through the FileProvider. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class ShareTest {
    @Before
    public void newProcess() {
        AppStart.newProcess();
        // Makes the shadowed geocoder know this address, which the shared text later has to
        // contain.
        DeviceGeocoder.knows("Champ de Mars, Paris");
    }

    @Test
    public void shareLocationSendsMapLinkCoordinatesAddressAndCardImage() throws Exception {
        Activity share = Robolectric.buildActivity(ShareLocationActivity.class, fromMap(thumbnail(), false)).setup().get();
        // The address appears only after the screen has started, so the test waits for the field
        // to fill before sharing.
        AppStart.settleUntil(() -> ((TextView) share.findViewById(R.id.address)).length() > 0);
        assertEquals("48.8584", ((TextView) share.findViewById(R.id.latitude)).getText().toString());

        share.findViewById(R.id.submit_button).performClick();
        Intent send = sentIntent(share);
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // The link puts latitude then longitude in both q and ll and writes the float zoom 15f as
        // 15.0; blank lines separate the sections.
        assertTrue(text, text.startsWith("https://maps.google.com/?q=48.8584,2.2945&ll=48.8584,2.2945&z=15.0\n\n"));
        assertTrue(text, text.contains("48.8584, 2.2945\n\n"));
        assertTrue(text, text.contains("Champ de Mars, Paris\n\n"));
        // The text ends with the download line: the localized label, a colon and the app link.
        assertTrue(text, text.endsWith(share.getString(R.string.gnt_download_app) + ": https://download.example/app"));
        assertSharedImage(share, send);
    }

    @Test
    public void aCommaLocaleStillSharesDotDecimals() throws Exception {
        Locale before = Locale.getDefault();
        // German formats decimals with a comma, yet the link and coordinates must still use dots;
        // the finally block restores the default so later tests keep their locale.
        Locale.setDefault(Locale.GERMANY);
        try {
            Activity share = Robolectric.buildActivity(ShareLocationActivity.class, fromMap(thumbnail(), false)).setup().get();
            AppStart.settleUntil(() -> ((TextView) share.findViewById(R.id.address)).length() > 0);
            share.findViewById(R.id.submit_button).performClick();
            String text = sentIntent(share).getStringExtra(Intent.EXTRA_TEXT);
            assertTrue(text, text.startsWith("https://maps.google.com/?q=48.8584,2.2945&ll=48.8584,2.2945&z=15.0\n\n"));
            assertTrue(text, text.contains("48.8584, 2.2945\n\n"));
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void backDeletesTheSnapshotUnlessToldToKeepIt() throws Exception {
        File kept = thumbnail();
        // With keepThumbnail true, back leaves the snapshot file in place.
        Activity share = Robolectric.buildActivity(ShareLocationActivity.class, fromMap(kept, true)).setup().get();
        share.onBackPressed();
        AppStart.settle();
        assertTrue(kept.exists());

        File dropped = thumbnail();
        // With keepThumbnail false, back deletes the file, and the test waits for that to happen.
        share = Robolectric.buildActivity(ShareLocationActivity.class, fromMap(dropped, false)).setup().get();
        share.onBackPressed();
        AppStart.settleUntil(() -> !dropped.exists());
        assertFalse(dropped.exists());
    }

    @Test
    public void shareAppFromTheDrawerSendsDownloadLineAndCardImage() throws Exception {
        MainActivity main = AppStart.toMap().get();
        // Row 11 of the drawer starts the share-app screen, which is built here from the intent
        // the map screen started.
        AppStart.clickDrawerRow(main, 11);
        Intent started = shadowOf(main).getNextStartedActivity();
        Activity share = Robolectric.buildActivity(ShareAppActivity.class, started).setup().get();

        share.findViewById(R.id.submit_button).performClick();
        Intent send = sentIntent(share);
        assertEquals(share.getString(R.string.gnt_download_app) + ": https://download.example/app",
                send.getStringExtra(Intent.EXTRA_TEXT));
        assertSharedImage(share, send);
    }

    /** The Intent the map sends for a share, with the map's snapshot. */
    private static Intent fromMap(File snapshot, boolean keepThumbnail) {
        return new Intent(RuntimeEnvironment.getApplication(), ShareLocationActivity.class)
                .putExtra("path", snapshot.getAbsolutePath()).putExtra("latitude", 48.8584)
                .putExtra("longitude", 2.2945).putExtra("zoom", 15f).putExtra("keepThumbnail", keepThumbnail);
    }

    private static File thumbnail() throws Exception {
        // A nanoTime name gives each call its own file, so the two snapshots in the back test are
        // distinct.
        File png = new File(RuntimeEnvironment.getApplication().getFilesDir(), System.nanoTime() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 80, out);
        }
        return png;
    }

    /** The ACTION_SEND inside the chooser that the screen started. */
    private static Intent sentIntent(Activity share) {
        Intent chooser = shadowOf(share).getNextStartedActivity();
        // The screen must wrap its send in a chooser; the actual send intent is the chooser's
        // EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        return send;
    }

    /** The stream is a content URI of the app's FileProvider for the card's PNG in the external cache. */
    private static void assertSharedImage(Activity share, Intent send) {
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        // The authority must be the package name plus .provider.
        assertEquals(share.getPackageName() + ".provider", uri.getAuthority());
        assertTrue(uri.getPath(), uri.getPath().endsWith("/shared_image.png"));
        // Decodes the cache file itself, proving it holds a valid image and not just that the URI
        // is named right.
        Bitmap image = BitmapFactory.decodeFile(new File(share.getExternalCacheDir(), "shared_image.png").getPath());
        assertNotNull(image);
        // Its width equals the card view's, so the image is a render of the card at its laid-out
        // size.
        assertEquals(share.findViewById(R.id.card).getWidth(), image.getWidth());
    }
}
