package com.melsarix.toolkit.fake.pro.activity;

import android.text.InputFilter;
import android.text.Spanned;

public class DecimalInputFilter implements InputFilter {
    private final int decimalPlaces;

    public DecimalInputFilter(int decimalPlaces) {
        this.decimalPlaces = decimalPlaces;
    }

    /**
     * Returning null accepts the edit and returning "" drops it. The pattern allows digits, then
     * optionally a dot and up to decimalPlaces digits. With 2 places, "12.34" passes, "12.345" and
     * "1,5" are rejected, and an empty result passes.
     */
    @Override
    public CharSequence filter(CharSequence source, int startPosition, int endPosition, Spanned dstText, int dstStartPosition, int dstEndPosition) {
        // The text as it would be after the edit: the replaced range of dstText gives way to the
        // typed part of source.
        String result = dstText.subSequence(0, dstStartPosition) + source.subSequence(startPosition, endPosition).toString()
                + dstText.subSequence(dstEndPosition, dstText.length());
        if (result.matches("^\\d*(\\.\\d{0," + this.decimalPlaces + "})?$")) {
            return null;
        }
        return "";
    }
}
