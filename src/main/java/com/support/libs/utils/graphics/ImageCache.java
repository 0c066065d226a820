/*
 * Keeps decoded bitmaps in an LRU cache sized to one eighth of the heap limit, counted in
 * kilobytes. When an entry leaves the cache, its mutable bitmap is kept under a soft reference in
 * a reuse set. ImageUtils asks getBitmapFromReusableSet for one big enough to decode into. A
 * bitmap taken from the set is removed from it, so it is handed out only once.
 */
package com.support.libs.utils.graphics;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.util.LruCache;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * 图片内存缓存：最多占用可用内存的1/8；被挤出缓存的图片留作解码时复用(inBitmap)
 */
public class ImageCache {

    private final LruCache<String, BitmapDrawable> memoryCache;
    /**
     * The set is synchronized because entryRemoved adds to it from whichever thread touches the
     * cache. Iteration additionally locks the set.
     */
    private final Set<SoftReference<Bitmap>> reusableBitmaps =
            Collections.synchronizedSet(new HashSet<SoftReference<Bitmap>>());

    public ImageCache() {
        // maxMemory is in bytes; /1024 converts to kilobytes and /8 gives the budget. A 256 MB
        // heap gives 32768 KB.
        int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        memoryCache = new LruCache<String, BitmapDrawable>(cacheSize) {
            @Override
            protected int sizeOf(String key, BitmapDrawable value) {
                Bitmap bitmap = value.getBitmap();
                int size = bitmap == null ? 0 : bitmap.getByteCount() / 1024;
                // Entries under 1 KB or without a bitmap count as 1, so every entry has a positive
                // size.
                return size == 0 ? 1 : size;
            }

            @Override
            protected void entryRemoved(boolean evicted, String key, BitmapDrawable oldValue, BitmapDrawable newValue) {
                // Runs on eviction and also on explicit remove or when a key is replaced; each of
                // these can feed the reuse set.
                Bitmap bitmap = oldValue.getBitmap();
                // Only live, mutable bitmaps can be decoded into again.
                if (bitmap != null && !bitmap.isRecycled() && bitmap.isMutable()) {
                    reusableBitmaps.add(new SoftReference<>(bitmap));
                }
            }
        };
    }

    /**
     * @return 缓存的图片，没有时返回null
     */
    public Drawable get(String key) {
        if (key == null) {
            return null;
        }
        BitmapDrawable drawable = memoryCache.get(key);
        // A bitmap recycled while cached is dropped and reported as a miss. The removal passes
        // through entryRemoved, which skips recycled bitmaps.
        if (drawable != null && drawable.getBitmap() != null && drawable.getBitmap().isRecycled()) {
            memoryCache.remove(key);
            return null;
        }
        return drawable;
    }

    /**
     * 缓存图片并返回包装它的Drawable
     */
    public Drawable put(String key, Bitmap bitmap, Resources res) {
        BitmapDrawable drawable = new BitmapDrawable(res, bitmap);
        // A null key or bitmap is not cached, but a drawable is still returned.
        if (key != null && bitmap != null) {
            memoryCache.put(key, drawable);
        }
        return drawable;
    }

    /**
     * 找一张能装下按options解码结果的被淘汰图片，找到后从复用集合中取出
     */
    public Bitmap getBitmapFromReusableSet(BitmapFactory.Options options) {
        // Iterating a synchronized set needs this manual lock.
        synchronized (reusableBitmaps) {
            Iterator<SoftReference<Bitmap>> iterator = reusableBitmaps.iterator();
            while (iterator.hasNext()) {
                Bitmap item = iterator.next().get();
                // Cleared soft references and bitmaps that can no longer be reused are pruned
                // during the scan.
                if (item == null || item.isRecycled() || !item.isMutable()) {
                    iterator.remove();
                } else if (canUseForInBitmap(item, options)) {
                    // Removed before it is returned, so the same bitmap isn't handed to a second
                    // decode.
                    iterator.remove();
                    return item;
                }
            }
        }
        return null;
    }

    private static boolean canUseForInBitmap(Bitmap candidate, BitmapFactory.Options options) {
        // The needed size is the decoded size after sampling. For example, 4000x3000 at sample 4
        // is 1000x750; at 4 bytes per pixel that is 3,000,000 bytes, which the candidate's
        // allocation must cover.
        int sample = Math.max(1, options.inSampleSize);
        int width = options.outWidth / sample;
        int height = options.outHeight / sample;
        // A null config is treated as ARGB_8888. ALPHA_8 counts 1 byte per pixel, and every other
        // config counts 2.
        Bitmap.Config config = candidate.getConfig() == null ? Bitmap.Config.ARGB_8888 : candidate.getConfig();
        int bytesPerPixel = config == Bitmap.Config.ARGB_8888 ? 4 : (config == Bitmap.Config.ALPHA_8 ? 1 : 2);
        return width * height * bytesPerPixel <= candidate.getAllocationByteCount();
    }
}
