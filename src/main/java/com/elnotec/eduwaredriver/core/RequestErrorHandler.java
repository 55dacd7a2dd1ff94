/*
 * Wraps a single Context, given to the constructor and kept in a public, mutable field.
 */
package com.elnotec.eduwaredriver.core;

import android.content.Context;

/**
 * The context a RequestSender's requests are sent for.
 */
public class RequestErrorHandler {
    public Context context;

    public RequestErrorHandler(Context context) {
        this.context = context;
    }
}
