/*
 * Static helpers shared by the app's screens: fading and shaking views, enabling or disabling
 * whole view trees, styling text fields as valid or invalid, checking lists of coordinates,
 * exporting and re-importing SharedPreferences, reading assets and streams, and logging exceptions
 * to Firebase Analytics. Both validation paths, validateCoordinates and the watcher from
 * addValidationWatcher, end in setValidState, which on failure calls shakeAndVibrate. prefsToJson
 * writes each value as "<canonical class name>%A%<value>" and putTypedValue parses one such string
 * back into the editor. Background work goes through AppExecutors.runInBackground, and results
 * reach callers through AppExecutors.runOnMain.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.CycleInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.text.HtmlCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.gms.common.util.IOUtils;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.material.textfield.TextInputLayout;
import com.google.common.base.Throwables;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.melsarix.toolkit.fake.pro.activity.TextChangeWatcher;
import com.melsarix.toolkit.pulse.fake.gps.pro.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;

import app.alarm.MapUtils;

import app.ads.BitmapCache;
import app.ads.ToastWrapper;
import app.ads.AppExecutors;

/**
 * Declared abstract and holding only static members and a nested interface, so it is used without
 * instances.
 */
public abstract class ViewUtils {

    // Linearly maps value from [fromLow, fromHigh] onto [toLow, toHigh].
    public static double mapRange(double value, double fromLow, double fromHigh, double toLow, double toHigh) {
        // Example: mapRange(5, 0, 10, 100, 200) gives 100 + (5 / 10) * 100 = 150. Inputs outside
        // [fromLow, fromHigh] extrapolate rather than clamp.
        return toLow + (((value - fromLow) / (fromHigh - fromLow)) * (toHigh - toLow));
    }

    public static double clamp(double value, double min, double max) {
        // Example: clamp(12, 0, 10) gives max(12, 0) = 12, then min(12, 10) = 10. If min is
        // greater than max, max wins.
        return Math.min(Math.max(value, min), max);
    }

    public static void fadeIn(View v) {
        // Alpha drops to 0 before the view becomes visible, so it does not flash at full opacity
        // before the 100 ms fade begins.
        v.setAlpha(0f);
        v.setVisibility(View.VISIBLE);
        v.animate().alpha(1f).setDuration(100L).start();
    }

    /**
     * Same as fadeIn, but the fade lasts 200 ms.
     */
    public static void fadeInSlow(View v) {
        v.setAlpha(0f);
        v.setVisibility(View.VISIBLE);
        v.animate().alpha(1f).setDuration(200L).start();
    }

    public static void fadeOutInvisible(View v) {
        // Visibility changes only in the end action, after the 100 ms fade. INVISIBLE keeps the
        // view's layout space, and alpha stays 0, which the fade-in methods reset.
        v.animate().alpha(0f).setDuration(100L).withEndAction(
                () -> hideView(v)).start();
    }

    /**
     * After the 200 ms fade the view becomes GONE, so it no longer takes layout space.
     */
    public static void fadeOutGone(View v) {
        v.animate().alpha(0f).setDuration(200L).withEndAction(
                () -> setGone(v)).start();
    }

    /**
     * Opens the asset on a background thread, reads every byte, and parses the text as HTML in
     * compact mode. The callback then receives the Spanned on the main thread. On any exception
     * the callback receives null and an "X_ReadAssetFile" event is logged. A null callback is
     * allowed.
     */
    public static void readAssetTextAsync(Context context, String assetPath, TextCallback callback) {
        AppExecutors.runInBackground(() -> {
            try {
                InputStream is = context.getAssets().open(assetPath);
                byte[] buffer = IOUtils.readInputStreamFully(is);

                // String(byte[]) decodes with the platform default charset.
                String text = new String(buffer);
                Spanned result = HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_COMPACT);

                if (callback != null) {
                    AppExecutors.runOnMain(() -> callback.onTextLoaded(result));
                }

            } catch (Exception e) {
                if (callback != null) {
                    AppExecutors.runOnMain(() -> callback.onTextLoaded(null));
                }
                logException(context, "X_ReadAssetFile", e);
            }
        });
    }

    /**
     * The cast assumes a GradientDrawable background. Any other background throws inside the try
     * and the field is left as it is. The 1 dp width becomes 2 px at density 2.0.
     */
    public static void applyNormalStroke(AppCompatEditText editText) {
        try {
            GradientDrawable background = (GradientDrawable) editText.getBackground();
            int strokeWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, editText.getResources().getDisplayMetrics());
            background.setStroke(strokeWidth, 0xFF000000);
        } catch (Exception ignored) {
        }
    }

    /**
     * Red 1.5 dp stroke. At density 3.0 this is 4.5 px, and the int cast truncates it to 4.
     */
    public static void applyErrorStroke(AppCompatEditText editText) {
        try {
            GradientDrawable background = (GradientDrawable) editText.getBackground();
            int strokeWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.5f, editText.getResources().getDisplayMetrics());
            background.setStroke(strokeWidth, 0xFFFF0000);
        } catch (Exception ignored) {
        }
    }

    // typedPref has the form "<class name>%A%<value>", as written by prefsToJson.
    public static void putTypedValue(SharedPreferences preferences, String key, String typedPref) throws ClassNotFoundException {
        // The edits are committed together by apply at the end. An unmatched type commits an empty
        // edit.
        SharedPreferences.Editor editor = preferences.edit();
        // Limit 2 splits only at the first "%A%", so a String value that itself contains "%A%"
        // stays whole. Input with no separator leaves parts with one element, and reading parts[1]
        // then throws.
        String[] parts = typedPref.split("%A%", 2);
        // Works for the java.lang wrapper names prefsToJson writes, because their canonical and
        // binary names match. An unknown name throws ClassNotFoundException to the caller.
        Class<?> type = Class.forName(parts[0]);
        if (type.equals(Integer.class)) {
            // Example: "java.lang.Integer%A%42" stores the int 42. A malformed number throws
            // NumberFormatException, and nothing is applied.
            editor.putInt(key, Integer.parseInt(parts[1]));
        } else if (type.equals(Float.class)) {
            editor.putFloat(key, Float.parseFloat(parts[1]));
        } else if (type.equals(Double.class)) {
            // SharedPreferences has no double setter, so a Double value is stored with putFloat
            // and loses precision.
            editor.putFloat(key, Float.parseFloat(parts[1]));
        } else if (type.equals(String.class)) {
            editor.putString(key, parts[1]);
        } else if (type.equals(Boolean.class)) {
            editor.putBoolean(key, Boolean.parseBoolean(parts[1]));
        } else if (type.equals(Long.class)) {
            editor.putLong(key, Long.parseLong(parts[1]));
        }
        editor.apply();
    }

    /**
     * The listener is added to the field and is not removed here.
     */
    public static void addValidationWatcher(AppCompatActivity context, EditText editText, TextInputLayout til) {
        editText.addTextChangedListener(new TextChangeWatcher() {
            // Starts false, so text typed before the field was ever empty does not restyle it.
            private boolean wasEmpty;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text marks the field invalid every time. Only the first non-empty change
                // after that marks it valid again, so ordinary typing does not restyle on every
                // keystroke.
                if (TextUtils.isEmpty(s)) {
                    wasEmpty = true;
                    setValidState(context, til, false);
                } else if (wasEmpty) {
                    wasEmpty = false;
                    setValidState(context, til, true);
                }
            }
        });
    }

    public static void shakeAndVibrate(View view) {
        if (view == null) {
            return;
        }
        // Turns off clipToPadding on every ancestor up to the first non-ViewGroup parent, so the
        // shifted view is not cut off by parent padding. This change to the ancestors is
        // permanent.
        for (ViewParent parent = view.getParent(); parent instanceof ViewGroup; parent = parent.getParent()) {
            ((ViewGroup) parent).setClipToPadding(false);
        }
        // The 2 dp amplitude in pixels, for example 6 px at density 3.0.
        float displacementPx = 2f * view.getResources().getDisplayMetrics().density;
        // CycleInterpolator(2) swings translationX through two sine cycles within 200 ms and ends
        // at 0, so the view returns to its place.
        view.animate()
                .translationX(displacementPx)
                .setInterpolator(new CycleInterpolator(2))
                .setDuration(200)
                .start();
        Context context = view.getContext();
        // API 31 and up use VibratorManager, API 26 to 30 use the Vibrator service, and older
        // devices only shake. Each path gives a 30 ms pulse at default amplitude.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            VibratorManager vibratorManager = (VibratorManager) context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            if (vibratorManager != null) {
                vibratorManager.getDefaultVibrator().vibrate(VibrationEffect.createOneShot(30, VibrationEffect.DEFAULT_AMPLITUDE));
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Vibrator vibratorService = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibratorService != null) {
                vibratorService.vibrate(VibrationEffect.createOneShot(30, VibrationEffect.DEFAULT_AMPLITUDE));
            }
        }
    }

    private static void hideView(View view) {
        view.setVisibility(View.INVISIBLE);
    }

    private static void setGone(View view) {
        view.setVisibility(View.GONE);
    }

    /**
     * ColorStateList picks the first state set that matches, and the empty set matches any state,
     * so the focused entry must come first. Focused hints are green, all others black.
     */
    public static void applyHintColor(Context context, TextInputLayout til) {
        int[][] states = new int[][]{
                {android.R.attr.state_focused},
                {}
        };
        int[] colors = new int[]{
                ContextCompat.getColor(context, R.color.green),
                Color.BLACK
        };
        til.setDefaultHintTextColor(new ColorStateList(states, colors));
    }

    /**
     * With no window, nothing happens. Every step is wrapped so failures are ignored.
     */
    public static void applyInsetsToDialog(Dialog dialog) {
        try {
            if (dialog.getWindow() != null) {
                View decor = dialog.getWindow().getDecorView();
                // The insets listener is installed 120 ms later on the main thread, not at once.
                AppExecutors.runDelayedOnMain(() -> {
                    try {
                        ViewCompat.setOnApplyWindowInsetsListener(decor, (view, insets) -> {
                            try {
                                Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());

                                // The bottom padding is the keyboard height while the IME is
                                // visible and 0 otherwise, so the bottom system-bar inset is never
                                // applied.
                                int bottom =
                                        insets.isVisible(WindowInsetsCompat.Type.ime())
                                                ? insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
                                                : 0;

                                view.setPadding(
                                        systemBars.left,
                                        systemBars.top,
                                        systemBars.right,
                                        bottom
                                );
                            } catch (Exception ignored) {
                            }
                            // Returning CONSUMED stops the insets from reaching the decor view's
                            // children, so only this padding applies.
                            return WindowInsetsCompat.CONSUMED;
                        });
                    } catch (Exception ignored) {
                    }
                }, 120L);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Reads the whole stream as UTF-8. The stream is not closed here, so the caller keeps
     * ownership of it.
     */
    public static String readStreamToString(InputStream is) {
        try {
            // API 33 and up use readAllBytes. Older versions copy the stream in 4 KB chunks until
            // read returns -1.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                return new String(is.readAllBytes(), StandardCharsets.UTF_8);
            } else {
                ByteArrayOutputStream result = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int length;
                while ((length = is.read(buffer)) != -1) {
                    result.write(buffer, 0, length);
                }
                return result.toString(StandardCharsets.UTF_8.name());
            }
        } catch (Throwable throwable) {
            // Any failure, including a checked IOException, propagates unchanged and undeclared.
            // The throw keyword only tells the compiler this path ends.
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At the call site T is inferred as RuntimeException. The cast is erased at runtime, so
        // the original throwable is thrown as it is, and the method never returns.
        throw (T) thrown;
    }

    /**
     * Runs on a background thread, and any failure while logging is ignored.
     */
    public static void logException(Context context, String eventName, Exception exception) {
        AppExecutors.runInBackground(() -> {
            try {
                // The message is used if present. Otherwise the full stack trace is used, and
                // either is trimmed to 90 characters before being sent as the
                // "X_ExceptionStackTrace" parameter of the named event.
                String stackTrace = exception.getMessage();
                if (stackTrace == null) {
                    stackTrace = Throwables.getStackTraceAsString(exception);
                }
                if (stackTrace.length() > 90) {
                    stackTrace = stackTrace.substring(0, 90);
                }
                Bundle bundle = new Bundle();
                bundle.putString("X_ExceptionStackTrace", stackTrace);
                FirebaseAnalytics.getInstance(context).logEvent(eventName, bundle);
            } catch (Exception ignored) {
            }
        });
    }

    public static boolean validateCoordinates(AppCompatActivity context, EditText editText, TextInputLayout til, boolean allowSingleLine, int errorResId) {
        // Setting the plain string clears all spans, including highlights from an earlier check,
        // before new ones are added.
        editText.setText(editText.getText().toString());
        Spannable spannable = editText.getText();
        String text = spannable.toString().trim();
        String[] lines = text.split("\n", -1);
        // When the flag is true, input with fewer than two lines is rejected with the caller's
        // message, and the field styling is left unchanged.
        if (allowSingleLine && lines.length < 2) {
            ToastWrapper.showShortRes(context, errorResId);
            return false;
        }
        boolean invalid = false;
        // Spans are set on the untrimmed text, so counting starts where the trimmed text begins.
        int charIndex = spannable.toString().indexOf(text);
        int backgroundColor = ContextCompat.getColor(context, R.color.error_hightlight);
        int invalidResId = R.string.fix_invalid_values;
        for (String line : lines) {
            // split drops trailing empty strings, so "10," gives one part and fails, as do "" and
            // "1,2,3". A wrong part count switches the toast to the blank-line message, and later
            // lines never switch it back.
            String[] parts = line.split(",");
            boolean lineError = false;
            if (parts.length != 2) {
                lineError = true;
                invalidResId = R.string.blank_line_validation;
            } else {
                String lat = parts[0].trim();
                String lng = parts[1].trim();
                // Latitude and longitude are each checked against the shared NUMBER_PATTERN after
                // trimming.
                if (!MapUtils.NUMBER_PATTERN.matcher(lat).matches() ||
                        !MapUtils.NUMBER_PATTERN.matcher(lng).matches()) {
                    lineError = true;
                }
            }
            if (lineError) {
                invalid = true;
                spannable.setSpan(new BackgroundColorSpan(backgroundColor), charIndex, charIndex + line.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // The +1 skips the newline that split removed.
            charIndex += line.length() + 1;
        }
        if (invalid) {
            ToastWrapper.showShortRes(context, invalidResId);
        }
        // Called on both outcomes, so a failed check also shakes and vibrates the layout.
        setValidState(context, til, !invalid);
        return !invalid;
    }

    /**
     * The activity is used only as a Context for color lookups. A missing color state list leaves
     * the old box stroke in place.
     */
    public static void setValidState(AppCompatActivity context, TextInputLayout til, boolean valid) {
        if (valid) {
            til.setDefaultHintTextColor(ColorStateList.valueOf(Color.BLACK));
            ColorStateList stroke = ContextCompat.getColorStateList(context, R.color.til_box_stroke_selector);
            if (stroke != null) {
                til.setBoxStrokeColorStateList(stroke);
            }
        } else {
            til.setDefaultHintTextColor(ColorStateList.valueOf(Color.RED));
            ColorStateList red = ContextCompat.getColorStateList(context, R.color.til_box_stroke_red);
            if (red != null) {
                til.setBoxStrokeColorStateList(red);
            }
            shakeAndVibrate(til);
        }
    }

    /**
     * Acts only while the view is expanded. It clears the query without submitting it, then
     * collapses the view.
     */
    public static void clearSearch(SearchView searchView) {
        try {
            if (searchView != null && !searchView.isIconified()) {
                searchView.setQuery("", false);
                searchView.setIconified(true);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The blocker is appended as the last child and is never removed here. Its listener returns
     * true, so touches that land on it are consumed.
     */
    public static void addTouchBlocker(Activity activity, ViewGroup parent) {
        View blocker = new View(activity);
        blocker.setBackgroundColor(Color.TRANSPARENT);
        blocker.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        parent.addView(blocker);
        blocker.setOnTouchListener((v, event) -> true);
    }

    /**
     * Disables the view and its whole subtree depth-first, greying text and image tints to
     * 0xFFBEBEBE. A view that is both an ImageView and a TextView subclass gets both changes.
     */
    public static void disableRecursively(View view) {
        view.setEnabled(false);
        if (view.getId() == R.id.btn_pause_rounded) {
            view.setBackgroundResource(R.drawable.selector_button_disabled);
        }
        if (view instanceof ImageView) {
            ((ImageView) view).setImageTintList(ColorStateList.valueOf(0xFFBEBEBE));
        }
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(0xFFBEBEBE);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                disableRecursively(group.getChildAt(i));
            }
        }
    }

    /**
     * Restores fixed colors, white image tint and black text, not whatever the views had before
     * they were disabled.
     */
    public static void enableRecursively(View view) {
        view.setEnabled(true);
        if (view.getId() == R.id.btn_pause_rounded) {
            view.setBackgroundResource(R.drawable.selector_button_white_transparent);
        }
        if (view instanceof ImageView) {
            ((ImageView) view).setImageTintList(ColorStateList.valueOf(0xFFFFFFFF));
        }
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(0xFF000000);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                enableRecursively(group.getChildAt(i));
            }
        }
    }

    /**
     * Example: an Integer 42 under key "n" becomes "n": "java.lang.Integer%A%42". An exception,
     * such as from a null value, ends the loop, and entries already added are still returned.
     */
    public static String prefsToJson(SharedPreferences sharedPref) {
        Map<String, ?> prefsMap = sharedPref.getAll();
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, ?> entry : prefsMap.entrySet()) {
                json.put(entry.getKey(), entry.getValue().getClass().getCanonicalName() + "%A%" + entry.getValue());
            }
        } catch (Exception ignored) {
        }
        return json.toString();
    }

    public static SpannableString formatLatLng(String keyword, double lat, double lng) {
        SpannableString latText;
        SpannableString lngText;
        SpannableString result;
        // Only these two keywords add styling. Example: ("latitude", 1.5, 2.0) gives "1.5 | 2.0"
        // with "1.5" bold and black. Any other keyword gives plain text.
        if (keyword.equals("latitude") || keyword.equals("longitude")) {
            if (keyword.equals("latitude")) {
                latText = new SpannableString(String.valueOf(lat));
                latText.setSpan(new StyleSpan(Typeface.BOLD), 0, latText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                latText.setSpan(new ForegroundColorSpan(Color.BLACK), 0, latText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            } else {
                latText = new SpannableString(String.valueOf(lat));
            }
            if (keyword.equals("longitude")) {
                lngText = new SpannableString(String.valueOf(lng));
                lngText.setSpan(new StyleSpan(Typeface.BOLD), 0, lngText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                lngText.setSpan(new ForegroundColorSpan(Color.BLACK), 0, lngText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                // Both SpannableString(CharSequence) and TextUtils.concat copy spans from Spanned
                // input, so the styling survives.
                result = new SpannableString(TextUtils.concat(latText, " | ", lngText));
            } else {
                result = new SpannableString(TextUtils.concat(latText, " | ", String.valueOf(lng)));
            }
        } else {
            result = new SpannableString(lat + " | " + lng);
        }
        return result;
    }

    public static int dpToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds positive values to the nearest pixel: 10 dp at density 2.625 gives
        // 26.25 + 0.5, which becomes 26.
        return (int)(dp * density + 0.5f);
    }

    public static BitmapDescriptor createMarkerIcon(Context context, int drawableRes) {
        int size = context.getResources().getDimensionPixelSize(R.dimen._35sdp);
        Bitmap original = BitmapCache.getBitmap(context, drawableRes);
        // Scales to a square of the dimension's pixel size, ignoring aspect ratio, with filtering
        // off.
        Bitmap resized = Bitmap.createScaledBitmap(original, size, size, false);
        return BitmapDescriptorFactory.fromBitmap(resized);
    }

    public interface TextCallback {
        /**
         * Called on the main thread, with null when the asset could not be read or parsed.
         */
        void onTextLoaded(Spanned text);
    }

}
