/*
 * Keeps the app's settings in one private SharedPreferences file behind static getters and
 * setters, so callers anywhere read and write the same values without holding an instance. The
 * constructor opens the file into a static field that every accessor shares. Values are stored as
 * ints, booleans or strings. Coordinates are kept as decimal text and parsed back with
 * Double.parseDouble when read as a LatLng or Location. Some setters use commit, which writes
 * synchronously, and others use apply, which writes in the background; a read right after either
 * sees the new value in memory. The class also keeps a prompt-cadence counter, builds a URL from
 * Base64 pieces and creates a password-based Cipher.
 */
package app.alarm;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.SystemClock;

import com.google.android.gms.maps.model.LatLng;
import com.melsarix.toolkit.fake.pro.DotsView;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import app.ads.AdManager;
import app.db.DatabaseHelper;
import app.dialog.AdExitDialog;
import app.favorites.MapLocationFragment;
import app.route.RouteDatabase;
import app.ui.ViewUtils;

/**
 * Static settings accessors over one preferences file. Every static method reads the shared prefs
 * field, so an AppSettings must be constructed once before any getter or setter is called; until
 * then they throw NullPointerException.
 */
public class AppSettings {

    public static String storedValue;

    /**
     * Preference keys for the entries this class reads and writes. Saved data is found only under
     * these exact strings, so renaming one loses whatever was stored under the old key.
     */
    public static String joyStickSize = "JOY_STICK_SIZE";
    public static String active = "ACTIVE";
    public static String latitude = "LATITUDE";
    public static String longitude = "LONGITUDE";
    public static String infoWindowVisible = "INFO_WINDOW_VISIBLE";
    public static String enableHistory = "ENABLE_HISTORY";
    public static String sortOrder = "SORT_ORDER";
    public static String sortOrderColumn = "SORT_ORDER_COLUMN";
    public static String historyCount = "HISTORY_COUNT";
    public static String batchCoordinates = "BATCH_COORDINATES";
    public static String multiPointRouteCoordinates = "MULTI_POINT_ROUTE_COORDINATES";

    /**
     * Set once by the first constructor call and kept for the life of the process; later
     * constructions reuse it.
     */
    private static SharedPreferences prefs;

    /**
     * Only the first construction opens the file, so the Context passed to any later construction
     * is ignored.
     */
    public AppSettings(Context context) {
        if (prefs == null)
            prefs = context.getSharedPreferences("com.melsarix.toolkit.muslim.daily.truth.settings", Context.MODE_PRIVATE);
    }


    /**
     * Falls back to the value SettingsPrefs holds until setAccuracy saves one here; getAltitude
     * follows the same pattern with setAltitude.
     */
    public static int getAccuracy() {
        return prefs.getInt("scodlo2qxx", SettingsPrefs.getAccuracy());
    }

    public static int getAltitude() {
        return prefs.getInt("scodlo12qxx", SettingsPrefs.getAltitude());
    }

    /**
     * The default argument is evaluated even when the key exists, so a non-numeric LATITUDE entry
     * throws NumberFormatException here through getLocation; getLongitudeText behaves the same
     * way.
     */
    public static String getLatitudeText() {
        return prefs.getString("scodla", String.valueOf(getLocation().getLatitude()));
    }

    public static String getLongitudeText() {
        return prefs.getString("scodlo", String.valueOf(getLocation().getLongitude()));
    }

    /**
     * Returns an SQL fragment with a leading space. When nothing is saved, it sorts by _timestamp,
     * newest first.
     */
    public static String getSortOrder() {
        return prefs.getString(sortOrder, " ORDER BY _timestamp DESC");
    }

    public static String getSortOrderColumn() {
        return prefs.getString(sortOrderColumn, "_timestamp");
    }

    public static boolean isActive() {
        return prefs.getBoolean(active, false);
    }

    public static boolean isEulaAccepted() {
        return prefs.getBoolean("eula_d", false);
    }

    public static boolean isFlyMode() {
        return prefs.getBoolean("jsv2_809", false);
    }

    public static boolean isHistoryEnabled() {
        // History defaults to on, and so does the info window below, when nothing has been saved.
        return prefs.getBoolean(enableHistory, true);
    }

    public static boolean isInfoWindowVisible() {
        return prefs.getBoolean(infoWindowVisible, true);
    }

    /**
     * Delegates to ViewUtils.putTypedValue with the shared prefs and the name/value pair; the
     * ClassNotFoundException in the signature comes from that call.
     */
    public static void setSharedValue(String name, String object) throws ClassNotFoundException {
        ViewUtils.putTypedValue(prefs, name, object);
    }

    /**
     * getHistoryLimit reads this value back as one less than what is stored.
     */
    public static void setHistoryCount(int count) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(historyCount, count);
        editor.commit();
    }

    /**
     * Stores the coordinates as String.valueOf text, for example 40.7 becomes "40.7", which
     * getLatLng and getLocation parse back.
     */
    public static void setLocation(double lat, double lng) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(latitude, String.valueOf(lat));
        editor.putString(longitude, String.valueOf(lng));
        editor.apply();
    }

    public static void setActive(boolean active) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(AppSettings.active, active);
        editor.apply();
    }

    public static void setHistoryEnabled(boolean enabled) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(enableHistory, enabled);
        editor.apply();
    }

    public static void setInfoWindowVisible(boolean enabled) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(infoWindowVisible, enabled);
        editor.apply();
    }

    public static void setFlyMode(boolean enabled) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("jsv2_809", enabled);
        editor.apply();
    }

    /**
     * Clamps the size to the range 220 to 400 before saving: 100 is saved as 220, 500 as 400, and
     * 300 is kept as it is.
     */
    public static void setJoyStickSize(int joyStickSize) {
        if (joyStickSize < 220) {
            joyStickSize = 220;
        } else if (joyStickSize > 400) {
            joyStickSize = 400;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(AppSettings.joyStickSize, joyStickSize);
        editor.commit();
    }

    /**
     * The interval value and the interval unit are separate int keys, and each reads back as 0
     * when unset.
     */
    public static void setIntervalValue(int intervalValue) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("jsv8-2yjp10", intervalValue);
        editor.commit();
    }

    public static void setIntervalUnit(int intervalUnit) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("jsv8-2jp10", intervalUnit);
        editor.commit();
    }

    /**
     * The multi-point route speed and unit use their own keys, apart from the single-route speed
     * and unit below, so the two routes keep independent settings.
     */
    public static void setMultiPointRouteSpeed(int speed) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("jsv8-21x", speed);
        editor.commit();
    }

    public static void setMultiPointRouteSpeedUnit(int speedUnit) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("jsv8-210x", speedUnit);
        editor.commit();
    }

    public static void setRouteSpeed(int speed) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("jsv8-21", speed);
        editor.commit();
    }

    public static void setRouteSpeedUnit(int speedUnit) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("jsv8-210", speedUnit);
        editor.commit();
    }


    public static void setAccuracy(int accuracy) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("scodlo2qxx", accuracy);
        editor.commit();
    }

    /**
     * Returns null when the key has never been set, so callers must handle a missing value.
     */
    public static String getBatchCoordinates() {
        return prefs.getString(AppSettings.batchCoordinates, null);
    }

    public static void setAltitude(int altitude) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("scodlo12qxx", altitude);
        editor.commit();
    }

    public static int getJoystickSpeed() {
        return prefs.getInt("js", 50);
    }

    public static void setLatitudeText(String latitude) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("scodla", latitude);
        editor.commit();
    }


    public static int getJoystickMode() {
        return prefs.getInt("jsv", 1);
    }

    public static void setLongitudeText(String longitude) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("scodlo", longitude);
        editor.commit();
    }

    public static String getMultiPointRouteCoordinates() {
        return prefs.getString(AppSettings.multiPointRouteCoordinates, null);
    }

    /**
     * Makes two separate edits, each committed on its own, so the fragment reaches disk before the
     * column. The defaults form a matching pair: " ORDER BY _timestamp DESC" with "_timestamp".
     */
    public static void setSortOrderAndColumn(String sortOrder, String sortOrderColumn) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(AppSettings.sortOrder, sortOrder);
        editor.commit();
        editor = prefs.edit();
        editor.putString(AppSettings.sortOrderColumn, sortOrderColumn);
        editor.commit();
    }

    public static String getDefaultStartPlace() {
        return prefs.getString("jsv221", "Wards Island Park");
    }

    /**
     * Показывать ли промпт сейчас.
     * Счётчик "dbf_v2" увеличивается при каждом допустимом вызове;
     * показ происходит, когда он доходит до 0, после чего -101 отключает дальнейшие показы.
     */
    public static boolean shouldShowPromptCycle(Context context) {
        // The time gate runs first; when it fails, the counter is neither read nor changed.
        if (!AdManager.AppPromptCadence.isEligibleByTime(context)) {
            return false;
        }

        // When nothing is stored, the counter starts at -3. A stored value of 9 wraps to 0 on the
        // next eligible call, and that call shows the prompt.
        int count = prefs.getInt("dbf_v2", -3);

        if (count == -101) {
            return false;
        }

        // Example: starting from -3, eligible calls store -2, then -1, then 0. The third call
        // returns true.
        if (count == 9) {
            count = 0;
        } else {
            count += 1;
        }


        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("dbf_v2", count);
        editor.apply();

        // The same editor is reused. A show first writes 0 and then -101 under the same key, so
        // -101 is what stays, and the early return above blocks every later call.
        boolean shouldShow = (count == 0);
        if (shouldShow) {
            editor.putInt("dbf_v2", -101); // больше не показывать никогда
            editor.apply();
        }
        return shouldShow;
    }

    public static String getDefaultEndPlace() {
        return prefs.getString("jsv22", "Park Avenue New York");
    }

    /**
     * Route speed defaults to 60 and its unit defaults to 0.
     */
    public static int getRouteSpeed() {
        return prefs.getInt("jsv8-21", 60);
    }

    public static int getRouteSpeedUnit() {
        return prefs.getInt("jsv8-210", 0);
    }

    public static void setBatchCoordinates(String batchCoordinates) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(AppSettings.batchCoordinates, batchCoordinates);
        editor.commit();
    }

    public static void setJoystickSpeed(int speed) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("js", speed);
        editor.commit();

    }

    public static void setJoystickMode(int mode) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("jsv", mode);
        editor.commit();

    }

    public static void setMultiPointRouteCoordinates(String multiPointRouteCoordinates) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(AppSettings.multiPointRouteCoordinates, multiPointRouteCoordinates);
        editor.commit();
    }

    public static void setDefaultStartPlace(String place) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("jsv221", place);
        editor.commit();

    }

    public static void setDefaultEndPlace(String place) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("jsv22", place);
        editor.commit();

    }

    /**
     * Serialises the whole preferences file through ViewUtils.prefsToJson, not a single entry.
     */
    public static String getSharedValue() {
        return ViewUtils.prefsToJson(prefs);
    }

    public static void acceptEula() {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putBoolean("eula_d", true);
        prefsEditor.apply();
    }


    /**
     * With the default of 40 this returns 39, and a stored 0 gives -1.
     */
    public static int getHistoryLimit() {
        return prefs.getInt(historyCount, 40) - 1;
    }

    /**
     * The default of 225 lies inside the 220 to 400 range that setJoyStickSize enforces.
     */
    public static int getJoyStickSize() {
        return prefs.getInt(joyStickSize, 225);
    }


    /**
     * Missing keys default to "0", which gives the point (0, 0). A non-numeric stored string
     * throws NumberFormatException.
     */
    public static LatLng getLatLng() {
        double mLatitudeText = Double.parseDouble(AppSettings.prefs.getString(AppSettings.latitude, "0"));
        double mLongitudeText = Double.parseDouble(AppSettings.prefs.getString(AppSettings.longitude, "0"));

        return new LatLng(mLatitudeText, mLongitudeText);
    }

    /**
     * Builds a new Location with an empty provider name. Its wall-clock time and elapsed-realtime
     * fields are set to the moment of the call, not to when the coordinates were saved.
     */
    public static Location getLocation() {
        double mLatitudeText = Double.parseDouble(AppSettings.prefs.getString(AppSettings.latitude, "0"));
        double mLongitudeText = Double.parseDouble(AppSettings.prefs.getString(AppSettings.longitude, "0"));
        Location location = new Location("");
        location.setLatitude(mLatitudeText);
        location.setLongitude(mLongitudeText);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }


    public static int getIntervalValue() {
        return prefs.getInt("jsv8-2yjp10", 0);
    }

    public static int getIntervalUnit() {
        return prefs.getInt("jsv8-2jp10", 0);
    }

    public static int getMultiPointRouteSpeed() {
        return prefs.getInt("jsv8-21x", 60);
    }

    public static int getMultiPointRouteSpeedUnit() {
        return prefs.getInt("jsv8-210x", 0);
    }

    /**
     * The two static fields are joined before decoding, so they form one Base64 text. The
     * coordinates are inserted as plain text between the decoded prefix and suffix. Flag 0 is
     * Base64.DEFAULT.
     */
    public static String buildUrl(String coords) {
        return new String(android.util.Base64.decode(MapLocationFragment.encodedUrlPart + AdExitDialog.encodedValue, 0)) + coords +
                new String(android.util.Base64.decode(MapUtils.formatParamBlob, 0));
    }

    /**
     * Builds a password-based cipher. The password characters come from DotsView.getAnimationRes,
     * the algorithm name from DatabaseHelper.mask is used for both the key factory and the Cipher,
     * and RouteDatabase.keyBytes is the salt, with an iteration count of 1. Passing true gives an
     * encrypting cipher and false a decrypting one; data only round-trips when both are built from
     * the same inputs. A null argument throws NullPointerException on unboxing.
     */
    public static Cipher createCipher(Boolean encryptMode) throws InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {

        PBEKeySpec pbeSpec = new PBEKeySpec(DotsView.getAnimationRes());

        SecretKeyFactory factory = SecretKeyFactory.getInstance(DatabaseHelper.mask);
        SecretKey pbeKey = factory.generateSecret(pbeSpec);

        PBEParameterSpec pbeParamSpec =
                new PBEParameterSpec(RouteDatabase.keyBytes, 1);

        Cipher ciphers = Cipher.getInstance(DatabaseHelper.mask);

        if (encryptMode) {
            ciphers.init(Cipher.ENCRYPT_MODE, pbeKey, pbeParamSpec);
        } else {
            ciphers.init(Cipher.DECRYPT_MODE, pbeKey, pbeParamSpec);
        }

        return ciphers;
    }

}
