/*
 * Static helpers around InputMethodManager. Showing the keyboard needs a focused view, while
 * hiding only needs a window token; the one-argument hideKeyboard finds that token from the
 * focused view or the decor view. Every method skips silently when the service is unavailable.
 */
package app.alarm;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Shows and hides the soft keyboard through the InputMethodManager.
 */
public final class KeyboardHelper {

    private KeyboardHelper() {
    }

    /** Focuses the view and opens the keyboard for it. */
    public static void showKeyboard(Activity activity, View view) {
        // showSoftInput acts on the view holding input focus, so focus is taken first.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /** Closes the keyboard opened for the view's window. */
    public static void hideKeyboard(Activity activity, View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Flags 0 hide the keyboard whether it was opened explicitly or implicitly.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /** Closes the keyboard of the activity's focused view, or of its window when nothing has focus. */
    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view == null) {
            // The decor view carries the window's own token, so the keyboard can be closed even
            // when no view has focus.
            view = activity.getWindow().getDecorView();
        }
        hideKeyboard(activity, view);
    }
}
