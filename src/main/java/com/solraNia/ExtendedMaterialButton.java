/*
 * A MaterialButton that reads an optional leadingIcon attribute, loads that drawable
 * asynchronously through DrawableCache and sets it as the icon when it arrives. A fixed corner
 * radius resource is applied on every construction.
 */
package com.solraNia;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.google.android.material.button.MaterialButton;

import app.ads.Dimens;
import ads.Styleables;

public class ExtendedMaterialButton extends MaterialButton {

    public ExtendedMaterialButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs);
    }

    /**
     * Any exception from setIcon is swallowed, so a failed load leaves the button without an icon.
     */
    private void setIconSafely(Drawable icon) {
        try {
            setIcon(icon);
        } catch (Exception ignore) {
        }
    }

    void applyAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            try {
                TypedArray a = context.obtainStyledAttributes(attrs, Styleables.ExtendedMaterialButton);
                try {
                    // -1 means the attribute is absent, and then no load starts.
                    int leadingIcon = a.getResourceId(Styleables.ExtendedMaterialButton_leadingIcon, -1);
                    if (leadingIcon != -1)
                        DrawableCache.loadDrawableAsync(context, leadingIcon, this::setIconSafely);
                } catch (Exception ignore) {
                } catch (Throwable e) {
                    try {
                        a.recycle();
                    } catch (Exception ignored) {
                    }
                    throw e;
                }
                a.recycle();
            } catch (Exception ignore) {
            }
        }
        // Applied even when attrs is null or reading them failed.
        setCornerRadiusResource(Dimens.buttonCornerRadius);
    }
    
}
