/*
 * Installs a process-wide uncaught-exception handler that sorts crashes before the previous
 * default handler sees them. A TimeoutException on the finalizer watchdog thread is dropped. An
 * OutOfMemoryError anywhere in the cause chain, or an IllegalStateException whose message mentions
 * snapshot, relaunches MainActivity when the app is in the foreground and then kills the process.
 * Everything else is passed on unchanged.
 */
package com.melsarix.toolkit.fake.pro.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Process;

import java.util.concurrent.TimeoutException;

import app.alarm.MapUtils;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String WATCHDOG_THREAD_NAME =
            "FinalizerWatchdogDaemon".toLowerCase();

    /**
     * Captured when the instance is built, so it holds whatever handler was installed before
     * install replaced it; when it is null, forwardToDefault does nothing.
     */
    final Thread.UncaughtExceptionHandler defaultHandler =
            Thread.getDefaultUncaughtExceptionHandler();

    private final Context context;

    private CrashHandler(Context context) {
        this.context = context;
    }

    private void forwardToDefault(Thread thread, Throwable throwable) {
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, throwable);
        }
    }

    public static void install(Context context) {
        // The instanceof check keeps repeated calls from wrapping one CrashHandler inside another.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(context));
        }
    }

    private boolean isOutOfMemory(Throwable throwable) {

        if (throwable instanceof OutOfMemoryError) {
            return true;
        }

        Throwable cause = throwable.getCause();

        while (cause != null) {
            if (cause instanceof OutOfMemoryError) {
                return true;
            }
            cause = cause.getCause();
        }

        return false;
    }

    private boolean handleSnapshotError(Throwable throwable) {

        // The message match ignores case, and a match is recorded through MapUtils; because the ||
        // in uncaughtException short-circuits, this runs only for errors that are not
        // out-of-memory.
        if (throwable instanceof IllegalStateException &&
                throwable.getMessage() != null &&
                throwable.getMessage().toLowerCase().contains("snapshot")) {

            MapUtils.recordMapSnapshotMessage(
                    "X_MapSnapshot_UncaughtException - IllegalStateException - " +
                            throwable.getMessage());

            return true;
        }

        return false;
    }

    private void restartApp() {

        if (ActivityLifecycleTracker.isAppInForeground()) {

            Intent appStartIntent = new Intent(context, MainActivity.class);

            appStartIntent.putExtra("CrashOpened", true);
            // NEW_TASK is required when context is not an Activity; the process is killed
            // afterwards whether or not a relaunch was started.
            appStartIntent.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_CLEAR_TASK
            );

            context.startActivity(appStartIntent);
        }

        Process.killProcess(Process.myPid());
        System.exit(2);
    }

    @Override
    public void uncaughtException(
            Thread thread,
            Throwable throwable) {

        // Both thread names are lower-cased, so the match ignores case; such errors are neither
        // restarted nor forwarded.
        if (throwable instanceof TimeoutException &&
                thread.getName().toLowerCase().equals(WATCHDOG_THREAD_NAME)) {
            return;
        }

        if (isOutOfMemory(throwable) ||
                handleSnapshotError(throwable)) {

            restartApp();
            return;
        }

        forwardToDefault(thread, throwable);
    }
}
