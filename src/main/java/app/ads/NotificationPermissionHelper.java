/*
 * Decides whether to ask the caller to explain the notification permission, and caps how many runs
 * can lead to that request. requestNotificationPermission bumps a counter in SharedPreferences on
 * a background thread. It then moves to the main thread to check the current grant and call the
 * callback, which only signals that a rationale is wanted.
 */
package app.ads;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

public abstract class NotificationPermissionHelper {
    public static void requestNotificationPermission(Activity activity, PermissionCallback callback) {
        AppExecutors.runInBackground(() -> checkRationaleCount(activity, callback));
    }

    private static void promptIfNeeded(Activity activity, int rationaleCount, PermissionCallback callback) {
        try {
            // The activity may have finished while the background step ran, so it is checked again
            // here on the main thread.
            if (activity == null || activity.isFinishing()) {
                return;
            }

            int check = androidx.core.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS);

            if (check == PackageManager.PERMISSION_GRANTED) {
                return;
            }

            if (rationaleCount < 3) {
                callback.onRationaleNeeded();
            }
        } catch (Exception ignored) {
        }
    }

    private static void checkRationaleCount(Activity activity, PermissionCallback callback) {
        try {
            // Below TIRAMISU (API 33) nothing happens, since POST_NOTIFICATIONS is a runtime
            // permission only from that level.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                int count;

                // Incrementing before reading makes the first run see 1. Counts 1 to 3 are posted,
                // but the rationaleCount < 3 test lets only 1 and 2 call back, so only the first
                // two runs can prompt, and only if the permission is still missing.
                RationaleStore.incrementRationaleCount(activity);
                count = RationaleStore.getRationaleCount(activity);

                if (count < 4) {
                    AppExecutors.runOnMain(() -> promptIfNeeded(activity, count, callback));
                }
            }
        } catch (Exception ignored) {
        }
    }

    public interface PermissionCallback {
        void onRationaleNeeded();
    }

    // Persists how often the notification rationale check has run
    private static abstract class RationaleStore {
        private static SharedPreferences prefs;
        public static String rationaleKey = "notification_rationale";

        public static int getRationaleCount(Context context) {
            ensurePrefs(context);
            return prefs.getInt(rationaleKey, 0);
        }

        public static void incrementRationaleCount(Context context) {
            ensurePrefs(context);
            int count = getRationaleCount(context) + 1;

            // The counter stops at 4, so reads never exceed 4 however many runs happen.
            if (count > 4) {
                return;
            }

            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(rationaleKey, count);
            editor.apply();
        }

        private static void ensurePrefs(Context context) {
            if (prefs == null) {
                prefs = context.getApplicationContext().getSharedPreferences(context.getPackageName() + ".no.r", Context.MODE_PRIVATE);
            }
        }
    }
}
