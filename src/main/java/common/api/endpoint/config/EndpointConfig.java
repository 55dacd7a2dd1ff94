/*
 * Stores the school endpoint in shared preferences under one key, and reads it back with
 * ApiUrls.DEFAULT_BASE as the fallback when nothing is stored.
 */
package common.api.endpoint.config;

import android.content.Context;

import com.elnotec.eduwaredriver.util.PrefsKt;

/**
 * Keeps the endpoint of the school chosen at login, which ApiUrls builds every later URL on.
 */
public class EndpointConfig {
    static final String ENDPOINT_KEY = "EDUWARE_SHARED_PREFS_SCHOOL_ENDPOINT";

    public static void setEndpoint(Context context, String endpoint) {
        // commit writes synchronously, so a getEndpoint call right after this one already sees the
        // new value.
        context.getSharedPreferences("EDUWARE_DRIVER_SHARED_PREFS", Context.MODE_PRIVATE).edit().putString(ENDPOINT_KEY, endpoint).commit();
    }

    public static String getEndpoint(Context context) {
        return PrefsKt.getStringPreference(context, ENDPOINT_KEY, ApiUrls.DEFAULT_BASE);
    }
}
