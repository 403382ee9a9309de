// Stand-in for the Mobile Ads banner listener (no ad service here).
package com.google.android.gms.ads;

/** Told what happens to the ad of an {@link AdView}. */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
