/*
 * A text input layout set to outline box mode, with all four corners rounded to one dimension
 * resource.
 */
package com.solraNia;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.textfield.TextInputLayout;

import app.ads.Dimens;

public class CustomRadiusOutlineTextInputLayout extends TextInputLayout {

    public CustomRadiusOutlineTextInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Runs after the superclass has read the XML attributes, so it overrides any box mode or
        // radii set there.
        applyOutlineStyle();
    }

    private void applyOutlineStyle() {
        setBoxBackgroundMode(BOX_BACKGROUND_OUTLINE);
        setBoxCornerRadiiResources(
            Dimens.outlineCornerRadius,
            Dimens.outlineCornerRadius,
            Dimens.outlineCornerRadius,
            Dimens.outlineCornerRadius
        );
    }
}
