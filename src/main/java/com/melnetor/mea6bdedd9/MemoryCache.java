package com.melnetor.mea6bdedd9;

import android.graphics.Bitmap;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Bitmaps kept in memory by URL; the least recently used go once more than MAX_ENTRIES are held.
 */
public class MemoryCache {
    private static final int MAX_ENTRIES = 50;

    private final Map<String, Bitmap> cache = Collections.synchronizedMap(
            new LinkedHashMap<String, Bitmap>(16, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
                    return size() > MAX_ENTRIES;
                }
            });

    public Bitmap get(String url) {
        return cache.get(url);
    }

    /**
     * A null bitmap (a failed download) is not kept, so the next call tries again.
     */
    public void put(String url, Bitmap bitmap) {
        if (bitmap != null)
            cache.put(url, bitmap);
    }

    public void clear() {
        cache.clear();
    }
}
