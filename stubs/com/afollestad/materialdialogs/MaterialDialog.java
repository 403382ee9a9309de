// Stand-in for material-dialogs 0.9.6.0 (its served build rests on the pre-AndroidX support library).
package com.afollestad.materialdialogs;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.internal.MDButton;

/**
 * A dialog built by {@link Builder}: a title, then content text, a custom view, a single-choice
 * list or a progress bar, and a row of neutral, negative and positive buttons. The title and the
 * content carry the ids md_title and md_content when the app's resources define them. A button
 * click runs the dialog's own handling (the single-choice callback for POSITIVE, then dismissal
 * when autoDismiss is on) until the caller sets its own listener on getActionButton.
 */
public class MaterialDialog extends AppCompatDialog implements View.OnClickListener {

    private final Builder builder;
    private final MDButton positiveButton;
    private final MDButton neutralButton;
    private final MDButton negativeButton;
    private RadioGroup choiceGroup;

    protected MaterialDialog(Builder builder) {
        super(builder.context);
        this.builder = builder;
        Context context = builder.context;

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(24), dp(20), dp(24), dp(8));

        TextView title = new TextView(context);
        title.setId(resourceId("md_title"));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setText(builder.title);
        title.setVisibility(builder.title == null ? View.GONE : View.VISIBLE);
        title.setPadding(0, 0, 0, dp(12));
        root.addView(title);

        TextView content = new TextView(context);
        content.setId(resourceId("md_content"));
        content.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        content.setText(builder.content);
        content.setVisibility(builder.content == null ? View.GONE : View.VISIBLE);

        if (builder.showProgress) {
            // As in the library's progress layouts, the bar sits beside the content text.
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            ProgressBar progress = builder.indeterminate
                    ? new ProgressBar(context)
                    : new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
            progress.setIndeterminate(builder.indeterminate);
            if (!builder.indeterminate) {
                progress.setMax(builder.progressMax);
            }
            if (builder.widgetColor != null) {
                progress.setIndeterminateTintList(builder.widgetColor);
                progress.setProgressTintList(builder.widgetColor);
            }
            row.addView(progress);
            content.setPadding(dp(16), 0, 0, 0);
            row.addView(content);
            root.addView(row);
        } else {
            root.addView(content);
        }

        if (builder.customViewRes != 0) {
            View custom = LayoutInflater.from(context).inflate(builder.customViewRes, new FrameLayout(context), false);
            if (builder.wrapInScrollView) {
                ScrollView scroll = new ScrollView(context);
                scroll.addView(custom);
                custom = scroll;
            }
            root.addView(custom);
        }

        if (builder.items != null) {
            choiceGroup = new RadioGroup(context);
            for (int i = 0; i < builder.items.length; i++) {
                RadioButton item = new RadioButton(context);
                item.setId(View.generateViewId());
                item.setText(builder.items[i]);
                item.setChecked(i == builder.selectedIndex);
                if (builder.widgetColor != null) {
                    item.setButtonTintList(builder.widgetColor);
                }
                final int which = i;
                item.setOnClickListener(v -> onItemSelected(v, which));
                choiceGroup.addView(item);
            }
            ScrollView scroll = new ScrollView(context);
            scroll.addView(choiceGroup);
            root.addView(scroll);
        }

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        buttons.setPadding(0, dp(8), 0, 0);
        // No caller gives the neutral button a text, so it stays hidden.
        neutralButton = addButton(buttons, DialogAction.NEUTRAL, null);
        negativeButton = addButton(buttons, DialogAction.NEGATIVE, builder.negativeText);
        positiveButton = addButton(buttons, DialogAction.POSITIVE, builder.positiveText);
        root.addView(buttons);

        setContentView(root);
        if (builder.backgroundColor != null) {
            GradientDrawable background = new GradientDrawable();
            background.setCornerRadius(dp(2));
            background.setColor(builder.backgroundColor);
            getWindow().setBackgroundDrawable(background);
        }
        setCancelable(builder.cancelable);
        setCanceledOnTouchOutside(builder.cancelable);
    }

    private MDButton addButton(LinearLayout row, DialogAction action, CharSequence text) {
        MDButton button = new MDButton(builder.context, null);
        button.setTag(action);
        button.setText(text);
        button.setAllCaps(true);
        button.setGravity(Gravity.CENTER);
        button.setMinWidth(dp(64));
        button.setPadding(dp(8), dp(10), dp(8), dp(10));
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setVisibility(text == null ? View.GONE : View.VISIBLE);
        Integer selector = builder.selectors[action.ordinal()];
        if (selector != null) {
            button.setBackground(ContextCompat.getDrawable(builder.context, selector));
        }
        ColorStateList color = builder.buttonColors[action.ordinal()];
        if (color != null) {
            button.setTextColor(color);
        }
        button.setOnClickListener(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMarginStart(dp(8));
        row.addView(button, params);
        return button;
    }

    /** Returns the button for the action; it exists (hidden) even when the action has no text. */
    public final MDButton getActionButton(DialogAction which) {
        switch (which) {
            case NEUTRAL:
                return neutralButton;
            case NEGATIVE:
                return negativeButton;
            default:
                return positiveButton;
        }
    }

    /** The dialog's own button handling, as the library does it. */
    @Override
    public void onClick(View v) {
        if (v.getTag() == DialogAction.POSITIVE && builder.singleChoiceCallback != null) {
            sendSingleChoiceCallback();
        }
        if (builder.autoDismiss) {
            dismiss();
        }
    }

    /**
     * With no positive button the choice is final: the dialog closes (when autoDismiss is on) and
     * the callback is told at once. Otherwise the choice is kept until the positive button.
     */
    private void onItemSelected(View itemView, int which) {
        builder.selectedIndex = which;
        if (builder.autoDismiss && builder.positiveText == null) {
            dismiss();
            sendSingleChoiceCallback();
        }
    }

    private void sendSingleChoiceCallback() {
        if (builder.singleChoiceCallback == null) {
            return;
        }
        int which = builder.selectedIndex;
        CharSequence text = which >= 0 && which < builder.items.length ? builder.items[which] : null;
        View itemView = which >= 0 && choiceGroup != null ? choiceGroup.getChildAt(which) : null;
        builder.singleChoiceCallback.onSelection(this, itemView, which, text);
    }

    private int resourceId(String name) {
        int id = builder.context.getResources().getIdentifier(name, "id", builder.context.getPackageName());
        return id != 0 ? id : View.NO_ID;
    }

    private int dp(int value) {
        return Math.round(value * builder.context.getResources().getDisplayMetrics().density);
    }

    /** Told which item of a single-choice list was chosen. */
    public interface ListCallbackSingleChoice {
        boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text);
    }

    /** Collects the dialog's parts; build() makes the dialog and show() also shows it. */
    public static class Builder {

        protected final Context context;
        protected CharSequence title;
        protected CharSequence content;
        protected CharSequence positiveText;
        protected CharSequence negativeText;
        protected final ColorStateList[] buttonColors = new ColorStateList[DialogAction.values().length];
        protected final Integer[] selectors = new Integer[DialogAction.values().length];
        protected Integer backgroundColor;
        protected ColorStateList widgetColor;
        protected boolean cancelable = true;
        protected boolean autoDismiss = true;
        protected boolean showProgress;
        protected boolean indeterminate;
        protected int progressMax;
        protected int customViewRes;
        protected boolean wrapInScrollView;
        protected CharSequence[] items;
        protected int selectedIndex = -1;
        protected ListCallbackSingleChoice singleChoiceCallback;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder title(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder title(int titleRes) {
            return title(context.getText(titleRes));
        }

        public Builder content(CharSequence content) {
            this.content = content;
            return this;
        }

        public Builder content(int contentRes) {
            return content(context.getText(contentRes));
        }

        public Builder positiveText(CharSequence message) {
            this.positiveText = message;
            return this;
        }

        public Builder positiveText(int positiveRes) {
            return positiveText(context.getText(positiveRes));
        }

        public Builder negativeText(CharSequence message) {
            this.negativeText = message;
            return this;
        }

        public Builder positiveColorRes(int colorRes) {
            buttonColors[DialogAction.POSITIVE.ordinal()] = ContextCompat.getColorStateList(context, colorRes);
            return this;
        }

        public Builder neutralColorRes(int colorRes) {
            buttonColors[DialogAction.NEUTRAL.ordinal()] = ContextCompat.getColorStateList(context, colorRes);
            return this;
        }

        public Builder negativeColorRes(int colorRes) {
            buttonColors[DialogAction.NEGATIVE.ordinal()] = ContextCompat.getColorStateList(context, colorRes);
            return this;
        }

        public Builder backgroundColorRes(int colorRes) {
            this.backgroundColor = ContextCompat.getColor(context, colorRes);
            return this;
        }

        /** Tints the progress bar and the list's radio buttons. */
        public Builder widgetColorRes(int colorRes) {
            this.widgetColor = ContextCompat.getColorStateList(context, colorRes);
            return this;
        }

        /** Sets the background drawable of one action button. */
        public Builder btnSelector(int selectorRes, DialogAction which) {
            selectors[which.ordinal()] = selectorRes;
            return this;
        }

        /** Also decides whether a touch outside the dialog cancels it. */
        public Builder cancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /** Whether the dialog's own button handling dismisses it (on by default). */
        public Builder autoDismiss(boolean dismiss) {
            this.autoDismiss = dismiss;
            return this;
        }

        /** Shows a progress bar: a spinner when indeterminate, else a bar that goes to max. */
        public Builder progress(boolean indeterminate, int max) {
            this.showProgress = true;
            this.indeterminate = indeterminate;
            this.progressMax = max;
            return this;
        }

        public Builder customView(int layoutRes, boolean wrapInScrollView) {
            this.customViewRes = layoutRes;
            this.wrapInScrollView = wrapInScrollView;
            return this;
        }

        public Builder items(int itemsRes) {
            this.items = context.getResources().getTextArray(itemsRes);
            return this;
        }

        /** Makes the list single-choice, with selectedIndex checked (-1 for none). */
        public Builder itemsCallbackSingleChoice(int selectedIndex, ListCallbackSingleChoice callback) {
            this.selectedIndex = selectedIndex;
            this.singleChoiceCallback = callback;
            return this;
        }

        public MaterialDialog build() {
            return new MaterialDialog(this);
        }

        public MaterialDialog show() {
            MaterialDialog dialog = build();
            dialog.show();
            return dialog;
        }
    }
}
