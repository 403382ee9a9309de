/*
 * Loads drawables by resource id, trying AppCompatResources, then ContextCompat, then
 * VectorDrawableCompat, and keeps recent results in one process-wide LruCache. getDrawable reads
 * and fills the cache on the calling thread, while loadDrawableAsync loads on a background
 * executor, skips the cache and delivers the result on the main thread.
 */
package com.solraNia;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.LruCache;

import androidx.core.content.ContextCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import app.ads.AppExecutors;
import androidx.appcompat.content.res.AppCompatResources;

public class DrawableCache {
    private static volatile DrawableCache instance;
    /**
     * Default entry sizing, so this holds ten drawables and evicts the least recently used one
     * beyond that.
     */
    private final LruCache<Integer, Drawable> cache = new LruCache<>(10);

    private DrawableCache() {
    }

    public static void clearCache() {
        try {
            getInstance().cache.evictAll();
        } catch (Exception ignored) {
        }
    }

    public static void loadDrawableAsync(Context context, int resId, DrawableCallback callback) {
        AppExecutors.runInBackground(() -> loadAndDeliver(context, resId, callback));
    }

    public static Drawable getDrawable(Context context, int resId) {
        DrawableCache cache = getInstance();
        Drawable drawable = cache.cache.get(resId);
        // Null results are not cached, so a resource that fails to load is retried on each call;
        // cached hits return the same Drawable object to every caller.
        if (drawable == null) {
            drawable = loadDrawable(context, resId);
            if (drawable != null) {
                cache.cache.put(resId, drawable);
            }
        }
        return drawable;
    }

    /**
     * Only NotFoundException moves on to the next loader; the last one can return null.
     */
    private static Drawable loadDrawable(Context context, int resId) {
        try {
            return AppCompatResources.getDrawable(context, resId);
        } catch (Resources.NotFoundException ignored) {
            try {
                return ContextCompat.getDrawable(context, resId);
            } catch (Resources.NotFoundException ignored2) {
                return VectorDrawableCompat.create(context.getResources(), resId, context.getTheme());
            }
        }
    }

    private static DrawableCache getInstance() {
        // Double-checked locking; the volatile field makes the fully built instance visible to
        // other threads.
        if (instance == null) {
            synchronized (DrawableCache.class) {
                if (instance == null) {
                    instance = new DrawableCache();
                }
            }
        }
        return instance;
    }

    private static void deliverDrawable(DrawableCallback callback, Drawable drawable) {
        callback.onDrawableLoaded(drawable);
    }

    private static void loadAndDeliver(Context context, int resId, DrawableCallback callback) {
        Drawable drawable = loadDrawable(context, resId);

        if (callback != null) {
            AppExecutors.runOnMain(() -> deliverDrawable(callback, drawable));
        }
    }

    public interface DrawableCallback {
        void onDrawableLoaded(Drawable drawable);
    }
}
