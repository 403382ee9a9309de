// Stand-in for the Mobile Ads native ad (no ad service here; none is ever loaded).
package com.google.android.gms.ads.nativead;

/** A native ad's assets; no instance exists here. */
public abstract class NativeAd {

    public abstract void destroy();
}
