// Stand-in for floatingsearchview 2.1.1 (the served build rests on the pre-AndroidX support library).
package com.arlib.floatingsearchview.util.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/** The search bar's text field; the Enter (search) key is reported to the search-key listener. */
public class SearchInputView extends EditText {

    private OnKeyboardSearchKeyClickListener searchKeyListener;

    public SearchInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnKeyListener((view, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_ENTER && searchKeyListener != null) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    searchKeyListener.onSearchKeyClicked();
                }
                return true;
            }
            return false;
        });
    }

    public void setOnSearchKeyListener(OnKeyboardSearchKeyClickListener searchKeyListener) {
        this.searchKeyListener = searchKeyListener;
    }

    /** Told when the keyboard's search key is pressed. */
    public interface OnKeyboardSearchKeyClickListener {
        void onSearchKeyClicked();
    }
}
