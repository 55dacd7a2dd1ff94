/*
 * Applies one set of options (timeout, caching, tag) to each request it sends, then enqueues the
 * request in the shared RequestManager queue.
 */
package com.elnotec.eduwaredriver.network;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;

import com.elnotec.eduwaredriver.core.AppContext;
import com.elnotec.eduwaredriver.core.RequestErrorHandler;

public class RequestSender {
    RequestErrorHandler config;
    boolean shouldCache;
    int timeoutMs;
    String tag;

    public RequestSender(RequestErrorHandler config, boolean shouldCache, String tag, int timeoutMs) {
        this.config = config;
        this.timeoutMs = timeoutMs;
        this.tag = tag;
        this.shouldCache = shouldCache;
    }

    public void configure(Request request) {
        // Allows one retry with a multiplier of 1.0. Volley grows the timeout by timeout ×
        // multiplier, so 5000 ms becomes 10000 ms for the retry.
        request.setRetryPolicy(new DefaultRetryPolicy(timeoutMs, 1, 1.0f));
        request.setShouldCache(shouldCache);
        // The tag lets callers cancel all of this sender's requests through the queue.
        request.setTag(tag);
        RequestManager.getInstance(AppContext.instance.context).addToRequestQueue(request);
    }

    public void send(ApiRequest request) {
        configure(request.request);
    }
}
