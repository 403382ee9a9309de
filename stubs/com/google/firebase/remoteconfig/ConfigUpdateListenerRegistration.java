// Stand-in for Remote Config's listener registration (Google's servers are not here).
package com.google.firebase.remoteconfig;

/** Returned by addOnConfigUpdateListener; remove() unregisters the listener. */
public interface ConfigUpdateListenerRegistration {

    void remove();
}
