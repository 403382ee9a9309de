// Stand-in for the Google Mobile Ads SDK entry point (no ad service here): initialization reports at once.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Collections;

/** Holds the request configuration and answers initialization on the main looper. */
public class MobileAds {

    private static RequestConfiguration requestConfiguration = new RequestConfiguration(Collections.emptyList());

    private MobileAds() {
    }

    /** Calls the listener back on the main looper, as the SDK does once its adapters are set up. */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        InitializationStatus status = new InitializationStatus() {
        };
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(status));
        }
    }

    public static RequestConfiguration getRequestConfiguration() {
        return requestConfiguration;
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
        requestConfiguration = configuration;
    }
}
