/*
 * An LRU cache of bitmaps keyed by string whose capacity is counted in bytes, not entries.
 */
package com.tellenor.dahab;

import android.graphics.Bitmap;
import android.util.LruCache;

public final class BitmapCache extends LruCache<String, Bitmap> {
    public BitmapCache(int maxBytes) { super(maxBytes); }

    @Override
    public final int sizeOf(String key, Bitmap value) {
        return value.getByteCount();
    }
}
