/*
 * Checks the accuracy field as the user types and passes accepted values on. onTextChanged parses
 * the text and stores it in SettingsPrefs only when MapUtils accepts it. It also records the
 * result on CallFragment through setAccuracyValid and recolours the field border. afterTextChanged
 * then queues a background pass that copies the stored accuracy onto every Geoloc held by
 * MockLocations. Android calls onTextChanged before afterTextChanged, so that pass reads the value
 * just stored, or the last accepted one when the new text was rejected.
 */
package com.melsarix.toolkit.fake.pro.fragments;

import androidx.core.content.ContextCompat;

import com.melsarix.toolkit.fake.pro.mock.Geoloc;
import com.melsarix.toolkit.fake.pro.mock.MockLocations;
import com.melsarix.toolkit.pulse.fake.gps.pro.R;

import app.alarm.MapUtils;
import app.alarm.SettingsPrefs;

import app.ads.AppExecutors;

class AccuracyTextWatcher implements android.text.TextWatcher {
    final CallFragment fragment;
    final com.google.android.material.textfield.TextInputLayout layout;

    AccuracyTextWatcher(CallFragment fragment, com.google.android.material.textfield.TextInputLayout layout) {
        this.fragment = fragment;
        this.layout = layout;
    }

    @Override
    public void afterTextChanged(android.text.Editable editable) {
        AppExecutors.runInBackground(() -> applyAccuracyToDevices());
    }

    /**
     * Reads SettingsPrefs rather than the typed text, so rejected input never reaches the
     * locations. Any exception while iterating is caught and the remaining locations keep their
     * old accuracy.
     */
    private static void applyAccuracyToDevices() {
        try {
            for (Geoloc geoloc : MockLocations.getInstance().getLocations()) {
                geoloc.setAccuracy(SettingsPrefs.getAccuracy());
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
            // Empty text becomes 0 and is checked like any other number. Text such as "-" or a
            // number beyond int range makes parseInt throw, and the catch below leaves the valid
            // flag and the border as they were.
            int parseInt = !charSequence.toString().isEmpty() ? Integer.parseInt(charSequence.toString()) : 0;
            if (MapUtils.isValidPercentage(parseInt)) {
                CallFragment.setAccuracyValid(fragment, true);
                SettingsPrefs.setAccuracy(parseInt);
                this.layout.setBoxStrokeColorStateList(android.content.res.ColorStateList.valueOf(ContextCompat.getColor(fragment, R.color.colorPrimaryDark)));
                return;
            }
            CallFragment.setAccuracyValid(fragment, false);
            this.layout.setBoxStrokeColorStateList(android.content.res.ColorStateList.valueOf(-65536));
        } catch (Exception e) {

        }
    }
}
