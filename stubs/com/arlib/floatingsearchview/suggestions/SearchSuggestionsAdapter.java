// Stand-in for floatingsearchview 2.1.1 (the served build rests on the pre-AndroidX support library).
package com.arlib.floatingsearchview.suggestions;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion;

/** Only the bind callback of the library's suggestions adapter is used. */
public final class SearchSuggestionsAdapter {

    /**
     * Cannot be built here, unlike the library's class, a RecyclerView adapter.
     */
    private SearchSuggestionsAdapter() {
    }

    /** Called for each suggestion row as it is shown, to let the app style it. */
    public interface OnBindSuggestionCallback {
        void onBindSuggestion(View suggestionView, ImageView leftIcon, TextView textView,
                SearchSuggestion item, int itemPosition);
    }
}
