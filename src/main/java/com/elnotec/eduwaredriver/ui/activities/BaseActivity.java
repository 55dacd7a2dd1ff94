/*
 * Lets subclasses set the resource locale from the language choice stored in shared preferences.
 */
package com.elnotec.eduwaredriver.ui.activities;

import android.content.Context;
import android.content.res.Configuration;
import android.support.v7.app.AppCompatActivity;

import java.util.Locale;

/**
 * An activity that can switch its resources to the stored app language.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * 0 = Arabic, 1 = English, 2 = French; English when none is stored.
     */
    protected void applyLanguage() {
        // Falls back to 1 (English) when nothing is stored, while Home falls back to 0, which
        // gives its Arabic labels.
        int language = getSharedPreferences("EDUWARE_DRIVER_SHARED_PREFS", Context.MODE_PRIVATE).getInt("DRIVER_APP_LANGUAGE_PREFS", 1);
        Configuration configuration = getResources().getConfiguration();
        // Any value other than 0 or 2 gives English; for example, a stored 5 becomes "en".
        configuration.setLocale(new Locale(language == 0 ? "ar" : language == 2 ? "fr" : "en"));
        // This changes the shared Resources, so text that is already inflated keeps its old
        // language and only resources loaded afterwards use the new locale.
        getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());
    }
}
