/*
 * Builds Google Maps markers whose icon is a bold numbered label stacked above a pin image.
 * createMarker adds a plain marker at the position, renders the label TextView to a bitmap with
 * IconGenerator on an opaque near-white background, and then swaps in the icon that combineIcons
 * draws. combineIcons scales the pin to a square of _40sdp pixels and centres the label above it.
 * The two public methods differ only in which pin drawable they use.
 */
package com.melsarix.toolkit.fake.pro.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.ui.IconGenerator;
import com.melsarix.toolkit.pulse.fake.gps.pro.R;

import app.ads.BitmapCache;

public abstract class MarkerFactory {

    private static Marker createMarker(Context context, GoogleMap map, LatLng latLng, String text, int pinResId) {
        TextView textView = createLabel(context);
        textView.setText(text);

        // The marker is added first and its icon is set afterwards. If addMarker returns null, no
        // icon is built and null is returned to the caller.
        Marker marker = map.addMarker(new MarkerOptions().position(latLng));

        IconGenerator iconGenerator = new IconGenerator(context);
        iconGenerator.setContentView(textView);
        iconGenerator.setColor(0xFFFAFAFA);

        if (marker != null) {

            marker.setIcon(BitmapDescriptorFactory.fromBitmap(combineIcons(context, BitmapCache.getBitmap(context, pinResId), iconGenerator.makeIcon())));
        }

        return marker;
    }

    public static Marker createRedCloseMarker(Context context, GoogleMap map, LatLng latLng, String text) {
        return createMarker(context, map, latLng, text, R.drawable.red_pin_close);
    }

    public static Marker createRedMarker(Context context, GoogleMap map, LatLng latLng, String text) {
        return createMarker(context, map, latLng, text, R.drawable.red_pin);
    }

    private static TextView createLabel(Context context) {
        TextView textView = new TextView(context);
        textView.setTextColor(Color.BLACK);
        textView.setPadding(20, 0, 20, 0);
        // The dimension is already in pixels, so COMPLEX_UNIT_PX stops the text size from being
        // scaled a second time.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen._16sdp));
        textView.setTypeface(null, Typeface.BOLD);
        return textView;
    }

    private static Bitmap combineIcons(Context context, Bitmap pin, Bitmap label) {
        final int mapIconSize = context.getResources().getDimensionPixelSize(R.dimen._40sdp);

        // The pin is forced into a square whatever its aspect ratio. With filtering off, scaling
        // uses nearest-neighbour sampling.
        Bitmap resizedPin = Bitmap.createScaledBitmap(pin, mapIconSize, mapIconSize, false);
        // For example, a label of 120x50 over a pin of 100x100 gives a combined bitmap of 100x150.
        int totalHeight = label.getHeight() + resizedPin.getHeight();
        Bitmap combined = Bitmap.createBitmap(resizedPin.getWidth(), totalHeight, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(combined);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

        // A label wider than the pin gives a negative x. For a 120-pixel label on a 100-pixel pin,
        // labelX is -10, so 10 pixels are cut from each side.
        int labelX = (resizedPin.getWidth() - label.getWidth()) / 2;

        // The pin starts at y equal to the label height, which places it directly under the label.
        canvas.drawBitmap(resizedPin, 0, label.getHeight(), paint);
        canvas.drawBitmap(label, labelX, 0, paint);

        return combined;
    }
}
