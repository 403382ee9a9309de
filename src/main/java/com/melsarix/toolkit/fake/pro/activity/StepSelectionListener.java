/*
 * Keeps the activity's selected step-provider index and the read-only provider text in step with
 * the spinner on every selection change.
 */
package com.melsarix.toolkit.fake.pro.activity;

import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;

class StepSelectionListener implements AdapterView.OnItemSelectedListener {
    final JoystickActivity activity;
    final AutoCompleteTextView textView;
    final String[] options;

    StepSelectionListener(JoystickActivity activity, AutoCompleteTextView textView, String[] options) {
        this.activity = activity;
        this.textView = textView;
        this.options = options;
    }

    @Override
    public void onItemSelected(AdapterView parent, View view, int position, long id) {
        // The index goes through the activity's static setter because the field is private.
        // submitSelection later saves it.
        JoystickActivity.setSelectedIndex(activity, position);
        // This assumes the spinner's items match the options array position for position.
        textView.setText(options[position]);
    }

    @Override
    public void onNothingSelected(AdapterView parent) {
    }
}
