/*
 * Decodes drawable resources into Bitmaps and keeps them in a process-wide LRU cache, keyed by
 * resource id alone or by id plus target pixel size. getScaledBitmap fits the image into a size
 * read from a DimenPair, and getBitmapDescriptor wraps that result for map markers. recycleAll
 * frees every cached bitmap and empties the cache.
 */
package app.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.LruCache;

import androidx.annotation.DrawableRes;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import java.util.Map;
import java.util.Set;

public class BitmapCache {
    private static volatile BitmapCache instance;

    /**
     * Capacity 10 counts entries, not bytes, since sizeOf is not overridden; adding an eleventh
     * entry drops the least recently used one.
     */
    private final LruCache bitmaps = new LruCache(10);

    private BitmapCache() {
    }

    private static BitmapCache getInstance() {
        if (instance == null) {
            synchronized (BitmapCache.class) {
                if (instance == null) {
                    instance = new BitmapCache();
                }
            }
        }

        return instance;
    }

    public static void recycleAll() {
        try {
            // Recycling walks a snapshot copy so the cache is not changed during iteration;
            // eviction is a separate step, so a failure while recycling still leaves the cache
            // emptied.
            Map snapshot = getInstance().bitmaps.snapshot();

            if (snapshot != null) {
                for (Map.Entry entry : (Set<Map.Entry>) snapshot.entrySet()) {
                    ((Bitmap) entry.getValue()).recycle();
                }
            }
        } catch (Exception ignored) {
        }

        try {
            getInstance().bitmaps.evictAll();
        } catch (Exception ignored) {
        }
    }

    public static Bitmap getBitmap(Context context, @DrawableRes int resId) {
        BitmapCache bitmapCache = getInstance();
        Bitmap bitmap = (Bitmap) bitmapCache.bitmaps.get(resId);

        // A cached bitmap that has been recycled is treated as a miss, decoded again and stored
        // over the stale entry.
        if (bitmap != null) {
            if (!bitmap.isRecycled()) {
                return bitmap;
            }
        }

        bitmap = BitmapFactory.decodeResource(context.getResources(), resId);

        bitmapCache.bitmaps.put(resId, bitmap);
        return bitmap;
    }

    public static Bitmap getScaledBitmap(Context context, @DrawableRes int resId, DimenPair sizes) {
        // The first dimension is the target height and the second the width.
        int height = context.getResources().getDimensionPixelSize(sizes.firstDimenRes);
        int width = context.getResources().getDimensionPixelSize(sizes.secondDimenRes);

        BitmapCache bitmapCache = getInstance();
        // The cache key combines the resource id with the target size
        String key = resId + ":" + height + "x" + width;
        Bitmap bitmap = (Bitmap) bitmapCache.bitmaps.get(key);

        if (bitmap != null) {
            if (!bitmap.isRecycled()) {
                return bitmap;
            }
        }

        bitmap = BitmapFactory.decodeResource(context.getResources(), resId);

        Matrix matrix = new Matrix();
        // CENTER keeps the aspect ratio: a 200x100 source fitted into 50x50 scales by 0.25 to
        // 50x25, so the result can be smaller than the target in one dimension.
        matrix.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                new RectF(0, 0, width, height),
                Matrix.ScaleToFit.CENTER);

        // Only this transformed copy is cached under the size key; the full-size decode is not
        // stored.
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

        bitmapCache.bitmaps.put(key, bitmap);
        return bitmap;
    }

    public static BitmapDescriptor getBitmapDescriptor(Context context, @DrawableRes int resId, DimenPair sizes) {
        return BitmapDescriptorFactory.fromBitmap(getScaledBitmap(context, resId, sizes));
    }
}
