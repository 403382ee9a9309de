// Stand-in for the Mobile Ads interstitial load callback (no ad service here).
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.AdLoadCallback;

/** Told whether an interstitial loaded. */
public abstract class InterstitialAdLoadCallback extends AdLoadCallback<InterstitialAd> {
}
