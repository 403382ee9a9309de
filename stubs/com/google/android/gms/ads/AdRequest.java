// Stand-in for the Mobile Ads ad request (no ad service here).
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/** An ad request; it only keeps the network extras it was given. */
public class AdRequest {

    /** The error code the SDK reports when the server has no ad to serve. */
    public static final int ERROR_CODE_NO_FILL = 3;

    /**
     * Kept but never read, since the SDK's getNetworkExtrasBundle is absent here.
     */
    private final Map<Class<?>, Bundle> networkExtras;

    AdRequest(Builder builder) {
        this.networkExtras = new HashMap<>(builder.networkExtras);
    }

    /** Builds an AdRequest. */
    public static class Builder {
        private final Map<Class<?>, Bundle> networkExtras = new HashMap<>();

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            this.networkExtras.put(adapterClass, networkExtras);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
