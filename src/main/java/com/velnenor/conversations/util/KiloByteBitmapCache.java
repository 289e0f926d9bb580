package com.velnenor.conversations.util;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * A least recently used cache of bitmaps whose size is counted in kilobytes of bitmap memory.
 *
 * @param <K> the type of the keys
 */
public final class KiloByteBitmapCache<K> extends LruCache<K, Bitmap> {

    /** The part of the heap the cache may fill: one eighth. */
    private static final int HEAP_FRACTION = 8;

    /**
     * The maximum is in kilobytes, the same unit sizeOf() returns.
     */
    private KiloByteBitmapCache(int maxKiloBytes) {
        super(maxKiloBytes);
    }

    /**
     * Creates a cache that holds up to one eighth of the maximum heap.
     */
    public static <K> KiloByteBitmapCache<K> create() {
        // A 256 MB heap gives 262144 KB / 8 = 32768 KB.
        return new KiloByteBitmapCache<K>(
                (int) (Runtime.getRuntime().maxMemory() / 1024 / HEAP_FRACTION));
    }

    @Override
    protected int sizeOf(K key, Bitmap bitmap) {
        // Every bitmap counts at least one kilobyte, so small ones cannot fill the cache uncounted.
        return Math.max(1, bitmap.getByteCount() / 1024);
    }
}
