/*
 * Holds one process-wide Volley RequestQueue and an ImageLoader that caches decoded bitmaps in
 * memory. getInstance creates the singleton on its first call, and RequestSender adds every
 * request it sends to this queue.
 */
package com.elnotec.eduwaredriver.network;

import android.support.v4.util.LruCache;

import android.content.Context;
import android.graphics.Bitmap;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

public class RequestManager {
    private static RequestManager instance;
    /**
     * Static and set only by the first constructor call; later getInstance calls ignore their
     * context argument.
     */
    private static Context context;
    private RequestQueue requestQueue;
    private ImageLoader imageLoader;


    private RequestManager(Context context) {
        RequestManager.context = context;
        requestQueue = getRequestQueue();

        imageLoader = new ImageLoader(requestQueue,
                new ImageLoader.ImageCache() {
                    // An LruCache without a sizeOf override counts entries, so it keeps up to 10
                    // bitmaps and evicts the least recently used beyond that.
                    private final LruCache<String, Bitmap>
                            cache = new LruCache<>(10);

                    @Override
                    public Bitmap getBitmap(String s) {
                        return cache.get(s);
                    }

                    @Override
                    public void putBitmap(String s, Bitmap bitmap) {
                        cache.put(s, bitmap);
                    }
                });
    }

    /**
     * Synchronized so that two threads racing on the first call cannot build two managers and two
     * queues.
     */
    public static synchronized RequestManager getInstance(Context context) {
        if (instance == null) {
            instance = new RequestManager(context);
        }
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    /**
     * Builds the queue lazily from the stored context while it is still null.
     */
    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }
        return requestQueue;
    }
}
