/*
 * Keeps the application context in static state, set once in onCreate, so code without a context
 * of its own (such as ApiUrls) can reach it.
 */
package com.elnotec.eduwaredriver.core;

import android.app.Application;
import android.content.Context;

/**
 * The application class (named in the manifest). It keeps the application context where code
 * without a context of its own reads it: AppContext.instance.context.
 */
public class AppContext extends Application {
    public static AppContext instance;
    public Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        instance = this;
    }
}
