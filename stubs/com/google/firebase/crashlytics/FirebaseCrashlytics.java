// Stand-in for Firebase Crashlytics (Google's servers are not here): reports are written to the log.
package com.google.firebase.crashlytics;

import android.util.Log;

/** Writes each recorded non-fatal exception to the log under the tag "FirebaseCrashlytics". */
public class FirebaseCrashlytics {

    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        // Works without FirebaseApp.initializeApp, unlike Firebase, which throws
        // IllegalStateException then.
        return INSTANCE;
    }

    public void recordException(Throwable throwable) {
        Log.w(TAG, "Non-fatal exception recorded", throwable);
    }
}
