package com.elnotec.eduwaredriver;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.elnotec.eduwaredriver.ui.activities.Splash;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    @Test
    public void launcherShowsFooterWithCurrentYear() {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        String footer = ((TextView) splash.findViewById(R.id.allRightsReservedTextView)).getText().toString();
        assertTrue(footer, footer.contains(String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));
    }
}
