// Stand-in for Remote Config's real-time listener (Google's servers are not here; it is never called).
package com.google.firebase.remoteconfig;

/** Told of real-time config updates and of errors while listening. */
public interface ConfigUpdateListener {

    void onUpdate(ConfigUpdate configUpdate);

    void onError(FirebaseRemoteConfigException error);
}
