/*
 * Gives fragments a way to hand their FloatingSearchView to the host context. onAttach requires
 * that host to implement Callbacks, and onDetach forgets it, so notifySearchView reaches the host
 * only while the fragment is attached.
 */
package com.melsarix.toolkit.fake.pro.activity;

import android.content.Context;

import com.arlib.floatingsearchview.FloatingSearchView;

import app.ads.BaseFragment;

public abstract class BaseExampleFragment extends BaseFragment {

    private Callbacks callbacks;

    /**
     * Passes the search view to the attached host, if any.
     */
    protected void notifySearchView(FloatingSearchView searchView) {
        if (callbacks != null) {
            callbacks.onSearchViewReady(searchView);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement Callbacks fails at once with a RuntimeException.
        if (context instanceof Callbacks) {
            callbacks = (Callbacks) context;
        } else {
            throw new RuntimeException(
                    context.toString() + " must implement BaseExampleFragmentCallbacks");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference keeps a detached fragment from calling into its old host.
        callbacks = null;
    }

    // ---------- Callbacks interface ----------

    public interface Callbacks {
        void onSearchViewReady(FloatingSearchView searchView);
    }
}
