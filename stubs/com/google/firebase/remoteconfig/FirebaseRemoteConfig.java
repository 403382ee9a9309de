// Stand-in for Firebase Remote Config (Google's servers are not here): it serves the in-app defaults.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

/**
 * Remote Config as it behaves with no server values: the getters return the defaults that the app
 * set, or the static defaults (0, false, "") for unknown keys. Fetching finds nothing new and
 * completes at once; real-time listeners are kept but never called.
 */
public class FirebaseRemoteConfig {

    private static final long DEFAULT_VALUE_FOR_LONG = 0L;
    private static final String DEFAULT_VALUE_FOR_STRING = "";
    private static final boolean DEFAULT_VALUE_FOR_BOOLEAN = false;

    private static final Pattern TRUE_REGEX = Pattern.compile("^(1|true|t|yes|y|on)$", Pattern.CASE_INSENSITIVE);
    private static final Pattern FALSE_REGEX = Pattern.compile("^(0|false|f|no|n|off|)$", Pattern.CASE_INSENSITIVE);

    private static FirebaseRemoteConfig instance;

    private final Map<String, String> defaults = new HashMap<>();
    private final List<ConfigUpdateListener> updateListeners = new CopyOnWriteArrayList<>();

    private FirebaseRemoteConfig() {
    }

    /** Throws IllegalStateException, as Firebase does, when the default FirebaseApp is not initialized. */
    public static synchronized FirebaseRemoteConfig getInstance() {
        FirebaseApp.getInstance();
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        // The settings are ignored; no fetch ever happens for them to govern.
        return Tasks.forResult(null);
    }

    /** Replaces the defaults; values are kept as their string form, as Firebase stores them. */
    public Task<Void> setDefaultsAsync(Map<String, Object> defaultsMap) {
        synchronized (defaults) {
            defaults.clear();
            for (Map.Entry<String, Object> entry : defaultsMap.entrySet()) {
                Object value = entry.getValue();
                defaults.put(entry.getKey(), value instanceof byte[] ? new String((byte[]) value) : String.valueOf(value));
            }
        }
        return Tasks.forResult(null);
    }

    /** Keeps the listener; with no server, no update or error is ever reported to it. */
    public ConfigUpdateListenerRegistration addOnConfigUpdateListener(ConfigUpdateListener listener) {
        updateListeners.add(listener);
        return () -> updateListeners.remove(listener);
    }

    /** No fetched values exist, so nothing is activated: completes at once with false. */
    public Task<Boolean> activate() {
        return Tasks.forResult(false);
    }

    /** No server answers, so nothing new is fetched or activated: completes at once with false. */
    public Task<Boolean> fetchAndActivate() {
        return Tasks.forResult(false);
    }

    public String getString(String key) {
        String value = getDefault(key);
        return value != null ? value : DEFAULT_VALUE_FOR_STRING;
    }

    /** Throws IllegalArgumentException, as Firebase does, when the value is not a number. */
    public long getLong(String key) {
        String value = getDefault(key);
        if (value == null) {
            return DEFAULT_VALUE_FOR_LONG;
        }
        try {
            return Long.valueOf(value.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("[Value: " + value + "] cannot be converted to a long.", e);
        }
    }

    /** Throws IllegalArgumentException, as Firebase does, when the value is not a boolean. */
    public boolean getBoolean(String key) {
        String value = getDefault(key);
        if (value == null) {
            return DEFAULT_VALUE_FOR_BOOLEAN;
        }
        String trimmed = value.trim();
        if (TRUE_REGEX.matcher(trimmed).matches()) {
            return true;
        }
        if (FALSE_REGEX.matcher(trimmed).matches()) {
            return false;
        }
        throw new IllegalArgumentException("[Value: " + value + "] cannot be interpreted as a boolean.");
    }

    private String getDefault(String key) {
        synchronized (defaults) {
            return defaults.get(key);
        }
    }
}
