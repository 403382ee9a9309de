/*
 * Shows a location passed in intent extras: coordinates, zoom, an optional address and the path of
 * a map screenshot. It shares a snapshot of a card together with a text that holds a maps link,
 * the coordinates and the address. If no address arrives, onStart reverse-geocodes the coordinates
 * behind a non-cancelable progress dialog, and the callback fills the address view and closes the
 * dialog. The share text reads the address from the view when the share happens, so a resolved
 * address is included. On back, unless keepThumbnail is set, the passed screenshot and the shared
 * PNG are deleted on a background thread.
 */
package com.melsarix.toolkit.fake.pro.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;
import androidx.core.text.HtmlCompat;

import com.bumptech.glide.Glide;
import com.melsarix.toolkit.pulse.fake.gps.pro.R;
import com.solraNia.BannerAdLifecycleObserver;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import app.alarm.MapUtils;

import app.ads.AppExecutors;
import app.ads.SystemBarActivity;
import app.ads.ToastWrapper;
import app.geocoding.GeocodingService;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

public class ShareLocationActivity extends SystemBarActivity {

    /**
     * Keeps up to five fractional digits and drops trailing zeros: 48.8583701 becomes "48.85837"
     * and 2.0 becomes "2". The decimal point is a dot in every locale, as map links need.
     */
    private final DecimalFormat coordDecFormat = new DecimalFormat("#.#####", DecimalFormatSymbols.getInstance(Locale.US));
    // Views
    private TextView addressView;


    /**
     * When true, the screenshot loads into the history container, and the regular image container
     * is hidden.
     */
    private boolean isFromHistory;
    // Properties
    private double latitude;
    private double longitude;
    /**
     * Defaults to 18 when not passed. It goes into the link as a float string, so 18 becomes
     * "18.0".
     */
    private float zoom;
    /**
     * Null when no address was passed, and onStart then starts reverse geocoding. The callback
     * writes only the view, not this field, so every later onStart geocodes again.
     */
    private String address;
    // File
    private String imagePath;
    /**
     * The same fixed "shared_image.png" in the external cache, overwritten by each share.
     */
    private File imageFile;
    /**
     * When true, back leaves both the passed screenshot and the shared PNG in place.
     */
    private boolean keepThumbnail;

    /**
     * Writes the snapshot to imageFile as a PNG and recycles the bitmap whether or not the write
     * succeeds. After a failure it shows a toast and returns null.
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
     * Each placeholder word is replaced in turn. For latitude 48.8583701, longitude 2.2944813 and
     * zoom 18, the result ends "?q=48.85837,2.29448&ll=48.85837,2.29448&z=18.0". The formatted
     * numbers hold only digits, a dot and a minus sign, so they cannot collide with a later
     * placeholder.
     */
    private String buildMapsUrl() {
        return "https://maps.google.com/?q=latitude,longitude&ll=latitude,longitude&z=zoom"
                .replaceAll("latitude", coordDecFormat.format(latitude))
                .replaceAll("longitude", coordDecFormat.format(longitude))
                .replaceAll("zoom", String.valueOf(zoom));
    }

    /**
     * The link, the coordinates, the optional address and the download line are separated by blank
     * lines. Any exception falls back to the download line alone.
     */
    private String buildShareText() {
        try {
            String shareText = buildMapsUrl() + "\n\n";
            // fromHtml turns the numeric character reference into the single character it encodes,
            // which is used as a prefix symbol.
            shareText += HtmlCompat.fromHtml("&#128205;", HtmlCompat.FROM_HTML_MODE_COMPACT) + " " + coordDecFormat.format(latitude) + ", " + coordDecFormat.format(longitude) + "\n\n";
            if (addressView.getText() != null && addressView.getText().length() > 0) {
                shareText += HtmlCompat.fromHtml("&#127970;", HtmlCompat.FROM_HTML_MODE_COMPACT) + " " + addressView.getText() + "\n\n";
            }
            shareText += getString(R.string.gnt_download_app) + ": https://download.example/app";
            return shareText;
        } catch (Exception ignore) {
            return getString(R.string.gnt_download_app) + ": https://download.example/app";
        }
    }

    /**
     * Removes the screenshot passed as "path" and the shared PNG. Each delete has its own try, so
     * a null imagePath, which makes new File throw, does not stop the second delete.
     */
    private void deleteTempFiles() {
        try {
            final File file = new File(imagePath);
            if (file.exists()) {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            }
        } catch (Exception ignore) {
        }
        try {
            //noinspection ResultOfMethodCallIgnored
            imageFile.delete();
        } catch (Exception ignore) {
        }
    }

    /**
     * The cache is copied before it is disabled, because disabling it releases the cached bitmap.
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
     * The geocoding callback. Dismissal sits in finally, so the non-cancelable dialog closes even
     * if setting the text throws.
     */
    private void onAddressResolved(final MaterialDialog dialog, final String newAddress) {
        try {
            addressView.setText(newAddress);
        } catch (Exception ignore) {
        } finally {
            try {
                if (dialog.isShowing())
                    dialog.dismiss();
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * The text is built here, at share time, so it picks up an address resolved after onCreate.
     */
    private void shareBitmap(final Bitmap bitmap) {
        final Uri attachmentUri = saveBitmapToUri(bitmap);
        if (null != attachmentUri) {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.putExtra(Intent.EXTRA_STREAM, attachmentUri);
            share.putExtra(Intent.EXTRA_TEXT, buildShareText());
            share.setType("image/png");
            startActivity(Intent.createChooser(share, getString(R.string.gnt_share_location)));
        }
    }

    @Override
    public void onBackPressed() {
        if (!keepThumbnail) {
            AppExecutors.runInBackground(this::deleteTempFiles);
        }
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.activity_slide_nothing, R.anim.activity_slide_out);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_location);

        FrameLayout adContainer = findViewById(R.id.ad_view_container);
        BannerAdLifecycleObserver.startWithKeyword(this, adContainer, "FakeGPS_ShouldUseMedRectShareLocation");

        // The same file name as the app-share screen, in the same cache directory.
        imageFile = new File(getExternalCacheDir(), "shared_image.png");

        final Bundle extras = getIntent().getExtras();
        // TextViews
        addressView = findViewById(R.id.address);
        // Captured image
        AppCompatImageView capturedImage = findViewById(R.id.screenshot);
        if (extras != null) {
            imagePath = extras.getString("path");
            latitude = extras.getDouble("latitude", 0);
            longitude = extras.getDouble("longitude", 0);
            zoom = extras.getFloat("zoom", 18f);
            address = extras.getString("address", null);
            keepThumbnail = extras.getBoolean("keepThumbnail", false);
            // Missing keys default to 0 for the coordinates, 18 for zoom, null for the address and
            // false for both flags.
            isFromHistory = extras.getBoolean("isFromHistory", false);
        }

        if (address != null) {
            addressView.setText(address);
        }

        // Entries from history swap to another image view and container. Glide below loads into
        // whichever view was chosen here.
        if (isFromHistory) {
            capturedImage = findViewById(R.id.screenshot_history_share);
            findViewById(R.id.image_view_container_history_share).setVisibility(View.VISIBLE);
            findViewById(R.id.image_view_container).setVisibility(View.GONE);
        }

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final androidx.appcompat.app.ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setTitle(getString(R.string.share_location));
        }

        final TextView latTextView = findViewById(R.id.latitude);
        final TextView lngTextView = findViewById(R.id.longitude);

        latTextView.setText(coordDecFormat.format(latitude));
        lngTextView.setText(coordDecFormat.format(longitude));

        // The screenshot loads only if the file still exists, so a deleted thumbnail leaves the
        // image view as the layout defines it.
        if (imagePath != null) {
            final File file = new File(imagePath);
            if (file.exists()) {
                Glide.with(this)
                        .load(file)
                        .into(capturedImage);
            }
        }

        findViewById(R.id.submit_button).setOnClickListener(this::captureAndShare);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            try {
                onBackPressed();
                // Returning true marks the up button as handled. If onBackPressed throws, control
                // falls through to super.
                return true;
            } catch (Exception ignore) {
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (address != null) {
            return;
        }
        final MaterialDialog dialog = new MaterialDialog.Builder(this).content(R.string.please_wait)
                .cancelable(false)
                .positiveColorRes(R.color.positive_text_color)
                .neutralColorRes(R.color.neutral_text_color)
                .negativeColorRes(R.color.negative_text_color)
                .backgroundColorRes(R.color.transparent)
                .btnSelector(R.drawable.md_button_selector_negative, DialogAction.NEGATIVE)
                .btnSelector(R.drawable.md_button_selector_negative, DialogAction.NEUTRAL)
                .btnSelector(R.drawable.md_button_selector_positive, DialogAction.POSITIVE)
                .widgetColorRes(R.color.green)
                .progress(true, 0)
                .show();

        MapUtils.applyDialogTextSizes(dialog, this);

        final GeocodingService.AddressCallback callback = newAddress ->
                ShareLocationActivity.this.onAddressResolved(dialog, newAddress);

        // The callback keeps a reference to the dialog, so whichever response arrives closes it.
        // The user cannot cancel it in the meantime.
        GeocodingService.reverseGeocode(latitude, longitude, callback, this);

        dialog.show();
    }
}
