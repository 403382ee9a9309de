/*
 * Base dialog fragment that treats a newline typed into searchInput as a submit: textWatcher
 * strips the newline and calls the subclass's performSearch. Subclasses assign searchInput and
 * attach textWatcher themselves.
 */
package com.melsarix.toolkit.fake.pro.activity;

import android.text.Editable;
import android.text.TextWatcher;

import androidx.fragment.app.DialogFragment;

import com.arlib.floatingsearchview.util.view.SearchInputView;

public abstract class SearchBaseFragment extends DialogFragment {

    protected SearchInputView searchInput;

    protected final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // No-op
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // No-op
        }

        @Override
        public void afterTextChanged(Editable s) {
            try {
                if (s.toString().contains("\n")) {
                    // trim drops leading and trailing newlines and spaces, and replaceAll removes
                    // inner ones; for "Paris\n" the field becomes "Paris" with the cursor at 5.
                    String cleaned = s.toString()
                            .trim()
                            .replaceAll("\n", "");

                    // Detaching around setText stops this watcher from firing again on its own
                    // edit.
                    searchInput.removeTextChangedListener(textWatcher);
                    searchInput.setText(cleaned);
                    searchInput.setSelection(cleaned.length());
                    searchInput.addTextChangedListener(textWatcher);

                    performSearch();
                }
            } catch (Exception ignore) {
            }
        }
    };

    protected abstract void performSearch();
}
