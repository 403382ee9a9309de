// Stand-in for Firebase's app object (Google's servers are not here); it only records initialization.
package com.google.firebase;

import android.content.Context;

/** The default Firebase app, created by {@link #initializeApp(Context)}. */
public class FirebaseApp {

    private static FirebaseApp defaultApp;

    private FirebaseApp() {
    }

    /** Creates the default app once; later calls return it. */
    public static synchronized FirebaseApp initializeApp(Context context) {
        if (defaultApp == null) {
            // No options are read, so this always succeeds; Firebase's initializeApp returns null
            // when the app's resources hold no options.
            defaultApp = new FirebaseApp();
        }
        return defaultApp;
    }

    /** Throws IllegalStateException, as Firebase does, when initializeApp has not run. */
    public static synchronized FirebaseApp getInstance() {
        if (defaultApp == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process. "
                    + "Make sure to call FirebaseApp.initializeApp(Context) first.");
        }
        return defaultApp;
    }
}
