/*
 * Builds Loading_Screen once for each stored language 0, 1 and 2. For each it checks the loading
 * word, the font file the word uses, and which of the two animations is visible. Language 0 has
 * its own word, the coconarabiclight font and the loadingAnimationAr view. Languages 1 and 2 share
 * the word "Loading", opensanssemibold and the EnFr animation. The font path comes from
 * TermsAndConditionsTest's font helper.
 */
package com.elnotec.eduwaredriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.elnotec.eduwaredriver.ui.activities.Loading_Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoadingScreenTest {
    @Test
    public void loadingWordFontAndIndicatorFollowTheStoredLanguage() {
        String[] words = {"تحميل", "Loading", "Loading"};
        for (int language = 0; language < 3; language++) {
            // commit writes the language before each activity is built. Every pass overwrites the
            // same key, so each screen sees only its own value.
            RuntimeEnvironment.getApplication().getSharedPreferences("EDUWARE_DRIVER_SHARED_PREFS", Context.MODE_PRIVATE).edit()
                    .putInt("DRIVER_APP_LANGUAGE_PREFS", language).commit();
            Loading_Screen screen = Robolectric.buildActivity(Loading_Screen.class).setup().get();
            TextView word = (TextView) screen.findViewById(R.id.loadingTextView);
            assertEquals(words[language], word.getText().toString());
            assertTrue(TermsAndConditionsTest.font(word).endsWith(language == 0 ? "coconarabiclight.ttf" : "opensanssemibold.ttf"));
            assertEquals(language == 0 ? View.VISIBLE : View.GONE, screen.findViewById(R.id.loadingAnimationAr).getVisibility());
            assertEquals(language == 0 ? View.GONE : View.VISIBLE, screen.findViewById(R.id.loadingAnimationEnFr).getVisibility());
        }
    }
}
