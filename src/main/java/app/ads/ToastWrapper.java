/*
 * Wraps a Toast so that showing it normally cancels the wrapped toast shown before it, so wrapped
 * toasts don't pile up. The last shown wrapper is kept in a static weak reference; once it is
 * collected, nothing is cancelled.
 */
package app.ads;

import android.content.Context;
import android.widget.Toast;

import androidx.annotation.StringRes;

import java.lang.ref.WeakReference;

public class ToastWrapper {
    /**
     * Volatile so a wrapper stored on one thread is seen by a later show on another.
     */
    private static volatile WeakReference currentRef;
    private Toast toast;

    private ToastWrapper(Toast toast) {
        if (toast == null) {
            throw new NullPointerException("Boast.Boast(Toast) requires a non-null parameter.");
        }

        this.toast = toast;
    }

    private static void cancelCurrent() {
        ToastWrapper current = getCurrent();

        if (current != null) {
            current.cancelToast();
        }
    }

    private void cancelToast() {
        toast.cancel();
    }

    private static ToastWrapper getCurrent() {
        if (currentRef == null)
            return null;
        return (ToastWrapper) currentRef.get();
    }

    public static ToastWrapper makeToastRes(Context context, @StringRes int message, int duration) {
        return new ToastWrapper(Toast.makeText(context, message, duration));
    }

    public static ToastWrapper makeToast(Context context, CharSequence message, int duration) {
        return new ToastWrapper(Toast.makeText(context, message, duration));
    }

    private static void setCurrent(ToastWrapper wrapper) {
        currentRef = new WeakReference(wrapper);
    }

    public static void showShortRes(Context context, @StringRes int message) {
        makeToastRes(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showShort(Context context, CharSequence message) {
        makeToast(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, CharSequence message, int duration) {
        makeToast(context, message, duration).show();
    }

    public void show() {
        showReplacing(true);
    }

    /**
     * Passing false leaves the previous toast showing but still makes this one current, so a later
     * show cancels this one, not the previous.
     */
    public void showReplacing(boolean cancelCurrent) {
        if (cancelCurrent) {
            cancelCurrent();
        }

        setCurrent(this);
        toast.show();
    }
}
