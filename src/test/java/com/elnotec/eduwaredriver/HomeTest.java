/*
 * Robolectric tests for Home. setUp stores a school endpoint, English as the language, a driver
 * id, a StubServer token and the logged-in flag. It then starts Home with a running morning
 * trajectory 101 and a running evening trajectory 102, both on bus 12. The tests check the bus
 * rows, which screen and service each click starts, how returned statuses stop services and turn
 * later clicks into roster opens, and the terms and logout menu entries. Starts and stops are read
 * from Robolectric's shadow queues, and each getNext call hands out one recorded intent, in order.
 */
package com.elnotec.eduwaredriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;
import android.widget.TextView;

import com.elnotec.eduwaredriver.data.model.Bus;
import com.elnotec.eduwaredriver.data.model.Trajectory;
import com.elnotec.eduwaredriver.services.GoingToSchoolService;
import com.elnotec.eduwaredriver.services.LeavingSchoolService;
import com.elnotec.eduwaredriver.ui.activities.GoingToSchool;
import com.elnotec.eduwaredriver.ui.activities.Home;
import com.elnotec.eduwaredriver.ui.activities.LeavingSchool;
import com.elnotec.eduwaredriver.ui.activities.Login;
import com.elnotec.eduwaredriver.ui.activities.StudentsList;
import com.elnotec.eduwaredriver.ui.activities.TermsAndConditions;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import common.api.endpoint.config.EndpointConfig;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    Application app;
    SharedPreferences prefs;
    Home home;

    /** Driver1 logged in at Cedar School, in English; Home started as Login starts it. */
    @Before
    public void setUp() throws Exception {
        Settle.start();
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("EDUWARE_DRIVER_SHARED_PREFS", Context.MODE_PRIVATE);
        // Home makes no request of its own, so the endpoint only needs to be stored.
        EndpointConfig.setEndpoint(app, "https://bus-tracking.example/apis/schoolA");
        prefs.edit().putInt("DRIVER_APP_LANGUAGE_PREFS", 1).putString("EDUWARE_SHARED_PREFS_DRIVER_ID", "7")
                .putString("EDUWARE_SHARED_PREFS_DRIVER_TOKEN", StubServer.login("driver1", "pass123"))
                .putBoolean("EDUWARE_SHARED_PREFS_IS_LOGGED", true).commit();
        ArrayList<Trajectory> trajectories = new ArrayList<>();
        trajectories.add(trajectory("101", "Hamra morning", "morning", 3));
        // Status 6 is not the evening end status 5, so this trip counts as running and opens
        // LeavingSchool.
        trajectories.add(trajectory("102", "Hamra evening", "evening", 6));
        // The list goes in under "mTrajectoryList", the extra Home.onCreate reads; setup brings
        // the activity up to resumed and visible.
        home = Robolectric.buildActivity(Home.class, new Intent(app, Home.class).putExtra("mTrajectoryList", trajectories)).setup().get();
    }

    static Trajectory trajectory(String id, String name, String type, int status) {
        Trajectory trajectory = new Trajectory();
        trajectory.id = id;
        trajectory.name = name;
        trajectory.type = type;
        trajectory.status = status;
        trajectory.active = true;
        trajectory.bus = new Bus();
        trajectory.bus.id = "11";
        trajectory.bus.name = "Bus A";
        trajectory.bus.number = 12;
        // Each trajectory gets its own Bus object, so Home's bus list has two rows even though
        // both buses show number 12.
        trajectory.bus.type = type;
        return trajectory;
    }

    TextView row(int listId, int position, int textId) throws Exception {
        final ListView list = (ListView) home.findViewById(listId);
        // ListView adds its rows in a layout pass, so the helper waits until the wanted row
        // exists.
        assertTrue(Settle.until(() -> list.getChildCount() > position));
        return (TextView) list.getChildAt(position).findViewById(textId);
    }

    @Test
    public void busesOpenTheirTripsAndEndedTripsOpenTheRoster() throws Exception {
        assertEquals("12", row(R.id.busesListView, 0, R.id.busItemBusNumberTextView).getText().toString());
        // The labels are English because language 1 is stored.
        assertEquals("Morning", row(R.id.busesListView, 0, R.id.busItemTextView).getText().toString());
        assertEquals("Evening", row(R.id.busesListView, 1, R.id.busItemTextView).getText().toString());

        row(R.id.busesListView, 0, R.id.busItemTextView).performClick();
        // The click stores the trajectory id before the trip screen starts.
        assertEquals("101", prefs.getString("SHARED_PREFS_SELECTED_TRAJECTORY_ID", ""));
        // Each getNextStartedService call takes the next start from the queue, so the evening
        // check below sees only its own start.
        assertEquals(GoingToSchoolService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        ShadowActivity.IntentForResult morning = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(GoingToSchool.class.getName(), morning.intent.getComponent().getClassName());
        assertEquals("101", ((Trajectory) morning.intent.getSerializableExtra("Trajectory")).id);

        row(R.id.busesListView, 1, R.id.busItemBusNumberTextView).performClick();
        assertEquals("102", prefs.getString("SHARED_PREFS_SELECTED_TRAJECTORY_ID", ""));
        assertEquals(LeavingSchoolService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        ShadowActivity.IntentForResult evening = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(LeavingSchool.class.getName(), evening.intent.getComponent().getClassName());
        assertEquals("102", ((Trajectory) evening.intent.getSerializableExtra("Trajectory")).id);

        // The trips end: GoingToSchool returns status 4, LeavingSchool tripStatus 5
        shadowOf(home).receiveResult(morning.intent, Activity.RESULT_OK, new Intent().putExtra("status", 4));
        // receiveResult finds the request code recorded with this intent, 0 for the first row, so
        // Home updates trajectory 101.
        assertEquals(GoingToSchoolService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        shadowOf(home).receiveResult(evening.intent, Activity.RESULT_OK, new Intent().putExtra("tripStatus", 5));
        // The evening result is read under "tripStatus"; the same number sent under "status" would
        // leave the service running.
        assertEquals(LeavingSchoolService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // Both trips now hold their end status, so each click opens StudentsList through
        // startActivity, with no result expected.
        for (int position = 0; position < 2; position++) {
            row(R.id.busesListView, position, R.id.busItemTextView).performClick();
            Intent roster = shadowOf(home).getNextStartedActivity();
            assertEquals(StudentsList.class.getName(), roster.getComponent().getClassName());
            assertEquals(position == 0 ? "101" : "102", ((Trajectory) roster.getSerializableExtra("Trajectory")).id);
        }
    }

    @Test
    public void tripNotEndedKeepsServiceAndReopensTrip() throws Exception {
        row(R.id.busesListView, 0, R.id.busItemTextView).performClick();
        ShadowActivity.IntentForResult morning = shadowOf(home).getNextStartedActivityForResult();
        // Back from GoingToSchool with the trip still running (status 3)
        shadowOf(home).receiveResult(morning.intent, Activity.RESULT_OK, new Intent().putExtra("status", 3));
        // Status 3 is not the morning end status, so no service is stopped.
        assertEquals(null, shadowOf(app).getNextStoppedService());
        row(R.id.busesListView, 0, R.id.busItemTextView).performClick();
        // The trip is still running, so the click opens GoingToSchool again instead of the roster.
        assertEquals(GoingToSchool.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsMenuOpensTerms() throws Exception {
        // The menu starts hidden, and this click toggles it visible.
        home.findViewById(R.id.settingsButton).performClick();
        // Position 0 is the terms entry that onMenuClick expects.
        TextView terms = row(R.id.settingsListView, 0, R.id.settingTermsAndConditions);
        assertEquals("Terms and conditions", terms.getText().toString());
        terms.performClick();
        assertEquals(TermsAndConditions.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logoutClearsLoginStopsServicesAndRestartsLogin() throws Exception {
        home.findViewById(R.id.settingsButton).performClick();
        // Position 1 is the logout entry.
        TextView logout = row(R.id.settingsListView, 1, R.id.settingsLogout);
        assertEquals("Logout", logout.getText().toString());
        logout.performClick();
        assertFalse(prefs.getBoolean("EDUWARE_SHARED_PREFS_IS_LOGGED", true));
        // Both services are stopped, GoingToSchoolService first, even though neither was started
        // in this test.
        assertEquals(GoingToSchoolService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(LeavingSchoolService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        Intent login = shadowOf(home).getNextStartedActivity();
        assertEquals(Login.class.getName(), login.getComponent().getClassName());
        // Only NEW_TASK is checked here, although Home also sets CLEAR_TASK.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Home finishes itself after it starts Login.
        assertTrue(home.isFinishing());
    }
}
