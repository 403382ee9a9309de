/*
 * Saves the user's choice from the history spinner. Each selection after the first is turned into
 * a count of position + 1, which is stored through AppSettings. The stored history is then trimmed
 * to that count in DatabaseHelper. The work runs on a background thread. The AtomicInteger,
 * created by CallFragment, counts callbacks for this spinner only.
 */
package com.melsarix.toolkit.fake.pro.fragments;

import java.util.concurrent.atomic.AtomicInteger;

import app.db.DatabaseHelper;

import app.ads.AppExecutors;

class HistorySpinnerListener implements android.widget.AdapterView.OnItemSelectedListener {
    final CallFragment fragment;
    final AtomicInteger counter;

    HistorySpinnerListener(CallFragment fragment, AtomicInteger counter) {
        this.fragment = fragment;
        this.counter = counter;
    }

    @Override
    public void onItemSelected(android.widget.AdapterView<?> adapterView, android.view.View view, int position, long id) {
        try {
            // The first callback comes from the initial selection, not from the user
            if (counter.intValue() > 0) {
                AppExecutors.runInBackground(() -> saveHistoryInterval(position));
            }
            // The counter is incremented even when the save was skipped, so the second and every
            // later callback are saved.
            counter.incrementAndGet();
        } catch (Exception e) {

        }
    }

    @Override
    public void onNothingSelected(android.widget.AdapterView<?> adapterView) {

    }

    /**
     * Positions are zero-based, so position 0 keeps 1 entry and position 4 keeps 5. The limit is
     * stored before trimming, so both hold the same count.
     */
    private static void saveHistoryInterval(int position) {
        int count = position + 1;
        app.alarm.AppSettings.setHistoryCount(count);
        DatabaseHelper.trimHistoryTo(count);
    }
}
