// Stand-in for the Mobile Ads banner view (no ad service here): every load answers "no fill".
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

/** A banner that shows nothing; loadAd reports no fill to its listener on the main looper. */
public class AdView extends FrameLayout {

    private AdListener adListener;
    private AdSize adSize;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /** The unit id names an ad slot on the server; with no server here it is not kept. */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    /** Loads no ad: the listener, if any, is told the request failed with no fill. */
    public void loadAd(AdRequest request) {
        // No check that size and unit id were set, unlike the SDK, whose loadAd throws
        // IllegalStateException then.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!destroyed && adListener != null) {
                adListener.onAdFailedToLoad(LoadAdError.noFill());
            }
        });
    }

    /** Like the SDK's view, it takes the size of its AdSize while no ad is shown. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (adSize == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize(Math.round(adSize.getWidth() * density), widthMeasureSpec),
                resolveSize(Math.round(adSize.getHeight() * density), heightMeasureSpec));
    }

    public void pause() {
    }

    public void resume() {
    }

    /** After this no callback is made. */
    public void destroy() {
        destroyed = true;
        adListener = null;
    }
}
