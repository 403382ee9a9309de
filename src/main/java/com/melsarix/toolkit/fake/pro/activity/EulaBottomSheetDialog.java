/*
 * Shows the dialog_eula layout in a bottom sheet that covers most of the host activity's screen.
 * The constructor inflates and sets the content. setUpOnShowListener has to be called before the
 * dialog is shown for the sheet to open fully expanded and locked in place. onStart resizes the
 * window on every start.
 */
package com.melsarix.toolkit.fake.pro.activity;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.melsarix.toolkit.pulse.fake.gps.pro.R;

public class EulaBottomSheetDialog extends BottomSheetDialog {

    private final AppCompatActivity activity;

    public EulaBottomSheetDialog(AppCompatActivity activity) {
        super(activity, R.style.BottomSheetDialog);
        this.activity = activity;
        android.view.View view = activity.getLayoutInflater().inflate(R.layout.dialog_eula, null);
        setContentView(view);
    }

    /**
     * Looks up the Material design_bottom_sheet frame in the shown dialog and leaves it alone if
     * it is missing. Otherwise it expands the sheet and turns off dragging, so the user cannot
     * drag it down to collapse or hide it.
     */
    private static void applyExpandedState(DialogInterface dialog) {
        BottomSheetDialog bsd = (BottomSheetDialog) dialog;
        FrameLayout bottomSheet = bsd.findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            BottomSheetBehavior<?> behavior = BottomSheetBehavior.from(bottomSheet);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            behavior.setDraggable(false);
        }
    }

    public void setUpOnShowListener() {
        setOnShowListener(dialog -> applyExpandedState(dialog));
    }

    @Override
    public void onStart() {
        super.onStart();
        DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
        if (getWindow() != null) {
            // Sizes are taken from the activity's display metrics and truncated to whole pixels: a
            // 1080 by 2400 screen gives 1036 by 2064. The transparent background means only the
            // content's own background is drawn.
            int width = (int) (displayMetrics.widthPixels * 0.96);
            int height = (int) (displayMetrics.heightPixels * 0.86);
            getWindow().setLayout(width, height);
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }
}
