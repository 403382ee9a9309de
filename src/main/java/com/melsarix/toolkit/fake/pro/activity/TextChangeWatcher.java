/*
 * Adapter for TextWatcher. Once attached with addTextChangedListener, its methods are called
 * around every edit in the order before, on, after. Each body here is empty.
 */
package com.melsarix.toolkit.fake.pro.activity;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * A {@link TextWatcher} whose three callbacks do nothing, so that a caller overrides only the one
 * it needs (and may still call {@code super}).
 */
public class TextChangeWatcher implements TextWatcher {
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
