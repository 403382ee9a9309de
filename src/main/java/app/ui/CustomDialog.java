/*
 * Builds the rating prompt in code. Builder fixes the threshold, build creates the dialog, and
 * onCreate lays out a title, a five-star bar and the cancel and submit buttons. Submit rounds the
 * rating to whole stars, ignores zero, closes the prompt, and opens the store page only at or
 * above the threshold. The store page is tried through the market scheme first, then through the
 * web URL, and nothing happens if neither can open.
 */
package app.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import com.melsarix.toolkit.pulse.fake.gps.pro.R;

/**
 * The rating prompt: the user picks one to five stars. A rating at or above the threshold opens
 * the app's store page; a lower one, or "cancel", just closes the prompt.
 */
public class CustomDialog extends AppCompatDialog {
    /**
     * A piece of the hidden route URL that MapLocationFragment.buildRouteUrl prepends to its
     * suffix. The sources do not hold it, so it is empty.
     */
    public static String encodedSegment = "";

    /**
     * The store intent is started from this activity, and its package name forms the store link.
     */
    private final Activity activity;
    private final int threshold;

    private CustomDialog(Activity activity, int threshold) {
        super(activity);
        this.activity = activity;
        this.threshold = threshold;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, or the window throws an AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int padding = ViewUtils.dpToPx(activity, 16);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(padding, padding, padding, padding);

        TextView title = new TextView(activity);
        title.setText(R.string.rate_this_app);
        title.setTextSize(18);
        root.addView(title);

        RatingBar ratingBar = new RatingBar(activity);
        ratingBar.setNumStars(5);
        // Step size 1 makes the bar report whole stars, so getRating gives 0 to 5.
        ratingBar.setStepSize(1f);
        root.addView(ratingBar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout buttons = new LinearLayout(activity);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.END);

        Button cancel = new Button(activity);
        cancel.setText(R.string.cancel);
        cancel.setOnClickListener(v -> dismiss());
        buttons.addView(cancel);

        Button submit = new Button(activity);
        submit.setText(R.string.submit);
        // Math.round turns the float rating into stars, for example 4.0f into 4.
        submit.setOnClickListener(v -> onSubmit(Math.round(ratingBar.getRating())));
        buttons.addView(submit);

        root.addView(buttons, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    /**
     * No stars chosen yet keeps the prompt open.
     */
    private void onSubmit(int rating) {
        // 0 means no star was picked, so the prompt stays open and nothing happens.
        if (rating <= 0) {
            return;
        }
        // The prompt is closed before the store opens, so it is gone when the user comes back.
        dismiss();
        // With the default threshold 5, only five stars open the store; after setThreshold(3),
        // ratings 3 to 5 do. Any threshold of 1 or less lets every nonzero rating through.
        if (rating >= threshold) {
            openStorePage();
        }
    }

    private void openStorePage() {
        String packageName = activity.getPackageName();
        try {
            // The market scheme is handled by a store app. If none is installed,
            // ActivityNotFoundException leads to the web URL.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            } catch (ActivityNotFoundException ignored) {
            }
        }
    }

    public static class Builder {
        private final Activity activity;
        /**
         * Five stars are required unless setThreshold changes it.
         */
        private int threshold = 5;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        /**
         * The lowest number of stars that leads to the store page.
         */
        public Builder setThreshold(int threshold) {
            // No range check: a value above 5 means the store page never opens.
            this.threshold = threshold;
            return this;
        }

        public CustomDialog build() {
            return new CustomDialog(activity, threshold);
        }
    }
}
