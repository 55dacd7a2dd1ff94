/*
 * Drives the LeavingSchool screen for trajectory 102 with the preferences of a logged-in English
 * session. It taps row buttons, footers, filters, the who-is-next picker and the error dialogs.
 * Each step is checked on both sides: the state StubServer holds, and what the screen shows.
 * Settle.until waits for both, since replies arrive asynchronously. The row helpers search only
 * the RecyclerView's attached children, which is why the tall-screen qualifier matters: it keeps
 * all four rows laid out. startTrip is the shared starting point for the drop-off and footer
 * tests.
 */
package com.elnotec.eduwaredriver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.elnotec.eduwaredriver.data.model.Bus;
import com.elnotec.eduwaredriver.data.model.Trajectory;
import com.elnotec.eduwaredriver.studentleaving.StudentLeavingAdapter;
import com.elnotec.eduwaredriver.ui.activities.LeavingSchool;

import common.api.endpoint.config.EndpointConfig;

import java.lang.reflect.Field;
import java.time.Duration;

import org.json.JSONObject;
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

/** J7: the evening trip, started as Home starts it, against the stand-in server (a tall screen lays out all four rows). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h3000dp")
public class LeavingSchoolTest {
    Context app = RuntimeEnvironment.getApplication();
    /**
     * The file name and the keys written below must match what the app reads. A mismatch does not
     * fail; the app just falls back to its defaults.
     */
    SharedPreferences prefs = app.getSharedPreferences("EDUWARE_DRIVER_SHARED_PREFS", Context.MODE_PRIVATE);
    LeavingSchool screen;
    RecyclerView list;
    Intent intent;

    @Before
    public void setUp() throws Exception {
        Settle.start();
        // Language 1 gives the English texts the assertions expect. The token comes from a real
        // StubServer login so the server accepts the updates. commit writes synchronously, so the
        // values are in place before the activity is built.
        prefs.edit().putInt("DRIVER_APP_LANGUAGE_PREFS", 1)
                .putString("EDUWARE_SHARED_PREFS_DRIVER_ID", "7")
                .putString("EDUWARE_SHARED_PREFS_DRIVER_TOKEN", StubServer.login("driver1", "pass123"))
                .putString("SHARED_PREFS_SELECTED_TRAJECTORY_ID", "102").commit();
        // The selected trajectory is given to the screen as the "Trajectory" extra. Its id matches
        // the stored selected id, so both sources name 102.
        Trajectory trajectory = new Trajectory();
        trajectory.id = "102";
        trajectory.name = "Hamra evening";
        trajectory.type = "evening";
        trajectory.status = 6;
        trajectory.bus = new Bus();
        trajectory.bus.number = 12;
        intent = new Intent(app, LeavingSchool.class).putExtra("Trajectory", trajectory);
        screen = Robolectric.buildActivity(LeavingSchool.class, intent).setup().get();
        list = screen.findViewById(R.id.studentsRecyclerView);
        // Every test starts from this state: an adapter is set and four rows are attached, so
        // name(i) can index children 0 to 3.
        assertTrue(Settle.until(() -> list.getAdapter() != null && list.getChildCount() == 4));
    }

    /**
     * Reads the i-th attached child, not an adapter position. Under a filter the indices therefore
     * refer to the filtered rows.
     */
    String name(int i) {
        return ((TextView) list.getChildAt(i).findViewById(R.id.recyclerviewItemStudentNameTextView)).getText().toString();
    }

    /**
     * Matches by name prefix, so a first name finds the full name shown. It throws AssertionError
     * when the row is filtered out or not laid out, which makes a missing row fail the test.
     */
    View row(String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name(i).startsWith(name)) return list.getChildAt(i);
        }
        throw new AssertionError("no row for " + name);
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Taps a row button and waits until the server holds the student's new status and the row shows it. */
    void mark(String name, int button, String studentId, String status) throws Exception {
        // The row is looked up again inside the wait, because a rebind may attach the student to a
        // different child view.
        row(name).findViewById(button).performClick();
        // The new status is accepted only when the server stores it and the tapped button's text
        // turns white.
        assertTrue(Settle.until(() -> status.equals(StubServer.studentStatus("102", studentId))
                && ((TextView) row(name).findViewById(button)).getCurrentTextColor() == Color.WHITE));
        // Advancing the main looper clock by one second lets tasks posted with short delays run
        // before the next tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Taps the middle button, then the snackbar's yes (first) or no (second) answer. */
    void confirm(String name, int answer) throws Exception {
        row(name).findViewById(R.id.recyclerviewItemMiddleButton).performClick();
        // The answer ids belong to views that exist only while the confirmation is shown. The wait
        // for them to disappear makes sure the next confirm cannot find an old, dismissed view.
        assertTrue(Settle.until(() -> screen.findViewById(answer) != null));
        screen.findViewById(answer).performClick();
        assertTrue(Settle.until(() -> screen.findViewById(answer) == null));
    }

    /** Lara and Omar on board, Maya and Ziad absent, then the leave-school footer. */
    void startTrip() throws Exception {
        // The students with ids 1001 to 1004 are marked in trajectory order: the first two get
        // status 1 and the last two status 2.
        mark("Lara", R.id.recyclerviewItemRightButton, "1001", "1");
        mark("Omar", R.id.recyclerviewItemRightButton, "1002", "1");
        mark("Maya", R.id.recyclerviewItemLeftButton, "1003", "2");
        View footer = screen.findViewById(R.id.leaveSchoolContainerLinearLayout);
        // The leave-school footer stays hidden while any student is still unmarked. Here three of
        // the four have a status.
        assertEquals(View.GONE, footer.getVisibility());
        mark("Ziad", R.id.recyclerviewItemLeftButton, "1004", "2");
        assertTrue(Settle.until(() -> footer.getVisibility() == View.VISIBLE));
        // After the fourth mark the total reads 2 of 4: the two marked with status 1 out of all
        // four students.
        assertEquals("Total: 2 / 4", text(R.id.studentsTotalScreenBottomTextView));
        footer.performClick();
        // Both the server's trajectory status and the screen's own copy must reach 4. Later tests
        // rely on the screen having handled the reply, not only on the server having stored it.
        assertTrue(Settle.until(() -> "4".equals(StubServer.trajectoryStatus("102")) && tripStatus() == 4));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The trip status the screen holds once it has handled the server's reply (back hands it to Home). */
    int tripStatus() throws Exception {
        // Reads the private "trajectory" field through reflection. Renaming that field in
        // LeavingSchool makes every caller throw NoSuchFieldException.
        Field trajectory = LeavingSchool.class.getDeclaredField("trajectory");
        trajectory.setAccessible(true);
        return ((Trajectory) trajectory.get(screen)).status;
    }

    /** On board, absent, total. */
    String counters() {
        // Gives a three-number string such as "1 1 4" after one student is on board and one is
        // absent.
        return text(R.id.attendantStudentsCountTextView) + " " + text(R.id.absentStudentsCountTextView) + " " + text(R.id.totalStudentsCountTextView);
    }

    String dialogMessage() {
        // Assumes a dialog with a standard message view exists. Callers wait for a showing dialog
        // before calling it.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void studentsLoadInTrajectoryOrder() {
        // The adapter holds four items. The first and last rows are checked by name, so the
        // server's trajectory order is kept.
        assertEquals(4, list.getAdapter().getItemCount());
        assertTrue(name(0).startsWith("Lara Khoury") && name(3).startsWith("Ziad Nasr"));
        assertEquals("2nd floor", ((TextView) row("Lara").findViewById(R.id.recyclerviewItemStudentAddressTextView)).getText().toString());
    }

    /** A student without an address still loads; a reply with null data lists nobody and closes the spinner. */
    @Test
    public void studentWithoutAddressLoadsAndNoDataListsNobody() throws Exception {
        // Edits StubServer's stored data: the second student of the driver's second trajectory
        // loses its address field. A fresh activity is then built so the list is loaded again.
        StubServer.state().getJSONArray("drivers").getJSONObject(0).getJSONArray("trajectories").getJSONObject(1)
                .getJSONArray("students").getJSONObject(1).remove("address");
        screen = Robolectric.buildActivity(LeavingSchool.class, intent).setup().get();
        list = screen.findViewById(R.id.studentsRecyclerView);
        assertTrue(Settle.until(() -> list.getAdapter() != null && list.getChildCount() == 4));
        // The student without an address shows the not_available string instead of an empty field.
        assertEquals(app.getString(R.string.not_available), ((TextView) row("Omar").findViewById(R.id.recyclerviewItemStudentAddressTextView)).getText().toString());

        // Overrides the reply for the students endpoint, so the next load gets statusCode 200 with
        // null data.
        StubServer.reply("getTrajectoryStudents.php", new JSONObject().put("statusCode", 200).put("data", JSONObject.NULL));
        screen = Robolectric.buildActivity(LeavingSchool.class, intent).setup().get();
        // Even with null data an adapter is set, the loading dialog closes and the total counter
        // reads "0".
        assertTrue(Settle.until(() -> ((RecyclerView) screen.findViewById(R.id.studentsRecyclerView)).getAdapter() != null));
        assertTrue(Settle.dialogsClosed());
        assertEquals("0", text(R.id.totalStudentsCountTextView));
    }

    /** A recycled row from a dropped-off student shows its buttons again, and not the old photo. */
    @Test
    public void recycledRowShowsItsButtonsAndDropsThePhoto() throws Exception {
        // The adapter is built from StudentsListTest's two students, with the remaining
        // constructor arguments as they stand. The holder it hands back must show both side
        // buttons again.
        RecyclerView.ViewHolder holder = StudentsListTest.assertRecycledRowDropsThePhoto(
                new StudentLeavingAdapter(app, StudentsListTest.twoStudents(3), null, false, 1, false));
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.recyclerviewItemLeftButton).getVisibility());
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.recyclerviewItemRightButton).getVisibility());
    }

    /**
     * Yes answers for the student it asked about, though who-is-next moved another to the top
     * meanwhile; a row still showing a student the list no longer holds ignores its button.
     */
    @Test
    public void confirmationFollowsItsStudentAndStaleRowsIgnoreTaps() throws Exception {
        startTrip();
        // Opens the drop-off confirmation for the first student and keeps a handle on its yes view
        // before the picker changes the list.
        row("Lara").findViewById(R.id.recyclerviewItemMiddleButton).performClick();
        assertTrue(Settle.until(() -> screen.findViewById(R.id.first_text_view) != null));
        View yes = screen.findViewById(R.id.first_text_view);
        screen.findViewById(R.id.customNextImageButton).performClick();
        assertTrue(Settle.until(() -> !screen.getSupportFragmentManager().getFragments().isEmpty()));
        RecyclerView choices = ((DialogFragment) screen.getSupportFragmentManager().getFragments().get(0)).getDialog().findViewById(R.id.mRecycler);
        // The picker lists the two students with status 1.
        assertTrue(Settle.until(() -> choices.getChildCount() == 2));
        // Taps whichever choice row starts with the second student's name, so the test does not
        // depend on the order of the choices.
        for (int i = 0; i < choices.getChildCount(); i++) {
            View choice = choices.getChildAt(i);
            if (((TextView) choice.findViewById(R.id.my_txtview)).getText().toString().startsWith("Omar")) choice.performClick();
        }
        assertTrue(Settle.until(() -> "4".equals(StubServer.studentStatus("102", "1002"))));
        yes.performClick();
        // The yes answer applies to the student it was opened for (1001 gets 3), and the student
        // picked meanwhile keeps 4.
        assertTrue(Settle.until(() -> "3".equals(StubServer.studentStatus("102", "1001"))));
        assertEquals("4", StubServer.studentStatus("102", "1002"));

        // This view is captured before the absent filter removes its student from the list.
        // Tapping it afterwards must be ignored; the test passes as long as the tap does not
        // throw.
        View stale = row("Omar").findViewById(R.id.recyclerviewItemMiddleButton);
        screen.findViewById(R.id.customFilterImageButton).performClick();
        screen.findViewById(R.id.filterAbsentStudentsTextView).performClick();
        stale.performClick();
    }

    @Test
    public void leaveSchoolFooterStartsTheTrip() throws Exception {
        startTrip();
        // Once the trip has started, the first student's row shows the middle button instead of
        // the right one.
        assertEquals(View.VISIBLE, row("Lara").findViewById(R.id.recyclerviewItemMiddleButton).getVisibility());
        assertEquals(View.GONE, row("Lara").findViewById(R.id.recyclerviewItemRightButton).getVisibility());
        screen.onBackPressed();
        // Back puts the screen's trip status, 4 after startTrip, into the result intent under
        // "tripStatus".
        assertEquals(4, shadowOf(screen).getResultIntent().getIntExtra("tripStatus", -1));
    }

    @Test
    public void dropOffNeedsConfirmationAndNamesTheNextStudent() throws Exception {
        startTrip();
        // Answering no leaves the student with status 1.
        confirm("Lara", R.id.second_text_view);
        assertEquals("1", StubServer.studentStatus("102", "1001"));
        confirm("Lara", R.id.first_text_view);
        // Answering yes sets 3 for that student and 4 for the next one, with no picker involved.
        assertTrue(Settle.until(() -> "3".equals(StubServer.studentStatus("102", "1001"))));
        assertEquals("4", StubServer.studentStatus("102", "1002"));
    }

    @Test
    public void whoIsNextToastsWhenNobodyWaitsPicksTheOnlyOneOrAsks() throws Exception {
        // With nobody on board the who-is-next button only shows a toast with the not_available
        // text.
        screen.findViewById(R.id.customNextImageButton).performClick();
        assertEquals(app.getString(R.string.not_available), ShadowToast.getTextOfLatestToast());

        mark("Lara", R.id.recyclerviewItemRightButton, "1001", "1");
        // With exactly one student on board, that student is given status 4 directly, without a
        // picker.
        screen.findViewById(R.id.customNextImageButton).performClick();
        assertTrue(Settle.until(() -> "4".equals(StubServer.studentStatus("102", "1001"))));

        mark("Omar", R.id.recyclerviewItemRightButton, "1002", "1");
        // With two on board a DialogFragment picker opens. It is the first fragment in the support
        // manager.
        screen.findViewById(R.id.customNextImageButton).performClick();
        assertTrue(Settle.until(() -> !screen.getSupportFragmentManager().getFragments().isEmpty()));
        Dialog dialog = ((DialogFragment) screen.getSupportFragmentManager().getFragments().get(0)).getDialog();
        RecyclerView choices = dialog.findViewById(R.id.mRecycler);
        assertTrue(Settle.until(() -> choices.getChildCount() == 2));
        for (int i = 0; i < choices.getChildCount(); i++) {
            View choice = choices.getChildAt(i);
            if (((TextView) choice.findViewById(R.id.my_txtview)).getText().toString().startsWith("Omar")) choice.performClick();
        }
        assertTrue(Settle.until(() -> "4".equals(StubServer.studentStatus("102", "1002"))));
    }

    @Test
    public void filtersShowTheirStudentsAndCountersFollow() throws Exception {
        // The order is on board, absent, total. All four students are still unmarked.
        assertEquals("0 0 4", counters());
        mark("Lara", R.id.recyclerviewItemRightButton, "1001", "1");
        mark("Ziad", R.id.recyclerviewItemLeftButton, "1004", "2");
        assertEquals("1 1 4", counters());

        screen.findViewById(R.id.customFilterImageButton).performClick();
        screen.findViewById(R.id.filterOnBoardStudentsTextView).performClick();
        // The on-board filter leaves one attached row. row() then fails if it is not the expected
        // student.
        assertTrue(Settle.until(() -> list.getChildCount() == 1));
        row("Lara");
        screen.findViewById(R.id.filterAbsentStudentsTextView).performClick();
        assertTrue(Settle.until(() -> list.getChildCount() == 1));
        row("Ziad");
        // Under the absent filter the on-board counter reads 0 while the total stays 4, so the
        // first two counters follow the filtered list.
        assertEquals("0 1 4", counters());
        screen.findViewById(R.id.filterAlphabeticalStudentsTextView).performClick();
        assertTrue(Settle.until(() -> list.getChildCount() == 4));
        // Alphabetical order swaps the second and third students of the trajectory order and keeps
        // the first and last in place.
        assertTrue(name(1).startsWith("Maya") && name(2).startsWith("Omar"));
    }

    @Test
    public void finishWorkFooterFinishesTheTrajectoryAndReportsStatus5() throws Exception {
        startTrip();
        View footer = screen.findViewById(R.id.finishWorkContainerLinearLayout);
        confirm("Lara", R.id.first_text_view);
        // The finish-work footer stays hidden while one on-board student has not been dropped off.
        assertEquals(View.GONE, footer.getVisibility());
        confirm("Omar", R.id.first_text_view);
        assertTrue(Settle.until(() -> footer.getVisibility() == View.VISIBLE));
        footer.performClick();
        // The footer finishes the activity with RESULT_OK, sets the server's trajectory status to
        // 5 and reports 5 as tripStatus.
        assertTrue(Settle.until(() -> screen.isFinishing()));
        assertEquals("5", StubServer.trajectoryStatus("102"));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(5, shadowOf(screen).getResultIntent().getIntExtra("tripStatus", -1));
    }

    @Test
    public void updateLocationButtonSendsTheLastFix() throws Exception {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(33.9);
        fix.setLongitude(35.5);
        // The fix is simulated on the shared LocationManager, and the looper is advanced so the
        // screen has received it before the button is tapped.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        screen.findViewById(R.id.customUpdateImageButton).performClick();
        // Exactly one location is recorded for 102, and it equals the fix within 1e-9.
        assertTrue(Settle.until(() -> StubServer.locations("102").size() == 1));
        assertArrayEquals(new double[]{33.9, 35.5}, StubServer.locations("102").get(0), 1e-9);
    }

    @Test
    public void refusedUpdateOffersQuitOrRetryAndNoNetworkShowsItsDialog() throws Exception {
        // The real token is saved so it can be restored. The server refuses the "stale" one, which
        // brings up the session-expired dialog.
        String token = prefs.getString("EDUWARE_SHARED_PREFS_DRIVER_TOKEN", "");
        prefs.edit().putString("EDUWARE_SHARED_PREFS_DRIVER_TOKEN", "stale").commit();
        row("Lara").findViewById(R.id.recyclerviewItemRightButton).performClick();
        assertTrue(Settle.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        assertEquals("Your session has expired, please log in again", dialogMessage());
        Dialog refused = ShadowDialog.getLatestDialog();
        // button1 is labelled quit; button2 is pressed as the retry.
        assertEquals(app.getString(R.string.quit_en), ((TextView) refused.findViewById(android.R.id.button1)).getText().toString());
        // The token is restored before retrying. Otherwise the retried request would be refused
        // again.
        prefs.edit().putString("EDUWARE_SHARED_PREFS_DRIVER_TOKEN", token).commit();
        refused.findViewById(android.R.id.button2).performClick();
        assertTrue(Settle.until(() -> "1".equals(StubServer.studentStatus("102", "1001"))));

        // Sets an endpoint the request cannot reach, so the next update fails for lack of network.
        EndpointConfig.setEndpoint(app, "https://127.0.0.1:9/apis/driver");
        screen.findViewById(R.id.customUpdateImageButton).performClick();
        // Comparing against the first dialog makes sure a new dialog is showing, not the refused
        // one still held.
        assertTrue(Settle.until(() -> ShadowDialog.getLatestDialog() != refused && ShadowDialog.getLatestDialog().isShowing()));
        assertEquals(app.getString(R.string.noNetwork_en), dialogMessage());
    }
}
