// Stand-in for material-dialogs 0.9.6.0 (its served build rests on the pre-AndroidX support library).
package com.afollestad.materialdialogs.internal;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** An action button of a MaterialDialog: a clickable, focusable text view. */
public class MDButton extends TextView {

    public MDButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        setFocusable(true);
    }
}
