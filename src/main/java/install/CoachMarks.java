/*
 * Shows a one-time spotlight over a chosen view. showOnce checks and records the handled mark on a
 * background thread, then after 100 ms on the main thread attaches a full-screen overlay to the
 * activity's decor view. The overlay dims everything except the target, outlines it with a rounded
 * stroke, and removes itself on a tap or a released back key before calling its dismiss listener.
 * The mark is saved before the overlay is shown, so a failed attempt is not retried until the
 * version code changes.
 */
package install;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import app.ads.AppExecutors;

public abstract class CoachMarks {

    public static void showOnce(AppCompatActivity activity, View targetView) {
        AppExecutors.runInBackground(() -> showIfNotShown(activity, targetView));
    }

    private static void noOp() {
    }

    private static void showCoachMark(AppCompatActivity activity, View targetView) {
        try {
            attachOverlay(activity, targetView, CoachMarks::noOp);
        } catch (Exception ignored) {
        }
    }

    private static void showIfNotShown(AppCompatActivity activity, View targetView) {
        try {
            if (AppVersionStore.wasHandled(activity, "kspd")) {
                return;
            }
            AppVersionStore.markHandled(activity, "kspd");
            AppExecutors.runDelayedOnMain(() -> showCoachMark(activity, targetView), 100L);
        } catch (Exception ignored) {
        }
    }

    /**
     * Does nothing for a null activity or view or a decor view that is not a ViewGroup; the
     * overlay is added last with MATCH_PARENT so it covers and catches touches over the whole
     * window, and any exception is swallowed.
     */
    public static void attachOverlay(Activity activity, View targetView, DismissListener dismissListener) {
        if (activity == null || targetView == null) {
            return;
        }
        try {
            View decorView = activity.getWindow().getDecorView();
            if (!(decorView instanceof ViewGroup)) {
                return;
            }
            CoachMarkOverlay overlay = new CoachMarkOverlay(decorView, targetView, dismissListener);
            ((ViewGroup) decorView).addView(overlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } catch (Exception ignored) {
        }
    }

    public interface DismissListener {

        void onDismiss();
    }

    private static final class CoachMarkOverlay extends View {
        private final RectF targetBounds = new RectF();
        private final RectF highlightBounds = new RectF();
        private final int[] screenLocationTarget = new int[2];
        private final int[] screenLocationSelf = new int[2];
        private final Paint dimPaint = new Paint();
        private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final View targetView;
        private final DismissListener dismissListener;

        CoachMarkOverlay(View decorView, View targetView, DismissListener dismissListener) {
            super(decorView.getContext());
            this.targetView = targetView;
            this.dismissListener = dismissListener;
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            // Focus is requested so the key listener receives the back key.
            setFocusableInTouchMode(true);
            requestFocus();
            dimPaint.setColor(-1291845632);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(6.0F);
            strokePaint.setColor(Color.WHITE);
            strokePaint.setShadowLayer(20.0F, 0.0F, 0.0F, -1426063361);
            setOnClickListener(this::onOverlayClick);
            setOnKeyListener(this::onOverlayKey);
        }

        /**
         * Maps the target from screen coordinates into the overlay's own by subtracting the
         * overlay's screen position: a target at (100, 400) with the overlay at (0, 80) gets left
         * 100, top 320. Returns false while the target has no size, and onDraw then draws nothing.
         */
        private boolean updateTargetBounds() {
            int width = this.targetView.getWidth();
            int height = this.targetView.getHeight();
            if (width <= 0 || height <= 0) {
                return false;
            }
            this.targetView.getLocationOnScreen(this.screenLocationTarget);
            getLocationOnScreen(this.screenLocationSelf);
            float left = this.screenLocationTarget[0] - this.screenLocationSelf[0];
            float top = this.screenLocationTarget[1] - this.screenLocationSelf[1];
            this.targetBounds.set(left, top, left + width, top + height);
            return true;
        }

        /**
         * The overlay is removed before the listener runs, and a missing parent is tolerated so a
         * repeated dismiss does not throw.
         */
        private void dismiss() {
            ViewGroup parent = (ViewGroup) getParent();
            if (parent != null) {
                parent.removeView(this);
            }
            DismissListener dismissListener = this.dismissListener;
            if (dismissListener != null) {
                dismissListener.onDismiss();
            }
        }

        /**
         * Draws four bands around the target instead of one full rectangle, leaving the target's
         * area undimmed: full-width bands above and below, and strips left and right between its
         * top and bottom.
         */
        private void drawDimmedBackground(Canvas canvas) {
            canvas.drawRect(0.0F, 0.0F, getWidth(), this.targetBounds.top, this.dimPaint);
            canvas.drawRect(0.0F, this.targetBounds.bottom, getWidth(), getHeight(), this.dimPaint);
            canvas.drawRect(0.0F, this.targetBounds.top, this.targetBounds.left, this.targetBounds.bottom, this.dimPaint);
            canvas.drawRect(this.targetBounds.right, this.targetBounds.top, getWidth(), this.targetBounds.bottom, this.dimPaint);
        }

        private void onOverlayClick(View view) {
            dismiss();
        }

        /**
         * Only the release of the back key dismisses and is consumed; the press and every other
         * key return false.
         */
        private boolean onOverlayKey(View view, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                dismiss();
                return true;
            }
            return false;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (!updateTargetBounds()) {
                return;
            }
            drawDimmedBackground(canvas);
            // The highlight is the target grown by 10 px on each side, since the double negatives
            // subtract from left and top and add to right and bottom: a target spanning 100 to 300
            // becomes 90 to 310.
            int extra = 10;
            this.highlightBounds.set(
                    this.targetBounds.left + -extra,
                    this.targetBounds.top + -extra,
                    this.targetBounds.right - -extra,
                    this.targetBounds.bottom - -extra
            );
            canvas.drawRoundRect(this.highlightBounds, 16.0F, 16.0F, this.strokePaint);
        }
    }
}
