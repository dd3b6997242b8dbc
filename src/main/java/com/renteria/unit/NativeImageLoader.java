/*
 * Holds one process-wide LRU cache of bitmaps, created eagerly with the class and reached through
 * getInstance.
 */
package com.renteria.unit;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Shared in-memory cache of decoded local images (thumbnails), sized to an eighth of the heap.
 */
public class NativeImageLoader {

    private static final NativeImageLoader mInstance = new NativeImageLoader();

    private LruCache<String, Bitmap> mMemoryCache;

    private NativeImageLoader() {
        // Both the limit and sizeOf count kilobytes, so a 256 MB heap gives 32768 KB of bitmaps
        // before the least recently used ones are dropped.
        int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    public static NativeImageLoader getInstance() {
        return mInstance;
    }

    /**
     * 清空图片缓存
     */
    public void releaseCache() {
        mMemoryCache.evictAll();
    }
}
