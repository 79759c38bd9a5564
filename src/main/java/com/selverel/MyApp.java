/*
 * Holds a static reference to the application, set in onCreate, and builds on first request one
 * Volley ImageLoader whose request queue and bitmap cache every caller of getImageLoader shares.
 */
package com.selverel;

import android.app.Application;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

public class MyApp extends Application {

    private static MyApp instance;
    private ImageLoader imageLoader;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    /**
     * Null until the application's onCreate has run.
     */
    public static MyApp getInstance() {
        return instance;
    }

    /** One request queue and one in-memory bitmap cache, made on first use. */
    public ImageLoader getImageLoader() {
        if (imageLoader == null) {
            // With the default sizeOf each entry counts as 1, so the cache holds at most 20
            // bitmaps whatever their size.
            final LruCache<String, Bitmap> cache = new LruCache<>(20);
            imageLoader = new ImageLoader(Volley.newRequestQueue(this), new ImageLoader.ImageCache() {
                @Override
                public Bitmap getBitmap(String url) {
                    return cache.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    cache.put(url, bitmap);
                }
            });
        }
        return imageLoader;
    }
}
