// Stand-in for floatingsearchview 2.1.1 as the app's fork extends it (the served build rests on the pre-AndroidX support library).
package com.arlib.floatingsearchview.suggestions.model;

import android.os.Parcelable;

/** One row of the suggestions list. */
public interface SearchSuggestion extends Parcelable {

    /** The text of the suggestion (its first line). */
    String getBody();

    /** The second line under the body; the app's fork of the library adds it. */
    String getSubtitle();
}
