/*
 * A suggestion row for the floating search view that holds a title, a subtitle and a selected
 * flag. It is parcelable: writeToParcel writes the three fields, and CREATOR rebuilds an instance
 * through the Parcel constructor.
 */
package com.melsarix.toolkit.fake.pro.placesearch;

import android.os.Parcel;
import android.os.Parcelable;

import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion;

/**
 * Search suggestion with a title from getBody() and a subtitle from getSubtitle(). selected is kept for
 * parceling.
 */
public class SearchSuggestionsPlaces implements SearchSuggestion {

    private String text;
    private String subtitle;

    private boolean selected = false;

    /**
     * A null argument throws NullPointerException, because toString is called on each argument.
     */
    public SearchSuggestionsPlaces(CharSequence text, CharSequence subtitle) {
        this.text = text.toString();
        this.subtitle =  subtitle.toString();
    }

    @Override
    public String getBody() {
        return text;
    }

    @Override
    public String getSubtitle() {
        return subtitle;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.text);
        dest.writeString(this.subtitle);
        // The boolean is written as the int 1 or 0, and the reader treats any nonzero value as
        // true.
        dest.writeInt(this.selected ? 1 : 0);
    }

    /**
     * Reads fields in the same order writeToParcel writes them: text, subtitle, then selected.
     */
    public SearchSuggestionsPlaces(Parcel in) {
        this.text = in.readString();
        this.subtitle = in.readString();
        this.selected = in.readInt() != 0;
    }

    /**
     * Parcelable needs this static CREATOR to recreate instances; newArray returns an array filled
     * with nulls.
     */
    public static final Parcelable.Creator<SearchSuggestionsPlaces> CREATOR = new Parcelable.Creator<SearchSuggestionsPlaces>() {
        @Override
        public SearchSuggestionsPlaces createFromParcel(Parcel source) {
            return new SearchSuggestionsPlaces(source);
        }

        @Override
        public SearchSuggestionsPlaces[] newArray(int size) {
            return new SearchSuggestionsPlaces[size];
        }
    };
}
