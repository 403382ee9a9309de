/*
 * Wraps Firebase Remote Config behind a lazily created singleton that registers local defaults and
 * a real-time update listener when first built. Typed getters read single keys; most call
 * ensureInitialized first, and some return a fixed value if the read throws. After a real-time
 * update is activated, the listener posts a ConfigUpdateEvent with the changed keys on EventBus,
 * while a successful refreshConfig fetch posts one with null. ConfigActivityCallbacks starts that
 * fetch when an activity is created while none exist.
 */
package app.ads;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.ConfigUpdate;
import com.google.firebase.remoteconfig.ConfigUpdateListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigException;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class RemoteConfigManager {
    /**
     * These values apply until fetched values are activated, and for any key the backend leaves
     * undefined; the Long entries are the form getLongOrDefault expects.
     */
    private static final Map defaults;

    private static RemoteConfigManager instance;

    private FirebaseRemoteConfig remoteConfig;

    static {
        defaults = new HashMap();
        defaults.put("FakeGPS_AdImmersiveModeConfig", ImmersiveModeConfig.DISABLED.name());
        defaults.put("FakeGPS_ShowAdLoadDialog", false);
        defaults.put("FakeGPS_ShowExitDialog", true);
        defaults.put("FakeGPS_ShowNavigationDrawerBanner", true);
        defaults.put("FakeGPS_ShowRecyclerViewBanner", true);
        defaults.put("FakeGPS_ShouldUseAVVisibilityEvent", true);
        defaults.put("FakeGPS_ShouldUseAppUpdater", false);
        defaults.put("FakeGPS_WL", false);
        defaults.put("FakeGPS_ShouldUseMedRectNavRoute", true);
        defaults.put("FakeGPS_ShouldUseMedRectMultiPRoute", true);
        defaults.put("FakeGPS_ShouldUseMedRectLocations", true);
        defaults.put("FakeGPS_ShouldUseMedRectCoords", true);
        defaults.put("FakeGPS_ShouldUseMedRectJoystick", true);
        defaults.put("FakeGPS_ShouldUseMedRectAddFav", true);
        defaults.put("FakeGPS_ShouldUseMedRectShareApp", true);
        defaults.put("FakeGPS_ShouldUseMedRectShareLocation", true);
        defaults.put("FakeGPS_ShouldUseMedRectTools", true);
        defaults.put("FakeGPS_ShouldShowCollapsibleBanner", false);
        defaults.put("FakeGPS_CollapsibleBannerTimeMinutes", 5L);
        defaults.put("FakeGPS_AdCacheTimeMillis", 3600000L);
        defaults.put("FakeGPS_AdManagerActionCount", 3L);
        defaults.put("FakeGPS_AdManagerEntryCount", 7L);
        defaults.put("FakeGPS_RecyclerViewBannerCount", 8L);
        defaults.put("FakeGPS_AgeSig_ApiEnabled", false);
        defaults.put("FakeGPS_AgeSig_StrictUnknown", false);
    }

    private RemoteConfigManager() {
        try {
            // getInstance throws when no default FirebaseApp exists, so the app is initialized
            // from AppContextHolder's context and the call repeated; AppContextHolder.init must
            // already have run.
            remoteConfig = FirebaseRemoteConfig.getInstance();
        } catch (Exception ignored) {
            FirebaseApp.initializeApp(AppContextHolder.getContext());
            remoteConfig = FirebaseRemoteConfig.getInstance();
        }

        // Default settings are applied, so the library's standard minimum fetch interval limits
        // how often refreshConfig actually reaches the server.
        remoteConfig.setConfigSettingsAsync(new FirebaseRemoteConfigSettings.Builder().build());

        // Both calls are asynchronous and not awaited, so a getter called right after construction
        // may briefly see the library's built-in defaults, such as false or 0, instead of this
        // map.
        remoteConfig.setDefaultsAsync(defaults);

        remoteConfig.addOnConfigUpdateListener(new ConfigUpdateListener() {
            @Override
            public void onError(FirebaseRemoteConfigException error) {
            }

            @Override
            public void onUpdate(ConfigUpdate update) {
                ensureInitialized();
                // Updated values are fetched but not yet current until activate runs. The event is
                // posted once activation completes, whether it succeeded or not.
                remoteConfig.activate().addOnCompleteListener(task -> postUpdateEvent(update, task));
            }

            private void postUpdateEvent(ConfigUpdate update, Task task) {
                EventBus.getDefault().post(new ConfigUpdateEvent(update.getUpdatedKeys()));
            }
        });
    }

    // Recreates the singleton when no FirebaseRemoteConfig instance was obtained
    private void ensureInitialized() {
        if (remoteConfig == null) {
            instance = null;
            getInstance();
        }
    }

    /**
     * Synchronized on the class, so concurrent first calls build only one manager.
     */
    public static synchronized RemoteConfigManager getInstance() {
        if (instance == null) {
            instance = new RemoteConfigManager();
        }

        return instance;
    }

    private int getLongOrDefault(String key, int defaultValue) {
        try {
            // Reads the local defaults map, not the remote value; a missing or non-Long entry
            // returns the supplied defaultValue.
            Long value = (Long) defaults.get(key);
            if (value != null) {
                return value.intValue();
            }
        } catch (Exception ignored) {
        }

        return defaultValue;
    }

    private static void notifyIfSuccessful(Task task) {
        if (task.isSuccessful()) {
            EventBus.getDefault().post(new ConfigUpdateEvent(null));
        }
    }

    public void refreshConfig() {
        remoteConfig.fetchAndActivate().addOnCompleteListener(task -> notifyIfSuccessful(task));
    }

    public int getAdCacheTime() {
        ensureInitialized();
        // The remote Long is narrowed to int by a cast; the default of 3600000 is one hour in
        // milliseconds.
        return (int) remoteConfig.getLong("FakeGPS_AdCacheTimeMillis");
    }

    public ImmersiveModeConfig getImmersiveModeConfig() {
        ensureInitialized();

        String id = remoteConfig.getString("FakeGPS_AdImmersiveModeConfig");
        // A remote string that matches no constant name exactly, including on case differences,
        // falls back to the default mode.
        try {
            return ImmersiveModeConfig.valueOf(id);
        } catch (IllegalArgumentException e) {
            return ImmersiveModeConfig.DISABLED;
        }
    }

    public int getAdManagerActionCount() {
        try {
            ensureInitialized();
            return (int) remoteConfig.getLong("FakeGPS_AdManagerActionCount");
        } catch (Exception ignored) {
            // Any failure returns the defaults map's value of 3; the literal 3 applies only if
            // that entry is missing or not a Long.
            return getLongOrDefault("FakeGPS_AdManagerActionCount", 3);
        }
    }

    public int getAdManagerEntryCount() {
        try {
            ensureInitialized();
            return (int) remoteConfig.getLong("FakeGPS_AdManagerEntryCount");
        } catch (Exception ignored) {
            // Same fallback path, giving 7 from the defaults map.
            return getLongOrDefault("FakeGPS_AdManagerEntryCount", 7);
        }
    }

    public int getCollapsibleBannerTimeMinutes() {
        try {
            ensureInitialized();
            return (int) remoteConfig.getLong("FakeGPS_CollapsibleBannerTimeMinutes");
        } catch (Exception ignored) {
        }

        // A read failure returns 4 here, while the defaults map holds 5 for this key.
        return 4;
    }

    public int getRecyclerViewBannerCount() {
        ensureInitialized();
        return (int) remoteConfig.getLong("FakeGPS_RecyclerViewBannerCount");
    }

    public boolean isAgeSigApiEnabled() {
        return remoteConfig.getBoolean("FakeGPS_AgeSig_ApiEnabled");
    }

    public boolean shouldShowAdLoadDialog() {
        ensureInitialized();
        return remoteConfig.getBoolean("FakeGPS_ShowAdLoadDialog");
    }

    public boolean shouldShowCollapsibleBanner() {
        try {
            ensureInitialized();
            return remoteConfig.getBoolean("FakeGPS_ShouldShowCollapsibleBanner");
        } catch (Exception ignored) {
        }

        return false;
    }

    public boolean shouldShowExitDialog() {
        ensureInitialized();
        return remoteConfig.getBoolean("FakeGPS_ShowExitDialog");
    }

    public boolean shouldShowNavigationDrawerBanner() {
        ensureInitialized();
        return remoteConfig.getBoolean("FakeGPS_ShowNavigationDrawerBanner");
    }

    public boolean shouldShowRecyclerViewBanner() {
        ensureInitialized();
        return remoteConfig.getBoolean("FakeGPS_ShowRecyclerViewBanner");
    }

    public boolean shouldUseAvVisibilityEvent() {
        try {
            ensureInitialized();
            return remoteConfig.getBoolean("FakeGPS_ShouldUseAVVisibilityEvent");
        } catch (Exception ignored) {
        }

        return false;
    }

    public boolean shouldUseAppUpdater() {
        try {
            ensureInitialized();
            return remoteConfig.getBoolean("FakeGPS_ShouldUseAppUpdater");
        } catch (Exception ignored) {
        }

        return false;
    }

    public boolean getFlag(String flagName) {
        try {
            ensureInitialized();
            // Reads any key by name; a key with neither a remote nor a default value yields the
            // library's default of false.
            return remoteConfig.getBoolean(flagName);
        } catch (Exception ignored) {
        }

        return false;
    }

    public boolean isAgeSigStrictUnknown() {
        return remoteConfig.getBoolean("FakeGPS_AgeSig_StrictUnknown");
    }

    public boolean isWhiteLabel() {
        try {
            ensureInitialized();
            return remoteConfig.getBoolean("FakeGPS_WL");
        } catch (Exception ignored) {
        }

        return false;
    }

    public static class ConfigActivityCallbacks extends AppExecutors.ActivityCounter {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // This check runs before super increments the count, so a fetch starts only when an
            // activity is created while none exist, as at app start or after every activity has
            // been destroyed.
            if (activityCount == 0) {
                RemoteConfigManager.getInstance().refreshConfig();
            }
            super.onActivityCreated(activity, savedInstanceState);
        }
    }

    /**
     * Constants are matched by exact name against the remote string, so renaming one changes which
     * remote value selects it.
     */
    public enum ImmersiveModeConfig {
        DISABLED,
        ENABLED,
        ENABLED_FORCE_INSETS,
        ENABLED_NO_OPT_OUT,
        ENABLED_FORCE_INSETS_AND_NO_OPT_OUT,
    }
}
