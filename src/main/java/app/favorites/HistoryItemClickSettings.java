/*
 * Persists one int, the history-item click setting, in a private SharedPreferences file named
 * after the package name plus HistoryItemClickSettings. The file is opened lazily on first use and
 * cached in a static field.
 */
package app.favorites;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class HistoryItemClickSettings {

    /**
     * Public and not final, so reassigning it redirects later reads and writes to a different
     * entry.
     */
    public static String key = "value";

    private static SharedPreferences prefs;

    private static void ensurePrefs(Context context) {
        // The file is opened only once. The first context's package name decides which file is
        // used, and later contexts are not consulted.
        if (prefs == null) {
            String packageName = context.getPackageName();
            String spName = packageName + "HistoryItemClickSettings";
            prefs = context.getSharedPreferences(spName, Context.MODE_PRIVATE);
        }
    }

    public static void setHistoryItemClick(final Context context, final int historyItemClick) {
        ensurePrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, historyItemClick);
        editor.apply();
    }

    public static int getHistoryItemClick(final Context context) {
        ensurePrefs(context);
        // Returns 0 when nothing has been saved yet.
        int value = prefs.getInt(key, 0);
        return value;
    }

}
