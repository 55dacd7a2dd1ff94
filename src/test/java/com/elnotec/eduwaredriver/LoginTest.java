/*
 * Tests the Login activity against StubServer: the school spinner filled from the directory, the
 * language buttons, a login that stores the driver and opens Home with its trajectories, refused
 * logins, endpoint switching seen through ApiUrls, and the relaunch paths for a logged-in driver.
 * The static helpers launch, logIn, nextScreen, message and text are shared by the tests. logIn
 * picks a school through the spinner's own dialog. prefs and assertDialog come from SplashTest.
 */
package com.elnotec.eduwaredriver;

import static com.elnotec.eduwaredriver.SplashTest.assertDialog;
import static com.elnotec.eduwaredriver.SplashTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.elnotec.eduwaredriver.data.model.Trajectory;
import com.elnotec.eduwaredriver.ui.activities.Home;
import com.elnotec.eduwaredriver.ui.activities.Login;

import common.api.endpoint.config.ApiUrls;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * The endpoint of the school at spinner index 1. The URL assertions are built by appending
     * endpoint paths to it.
     */
    static final String OLIVE = "https://bus-tracking.example/apis/schoolB";

    @Before
    public void setUp() {
        Settle.start();
    }

    @Test
    public void schoolsFillTheSpinnerAndLanguageButtonsSwitchTexts() throws Exception {
        Login login = launch();
        Spinner spinner = login.findViewById(R.id.schoolSelect);
        assertEquals("Cedar School", spinner.getAdapter().getItem(0));
        assertEquals("Olive School", spinner.getAdapter().getItem(1));
        // With no language stored, Login shows the welcome_ar text and lays the spinner out right
        // to left.
        assertEquals(login.getString(R.string.welcome_ar), text(login, R.id.welcomeTextView));
        assertEquals(View.LAYOUT_DIRECTION_RTL, spinner.getLayoutDirection());

        login.findViewById(R.id.english_language).performClick();
        assertEquals(login.getString(R.string.welcome), text(login, R.id.welcomeTextView));
        assertEquals(login.getString(R.string.login), text(login, R.id.loginButton));
        assertEquals(View.LAYOUT_DIRECTION_LTR, spinner.getLayoutDirection());
        // Switching language redraws the texts and direction but keeps both schools in the
        // spinner, and stores language 1.
        assertEquals(2, spinner.getAdapter().getCount());
        assertEquals(1, prefs().getInt("DRIVER_APP_LANGUAGE_PREFS", -1));
    }

    @Test
    public void goodLoginStoresTheDriverAndOpensHomeWithTrajectories() throws Exception {
        Login login = launch();
        // School index 1 is chosen, so later requests go to OLIVE.
        logIn(login, 1, "driver1", "pass123");
        Intent home = nextScreen();
        assertEquals(Home.class.getName(), home.getComponent().getClassName());
        // The cast is unchecked. The list arrives as a serializable extra under "mTrajectoryList".
        ArrayList<Trajectory> trajectories = (ArrayList<Trajectory>) home.getSerializableExtra("mTrajectoryList");
        assertEquals(2, trajectories.size());
        assertEquals("101", trajectories.get(0).id);
        assertEquals(12, trajectories.get(0).bus.number);
        assertEquals("7", prefs().getString("EDUWARE_SHARED_PREFS_DRIVER_ID", null));
        assertFalse(prefs().getString("EDUWARE_SHARED_PREFS_DRIVER_TOKEN", "").isEmpty());
        assertTrue(prefs().getBoolean("EDUWARE_SHARED_PREFS_IS_LOGGED", false));
        // The login stores the id, the token and the logged flag, but never a password key.
        assertFalse(prefs().contains("EDUWARE_SHARED_PREFS_DRIVER_PASSWORD"));
    }

    /** Empty username, then no school, then a wrong password, each answered in the stored language (English). */
    @Test
    public void refusedLoginsShowTheirMessages() throws Exception {
        prefs().edit().putInt("DRIVER_APP_LANGUAGE_PREFS", 1).commit();
        Login login = launch();
        // An empty username is rejected on the field itself with "Required", before any dialog or
        // request.
        login.findViewById(R.id.loginButton).performClick();
        assertEquals("Required", ((EditText) login.findViewById(R.id.usernameEdittext)).getError().toString());

        ((EditText) login.findViewById(R.id.usernameEdittext)).setText("driver1");
        ((EditText) login.findViewById(R.id.passEdittext)).setText("wrong");
        login.findViewById(R.id.loginButton).performClick();
        // Credentials are filled but no school is chosen, so the you_must_select_a_school dialog
        // with ok appears. The last argument is passed as it stands.
        assertDialog(ShadowDialog.getLatestDialog(), R.string.you_must_select_a_school, R.string.ok, 0);

        logIn(login, 0, "driver1", "wrong");
        assertTrue(Settle.until(() -> message(ShadowDialog.getLatestDialog()).equals("Wrong username or password")));
        assertEquals(login.getString(R.string.quit_en), ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.button1)).getText().toString());
        assertEquals(login.getString(R.string.retry_en), ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.button2)).getText().toString());
    }

    /** Before a school is chosen requests go to the default base, after it to the school's endpoint, also in a fresh activity. */
    @Test
    public void apiUrlsFollowTheChosenSchool() throws Exception {
        // Before any school is chosen, ApiUrls builds URLs on the default base.
        assertEquals("https://bus-tracking.example/apis/driver/login.php", ApiUrls.getUrl("/login.php"));
        logIn(launch(), 1, "driver1", "pass123");
        assertEquals(OLIVE + "/login.php", ApiUrls.getUrl("/login.php"));
        nextScreen();
        // A fresh Login activity still resolves to OLIVE, so the chosen endpoint outlives the
        // activity that set it.
        Robolectric.buildActivity(Login.class).setup();
        assertEquals(OLIVE + "/getDriverTrajectories.php", ApiUrls.getUrl("/getDriverTrajectories.php"));
    }

    /** Home opens with no spinner left up, and the finished Login leaves no animation running. */
    @Test
    public void relaunchWhenLoggedLoadsTrajectoriesAndOpensHome() throws Exception {
        // A token from a real login makes the relaunch skip the form and load trajectories
        // straight away.
        logInBefore(StubServer.login("driver1", "pass123"));
        ActivityController<Login> login = Robolectric.buildActivity(Login.class).setup();
        Intent home = nextScreen();
        assertEquals(Home.class.getName(), home.getComponent().getClassName());
        assertEquals(2, ((ArrayList<?>) home.getSerializableExtra("mTrajectoryList")).size());
        assertTrue(Settle.dialogsClosed());
        // Reads the private "handler" field through reflection. A message with what 1 is pending
        // while Login is alive and is gone after destroy.
        Field handler = Login.class.getDeclaredField("handler");
        handler.setAccessible(true);
        assertTrue(((Handler) handler.get(login.get())).hasMessages(1));
        login.pause().stop().destroy();
        assertFalse(((Handler) handler.get(login.get())).hasMessages(1));
    }

    /** A driver with no trajectories and a directory reply with null data: both spinners close. */
    @Test
    public void emptyOrMalformedRepliesCloseTheSpinners() throws Exception {
        // The driver's trajectories are emptied, and the schools directory is answered with null
        // data, before Login is built.
        StubServer.state().getJSONArray("drivers").getJSONObject(0).put("trajectories", new JSONArray());
        StubServer.reply("getAllSchools", new JSONObject().put("statusCode", 200).put("data", JSONObject.NULL));
        logInBefore(StubServer.login("driver1", "pass123"));
        Robolectric.buildActivity(Login.class).setup();
        assertTrue(Settle.until(Settle::dialogsClosed));
    }

    @Test
    public void relaunchWithStaleTokenLogsOut() throws Exception {
        logInBefore("stale");
        Robolectric.buildActivity(Login.class).setup();
        // The stale token is refused on relaunch. button1 of the expiry dialog leads back to Login
        // and clears the logged flag.
        assertTrue(Settle.until(() -> message(ShadowDialog.getLatestDialog()).equals("Your session has expired, please log in again")));
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        Intent again = nextScreen();
        assertEquals(Login.class.getName(), again.getComponent().getClassName());
        assertFalse(prefs().getBoolean("EDUWARE_SHARED_PREFS_IS_LOGGED", true));
    }

    /**
     * commit makes the logged state visible to the Login activity built right after this call.
     */
    static void logInBefore(String token) {
        prefs().edit().putBoolean("EDUWARE_SHARED_PREFS_IS_LOGGED", true).putString("EDUWARE_SHARED_PREFS_DRIVER_ID", "7")
                .putString("EDUWARE_SHARED_PREFS_DRIVER_TOKEN", token).commit();
    }

    /** Starts Login as Splash does and waits for the schools directory to fill the spinner. */
    static Login launch() throws Exception {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        Spinner spinner = login.findViewById(R.id.schoolSelect);
        // The wait ends only when both schools are listed, so logIn can pick index 0 or 1.
        assertTrue(Settle.until(() -> spinner.getAdapter() != null && spinner.getAdapter().getCount() == 2));
        return login;
    }

    /** Picks a school in the spinner's dialog, types the credentials and presses login. */
    static void logIn(Login login, int school, String username, String password) {
        login.findViewById(R.id.schoolSelect).performClick();
        // Depends on the structure of the spinner's dialog: the first child of the custom panel
        // holds the ListView at index 1. performItemClick selects the position with id 0.
        ViewGroup choices = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.custom)).getChildAt(0);
        ((ListView) choices.getChildAt(1)).performItemClick(null, school, 0);
        // Advancing the looper 200 ms lets the selection be handled and the dialog close before
        // the fields are typed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        ((EditText) login.findViewById(R.id.usernameEdittext)).setText(username);
        ((EditText) login.findViewById(R.id.passEdittext)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
    }

    /** The next screen the app opens (permission requests are not screens). */
    static Intent nextScreen() throws Exception {
        Intent[] next = new Intent[1];
        // Skips started intents without a component, such as system requests, and keeps polling
        // for a real screen.
        assertTrue(Settle.until(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null && next[0].getComponent() != null));
        return next[0];
    }

    static String message(Dialog dialog) {
        // Returns "" when there is no dialog or no message view, so the equals checks inside
        // Settle.until never throw NullPointerException.
        TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    static String text(Login login, int id) {
        return ((TextView) login.findViewById(id)).getText().toString();
    }
}
