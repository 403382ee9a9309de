// Stand-in for the AdMob mediation adapter (no ad service here); only its class names network extras.
package com.google.ads.mediation.admob;

/** Names the AdMob network in AdRequest.Builder.addNetworkExtrasBundle. */
public final class AdMobAdapter {
}
