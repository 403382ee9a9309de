/*
 * Saves the location-provider spinner choice and restarts a running mock service so that it picks
 * up the new value. The counter is shared with whoever creates the listener. It is what lets the
 * listener skip the selection callback the spinner makes when it is first set up. The database
 * write runs in the background, and the restart hops back to the main thread.
 */
package com.melsarix.toolkit.fake.pro.fragments;

import java.util.concurrent.atomic.AtomicInteger;

import app.db.DatabaseHelper;

import app.ads.AppExecutors;

/**
 * Listens on the provider spinner and saves the selected position as "start_on_reboot".
 */
class ProviderSpinnerListener implements android.widget.AdapterView.OnItemSelectedListener {
    /**
     * Used only to check whether the mock service is running and to restart it.
     */
    final CallFragment fragment;
    final AtomicInteger counter;

    ProviderSpinnerListener(CallFragment fragment, AtomicInteger counter) {
        this.fragment = fragment;
        this.counter = counter;
    }

    /**
     * The counter is incremented even on the skipped first call, so every later selection is
     * saved.
     */
    @Override
    public void onItemSelected(android.widget.AdapterView<?> adapterView, android.view.View view, int position, long id) {
        try {
            // The first callback comes from the initial selection, not from the user
            if (counter.intValue() > 0) {
                AppExecutors.runInBackground(() -> saveProvider(position));
            }
            counter.incrementAndGet();
        } catch (Exception e) {

        }
    }

    /**
     * Runs on a background thread and saves the position unchanged. A running mock service is
     * restarted through the main thread, because startMockServiceDelayed needs a looper for its
     * Handler.
     */
    private void saveProvider(int value) {
        android.content.ContentValues contentValues = new android.content.ContentValues();
        // Stores the raw spinner position, which UserPreferenceEntity.getPrefType later returns.
        contentValues.put("start_on_reboot", value);
        DatabaseHelper.updateUserPrefs(contentValues, null);
        if (CallFragment.isMockServiceRunningFor(fragment)) {
            AppExecutors.runOnMain(() -> launchMockServiceFromSpinner());
        }
    }

    private void launchMockServiceFromSpinner() {
        CallFragment.launchMockService(fragment);
    }

    @Override
    public void onNothingSelected(android.widget.AdapterView<?> adapterView) {

    }
}
