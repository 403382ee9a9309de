/*
 * Holds one application-wide Context for code that has no Context of its own. The first successful
 * init stores it and later calls are ignored, getContext reads it, and initSafely lets lifecycle
 * hooks call init repeatedly without failing.
 */
package app.ads;

import android.content.Context;

public abstract class AppContextHolder {
    private static volatile Context context;

    public static Context getContext() {
        if (context == null) {
            throw new IllegalStateException("AppContextHolder is not initialized. Call init() in Application.onCreate().");
        }

        return context;
    }

    public static void init(Context context) {
        if (AppContextHolder.context == null) {
            synchronized (AppContextHolder.class) {
                if (AppContextHolder.context == null) {
                    if (context == null) {
                        throw new IllegalArgumentException("Context must not be null.");
                    }

                    // Storing the application context instead of the argument keeps an Activity or
                    // Fragment from being held by this static field.
                    AppContextHolder.context = context.getApplicationContext();
                }
            }
        }
    }

    public static void initSafely(Context context) {
        try {
            init(context);
        } catch (Exception ignored) {
        }
    }
}
