/*
 * Stores two joystick settings, a step length and a selected joystick index, in a private
 * SharedPreferences file named after the package name plus JoystickSettings. The file is opened
 * lazily on first use and cached in a static field.
 */
package app.favorites;

import android.content.Context;
import android.content.SharedPreferences;

import java.math.BigDecimal;
import java.math.RoundingMode;

public abstract class JoystickPreferences {

    private static SharedPreferences prefs;

    private static void ensurePrefs(Context context) {
        // Opened once only; the first context's package name picks the file, and later contexts
        // are ignored.
        if (prefs == null) {
            String packageName = context.getPackageName();
            String spName = packageName + "JoystickSettings";
            prefs = context.getSharedPreferences(spName, Context.MODE_PRIVATE);
        }
    }

    public static void setStepLength(final Context context, final double stepLength) {
        ensurePrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        // Stored as a float, so precision is lost; getStepLength rounds the value back to two
        // places.
        final float value = Double.valueOf(stepLength).floatValue();
        editor.putFloat("StepLength", value);
        // commit writes synchronously on the calling thread, unlike the apply used for the
        // joystick index.
        editor.commit();
    }

    public static double getStepLength(final Context context) {
        ensurePrefs(context);
        // The default is stored as the float 55.55f. Widened back to a double it reads about
        // 55.5499992, which HALF_UP at two places turns into 55.55.
        final double defaultValue = 55.55;
        final float floatValue = prefs.getFloat("StepLength", Double.valueOf(defaultValue).floatValue());

        try {
            final double roundedValue = BigDecimal
                    .valueOf(Double.valueOf(floatValue).doubleValue())
                    .setScale(2, RoundingMode.HALF_UP).doubleValue();

            return roundedValue;
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static void setSelectedJoystick(final Context context, final int index) {
        ensurePrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("SelectedJoystick", index);
        editor.apply();
    }

    public static int getSelectedJoystick(final Context context) {
        ensurePrefs(context);
        // Returns 0 when no joystick has been saved.
        return prefs.getInt("SelectedJoystick", 0);
    }

}
