// Stand-in for the Mobile Ads load error (no ad service here).
package com.google.android.gms.ads;

/** The error reported when an ad fails to load. */
public class LoadAdError extends AdError {

    /**
     * Unlike the SDK's, takes no domain, cause or response info.
     */
    public LoadAdError(int code, String message) {
        super(code, message);
    }

    /** The error every stand-in load reports: the server has no ad to serve (code 3). */
    static LoadAdError noFill() {
        return new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill.");
    }
}
