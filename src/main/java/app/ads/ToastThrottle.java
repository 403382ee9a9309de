/*
 * Suppresses toasts shown too close together, timed by one shared elapsed-realtime timestamp.
 */
package app.ads;

import android.content.Context;
import android.os.SystemClock;
import android.widget.Toast;

import androidx.annotation.StringRes;

public abstract class ToastThrottle {
    private static long lastShownMillis = 0L;

    public static void showThrottled(Context context, @StringRes int strRes, int length) {
        try {
            long now = SystemClock.elapsedRealtime();
            // The gap depends on the new request's length. With the last toast at 10000 ms, a
            // request at 12500 is dropped if long (2500 < 3500) but shown if short.
            long minInterval = (length == Toast.LENGTH_LONG) ? 3500L : 2000L;

            if (now - lastShownMillis < minInterval) return;

            lastShownMillis = now;

            ToastWrapper.makeToastRes(context.getApplicationContext(), strRes, length).show();
        } catch (Exception ignored) {
        }
    }
}
