package app.alarm;

import android.content.Context;
import android.content.SharedPreferences;

import app.ads.AppContextHolder;
import app.ui.ViewUtils;

/**
 * Сервис для работы с настройками приложения.
 * <p>
 * Инкапсулирует получение и запись значений в
 * {@link SharedPreferences}. Поддерживает инициализацию через
 * {@link AppContextHolder#getContext()}.
 */
public class SettingsPrefs {

    /**
     * Unlike AppSettings, every constructor call replaces this handle.
     */
    private static SharedPreferences prefs;

    public SettingsPrefs(Context context) {
        prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    // ------------------------------------------------------------------
    // SharedPreferences
    // ------------------------------------------------------------------

    public static String getSettingsSnapshot() {
        ensureInit();
        return ViewUtils.prefsToJson(prefs);
    }

    public static int getAccuracy() {
        ensureInit();
        return prefs.getInt("accuracy", 5);
    }

    public static int getAltitude() {
        ensureInit();
        return prefs.getInt("altitude", 5);
    }

    public static String getSearchHistory() {
        ensureInit();
        return prefs.getString("search_history", "");
    }

    public static String getValue(String key) {
        ensureInit();
        return prefs.getString(key, "");
    }

    /**
     * Инициализирует {@link #prefs} если они ещё не инициализированы.
     *
     * @param context любой контекст приложения
     */
    public static void init(Context context) {
        // Opens the file with the application context, so no Activity is retained.
        if (prefs == null)
            new SettingsPrefs(context.getApplicationContext());
    }

    /**
     * Сохраняет значение в SharedPreferences по ключу.
     *
     * @param name   имя ключа
     * @param object сохраняемое значение
     * @throws ClassNotFoundException из {@link ViewUtils#putTypedValue}
     */
    public static void setSharedValue(String name, String object) throws ClassNotFoundException {
        ensureInit();
        ViewUtils.putTypedValue(prefs, name, object);
    }

    /**
     * If the context lookup fails, the exception is swallowed and prefs stays null, so the
     * caller's next access to prefs throws NullPointerException.
     */
    private static void ensureInit() {
        try {
            if (prefs == null)
                init(AppContextHolder.getContext());
        } catch (Exception ignored) {
            // Контекст ещё не доступен
        }
    }

    /**
     * Устанавливает точность.
     *
     * @param accuracy значение точности
     */
    public static void setAccuracy(int accuracy) {
        ensureInit();
        var editor = prefs.edit();
        editor.putInt("accuracy", accuracy);
        editor.apply();
    }

    /**
     * Устанавливает высоту.
     *
     * @param altitude значение высоты
     */
    public static void setAltitude(int altitude) {
        ensureInit();
        var editor = prefs.edit();
        editor.putInt("altitude", altitude);
        editor.apply();
    }

    /**
     * Сохраняет строку истории поиска.
     *
     * @param search строка поиска
     */
    public static void setSearchHistory(String search) {
        ensureInit();
        var editor = prefs.edit();
        editor.putString("search_history", search);
        // Search history is written synchronously with commit; the other setters use asynchronous
        // apply.
        editor.commit();
    }

    /**
     * Сохраняет строковое значение в настройках.
     *
     * @param key   ключ
     * @param value строковое значение
     */
    public static void putValue(String key, String value) {
        ensureInit();
        var editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }
}
