/*
 * Saves the joystick step size chosen in a spinner. Each selection after the first stores the
 * spinner position through DatabaseHelper on a background thread. If a joystick is present, it
 * also updates JoystickPresenter with the stored step. The counter is shared with CallFragment,
 * which creates a separate one for this spinner.
 */
package com.melsarix.toolkit.fake.pro.fragments;

import java.util.concurrent.atomic.AtomicInteger;

import app.db.DatabaseHelper;

import app.joystick.JoystickPresenter;

import app.ads.AppExecutors;

class StepSpinnerListener implements android.widget.AdapterView.OnItemSelectedListener {
    final CallFragment fragment;
    final AtomicInteger counter;

    StepSpinnerListener(CallFragment fragment, AtomicInteger counter) {
        this.fragment = fragment;
        this.counter = counter;
    }

    @Override
    public void onItemSelected(android.widget.AdapterView<?> adapterView, android.view.View view, int position, long id) {
        try {
            // The first callback comes from the initial selection, not from the user
            if (counter.intValue() > 0) {
                AppExecutors.runInBackground(() -> applyStepSize(position));
            }
            counter.incrementAndGet();
        } catch (Exception e) {

        }
    }

    @Override
    public void onNothingSelected(android.widget.AdapterView<?> adapterView) {

    }

    /**
     * Writes the position first, then reads it back through getJoystickStep before giving it to
     * JoystickPresenter. The presenter is only updated when hasJoystickHandle reports a joystick;
     * otherwise the new step is only stored.
     */
    private static void applyStepSize(int position) {
        DatabaseHelper.setJoystickStep(position);
        if (DatabaseHelper.hasJoystickHandle()) {
            JoystickPresenter.getInstance().setStep(DatabaseHelper.getJoystickStep());
        }
    }
}
