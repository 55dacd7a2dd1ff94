package com.elnotec.eduwaredriver.util;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import b.a.a.l;
import b.a.a.m;
import b.a.a.u.h;

/**
 * A singleton built through getInstance. The first context passed in wins, and later ones are
 * ignored.
 */
public class AppController extends Application {

    private b.a.a.m requestQueue;
    private h imageLoader;
    private static AppController instance;
    private static Context appContext;

    private AppController(Context context) {
        appContext = context;
        // The queue must exist before the image loader is built, because the loader is given it.
        requestQueue = getRequestQueue();

        imageLoader = new h(requestQueue, new h.e(){
            // There is no sizeOf override, so the limit counts entries: up to 10000 bitmaps
            // whatever their byte size.
            private final LruCache<String, Bitmap> cache = new LruCache<>(10000);

            @Override
            public Bitmap a(String parameter){
                return cache.get(parameter);
            }

            @Override
            public void b(String parameter, Bitmap bitmap){
                cache.put(parameter, bitmap);
            }
        });
    }

    public static synchronized AppController getInstance(Context context) {
        if (instance == null) {
            instance = new AppController(context);
        }
        return instance;
    }


    public <T> void addToRequestQueue(l<T> req) {
        getRequestQueue().a(req);
    }

    public b.a.a.m getRequestQueue() {
        if (requestQueue == null){
            requestQueue = b.a.a.u.m.a(appContext.getApplicationContext());
        }
        return requestQueue;
    }

}
