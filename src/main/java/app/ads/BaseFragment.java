/*
 * Fragments extending this initialize AppContextHolder on attach; repeat calls after the first
 * have no effect.
 */
package app.ads;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

public abstract class BaseFragment extends Fragment {
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        AppContextHolder.initSafely(context);
    }
}
