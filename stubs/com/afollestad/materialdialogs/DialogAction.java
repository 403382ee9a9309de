// Stand-in for material-dialogs 0.9.6.0 (its served build rests on the pre-AndroidX support library).
package com.afollestad.materialdialogs;

/** The three action buttons of a {@link MaterialDialog}. */
public enum DialogAction {
    POSITIVE,
    NEUTRAL,
    NEGATIVE
}
