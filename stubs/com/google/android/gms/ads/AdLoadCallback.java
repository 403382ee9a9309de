// Stand-in for the Mobile Ads load callback (no ad service here).
package com.google.android.gms.ads;

/** Told whether a full-screen ad of type AdT loaded or failed to load. */
public abstract class AdLoadCallback<AdT> {

    public void onAdLoaded(AdT ad) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
