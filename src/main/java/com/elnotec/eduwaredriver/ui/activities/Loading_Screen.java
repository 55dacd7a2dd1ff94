/*
 * Shows a loading screen whose text, font and animated indicator follow the stored app language.
 * The language integer is read once in onCreate from the shared preferences file, and it selects
 * one of two show methods. Arabic gets its own indicator and font, English and French share the
 * other indicator with English text, and any unknown value falls back to Arabic.
 */
package com.elnotec.eduwaredriver.ui.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.elnotec.eduwaredriver.R;
import com.wang.avi.AVLoadingIndicatorView;

public class Loading_Screen extends BaseActivity {
    SharedPreferences preferences;
    TextView messageView;
    AVLoadingIndicatorView arLoadingIndicator, enFrLoadingIndicator;
    int language = 0;

    /**
     * Only one of the two indicators is visible at a time; the font is loaded from the app's
     * assets on each call.
     */
    private void showArabicLoading() {
        arLoadingIndicator.setVisibility(View.VISIBLE);
        enFrLoadingIndicator.setVisibility(View.GONE);
        messageView.setText("تحميل");
        Typeface arabic = Typeface.createFromAsset(getAssets(), "fonts/coconarabiclight.ttf");
        messageView.setTypeface(arabic);
    }

    private void showEnglishLoading() {
        arLoadingIndicator.setVisibility(View.GONE);
        enFrLoadingIndicator.setVisibility(View.VISIBLE);
        messageView.setText("Loading");
        Typeface english = Typeface.createFromAsset(getAssets(), "fonts/opensanssemibold.ttf");
        messageView.setTypeface(english);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading__screen);
        preferences = getSharedPreferences("EDUWARE_DRIVER_SHARED_PREFS", Context.MODE_PRIVATE);
        // With no stored language the default 0 selects the Arabic variant.
        language = preferences.getInt("DRIVER_APP_LANGUAGE_PREFS", 0);

        // These lookups must come before either show method runs, since both dereference all three
        // views.
        messageView = (TextView) findViewById(R.id.loadingTextView);
        arLoadingIndicator = (AVLoadingIndicatorView) findViewById(R.id.loadingAnimationAr);
        enFrLoadingIndicator = (AVLoadingIndicatorView) findViewById(R.id.loadingAnimationEnFr);

        // 0 = Arabic, 1 = English, 2 = French
        if (language == 0)
            showArabicLoading();
        else if (language == 1 || language == 2)
            showEnglishLoading();
        else
            showArabicLoading();
    }
}
