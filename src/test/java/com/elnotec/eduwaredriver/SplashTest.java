/*
 * Robolectric tests of the launch screen: its footer, and how it gets country defaults from the
 * stub server by the ip-api country and stores them in the app's shared preferences. They also
 * cover the offline and unknown-country dialogs and the delayed hand-off to Login. Each test
 * starts from fresh seed data via Settle.start, builds Splash, then polls preferences, dialogs or
 * the next started activity.
 */
package com.elnotec.eduwaredriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import com.elnotec.eduwaredriver.ui.activities.Login;
import com.elnotec.eduwaredriver.ui.activities.Splash;

import java.time.Duration;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    @Before
    public void setUp() {
        Settle.start();
    }

    @Test
    public void launcherShowsFooterWithCurrentYear() {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        String footer = ((TextView) splash.findViewById(R.id.allRightsReservedTextView)).getText().toString();
        // The year is read when the test runs, so the check holds in any year; the footer text is
        // passed as the failure message.
        assertTrue(footer, footer.contains(String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));
    }

    @Test
    public void firstLaunchStoresTheCountryDefaultsAndOpensLoginAfter3s() throws Exception {
        // The stub's ip-api answer depends on the caller's address, here the loopback address, so
        // this maps the device to France; the France seed data gives the colour, language 2 and
        // the two logos asserted below.
        StubServer.setCountryFor("127.0.0.1", "France");
        Robolectric.buildActivity(Splash.class).setup();
        assertTrue(Settle.until(() -> prefs().getBoolean("EDUWARE_SHARED_PREFS_IS_DEFAULT_ACQUIRED", false)));
        assertEquals("green", prefs().getString("EDUWARE_SHARED_PREFS_COUNTRY_COLOR", null));
        assertEquals(2, prefs().getInt("DRIVER_APP_LANGUAGE_PREFS", -1));
        assertEquals("https://bus-tracking.example/img/logo-france.png", prefs().getString("EDUWARE_SHARED_PREFS_LOGO", null));
        assertEquals("https://bus-tracking.example/img/logo2-france.png", prefs().getString("EDUWARE_SHARED_PREFS_LOGO_2", null));

        // The Login hand-off is timed on the looper clock after the defaults are stored: 2800 ms
        // more starts nothing, and 300 ms beyond that does, which brackets the 3 s delay named in
        // the test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2800));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(Login.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    /** Defaults without a colour: the others are still stored and Login still opens. */
    @Test
    public void countryDefaultsWithoutColourStillOpenLogin() throws Exception {
        StubServer.setCountryFor("127.0.0.1", "France");
        StubServer.state().getJSONObject("countries").getJSONObject("France").remove("mainColor");
        Robolectric.buildActivity(Splash.class).setup();
        Intent[] next = new Intent[1];
        // The one-element array lets the lambda pass the started intent out, since a lambda
        // captures only effectively final locals. getNextStartedActivity consumes the intent, so
        // it has to be kept on the first non-null call.
        assertTrue(Settle.until(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null));
        assertEquals(Login.class.getName(), next[0].getComponent().getClassName());
        assertEquals(2, prefs().getInt("DRIVER_APP_LANGUAGE_PREFS", -1));
        // With mainColor removed from the France defaults, the colour key is never written and
        // reads as null, while the language is still stored.
        assertNull(prefs().getString("EDUWARE_SHARED_PREFS_COUNTRY_COLOR", null));
    }

    /** Offline: quit/retry in the stored language; retry online, ip-api knows no country: OK takes Lebanon's defaults. */
    @Test
    public void offlineRetryThenNoCountryFallsBackToLebanon() throws Exception {
        prefs().edit().putInt("DRIVER_APP_LANGUAGE_PREFS", 2).commit();
        StubServer.setCountryFor("127.0.0.1", null);
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager connectivity = shadowOf(manager);
        // The current network info is saved so it can be restored after the offline dialog;
        // setting null makes the app see no connection at launch.
        NetworkInfo online = manager.getActiveNetworkInfo();
        connectivity.setActiveNetworkInfo(null);

        Robolectric.buildActivity(Splash.class).setup();
        Dialog offline = ShadowDialog.getLatestDialog();
        // Language 2, stored before launch, selects the _fr strings even though no country
        // defaults exist yet.
        assertDialog(offline, R.string.noNetwork_fr, R.string.quit_fr, R.string.retry_fr);

        connectivity.setActiveNetworkInfo(online);
        // button2 is the dialog's negative button, labelled retry here. Connectivity is restored
        // first so the retry reaches the stub server, where the null country makes ip-api answer
        // fail.
        offline.findViewById(android.R.id.button2).performClick();
        assertTrue(Settle.until(() -> ShadowDialog.getLatestDialog() != offline));
        Dialog noCountry = ShadowDialog.getLatestDialog();
        // Passing 0 for the negative string skips the button2 check, because this dialog offers
        // only OK.
        assertDialog(noCountry, R.string.noCountry_fr, R.string.ok_fr, 0);

        noCountry.findViewById(android.R.id.button1).performClick();
        Intent[] next = new Intent[1];
        assertTrue(Settle.until(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null));
        assertEquals(Login.class.getName(), next[0].getComponent().getClassName());
        // Blue and language 0 are the fallback defaults that the test's title attributes to
        // Lebanon.
        assertEquals("blue", prefs().getString("EDUWARE_SHARED_PREFS_COUNTRY_COLOR", null));
        assertEquals(0, prefs().getInt("DRIVER_APP_LANGUAGE_PREFS", -1));
    }

    /**
     * Checks that the dialog is showing, then compares its message, its positive button (button1)
     * and, unless negative is 0, its negative button (button2) with the given string resources.
     */
    static void assertDialog(Dialog dialog, int message, int positive, int negative) {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(dialog.isShowing());
        assertEquals(context.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(context.getString(positive), ((TextView) dialog.findViewById(android.R.id.button1)).getText().toString());
        if (negative != 0) assertEquals(context.getString(negative), ((TextView) dialog.findViewById(android.R.id.button2)).getText().toString());
    }

    /**
     * The preferences file that holds every key Splash writes and these tests read.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("EDUWARE_DRIVER_SHARED_PREFS", Context.MODE_PRIVATE);
    }
}
