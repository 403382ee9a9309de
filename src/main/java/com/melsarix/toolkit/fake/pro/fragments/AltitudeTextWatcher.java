/*
 * Checks the altitude field as the user types, in the same way the accuracy watcher does, but
 * against MapUtils.isValidAltitude and the altitude setting. An accepted value is saved to
 * SettingsPrefs and reported to CallFragment through setAltitudeValid. A rejected value only flips
 * that flag to false and recolours the border. After each change, a background task copies the
 * stored altitude, meaning the last accepted one, onto every Geoloc in MockLocations.
 */
package com.melsarix.toolkit.fake.pro.fragments;

import androidx.core.content.ContextCompat;

import com.melsarix.toolkit.fake.pro.mock.Geoloc;
import com.melsarix.toolkit.fake.pro.mock.MockLocations;
import com.melsarix.toolkit.pulse.fake.gps.pro.R;

import app.alarm.MapUtils;
import app.alarm.SettingsPrefs;

import app.ads.AppExecutors;

class AltitudeTextWatcher implements android.text.TextWatcher {
    final CallFragment fragment;
    final com.google.android.material.textfield.TextInputLayout layout;

    AltitudeTextWatcher(CallFragment fragment, com.google.android.material.textfield.TextInputLayout layout) {
        this.fragment = fragment;
        this.layout = layout;
    }

    @Override
    public void afterTextChanged(android.text.Editable editable) {
        AppExecutors.runInBackground(() -> applyAltitudeToDevices());
    }

    /**
     * Runs off the main thread. It pushes SettingsPrefs.getAltitude(), not the raw text, so a
     * rejected entry leaves the locations at the previous accepted altitude.
     */
    private static void applyAltitudeToDevices() {
        try {
            for (Geoloc geoloc : MockLocations.getInstance().getLocations()) {
                geoloc.setAltitude(SettingsPrefs.getAltitude());
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        try {
            // Example: "250" parses to 250 and is judged by isValidAltitude. "" counts as 0. A
            // lone "-" throws NumberFormatException, which is caught, so nothing is saved and the
            // valid flag keeps its last value.
            int parseInt = !charSequence.toString().isEmpty() ? Integer.parseInt(charSequence.toString()) : 0;
            if (MapUtils.isValidAltitude(parseInt)) {
                CallFragment.setAltitudeValid(fragment, true);
                SettingsPrefs.setAltitude(parseInt);
                this.layout.setBoxStrokeColorStateList(android.content.res.ColorStateList.valueOf(ContextCompat.getColor(fragment, R.color.colorPrimaryDark)));
                return;
            }
            CallFragment.setAltitudeValid(fragment, false);
            this.layout.setBoxStrokeColorStateList(android.content.res.ColorStateList.valueOf(-65536));
        } catch (Exception e) {

        }
    }
}
