/*
 * Loads list-row images: a memory cache hit is shown at once; otherwise the stub appears and one
 * of three pool threads downloads the image and caches it if decoded. The main-thread handler then
 * sets the result only if the view's recorded URL still matches.
 */
package com.melnetor.mea6bdedd9;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows images from URLs in list rows: the stub drawable first, then the downloaded image, set
 * only while the (recycled) row still asks for that URL.
 */
public class ImageLoader {
    private final MemoryCache memoryCache = new MemoryCache();
    /**
     * Records the latest URL asked for by each view; weak keys let views that are no longer used
     * drop out of the map.
     */
    private final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    private final ExecutorService executorService = Executors.newFixedThreadPool(3);
    private final Handler handler = new Handler(Looper.getMainLooper());

    public void DisplayImage(final String url, final ImageView imageView, int stubId) {
        // Recorded before the cache check, so even a cache hit replaces the URL and makes an older
        // download for this view be ignored.
        imageViews.put(imageView, url);
        Bitmap bitmap = memoryCache.get(url);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }
        imageView.setImageResource(stubId);
        if (url == null || url.isEmpty())
            return;
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                final Bitmap downloaded = download(url);
                // A null result is not kept by the cache, so a failed URL is fetched again next
                // time.
                memoryCache.put(url, downloaded);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A recycled row that has since asked for another URL fails this check and
                        // keeps its newer image.
                        if (downloaded != null && url.equals(imageViews.get(imageView)))
                            imageView.setImageBitmap(downloaded);
                    }
                });
            }
        });
    }

    private static Bitmap download(String url) {
        try (InputStream input = new URL(url).openStream()) {
            return BitmapFactory.decodeStream(input);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void clearCache() {
        memoryCache.clear();
    }
}
