/*
 * Forwards lifecycle callbacks from an observed owner to a held banner ad view, resuming, pausing
 * or destroying it to match. Every call is skipped while no view is held, and any exception the
 * view throws is swallowed.
 */
package com.solraNia;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.gms.ads.AdView;

public class BannerAdDialogManager implements DefaultLifecycleObserver {
    /**
     * May be null; each method checks it before use.
     */
    private AdView adView;

    // Destroy the ad view
    public void destroyAd() {
        try {
            if (adView != null) {
                adView.destroy();
            }
        } catch (Exception ignore) {
        }
    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        try {
            if (adView != null) {
                adView.resume();
            }
        } catch (Exception ignore) {
        }
    }

    @Override
    public void onPause(@NonNull LifecycleOwner owner) {
        try {
            if (adView != null) {
                adView.pause();
            }
        } catch (Exception ignore) {
        }
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        // Shares destroyAd's null check and exception handling.
        destroyAd();
    }
}
