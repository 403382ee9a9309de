// Stand-in for the Mobile Ads full-screen content callback (no ad service here).
package com.google.android.gms.ads;

/** Told what happens while a full-screen ad is shown. */
public abstract class FullScreenContentCallback {

    public void onAdClicked() {
    }

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdImpression() {
    }

    public void onAdShowedFullScreenContent() {
    }
}
