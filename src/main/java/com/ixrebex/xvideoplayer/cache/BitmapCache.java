package com.ixrebex.xvideoplayer.cache;

import android.graphics.Bitmap;
import android.util.LruCache;

public class BitmapCache {
    private static final String TAG = "BitmapCache";
    public static int maxSize = 6348800;
    /**
     * Both methods are synchronized because background thumbnail tasks write while the UI thread
     * reads. maxSize counts the bitmaps' bytes.
     */
    private static LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(maxSize) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    public static synchronized void cacheBitmap(String key, Bitmap bitmap) {
        cache.put(key, bitmap);
    }

    public static synchronized Bitmap getCachedBitmap(String key) {
        return cache.get(key);
    }
}
