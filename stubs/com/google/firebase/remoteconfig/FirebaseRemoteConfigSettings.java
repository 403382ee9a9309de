// Stand-in for Remote Config's settings (Google's servers are not here).
package com.google.firebase.remoteconfig;

/** Remote Config settings; the app sets none of them, so the builder has only build(). */
public class FirebaseRemoteConfigSettings {

    private FirebaseRemoteConfigSettings() {
    }

    /** Builds the settings. */
    public static class Builder {
        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings();
        }
    }
}
