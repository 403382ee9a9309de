// Stand-in for the Mobile Ads reward item (no ad service here).
package com.google.android.gms.ads.rewarded;

/** The reward a rewarded ad grants; no member of it is read. */
public interface RewardItem {
}
