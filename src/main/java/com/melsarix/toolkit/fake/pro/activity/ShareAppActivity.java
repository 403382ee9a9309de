/*
 * Shares a snapshot of a card view from the layout. Tapping the submit button copies the card's
 * drawing cache into a new bitmap and writes it as a PNG to a fixed file in the external cache
 * directory. The file is sent through the system chooser with a FileProvider URI and a download
 * text. Leaving with back or the up button deletes that file on a background thread.
 */
package com.melsarix.toolkit.fake.pro.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;

import com.melsarix.toolkit.pulse.fake.gps.pro.R;
import com.solraNia.BannerAdLifecycleObserver;

import java.io.File;
import java.io.FileOutputStream;

import app.ads.AppExecutors;
import app.ads.SystemBarActivity;
import app.ads.ToastWrapper;

public class ShareAppActivity extends SystemBarActivity {

    /**
     * Set in onCreate to "shared_image.png" in the external cache directory. Every share reuses
     * this file, and back deletes it.
     */
    private File imageFile;

    /**
     * Overwrites imageFile on every share. The bitmap is recycled on every path, so callers must
     * not use it afterwards. Quality is ignored for PNG. The URI comes from the FileProvider whose
     * authority is the package name plus ".provider". A failed write gives null, so nothing is shared.
     */
    private Uri saveBitmapToUri(final Bitmap bitmap) {
        try {
            FileOutputStream out = new FileOutputStream(String.valueOf(imageFile));
            bitmap.compress(Bitmap.CompressFormat.PNG, 80, out);
            out.close();
        } catch (Exception ignore) {
            ToastWrapper.showShort(this, getString(R.string.error_occurred));
            return null;
        } finally {
            try {
                bitmap.recycle();
            } catch (Exception ignore) {
            }
        }
        return FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", imageFile);
    }

    /**
     * Any error is swallowed, including a null imageFile if this runs before onCreate set it. The
     * delete result is not checked.
     */
    private void deleteImageFile() {
        try {
            if (imageFile.exists()) {
                //noinspection ResultOfMethodCallIgnored
                imageFile.delete();
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * The copy is made before the drawing cache is disabled, because disabling it releases the
     * cached bitmap. saveBitmapToUri later recycles the copy, not the cache.
     */
    private void captureAndShare(final View ignore) {
        CardView card = findViewById(R.id.card);
        card.setDrawingCacheEnabled(true);
        card.buildDrawingCache();
        Bitmap snapshot = Bitmap.createBitmap(card.getDrawingCache());
        card.setDrawingCacheEnabled(false);
        shareBitmap(snapshot);
    }

    /**
     * When the write fails, the URI is null and the chooser never opens; the user sees only the
     * error toast.
     */
    private void shareBitmap(final Bitmap bitmap) {
        final Uri attachmentUri = saveBitmapToUri(bitmap);
        if (null != attachmentUri) {
            final String shareBody = getString(R.string.gnt_download_app) + ": https://download.example/app";
            Intent share = new Intent(Intent.ACTION_SEND);
            share.putExtra(Intent.EXTRA_STREAM, attachmentUri);
            share.putExtra(Intent.EXTRA_TEXT, shareBody);
            share.setType("image/png");
            startActivity(Intent.createChooser(share, getString(R.string.gnt_share_location)));
        }
    }

    @Override
    public void onBackPressed() {
        // Deletion is queued before the activity finishes. It touches only the file, so it may
        // finish after the activity has gone.
        AppExecutors.runInBackground(this::deleteImageFile);
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.activity_slide_nothing, R.anim.activity_slide_out);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_application);

        FrameLayout adContainer = findViewById(R.id.ad_view_container);
        BannerAdLifecycleObserver.startWithKeyword(this, adContainer, "FakeGPS_ShouldUseMedRectShareApp");

        imageFile = new File(getExternalCacheDir(), "shared_image.png");

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.share));
        }

        findViewById(R.id.submit_button).setOnClickListener(this::captureAndShare);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The up button goes through onBackPressed, so the file is cleaned up the same way. The
        // call still falls through to super afterwards.
        if (item.getItemId() == android.R.id.home) {
            try {
                onBackPressed();
            } catch (Exception ignore) {
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
