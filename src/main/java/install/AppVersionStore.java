/*
 * Remembers, per key, the app version code at which a one-time action was done, in private shared
 * preferences, so wasHandled turns false again once the installed version code changes.
 */
package install;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

public abstract class AppVersionStore {

    private static SharedPreferences getPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("app_inst_st", Context.MODE_PRIVATE);
    }

    public static int getVersionCode(Context context) {
        try {
            PackageInfo packageInfo = getPackageInfo(context);
            if (packageInfo == null) {
                return -1;
            }
            // From API 28 the long version code is read and cast to int; a missing package or any
            // exception gives -1.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return (int) packageInfo.getLongVersionCode();
            } else {
                return packageInfo.versionCode;
            }
        } catch (Exception e) {
            return -1;
        }
    }

    public static boolean wasHandled(Context context, String key) {
        try {
            SharedPreferences prefs = getPrefs(context);
            int currentVersion = getVersionCode(context);
            return prefs.getInt("lst_hndl_vr" + key, -1) == currentVersion;
        } catch (Exception e) {
            return false;
        }
    }

    public static void markHandled(Context context, String key) {
        try {
            SharedPreferences prefs = getPrefs(context);
            int currentVersion = getVersionCode(context);
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so a wasHandled call right after already sees the new value.
            prefs.edit().putInt("lst_hndl_vr" + key, currentVersion).apply();
        } catch (Exception ignored) {
        }
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            return packageManager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException exception) {
            // Returning null lets getVersionCode report -1 instead of throwing.
            return null;
        }
    }
}
