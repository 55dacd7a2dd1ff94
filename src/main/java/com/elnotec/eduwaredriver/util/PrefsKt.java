/*
 * Reads and writes app settings in one private SharedPreferences file, named
 * EDUWARE_DRIVER_SHARED_PREFS, which both methods open by that same name.
 */
package com.elnotec.eduwaredriver.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

public final class PrefsKt {

    public static final String getStringPreference(final Context context,
                                                   final String key, final String defaultValue) {
        SharedPreferences prefs = context.getSharedPreferences("EDUWARE_DRIVER_SHARED_PREFS", Context.MODE_PRIVATE);
        if (prefs != null) {
            String value = prefs.getString(key, defaultValue);
            // getString already returns defaultValue for a missing key, so null reaches here only
            // when defaultValue is itself null.
            if (value != null) {
                return value;
            }
        }
        return defaultValue;
    }


    // Save Data to SharedPreferences
    public static final void setSharedPreference(final Context context, final String key, final Object value) {
        // Any exception while editing is caught and dropped, so callers never learn whether the
        // write happened.
        try {
            final SharedPreferences.Editor prefsEditor = context.getSharedPreferences("EDUWARE_DRIVER_SHARED_PREFS", Context.MODE_PRIVATE).edit();

            // Null or any type not listed matches no branch, so apply commits nothing for the key.
            if (value instanceof Float) {
                prefsEditor.putFloat(key, (Float) value);
            } else if (value instanceof Boolean) {
                prefsEditor.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                prefsEditor.putInt(key, (Integer) value);
            } else if (value instanceof String) {
                prefsEditor.putString(key, (String) value);
            } else if (value instanceof Long) {
                prefsEditor.putLong(key, (Long) value);
            } else if (value instanceof Date) {
                // A Date is stored as epoch milliseconds, so read it back with getLong.
                prefsEditor.putLong(key, ((Date) value).getTime());
            }
            // apply updates the in-memory values at once and writes to disk in the background.
            prefsEditor.apply();

        } catch (Exception e) {
        }
    }
}
