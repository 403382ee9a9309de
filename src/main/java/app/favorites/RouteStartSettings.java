/*
 * Persists one int, the route start setting, in a private SharedPreferences file named after the
 * package name plus RouteStartSettings. The file is opened lazily on first use.
 */
package app.favorites;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class RouteStartSettings {

    /**
     * Public and not final, so assigning it sends later reads and writes to a different entry.
     */
    public static String key = "value";

    private static SharedPreferences prefs;

    private static void ensurePrefs(Context context) {
        // The first context's package name fixes the file; after that the cached instance is
        // reused.
        if (prefs == null) {
            String packageName = context.getPackageName();
            String spName = packageName + "RouteStartSettings";
            prefs = context.getSharedPreferences(spName, Context.MODE_PRIVATE);
        }
    }

    public static void setRouteStart(final Context context, final int routeStart) {
        ensurePrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, routeStart);
        editor.apply();
    }

    public static int getRouteStart(final Context context) {
        ensurePrefs(context);
        // Returns 0 when never set.
        int value = prefs.getInt(key, 0);
        return value;
    }

}
