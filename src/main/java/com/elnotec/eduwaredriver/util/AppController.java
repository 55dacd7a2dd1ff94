/*
 * Holds one process-wide Volley request queue and image loader, built by the first getInstance
 * call. The queue is created lazily from the application context of the stored context, and the
 * image loader sends its requests through that same queue while keeping decoded bitmaps in an
 * in-memory LRU cache keyed by URL.
 */
package com.elnotec.eduwaredriver.util;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

public class AppController extends Application {

    private RequestQueue requestQueue;
    private ImageLoader imageLoader;
    private static AppController instance;
    /**
     * Static, so the context passed to the first getInstance call outlives the instance field that
     * refers to it.
     */
    private static Context appContext;

    private AppController(Context context) {
        appContext = context;
        // requestQueue is still null here, so this call builds the queue.
        requestQueue = getRequestQueue();

        imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache(){
            // The limit counts kilobytes, not entries: the bitmaps take up to an eighth of the heap.
            private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // Sizes each entry in kilobytes to match the limit's unit; a 400 KB bitmap
                    // uses 400 of, say, 32768 units when maxMemory is 256 MB.
                    return bitmap.getByteCount() / 1024;
                }
            };

            @Override
            public Bitmap getBitmap(String url){
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap){
                cache.put(url, bitmap);
            }
        });
    }

    /**
     * Only the first caller's context is used; later calls get the same instance whatever context
     * they pass.
     */
    public static synchronized AppController getInstance(Context context) {
        if (instance == null) {
            instance = new AppController(context);
        }
        return instance;
    }


    public <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null){
            requestQueue = Volley.newRequestQueue(appContext.getApplicationContext());
        }
        return requestQueue;
    }

}
