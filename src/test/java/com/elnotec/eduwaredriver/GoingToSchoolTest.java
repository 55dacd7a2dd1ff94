/*
 * Robolectric tests that drive GoingToSchool against StubServer. setUp stores English as the
 * language, a driver id, a fresh token from StubServer.login and the selected trajectory 101. Each
 * test then opens the screen with a running morning Trajectory and waits for four student rows.
 * Helpers find rows by name, mark students through the confirmation snackbar, and poll with
 * Settle.until until the server state and the row both show the change. The tests cover loading,
 * counters, filters, the next-student picker, arrival, location posting, and the dialogs for a
 * refused token and an unreachable endpoint.
 */
package com.elnotec.eduwaredriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.elnotec.eduwaredriver.data.model.Bus;
import com.elnotec.eduwaredriver.data.model.Trajectory;
import com.elnotec.eduwaredriver.studentleaving.StudentAdapter;
import com.elnotec.eduwaredriver.ui.activities.GoingToSchool;
import com.elnotec.eduwaredriver.ui.dialog.WhoIsNextDialogFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * The tall screen qualifier keeps all four rows laid out, because names() reads only the child
 * views the RecyclerView has created.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h2000dp") // tall enough for every row
public class GoingToSchoolTest {
    /**
     * Student ids for trajectory 101 on StubServer; NAMES is the order the rows load in, which the
     * by-trajectory filter restores.
     */
    static final String LARA = "1001", OMAR = "1002", MAYA = "1003", ZIAD = "1004";
    static final String[] NAMES = {"Lara Khoury", "Omar Saad", "Maya Aoun", "Ziad Nasr"};
    /**
     * The two buttons on each row; markAndWait maps ON_BOARD to server status "1" and ABSENT to
     * "2".
     */
    static final int ON_BOARD = R.id.recyclerviewItemRightButton, ABSENT = R.id.recyclerviewItemLeftButton;

    Application app;
    SharedPreferences prefs;
    GoingToSchool screen;

    @Before
    public void setUp() {
        Settle.start();
        app = RuntimeEnvironment.getApplication();
        // Location permissions are granted up front, so location access does not depend on a
        // permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        prefs = app.getSharedPreferences("EDUWARE_DRIVER_SHARED_PREFS", Context.MODE_PRIVATE);
        // Language 1 makes the screen's text English, which string checks such as "Are you sure?"
        // depend on; 101 is the id Home would store when its bus is clicked.
        prefs.edit().putInt("DRIVER_APP_LANGUAGE_PREFS", 1).putString("EDUWARE_SHARED_PREFS_DRIVER_ID", "7")
                .putString("EDUWARE_SHARED_PREFS_DRIVER_TOKEN", StubServer.login("driver1", "pass123"))
                .putString("SHARED_PREFS_SELECTED_TRAJECTORY_ID", "101").commit();
    }

    /** Opens the screen as Home does and waits for the students. */
    void open() throws Exception {
        Trajectory trajectory = new Trajectory();
        trajectory.id = "101";
        trajectory.type = "morning";
        // Status 3 is not the morning end status 4, so this is a trip that is still running.
        trajectory.status = 3;
        trajectory.bus = new Bus();
        trajectory.bus.number = 12;
        screen = Robolectric.buildActivity(GoingToSchool.class,
                new Intent(app, GoingToSchool.class).putExtra("Trajectory", trajectory)).setup().get();
        // Rows load from StubServer asynchronously, so every test waits for all four rows before
        // it acts.
        assertTrue(Settle.until(() -> names().size() == 4));
    }

    /** The names on the rows shown, top to bottom. */
    List<String> names() {
        List<String> names = new ArrayList<>();
        RecyclerView list = screen.findViewById(R.id.studentsRecyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row's text has the form "name - ...", and the part before the first " - " is
            // taken as the name.
            names.add(text(list.getChildAt(i), R.id.recyclerviewItemStudentNameTextView).split(" - ")[0]);
        }
        return names;
    }

    View row(String name) {
        RecyclerView list = screen.findViewById(R.id.studentsRecyclerView);
        // The loop has no bound: a name that matches no row ends with an IndexOutOfBoundsException
        // from names().get once i passes the row count.
        for (int i = 0; ; i++) {
            // startsWith lets callers pass a first name, which matches the full name on the row.
            if (names().get(i).startsWith(name)) return list.getChildAt(i);
        }
    }

    String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    String text(Dialog parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The counters (on board, absent, total) and the rows, once the rows match. */
    void assertShown(String counters, String... names) throws Exception {
        // The wait's result is not asserted, so on a timeout the assertEquals below fails and
        // shows the rows actually present.
        Settle.until(() -> names().equals(Arrays.asList(names)));
        assertEquals(Arrays.asList(names), names());
        View s = screen.getWindow().getDecorView();
        // The three counters are joined with spaces; for example, one on board, none absent and
        // four in all gives "1 0 4".
        assertEquals(counters, text(s, R.id.attendantStudentsCountTextView) + " " + text(s, R.id.absentStudentsCountTextView)
                + " " + text(s, R.id.totalStudentsCountTextView));
    }

    /** Taps a row's button and answers the snackbar's question. */
    void mark(String name, int button, boolean yes) throws Exception {
        // Waits for any earlier snackbar to close first; otherwise its first_text_view would
        // satisfy the wait below at once.
        assertTrue(Settle.until(() -> screen.findViewById(R.id.first_text_view) == null));
        row(name).findViewById(button).performClick();
        assertTrue(Settle.until(() -> screen.findViewById(R.id.first_text_view) != null));
        assertEquals("Are you sure?", text(screen.getWindow().getDecorView(), R.id.message_text_view));
        // first_text_view answers yes and second_text_view answers no.
        screen.findViewById(yes ? R.id.first_text_view : R.id.second_text_view).performClick();
    }

    /** Marks a student and waits until the server has it and the row shows it. */
    void markAndWait(String name, String id, int button) throws Exception {
        // A student who has not been marked reads "0" on the server, as the check after the answer
        // "no" shows.
        String status = button == ON_BOARD ? "1" : "2";
        mark(name, button, true);
        // Waits for both the server status and the pressed button's text turning white, so the
        // screen has caught up before the next step.
        assertTrue(Settle.until(() -> status.equals(StubServer.studentStatus("101", id))
                && ((TextView) row(name).findViewById(button)).getCurrentTextColor() == Color.WHITE));
    }

    Dialog latestDialogShowing() throws Exception {
        // A dialog counts only once it is showing and has a second button, which both the session
        // dialog and the network dialog have.
        assertTrue(Settle.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(android.R.id.button2) != null));
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void studentsLoadWithCounters() throws Exception {
        open();
        // Nobody is marked yet: 0 on board, 0 absent, 4 in total, in the loaded order.
        assertShown("0 0 4", NAMES);
    }

    @Test
    public void studentWithoutAddressStillLoads() throws Exception {
        // Removes the address of the second student of the first trajectory of the first driver in
        // the stub state, which is the OMAR row.
        StubServer.state().getJSONArray("drivers").getJSONObject(0).getJSONArray("trajectories").getJSONObject(0)
                .getJSONArray("students").getJSONObject(1).remove("address");
        open();
        assertShown("0 0 4", NAMES);
        // A missing address shows the not_available string instead of breaking the load.
        assertEquals(app.getString(R.string.not_available), text(row("Omar"), R.id.recyclerviewItemStudentAddressTextView));
    }

    @Test
    public void recycledRowDropsThePhoto() throws Exception {
        // Reuses the StudentsListTest check, with a StudentAdapter built from two students.
        StudentsListTest.assertRecycledRowDropsThePhoto(new StudentAdapter(app, StudentsListTest.twoStudents(1), null, false, 1));
    }

    @Test
    public void marksGoThroughTheSnackbarToTheServerWithTheNextStudent() throws Exception {
        open();
        mark("Lara", ON_BOARD, false);
        // The condition never holds, so this is a plain wait that gives any stray request time to
        // reach the server before the check.
        Settle.until(() -> false, 100, 500);
        assertEquals("0", StubServer.studentStatus("101", LARA));

        // on board: the waiting student of lowest priority is sent as next (status 4)
        markAndWait("Lara", LARA, ON_BOARD);
        assertEquals("4", StubServer.studentStatus("101", OMAR));
        // absent: no next student
        markAndWait("Maya", MAYA, ABSENT);
        // Marking a student absent sends no new next student and leaves OMAR at 4.
        assertEquals("4", StubServer.studentStatus("101", OMAR));
        // Marked students move below the waiting ones: OMAR and ZIAD come first, then LARA and
        // MAYA.
        assertShown("1 1 4", "Omar Saad", "Ziad Nasr", "Lara Khoury", "Maya Aoun");
    }

    @Test
    public void whoIsNextAsksWhenSeveralWaitSendsTheOnlyOneOrSaysNobody() throws Exception {
        open();
        View next = screen.findViewById(R.id.customNextImageButton);
        // With four students waiting, the button opens the picker instead of sending a student.
        next.performClick();
        assertTrue(Settle.until(() -> picker() != null && pickerList().getChildCount() == 4));
        assertEquals("Who is next?", text(picker().rootView, R.id.txtTitle));
        // Tapping the third row sends MAYA as the next student, with status 4, and the picker
        // closes.
        pickerList().getChildAt(2).performClick();
        assertTrue(Settle.until(() -> "4".equals(StubServer.studentStatus("101", MAYA))));
        assertTrue(Settle.until(() -> picker() == null));

        markAndWait("Lara", LARA, ON_BOARD);
        markAndWait("Omar", OMAR, ABSENT);
        markAndWait("Ziad", ZIAD, ABSENT);
        // By this point MAYA reads 0 again and is the only student who has not been marked.
        assertEquals("0", StubServer.studentStatus("101", MAYA));
        // With only one student waiting, the button sends her directly and no picker appears.
        next.performClick();
        assertTrue(Settle.until(() -> "4".equals(StubServer.studentStatus("101", MAYA))));
        assertEquals(null, picker());

        markAndWait("Maya", MAYA, ABSENT);
        // With nobody waiting, the button shows the "Not available" toast and opens nothing.
        next.performClick();
        assertTrue(ShadowToast.showedToast("Not available"));
        assertEquals(null, picker());
    }

    WhoIsNextDialogFragment picker() {
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            // Only a picker whose dialog is showing counts; when there is none, the result is
            // null.
            if (fragment instanceof WhoIsNextDialogFragment && ((WhoIsNextDialogFragment) fragment).getDialog().isShowing()) {
                return (WhoIsNextDialogFragment) fragment;
            }
        }
        return null;
    }

    RecyclerView pickerList() {
        // Callers must make sure picker() is not null first, as the waits before each call do.
        return picker().rootView.findViewById(R.id.mRecycler);
    }

    @Test
    public void filtersShowTheirStudentsAndCountThem() throws Exception {
        open();
        markAndWait("Lara", LARA, ON_BOARD);
        markAndWait("Maya", MAYA, ABSENT);
        screen.findViewById(R.id.customFilterImageButton).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.filterOptionsContainerLinearLayout).getVisibility());

        // the counters count the rows shown, the total every student
        screen.findViewById(R.id.filterOnBoardStudentsTextView).performClick();
        // The counters count only the rows shown, 1 on board and 0 absent, while the total stays
        // 4.
        assertShown("1 0 4", "Lara Khoury");
        screen.findViewById(R.id.filterAbsentStudentsTextView).performClick();
        assertShown("0 1 4", "Maya Aoun");
        screen.findViewById(R.id.filterAlphabeticalStudentsTextView).performClick();
        // The alphabetical filter keeps all four rows, sorted by name.
        assertShown("1 1 4", "Lara Khoury", "Maya Aoun", "Omar Saad", "Ziad Nasr");
        screen.findViewById(R.id.filterByTrajectoryStudentsTextView).performClick();
        assertShown("1 1 4", NAMES);
    }

    @Test
    public void arrivalBarFinishesTheTrajectoryAndBackHandsStatusToHome() throws Exception {
        open();
        View bar = screen.findViewById(R.id.goToSchoolContainerLinearLayout);
        markAndWait("Lara", LARA, ON_BOARD);
        markAndWait("Omar", OMAR, ON_BOARD);
        markAndWait("Maya", MAYA, ON_BOARD);
        // With one student still waiting, the arrival bar stays hidden.
        assertEquals(View.GONE, bar.getVisibility());
        markAndWait("Ziad", ZIAD, ABSENT);
        // Once every student is marked, either on board or absent, the bar appears.
        assertTrue(Settle.until(() -> bar.getVisibility() == View.VISIBLE));
        // The total counts only the students on board, 3 of 4, because ZIAD is absent.
        assertEquals("Total: 3 / 4 Arrived at school", text(bar, R.id.studentsTotalScreenBottomTextView) + " "
                + text(bar, R.id.goToSchoolScreenBottomTextView));

        bar.performClick();
        // Arrival sets trajectory 101 to status 4 on the server, the morning end status Home
        // checks, and hides the controls on each row.
        assertTrue(Settle.until(() -> "4".equals(StubServer.trajectoryStatus("101"))
                && row("Lara").findViewById(R.id.ControlsContainer).getVisibility() == View.GONE));

        screen.findViewById(R.id.customBackButton).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The back result carries 4 under "status", the key Home.onActivityResult reads for
        // morning trips, so Home then stops GoingToSchoolService.
        assertEquals(4, shadowOf(screen).getResultIntent().getIntExtra("status", 0));
    }

    @Test
    public void updateLocationButtonPostsTheLocation() throws Exception {
        open();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(33.9);
        fix.setLongitude(35.5);
        fix.setTime(System.currentTimeMillis());
        // Feeds a GPS fix to the shadow LocationManager, so the screen has a location to send.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        Settle.until(() -> true);
        screen.findViewById(R.id.customUpdateImageButton).performClick();
        assertTrue(Settle.until(() -> StubServer.locations("101").size() == 1));
        // The stub records each post as latitude then longitude; both are compared within 1e-9.
        assertEquals(33.9, StubServer.locations("101").get(0)[0], 1e-9);
        assertEquals(35.5, StubServer.locations("101").get(0)[1], 1e-9);
        assertTrue(Settle.until(() -> ShadowToast.showedToast("Location updated!")));
    }

    @Test
    public void refusedUpdateOffersQuitOrRetryAndNoNetworkSaysSo() throws Exception {
        open();
        String token = prefs.getString("EDUWARE_SHARED_PREFS_DRIVER_TOKEN", null);
        // The stub rejects this token, so the next mark fails with the session-expired dialog.
        prefs.edit().putString("EDUWARE_SHARED_PREFS_DRIVER_TOKEN", "stale").commit();
        mark("Lara", ON_BOARD, true);
        Dialog refused = latestDialogShowing();
        // button1 is Quit and button2 is Retry.
        assertEquals("Your session has expired, please log in again Quit Retry", text(refused, android.R.id.message) + " "
                + text(refused, android.R.id.button1) + " " + text(refused, android.R.id.button2));
        // The refused request leaves LARA unmarked on the server.
        assertEquals("0", StubServer.studentStatus("101", LARA));

        // The real token is put back before Retry, so the repeated request succeeds.
        prefs.edit().putString("EDUWARE_SHARED_PREFS_DRIVER_TOKEN", token).commit();
        refused.findViewById(android.R.id.button2).performClick();
        assertTrue(Settle.until(() -> "1".equals(StubServer.studentStatus("101", LARA))));
        // The retried on-board mark also sends OMAR as the next student.
        assertEquals("4", StubServer.studentStatus("101", OMAR));

        // nothing answers at the school's address
        prefs.edit().putString("EDUWARE_SHARED_PREFS_SCHOOL_ENDPOINT", "https://bus-tracking.example:9/apis/driver").commit();
        // With nothing answering at the stored endpoint, marking MAYA ends in the no-network
        // dialog, in English because language 1 is stored.
        mark("Maya", ABSENT, true);
        Dialog offline = latestDialogShowing();
        assertEquals(app.getString(R.string.noNetwork_en), text(offline, android.R.id.message));
        // The dialog's first button closes the screen.
        offline.findViewById(android.R.id.button1).performClick();
        assertTrue(Settle.until(() -> screen.isFinishing()));
    }
}
