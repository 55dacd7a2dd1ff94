/*
 * Robolectric tests of the student roster for trajectory 101: counts by status, the sorting
 * filters, rows with missing fields, the spinner closing on failed loads, and photo recycling in
 * the row adapter. Each test logs the driver in on the stub server first. openRoster then stores
 * that session in preferences, opens Home with one trajectory, taps its bus and builds
 * StudentsList from the intent Home started. Statuses are set beforehand through the server's own
 * update call, so the roster loads them like any other data.
 */
package com.elnotec.eduwaredriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elnotec.eduwaredriver.data.model.Student;
import com.elnotec.eduwaredriver.data.model.Trajectory;
import com.elnotec.eduwaredriver.studentleaving.StudentListAdapter;
import com.elnotec.eduwaredriver.ui.activities.Home;
import com.elnotec.eduwaredriver.ui.activities.StudentsList;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import common.api.endpoint.config.EndpointConfig;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class StudentsListTest {
    static final String SCHOOL = "https://bus-tracking.example/apis/schoolA";
    /**
     * Session token from the stub login; openRoster and mark send it so the server's token check
     * accepts their calls.
     */
    String token;
    /**
     * The activity openRoster built; text and rowText read views from it.
     */
    StudentsList roster;

    /**
     * Driver1 logged in at Cedar School in the given language; the morning trip 101 has ended,
     * so its bus on Home opens the roster, which is built from the intent Home starts.
     */
    @Before
    public void setUp() {
        Settle.start();
        token = StubServer.login("driver1", "pass123");
    }

    void openRoster(int language) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Points the app's calls at the school base that the stub server accepts; driver id 7 and
        // the token stored below are what the stub compares on each session call.
        EndpointConfig.setEndpoint(app, SCHOOL);
        app.getSharedPreferences("EDUWARE_DRIVER_SHARED_PREFS", Context.MODE_PRIVATE).edit()
                .putInt("DRIVER_APP_LANGUAGE_PREFS", language).putString("EDUWARE_SHARED_PREFS_DRIVER_ID", "7")
                .putString("EDUWARE_SHARED_PREFS_DRIVER_TOKEN", token).putBoolean("EDUWARE_SHARED_PREFS_IS_LOGGED", true).commit();
        ArrayList<Trajectory> trajectories = new ArrayList<>();
        // The last argument 4 is the trajectory's status, which the setUp comment describes as the
        // ended morning trip, so tapping its bus opens the roster.
        trajectories.add(HomeTest.trajectory("101", "Hamra morning", "morning", 4));
        Home home = Robolectric.buildActivity(Home.class, new Intent(app, Home.class).putExtra("mTrajectoryList", trajectories)).setup().get();
        final ListView buses = (ListView) home.findViewById(R.id.busesListView);
        assertTrue(Settle.until(() -> buses.getChildCount() > 0));
        buses.getChildAt(0).findViewById(R.id.busItemTextView).performClick();
        // Home only records the intent under Robolectric, so that intent is replayed into a new
        // StudentsList to give the roster the same extras.
        roster = Robolectric.buildActivity(StudentsList.class, shadowOf(home).getNextStartedActivity()).setup().get();
        final RecyclerView list = (RecyclerView) roster.findViewById(R.id.studentsRecyclerView);
        // Waits for at least two rows, which appear only once the student list has come back from
        // the server.
        assertTrue(Settle.until(() -> list.getChildCount() > 1));
    }

    /** Marks a student through the server's own call, as the trip screens do. */
    void mark(String studentId, String status) throws Exception {
        // Uses a plain HttpURLConnection rather than the app's client, sending the same JSON
        // fields the app sends. A nextStudentID of 0 tells the server there is no next student, so
        // only this student's status changes.
        HttpURLConnection connection = (HttpURLConnection) new URL(SCHOOL + "/updateStudentStatus.php").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(new JSONObject().put("userID", "7").put("token", token).put("trajectoryID", "101").put("studentID", studentId)
                    .put("status", status).put("nextStudentID", "0").toString().getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, connection.getResponseCode());
        // Opening and closing the response stream finishes the exchange before the roster is
        // opened.
        connection.getInputStream().close();
    }

    String text(int id) {
        return ((TextView) roster.findViewById(id)).getText().toString();
    }

    String rowText(int position, int id) {
        RecyclerView list = (RecyclerView) roster.findViewById(R.id.studentsRecyclerView);
        // RecyclerView creates children only in a layout pass, which does not run here by itself.
        // So the looper is idled to apply pending adapter changes, and the list is measured and
        // laid out at 1000 by 2000 px before a child is read.
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    @Test
    public void rosterCountsAndOrders() throws Exception {
        // Marking 1001 as 1 and both 1002 and 1004 as 2 yields the attendant count 1 and absent
        // count 2 asserted below, out of 4 students.
        mark("1001", "1");
        mark("1002", "2");
        mark("1004", "2");
        openRoster(1);
        assertEquals("1", text(R.id.attendantStudentsCountTextView));
        assertEquals("2", text(R.id.absentStudentsCountTextView));
        assertEquals("4", text(R.id.totalStudentsCountTextView));
        // Row 1 is read first in trajectory order; the alphabetical filter moves a different
        // student there, and the trajectory filter puts the first one back.
        assertTrue(rowText(1, R.id.recyclerviewItemStudentNameTextView).startsWith("Omar Saad"));

        // The filter button opens the choices whose text views are tapped next.
        roster.findViewById(R.id.customFilterImageButton).performClick();
        roster.findViewById(R.id.filterAlphabeticalStudentsTextView).performClick();
        assertTrue(rowText(1, R.id.recyclerviewItemStudentNameTextView).startsWith("Maya Aoun"));
        roster.findViewById(R.id.filterByTrajectoryStudentsTextView).performClick();
        assertTrue(rowText(1, R.id.recyclerviewItemStudentNameTextView).startsWith("Omar Saad"));
    }

    /** Omar has no address and Maya no last name: all four still load, and sort by name. */
    @Test
    public void studentsWithoutAddressOrNameStillLoadAndSort() throws Exception {
        // The students array of the seed's first driver and first trajectory, edited here before
        // the roster loads it, so the server sends the changed records.
        JSONArray students = StubServer.state().getJSONArray("drivers").getJSONObject(0).getJSONArray("trajectories")
                .getJSONObject(0).getJSONArray("students");
        students.getJSONObject(1).remove("address");
        students.getJSONObject(2).remove("lastName");
        openRoster(1);
        // No dialog left showing means neither an error nor the spinner stayed up despite the
        // missing fields.
        assertTrue(Settle.dialogsClosed());
        assertEquals("4", text(R.id.totalStudentsCountTextView));
        // The student whose address was removed shows the not_available string in its address
        // line.
        assertEquals(roster.getString(R.string.not_available), rowText(1, R.id.recyclerviewItemStudentAddressTextView));
        roster.findViewById(R.id.customFilterImageButton).performClick();
        roster.findViewById(R.id.filterAlphabeticalStudentsTextView).performClick();
        assertTrue(rowText(1, R.id.recyclerviewItemStudentNameTextView).startsWith("Lara Khoury"));
    }

    /** A refused request, then one nobody answers: each closes the spinner. */
    @Test
    public void failedLoadsCloseTheSpinner() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The token stale was never issued by the stub, so the first base gets a refusal in the
        // reply body. The second base uses port 9, where the stub does not listen, so that request
        // fails to connect.
        app.getSharedPreferences("EDUWARE_DRIVER_SHARED_PREFS", Context.MODE_PRIVATE).edit()
                .putString("EDUWARE_SHARED_PREFS_DRIVER_ID", "7").putString("EDUWARE_SHARED_PREFS_DRIVER_TOKEN", "stale").commit();
        for (String school : new String[]{SCHOOL, "https://bus-tracking.example:9/apis/schoolA"}) {
            EndpointConfig.setEndpoint(app, school);
            Robolectric.buildActivity(StudentsList.class, new Intent(app, StudentsList.class)
                    .putExtra("Trajectory", HomeTest.trajectory("101", "Hamra morning", "morning", 4))).setup();
            // The spinner must be up right after setup, so its later closing shows that the
            // failure path dismissed it.
            assertFalse(Settle.dialogsClosed());
            assertTrue(Settle.until(Settle::dialogsClosed));
        }
    }

    /** Two students with every field set, the second with a photo that does not load. */
    static ArrayList<Student> twoStudents(int firstStatus) {
        ArrayList<Student> students = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            Student student = new Student();
            student.id = "s" + i;
            // Every text field is set to an empty string so that binding meets no null field.
            student.name = student.grade = student.latitude = student.longitude = student.city = student.street = "";
            student.building = student.details = "";
            // The first URL is a .png on the image host, which the stub draws and serves. The
            // second ends in .jpg, which the stub answers with 404, so that photo never loads.
            student.photo = i == 0 ? "https://bus-tracking.example/img/student-1001.png" : "https://bus-tracking.example/img/none.jpg";
            student.status = i == 0 ? firstStatus : 0;
            students.add(student);
        }
        return students;
    }

    /** Binds a row to the first student until its photo shows, then rebinds it to the second: the photo goes. */
    static RecyclerView.ViewHolder assertRecycledRowDropsThePhoto(RecyclerView.Adapter adapter) throws Exception {
        // The holder is created and bound directly, outside any RecyclerView, so the test decides
        // which position it shows.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 0);
        ImageView photo = holder.itemView.findViewById(R.id.recyclerviewItemStudentImageView);
        adapter.bindViewHolder(holder, 0);
        assertTrue(Settle.until(() -> photo.getDrawable() != null));
        adapter.bindViewHolder(holder, 1);
        // A condition that never holds just runs the looper for about half a second of real time,
        // giving the failing load time to finish; the drawable must then be empty, so the rebind
        // cleared the first photo.
        Settle.until(() -> false, 100, 500);
        assertNull(photo.getDrawable());
        // The holder is returned so callers can check it further.
        return holder;
    }

    @Test
    public void recycledRowDropsThePhoto() throws Exception {
        assertRecycledRowDropsThePhoto(new StudentListAdapter(RuntimeEnvironment.getApplication(), twoStudents(1), 1));
    }

    @Test
    public void studentRowBindsGradeDetailsAndPriority() throws Exception {
        openRoster(0);
        // In language 0, row 0 carries the grade in its name line, the details in its address line
        // and 1 as its number.
        assertTrue(rowText(0, R.id.recyclerviewItemStudentNameTextView).contains("Grade 3"));
        assertEquals("2nd floor", rowText(0, R.id.recyclerviewItemStudentAddressTextView));
        assertEquals("1", rowText(0, R.id.studentNumberTextView));
    }
}
