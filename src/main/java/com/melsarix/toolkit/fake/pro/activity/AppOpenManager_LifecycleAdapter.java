package com.melsarix.toolkit.fake.pro.activity;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

/**
 * Adapter for lifecycle events in {@link AppOpenManager}.
 * <p>
 * This class handles the ON_START lifecycle event by invoking onStart()
 * on the manager.
 * </p>
 */
public class AppOpenManager_LifecycleAdapter implements GeneratedAdapter {

    final AppOpenManager manager;

    AppOpenManager_LifecycleAdapter(AppOpenManager manager) {
        this.manager = manager;
    }

    /**
     * Called when a lifecycle event occurs.
     *
     * @param source       the source LifecycleOwner
     * @param event        the lifecycle event
     * @param onAny        whether this is a generic call for all events
     * @param logger       optional logger that approves each method call
     */
    @Override
    public void callMethods(LifecycleOwner source, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
        boolean hasLogger = logger != null;

        // Generic ON_ANY dispatches are ignored. Only the specific ON_START event reaches the
        // manager.
        if (onAny) {
            return;
        }
        if (event == Lifecycle.Event.ON_START) {
            // With a logger, approveCall keeps onStart from running twice for one event. Without a
            // logger it always runs.
            if (!hasLogger || logger.approveCall("onStart", 1) ) {
                manager.onStart();
            }
        }
    }
}
