/*
 * Holds one Volley RequestQueue for the whole app, built on the first getInstance call, and an
 * ImageLoader that looks up a URL in a memory cache before fetching it. Later calls return the
 * same instance and ignore the Context they pass.
 */
package com.zennodor.hil.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * One Volley queue for loading images, with an ImageLoader that keeps the last images in memory.
 * A singleton on the application context.
 */
public class CustomVolleyRequestQueue {

    /**
     * How many images the memory cache keeps.
     */
    private static final int CACHE_SIZE = 20;
    private static CustomVolleyRequestQueue mInstance;
    private final RequestQueue mRequestQueue;
    private final ImageLoader mImageLoader;

    private CustomVolleyRequestQueue(Context context) {
        // Uses the application context, so the long-lived queue holds no Activity that passed the
        // first call.
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
        mImageLoader = new ImageLoader(mRequestQueue, new ImageLoader.ImageCache() {
            // sizeOf is not overridden, so the cache counts entries: it holds 20 bitmaps of any
            // size, and adding a 21st evicts the least recently used one.
            private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(CACHE_SIZE);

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

    /**
     * synchronized, so two threads calling at the same moment cannot build two queues.
     */
    public static synchronized CustomVolleyRequestQueue getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new CustomVolleyRequestQueue(context);
        }
        return mInstance;
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }
}
