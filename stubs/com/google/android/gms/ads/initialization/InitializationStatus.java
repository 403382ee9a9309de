// Stand-in for the Mobile Ads initialization status (no ad service here).
package com.google.android.gms.ads.initialization;

/** The status handed to {@link OnInitializationCompleteListener}; no member of it is read. */
public interface InitializationStatus {
}
