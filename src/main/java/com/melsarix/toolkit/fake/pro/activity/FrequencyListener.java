/*
 * Relays a frequency spinner's selections to LocationsActivity. On each selection it stores the
 * position, shows that value plus one in a label and asks the activity to save it in the
 * background. A shared counter makes it ignore the first callback.
 */
package com.melsarix.toolkit.fake.pro.activity;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicInteger;

class FrequencyListener implements AdapterView.OnItemSelectedListener {
    final TextView labelView;
    final LocationsActivity activity;
    final AtomicInteger selectionCount;

    FrequencyListener(LocationsActivity activity, AtomicInteger selectionCount, TextView labelView) {
        this.activity = activity;
        this.selectionCount = selectionCount;
        this.labelView = labelView;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long ignore) {
        try {
            // The first callback comes from the initial selection and is skipped.
            if (selectionCount.intValue() > 0) {
                activity.setFrequencyIndex(position);
                // Positions are zero-based and the label is one-based: position 4 shows "5".
                int displayValue = activity.getFrequencyIndex() + 1;
                labelView.setText(String.valueOf(displayValue));
                activity.scheduleSave();
            }
            // The counter is incremented after the check, so only the first callback finds it at
            // zero.
            selectionCount.incrementAndGet();
        } catch (Exception e) {
        }
    }
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
