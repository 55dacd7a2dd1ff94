/*
 * Robolectric tests of the terms and privacy screen. It loads both pages through getPages on the
 * stub server with the stored session, aligns and styles them by language, and finishes when
 * closed; with a bad session or bad page data it shows an error or closes its spinner. store
 * writes the language and session before each activity is built, and errorShown is polled until
 * the error dialog appears.
 */
package com.elnotec.eduwaredriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.elnotec.eduwaredriver.ui.activities.TermsAndConditions;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTypeface;

import common.api.endpoint.config.EndpointConfig;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class TermsAndConditionsTest {
    Context app;

    @Before
    public void setUp() {
        Settle.start();
        app = RuntimeEnvironment.getApplication();
        EndpointConfig.setEndpoint(app, "https://bus-tracking.example/apis/schoolA");
    }

    /**
     * Always driver id 7, with the given token; a token the stub never issued makes every session
     * call get a 406 refusal.
     */
    void store(int language, String token) {
        app.getSharedPreferences("EDUWARE_DRIVER_SHARED_PREFS", Context.MODE_PRIVATE).edit().putInt("DRIVER_APP_LANGUAGE_PREFS", language)
                .putString("EDUWARE_SHARED_PREFS_DRIVER_ID", "7").putString("EDUWARE_SHARED_PREFS_DRIVER_TOKEN", token).commit();
    }

    static String font(TextView view) {
        // Robolectric's typeface shadow keeps the font description the typeface was made from, so
        // the family name ends with the asset file the screen loaded.
        return ((ShadowTypeface) Shadow.extract(view.getTypeface())).getFontDescription().getFamilyName();
    }

    @Test
    public void pagesFillBothTextsForTheLanguageAndCloseFinishes() throws Exception {
        String token = StubServer.login("driver1", "pass123");
        // Languages 0 and 1 get the same English page texts; only the alignment and font change,
        // right-aligned with coconarabiclight for 0 and left-aligned with opensanssemibold for 1.
        for (int language = 0; language < 2; language++) {
            store(language, token);
            final TermsAndConditions terms = Robolectric.buildActivity(TermsAndConditions.class).setup().get();
            final TextView privacy = (TextView) terms.findViewById(R.id.privacyPolicyContentTextView);
            assertTrue(Settle.until(() -> privacy.getText().toString().startsWith("The school receives")));
            assertEquals("Terms and Conditions", ((TextView) terms.findViewById(R.id.termsAndConditionTextView)).getText().toString());
            assertEquals("Privacy Policy", ((TextView) terms.findViewById(R.id.privacyPolicyTextView)).getText().toString());
            TextView content = (TextView) terms.findViewById(R.id.termsAndConditionsContentTextView);
            assertTrue(content.getText().toString().startsWith("Drivers use this app"));
            // The mask keeps only the horizontal bits, so any vertical gravity on the view does
            // not affect the comparison.
            assertEquals(language == 0 ? Gravity.RIGHT : Gravity.LEFT, content.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
            assertTrue(font(content).endsWith(language == 0 ? "coconarabiclight.ttf" : "opensanssemibold.ttf"));
            terms.findViewById(R.id.closeTermsAndConditionsHolderRelativeLayout).performClick();
            assertTrue(terms.isFinishing());
        }
    }

    @Test
    public void refusedSessionShowsErrorInTheLanguage() throws Exception {
        store(1, "stale-token");
        Robolectric.buildActivity(TermsAndConditions.class).setup();
        assertTrue(Settle.until(TermsAndConditionsTest::errorShown));
    }

    static boolean errorShown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // getLatestDialog is null before any dialog is shown, and a dialog without a message view
        // gives null, so both are checked before the text is read.
        TextView message = dialog == null ? null : (TextView) dialog.findViewById(android.R.id.message);
        return message != null && dialog.isShowing() && message.getText().toString().equals("Something went wrong, please try again");
    }

    /** Only the terms page: it shows and the spinner closes; null pages: the error shows. */
    @Test
    public void missingPagesCloseTheSpinner() throws Exception {
        store(1, StubServer.login("driver1", "pass123"));
        // Removing index 1 leaves only the terms page; the screen must still fill the terms text
        // and dismiss its spinner.
        StubServer.state().getJSONArray("pages").remove(1);
        TermsAndConditions terms = Robolectric.buildActivity(TermsAndConditions.class).setup().get();
        assertTrue(Settle.until(Settle::dialogsClosed));
        assertTrue(((TextView) terms.findViewById(R.id.termsAndConditionsContentTextView)).getText().toString().startsWith("Drivers use this app"));

        // A 200 whose data is null replaces the seed pages for every later getPages call, so the
        // second screen must treat missing data as an error.
        StubServer.reply("getPages.php", new JSONObject().put("statusCode", 200).put("data", JSONObject.NULL));
        Robolectric.buildActivity(TermsAndConditions.class).setup();
        assertTrue(Settle.until(TermsAndConditionsTest::errorShown));
        // Every earlier dialog, including both screens' spinners, must be closed; only the latest,
        // the error, may still be showing.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) assertTrue(dialog == ShadowDialog.getLatestDialog() || !dialog.isShowing());
    }
}
