/*
 * Lists a trajectory's students and lets the driver move each between status 0 (waiting), 1 (on
 * board) and 2 (absent). It posts every change, the driver's position and the trip's end to the
 * server. onCreate takes layout, strings and font from the stored language index, wires the
 * buttons, starts location access, reads the Trajectory extra and calls loadStudents. The reply
 * goes through parseStudents into two lists that share the same Student objects: allStudents in
 * server order, and students, the shown list that filters refill and taps reorder. Each tap
 * recomputes the counters and the arrival bar, and exitWithResult reports trajectory.status to the
 * caller.
 */
package com.elnotec.eduwaredriver.ui.activities;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;

import common.api.endpoint.config.ApiUrls;

import com.elnotec.eduwaredriver.R;
import com.elnotec.eduwaredriver.core.AppContext;
import com.elnotec.eduwaredriver.core.RequestErrorHandler;
import com.elnotec.eduwaredriver.studentleaving.StudentAdapter;
import com.elnotec.eduwaredriver.ui.dialog.WhoIsNextDialogFragment;
import com.elnotec.eduwaredriver.location.LocationCallback;
import com.elnotec.eduwaredriver.location.LocationTracker;
import com.elnotec.eduwaredriver.data.model.Student;
import com.elnotec.eduwaredriver.data.model.Trajectory;
import com.elnotec.eduwaredriver.network.ApiRequest;
import com.elnotec.eduwaredriver.network.ApiResponse;
import com.elnotec.eduwaredriver.network.JsonRequest;
import com.elnotec.eduwaredriver.network.RequestSender;
import com.elnotec.eduwaredriver.util.ExpandAnimation;
import com.elnotec.eduwaredriver.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoingToSchool extends AppCompatActivity implements LocationCallback, WhoIsNextDialogFragment.OnStudentSelectedListener {


    ImageButton customUpdateButton;

    TextView headerTextView;
    ImageButton customBackButton;
    ImageButton customFilterButton;
    ImageButton customNextButton;

    LinearLayout filterOptionsContainer;

    TextView filterAlphabeticalTextView;
    TextView filterOnBoardTextView;
    TextView filterByTrajectoryTextView;
    TextView filterAbsentTextView;
    TextView absentStudentsCountTextView;
    TextView absentStudentsDescriptionTextView;
    TextView attendantStudentsCountTextView;
    TextView attendantStudentsDescriptionTextView;
    TextView totalStudentsCountTextView;
    TextView totalStudentsDescriptionTextView;

    TextView studentsTotalBottomTextView;
    TextView goToSchoolBottomTextView;

    RecyclerView studentsRecyclerView;

    /**
     * Handed to StudentAdapter only when parseStudents builds it. The arrival bar later hides the
     * controls through the adapter's setControlsHidden, and this class does not change the field.
     */
    boolean controlsHidden = false;

    LinearLayout goToSchoolContainer;

    /**
     * Recounted by updateCounters from the shown list students, so they follow the active filter.
     * The total counter uses allStudents instead.
     */
    int onBoardCount = 0;
    int absentCount = 0;

    /**
     * The active filter: 0 alphabetical, 1 on board, 2 server order (the starting view), 3 absent.
     * selectFilter ignores a request for the value already stored here.
     */
    int filterIndex = 2;

    /**
     * On-board count over allStudents, worked out by refreshArrivalStatus only for the arrival
     * bar's total text. Unlike onBoardCount, it ignores the filter.
     */
    int onBoardTally = 0;

    /**
     * 0, 1 or 2 select the _ar, plain or _fr layouts and strings. onCreate reads it once from
     * preferences and falls back to the case 0 layout and font for any other value. loadStudents
     * uses this field, while the other request methods read the preference again.
     */
    int languageIndex = 0;

    SharedPreferences preferences;

    ScrollView containerScrollView;

    /**
     * Read from the "Trajectory" intent extra in onCreate, before loadStudents uses its id. Its
     * status field, set to 2, 3 or 4 in this class, is what exitWithResult reports.
     */
    Trajectory trajectory;

    /**
     * The list the adapter shows. Filters clear and refill it from allStudents, and taps move
     * entries within it. The Student objects are shared with allStudents, so a status set through
     * this list is seen there too.
     */
    ArrayList<Student> students;
    ArrayList<Student> allStudents;
    StudentAdapter studentsAdapter;
    LinearLayoutManager layoutManager;

    LocationTracker locationTracker;

    private String notAvailableMessage = "";
    /**
     * Last known position, 0.0 until a location callback or updateStudentStatus copies it from
     * locationTracker. finishTrajectory and updateDriverLocation send whatever is stored here.
     */
    private Double latitude = 0.0;
    private Double longitude = 0.0;

    /**
     * Created and shown by each loadStudents call. parseStudents dismisses it after its loop, and
     * the load's onFailure and onError dismiss it before showing their dialogs.
     */
    ProgressDialog progressDialog;

    /**
     * Decides from allStudents whether the arrival bar should show: no student may be at status 0,
     * and at least one must not be absent. Example: with 5 students, 3 on board and 2 absent,
     * noneWaiting is true and 2 ≠ 5, so the bar shows a total of 3 out of 5. If all 5 are absent,
     * or the list is empty, the bar is collapsed if it is visible.
     */
    private void refreshArrivalStatus() {

        // These totals are rebuilt on every call from the current statuses, so they never drift
        // from the list.
        int absentTotal = 0;
        boolean noneWaiting = true;
        boolean shouldShowArrivalButton = false;

        // noneWaiting stays true only when no student has status 0.
        for (int i = 0; i < allStudents.size(); i++) {

            switch (allStudents.get(i).status) {
                case 0:
                    noneWaiting = false;
                    break;
            }

        }

        for (int i = 0; i < allStudents.size(); i++) {

            switch (allStudents.get(i).status) {
                case 2:
                    absentTotal++;
                    break;
            }

        }

        // True unless every student is absent. On an empty list, 0 == 0 makes it false.
        shouldShowArrivalButton = !(absentTotal == allStudents.size());

        if (noneWaiting && shouldShowArrivalButton) {

            // Reset before counting, because the tally is reused across calls.
            onBoardTally = 0;

            for (int i = 0; i < allStudents.size(); i++) {

                switch (allStudents.get(i).status) {
                    case 1:
                        onBoardTally++;
                        break;
                }

            }

            // Only a hidden bar is filled and expanded, so repeated calls while it is shown do not
            // reset it.
            if (goToSchoolContainer.getVisibility() == View.GONE) {
                // The text, trajectory.status = 3 and the expansion happen 100 ms later, in a
                // Runnable posted to the calling thread's looper. Until it runs, the status still
                // holds its old value.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        // There is no default: an index outside 0 to 2 leaves both texts as they
                        // were, yet the bar is still expanded and the status is set to 3.
                        switch (languageIndex) {

                            case 0:
                                // The Arabic line starts with a space and uses a backslash (the
                                // Java literal "\\") between tally and total; the other languages
                                // use a slash.
                                studentsTotalBottomTextView.setText(" " + getResources().getString(R.string.the_total_ar) + " " + String.valueOf(onBoardTally) + " \\ " + String.valueOf(allStudents.size()));

                                goToSchoolBottomTextView.setText(getResources().getString(R.string.arrival_to_school_ar) + " " + getResources().getString(R.string.to_school_ar));
                                break;
                            case 1:
                                studentsTotalBottomTextView.setText(getResources().getString(R.string.the_total) + " " + String.valueOf(onBoardTally) + " / " + String.valueOf(allStudents.size()));
                                goToSchoolBottomTextView.setText(R.string.arrived_to_school);
                                break;
                            case 2:
                                studentsTotalBottomTextView.setText(getResources().getString(R.string.the_total) + " " + String.valueOf(onBoardTally) + " / " + String.valueOf(allStudents.size()));
                                goToSchoolBottomTextView.setText(getResources().getString(R.string.arrival_to_school_fr) + " " + getResources().getString(R.string.to_school_fr));
                                break;

                        }

                        trajectory.status = 3;
                        Utils.getInstance().expandView(goToSchoolContainer);


                    }
                }, 100);

            }

        } else {

            // Collapsing, and setting the status back to 2, happen only when the bar is shown. A
            // hidden bar leaves trajectory.status as it was.
            if (goToSchoolContainer.getVisibility() == View.VISIBLE) {
                trajectory.status = 2;
                Utils.getInstance().collapseView(goToSchoolContainer);
            }


        }

    }

    /**
     * On API 23 and later, the runtime request is made only when neither fine nor coarse location
     * is granted. When either is already held, or on older APIs where permissions are granted at
     * install, tracking starts at once.
     */
    private void requestLocationPermission() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                // Four permissions are asked under request code 99, which
                // onRequestPermissionsResult answers.
                String[] permissionRequest = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.INTERNET, Manifest.permission.CALL_PHONE};
                requestPermissions(permissionRequest, 99);

            } else {

                startLocationTracking();

            }

        } else {

            startLocationTracking();

        }


    }

    private void startLocationTracking() {
        locationTracker.startLocationUpdates();
    }

    /**
     * Filter 3: refills the shown list with the status 2 students in server order. updateCounters
     * then counts only these, so the on-board counter reads 0 and the absent counter equals the
     * list size.
     */
    private void showAbsentStudents() {

        students.clear();

        for (int i = 0; i < allStudents.size(); i++) {

            if (allStudents.get(i).status == 2) {
                students.add(allStudents.get(i));
            }

        }

        studentsAdapter.setStudents(students);
        updateCounters();
    }

    /**
     * Sorts the view by name and leaves allStudents in server order. String.compareTo is
     * case-sensitive, so uppercase initials sort before lowercase ones; no name sorts as "".
     */
    private void showAlphabeticalStudents() {

        students.clear();

        // A plain copy, so the sort below reorders only the shown list.
        for (int i = 0; i < allStudents.size(); i++) {
            students.add(allStudents.get(i));
        }

        if (students.size() > 0) {
            Collections.sort(students, new Comparator<Student>() {
                @Override
                public int compare(Student lhs, Student rhs) {
                    return (lhs.name == null ? "" : lhs.name).compareTo(rhs.name == null ? "" : rhs.name);
                }
            });
        }

        studentsAdapter.setStudents(students);
        updateCounters();
    }

    /**
     * Used for language 0 and any unknown index. The typeface is loaded from the asset again on
     * every call.
     */
    private void applyRegularFont() {
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/coconarabiclight.ttf");
        headerTextView.setTypeface(typeface);
        filterAlphabeticalTextView.setTypeface(typeface);
        filterOnBoardTextView.setTypeface(typeface);
        filterByTrajectoryTextView.setTypeface(typeface);
        filterAbsentTextView.setTypeface(typeface);
        absentStudentsCountTextView.setTypeface(typeface);
        absentStudentsDescriptionTextView.setTypeface(typeface);
        attendantStudentsCountTextView.setTypeface(typeface);
        attendantStudentsDescriptionTextView.setTypeface(typeface);
        totalStudentsCountTextView.setTypeface(typeface);
        totalStudentsDescriptionTextView.setTypeface(typeface);
        studentsTotalBottomTextView.setTypeface(typeface);
        goToSchoolBottomTextView.setTypeface(typeface);
    }

    /**
     * Filter 2: the shown list becomes a copy of allStudents in server order, which drops any
     * reordering from earlier taps.
     */
    private void showAllStudents() {
        students.clear();

        for (int i = 0; i < allStudents.size(); i++) {
            students.add(allStudents.get(i));
        }

        studentsAdapter.setStudents(students);
        updateCounters();
    }

    /**
     * Used for languages 1 and 2.
     */
    private void applySemiboldFont() {
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/opensanssemibold.ttf");

        headerTextView.setTypeface(typeface);
        filterAlphabeticalTextView.setTypeface(typeface);
        filterOnBoardTextView.setTypeface(typeface);
        filterByTrajectoryTextView.setTypeface(typeface);
        filterAbsentTextView.setTypeface(typeface);
        absentStudentsCountTextView.setTypeface(typeface);
        absentStudentsDescriptionTextView.setTypeface(typeface);
        attendantStudentsCountTextView.setTypeface(typeface);
        attendantStudentsDescriptionTextView.setTypeface(typeface);
        totalStudentsCountTextView.setTypeface(typeface);
        totalStudentsDescriptionTextView.setTypeface(typeface);
        studentsTotalBottomTextView.setTypeface(typeface);
        goToSchoolBottomTextView.setTypeface(typeface);
    }

    /**
     * Filter 1: keeps only the status 1 students, in server order. The absent counter then reads
     * 0.
     */
    private void showOnBoardStudents() {

        students.clear();

        for (int i = 0; i < allStudents.size(); i++) {
            if (allStudents.get(i).status == 1) {
                students.add(allStudents.get(i));
            }

        }

        studentsAdapter.setStudents(students);

        updateCounters();
    }

    /**
     * Builds a Student from each element of the reply's data array, adds it to both lists, and
     * then sets up the list view. Each field is read in its own try, so a missing or malformed
     * value affects only that field. id, priority, name and status keep whatever new Student()
     * gave them, and the remaining fields become "". An element that is not a JSON object throws
     * out to the outer catch, which skips the dismiss and the adapter setup below.
     */
    private void parseStudents(JSONArray data) {

        try {

            for (int i = 0; i < data.length(); i++) {

                JSONObject current = data.getJSONObject(i);
                // A missing "address" object leaves every address field "".
                JSONObject studentPlace = current.optJSONObject("address");

                Student s = new Student();

                try {
                    s.id = current.getString("id");
                } catch (Exception e) {

                }

                try {
                    // Priority arrives as a string: "2" gives 2, and a non-number keeps the
                    // default.
                    s.priority = Integer.parseInt(current.getString("priority"));
                } catch (Exception e) {

                }

                try {
                    // Both firstName and lastName are needed; if either is missing, the name stays
                    // unset.
                    s.name = current.getString("firstName") + " " + current.getString("lastName");
                } catch (Exception e) {

                }

                try {
                    // Server status "4" is mapped to 0, so that student counts as waiting. Other
                    // numbers are kept as they are, for example "1" stays 1. A status with no case
                    // here, such as 3, is shown only by filters 0 and 2, is never counted, and
                    // does not count as waiting.
                    if(current.getString("status").equals("4")){
                        s.status = 0;
                    } else {
                        s.status = Integer.parseInt(current.getString("status"));
                    }
                } catch (Exception e) {

                }

                try {
                    s.grade = current.getString("grade");
                } catch (Exception e) {
                    s.grade = "";
                }

                try {
                    s.photo = current.getString("photo");
                } catch (Exception e) {
                    s.photo = "";
                }

                try {
                    // Each address field is read independently, so a partial address object fills
                    // only the keys it has.
                    s.latitude = studentPlace.getString("latitude");
                } catch (Exception e) {
                    s.latitude = "";
                }

                try {
                    s.longitude = studentPlace.getString("longitude");
                } catch (Exception e) {
                    s.longitude = "";
                }

                try {
                    s.city = studentPlace.getString("city");
                } catch (Exception e) {
                    s.city = "";
                }

                try {
                    s.street = studentPlace.getString("street");
                } catch (Exception e) {
                    s.street = "";
                }

                try {
                    s.building = studentPlace.getString("building");
                } catch (Exception e) {
                    s.building = "";
                }

                try {
                    s.details = studentPlace.getString("details");
                } catch (Exception e) {
                    s.details = "";
                }



                // The same object goes into both lists, so a status changed through students is
                // also seen in allStudents.
                students.add(s);
                allStudents.add(s);

            }

            // Dismissed only after every element has been read.
            progressDialog.dismiss();

            updateCounters();

            layoutManager = new LinearLayoutManager(this);
            // A new adapter is built on each successful load, with the shown list, controlsHidden
            // and languageIndex. Its listener receives a button code and a position in students,
            // not in allStudents.
            studentsAdapter = new StudentAdapter(getApplicationContext(), students, new StudentAdapter.ActionListener() {
                @Override
                public void onAction(int buttonCode, int student_position) {
                    // Button code 0 toggles a student between 0 and 1; every other code toggles
                    // between 0 and 2. A status that does not fit the pressed button returns
                    // early, which skips the counter and arrival refresh below.
                    switch (buttonCode) {

                        case 0:

                            switch (students.get(student_position).status) {

                                case 0: {
                                    Student chosenStudentOnboard = students.get(student_position);
                                    Log.i("CONTROL_TAG", "Student id " + chosenStudentOnboard.id);
                                    // The status is changed locally, and the student moved to the
                                    // end of the list, before the request is sent. The local
                                    // change stands whatever the reply.
                                    chosenStudentOnboard.status = 1;
                                    students.remove(student_position);
                                    students.add(chosenStudentOnboard);

                                    // Picks the waiting student with the lowest priority. The
                                    // first status 0 student in list order seeds the minimum, and
                                    // after that only a strictly lower priority replaces it, so
                                    // ties keep the earlier student. Example: waiting priorities
                                    // 4, 2, 2 give the first 2. A real priority of -1 cannot be
                                    // told apart from the unset marker. With no waiting student,
                                    // nextStudentId stays null.
                                    int minimumPriority = -1;
                                    String nextStudentId = null;
                                    for (int i = 0; i < students.size(); i++) {

                                        if (minimumPriority == -1) {

                                            if (students.get(i).status == 0) {
                                                minimumPriority = students.get(i).priority;
                                                nextStudentId = students.get(i).id;
                                            }

                                        } else {
                                            if (students.get(i).priority < minimumPriority) {

                                                if (students.get(i).status == 0 && !students.get(i).id.equals(chosenStudentOnboard.id)) {

                                                    minimumPriority = students.get(i).priority;
                                                    nextStudentId = students.get(i).id;
                                                }
                                            }
                                        }

                                    }

                                    // refresh true travels with the UpdateStatusCallback, so a
                                    // retry repeats it.
                                    updateStudentStatus(chosenStudentOnboard.id, 1, true, nextStudentId);

                                    break;
                                }

                                case 1: {
                                    Student chosenStudentWaiting = students.get(student_position);
                                    Log.i("CONTROL_TAG", "Student id " + chosenStudentWaiting.id);
                                    chosenStudentWaiting.status = 0;
                                    students.remove(student_position);
                                    // A student set back to waiting goes to the top of the list.
                                    students.add(0, chosenStudentWaiting);

                                    // Here the chosen student is already at status 0 and at index
                                    // 0, so it seeds the minimum, because the id check applies
                                    // only after seeding. Example: chosen priority 3 with other
                                    // waiting priorities 1 and 5 gives the priority 1 student.
                                    // With others at 5 and 7, the chosen student's own id is sent
                                    // as next.
                                    int minimumPriority = -1;
                                    String nextStudentId = null;
                                    for (int i = 0; i < students.size(); i++) {
                                        if (minimumPriority == -1) {

                                            if (students.get(i).status == 0) {
                                                minimumPriority = students.get(i).priority;
                                                nextStudentId = students.get(i).id;
                                            }

                                        } else {
                                            if (students.get(i).priority < minimumPriority) {

                                                if (students.get(i).status == 0 && !students.get(i).id.equals(chosenStudentWaiting.id)) {

                                                    minimumPriority = students.get(i).priority;
                                                    nextStudentId = students.get(i).id;
                                                }
                                            }
                                        }

                                    }

                                    updateStudentStatus(chosenStudentWaiting.id, 0, true, nextStudentId);
                                    break;
                                }

                                // Only 0 and 1 are toggled by this button; the method returns
                                // without refreshing.
                                default:
                                    return;

                            }

                            break;

                        default:

                            switch (students.get(student_position).status) {

                                case 0:
                                    Student chosenStudentAbsent = students.get(student_position);
                                    Log.i("CONTROL_TAG", "Student id " + chosenStudentAbsent.id);
                                    // An absent student goes to the end of the list. Absent
                                    // changes send "0" as the next id, with no search.
                                    chosenStudentAbsent.status = 2;
                                    students.remove(student_position);
                                    students.add(chosenStudentAbsent);

                                    updateStudentStatus(chosenStudentAbsent.id, 2, true, "0");

                                    break;

                                case 2:
                                    Student chosenStudentWaiting = students.get(student_position);
                                    Log.i("CONTROL_TAG", "Student id " + chosenStudentWaiting.id);
                                    chosenStudentWaiting.status = 0;
                                    students.remove(student_position);
                                    // Back to waiting from absent also moves the student to the
                                    // top.
                                    students.add(0, chosenStudentWaiting);
                                    updateStudentStatus(chosenStudentWaiting.id, 0, true, "0");
                                    break;

                                default:
                                    return;
                            }

                            break;

                    }


                    // The counters come from the shown list, and the arrival decision from
                    // allStudents.
                    updateCounters();

                    refreshArrivalStatus();

                }
            }, controlsHidden, languageIndex);

            studentsRecyclerView.setLayoutManager(layoutManager);
            studentsRecyclerView.setAdapter(studentsAdapter);
            // Item moves animate over 500 ms.
            studentsRecyclerView.getItemAnimator().setMoveDuration(500);

        } catch (Exception e) {
            Log.e("ERROR", "Parsing error at...", e);
        }


    }

    /**
     * Returns the trip outcome to the starting activity. accountedFor is true unless
     * trajectory.status is 2, and it also picks the result code. Example: status 3 (bar shown) or
     * 4 (bar tapped) gives RESULT_OK with accountedFor true, and status 2 gives RESULT_CANCELED.
     * If nothing changed the status, the value from the Trajectory extra decides.
     */
    private void exitWithResult() {

        boolean accountedFor = (trajectory.status != 2);
        Intent resultIntent = new Intent();
        resultIntent.putExtra("accountedFor", accountedFor);
        resultIntent.putExtra("status", trajectory.status);
        setResult(accountedFor ? RESULT_OK : RESULT_CANCELED, resultIntent);
        finish();

    }

    /**
     * Posts the end of the trip to /finishTrajectory.php with the driver id and token from shared
     * preferences and the stored coordinates. The coordinates are not refreshed here and go out as
     * numbers, unlike the strings updateDriverLocation sends. Called by the arrival bar, and by
     * the FinishTripCallback retry buttons with the id they kept.
     */
    final void finishTrajectory(String trajectoryID) {
        Log.e("DriverApp", "Finish trip called, trajectory id: " + trajectoryID);
        RequestSender requestSender = new RequestSender(new RequestErrorHandler(this), false, "LOGIN", 10000);

        JSONObject params = new JSONObject();

        try {
            params.put("userID", this.getSharedPreferences("EDUWARE_DRIVER_SHARED_PREFS", Context.MODE_PRIVATE).getString("EDUWARE_SHARED_PREFS_DRIVER_ID", ""));
            params.put("token", this.getSharedPreferences("EDUWARE_DRIVER_SHARED_PREFS", Context.MODE_PRIVATE).getString("EDUWARE_SHARED_PREFS_DRIVER_TOKEN", ""));
            params.put("trajectoryID", trajectoryID);
            params.put("latitude", latitude);
            params.put("longitude", longitude);

        } catch (JSONException e) {
            Log.i("ERROR", "Error at...", e);
        }

        String noNetworkMessage = "";
        String quitMessage = "";
        String retryMessage = "";

        // The language defaults to 0, as in onCreate. An index outside 0 to 2 leaves the labels
        // and the message empty.
        int selectedLanguage = this.getSharedPreferences("EDUWARE_DRIVER_SHARED_PREFS", Context.MODE_PRIVATE).getInt("DRIVER_APP_LANGUAGE_PREFS", 0);

        switch (selectedLanguage) {

            case 0:
                noNetworkMessage = this.getResources().getString(R.string.noNetwork_ar);
                quitMessage = this.getResources().getString(R.string.quit_ar);
                retryMessage = this.getResources().getString(R.string.retry_ar);

                break;
            case 1:
                noNetworkMessage = this.getResources().getString(R.string.noNetwork_en);
                quitMessage = this.getResources().getString(R.string.quit_en);
                retryMessage = this.getResources().getString(R.string.retry_en);
                break;
            case 2:
                noNetworkMessage = this.getResources().getString(R.string.noNetwork_fr);
                quitMessage = this.getResources().getString(R.string.quit_fr);
                retryMessage = this.getResources().getString(R.string.retry_fr);
                break;

        }


        // FinishTripCallback gets the labels and network message in the stored language, plus the
        // id for retries.
        requestSender.send(new JsonRequest<>
                (Request.Method.POST, ApiUrls.getUrl("/finishTrajectory.php"), null, params, new FinishTripCallback(this, quitMessage, retryMessage, trajectoryID, noNetworkMessage)));

    }

    /**
     * Shows a non-cancelable spinner and posts the trajectory id to /getTrajectoryStudents.php; a
     * readable reply goes to parseStudents. Every error dialog here either quits with finish() or
     * retries by calling loadStudents again, which builds a new spinner and request. The default
     * language case sets only the Arabic loading text and leaves the button labels and network
     * message empty.
     */
    private void loadStudents() {

        progressDialog = new ProgressDialog(this, R.style.MyDialogTheme);

        progressDialog.setCancelable(false);

        String noNetworkMessage = "";
        String quitMessage = "";
        String retryMessage = "";

        switch (languageIndex) {

            case 0:
                progressDialog.setMessage("جاري التحميل الرجاء الانتظار...");
                noNetworkMessage = this.getResources().getString(R.string.noNetwork_ar);
                quitMessage = this.getResources().getString(R.string.quit_ar);
                retryMessage = this.getResources().getString(R.string.retry_ar);
                break;
            case 1:
                progressDialog.setMessage("Loading please wait...");
                noNetworkMessage = this.getResources().getString(R.string.noNetwork_en);
                quitMessage = this.getResources().getString(R.string.quit_en);
                retryMessage = this.getResources().getString(R.string.retry_en);
                break;
            case 2:
                progressDialog.setMessage("Chargement veuillez patienter...");
                noNetworkMessage = this.getResources().getString(R.string.noNetwork_fr);
                quitMessage = this.getResources().getString(R.string.quit_fr);
                retryMessage = this.getResources().getString(R.string.retry_fr);
                break;
            default:
                progressDialog.setMessage("جاري التحميل الرجاء الانتظار...");
                break;

        }

        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(false);
        progressDialog.show();

        RequestSender requestSender = new RequestSender(new RequestErrorHandler(this), false, "LOGIN", 10000);

        JSONObject params = new JSONObject();

        try {
            params.put("userID", this.getSharedPreferences("EDUWARE_DRIVER_SHARED_PREFS", Context.MODE_PRIVATE).getString("EDUWARE_SHARED_PREFS_DRIVER_ID", ""));
            params.put("token", this.getSharedPreferences("EDUWARE_DRIVER_SHARED_PREFS", Context.MODE_PRIVATE).getString("EDUWARE_SHARED_PREFS_DRIVER_TOKEN", ""));
            // trajectory must already be set, which is why onCreate calls loadStudents last.
            params.put("trajectoryID", String.valueOf(trajectory.id));

            Log.i("Post Link", "/getTrajectoryStudents.php");
            // keep the session token out of the log
            JSONObject loggedParams = new JSONObject(params.toString());
            // The copy is made through toString, so removing the token here leaves params, and the
            // request, unchanged.
            loggedParams.remove("token");
            Log.i("Post Params", String.valueOf(loggedParams));

        } catch (JSONException e) {
            Log.i("ERROR", "Error at...", e);
        }

        // These final copies are needed because the locals are reassigned in the switch, so the
        // anonymous listeners below cannot capture them directly.
        final String finalRetryMessage = retryMessage;
        final String finalNoNetworkMessage = noNetworkMessage;
        final String finalQuitMessage = quitMessage;
        requestSender.send(new JsonRequest<>
                (Request.Method.POST, ApiUrls.getUrl("/getTrajectoryStudents.php"), null, params, new ApiRequest.ResponseListener<JSONObject, Void>() {

            @Override
            public Response<ApiRequest.Response<JSONObject, Void>>
            prepareRequest(Response<ApiRequest.Response<JSONObject, Void>> response) {
                ApiResponse r = ApiResponse.parse(response.result.getData());
                // An unparsable body gets the non-standard error code, the generic message and its
                // own quit/retry dialog. A parsed one passes its own status code on.
                if (r == null) {
                    Log.e("RESPONSE", "Parsing Error");
                    response.result.setMessage(AppContext.instance.context.getString(R.string.unexpectedError));
                    response.result.setStatusCode(ApiRequest.ResultCode.STATUS_NON_STANDARD_RESPONSE_ERROR.getCode());
                    try {
                        new AlertDialog.Builder(GoingToSchool.this, R.style.MyDialogTheme).setMessage(AppContext.instance.context.getString(R.string.unexpectedError)).setPositiveButton(finalQuitMessage, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }).setNegativeButton(finalRetryMessage, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                loadStudents();
                            }
                        }).setCancelable(false).show();
                    } catch (Exception exc) {
                        exc.printStackTrace();
                    }
                } else {
                    response.result.setStatusCode(r.getStatusCode());
                }
                return response;
            }

            @Override
            public void onSuccess(ApiRequest.Response<JSONObject, Void> response) {

                Log.i("RESPONSE", String.valueOf(response));

                try {
                    // A reply without a "data" array lists no students.
                    JSONArray data = response.getData().optJSONArray("data");
                    // Replaced by an empty array so that parseStudents still runs, dismissing the
                    // spinner and building the adapter.
                    if (data == null) data = new JSONArray();
                    Log.i("Post Response", data.toString());
                    parseStudents(data);
                } catch (Exception e) {
                    Log.e("ERROR", "Error at...", e);
                }

            }

            @Override
            public void onFailure(ApiRequest.Response<JSONObject, Void> response) {

                // The spinner is dismissed before the server's "message" is shown. optString gives
                // "" when the key is missing.
                progressDialog.dismiss();
                try {
                    new AlertDialog.Builder(GoingToSchool.this, R.style.MyDialogTheme).setMessage(response.getData().optString("message")).setPositiveButton(finalQuitMessage, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).setNegativeButton(finalRetryMessage, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            loadStudents();
                        }
                    }).setCancelable(false).show();
                } catch (Exception exc) {
                    exc.printStackTrace();
                }

            }

            @Override
            public void onFinish() {

            }

            @Override
            public void onError(ApiRequest.Response<JSONObject, Void> response) {

                // A network error shows the stored no-network text, with the same quit and retry
                // choices.
                progressDialog.dismiss();
                try {
                    new AlertDialog.Builder(GoingToSchool.this, R.style.MyDialogTheme).setMessage(finalNoNetworkMessage).setPositiveButton(finalQuitMessage, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).setNegativeButton(finalRetryMessage, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            loadStudents();
                        }
                    }).setCancelable(false).show();
                } catch (Exception exc) {
                    exc.printStackTrace();
                }

            }
        }));
    }

    /**
     * Switches the highlighted filter button and rebuilds the shown list; picking the active
     * filter does nothing. Example: going from 2 to 3, the server-order button turns gray, the
     * absent button takes the primary background, and showAbsentStudents refills the list. A value
     * outside 0 to 3 grays the old button and is stored, but highlights nothing and leaves the
     * list as it was.
     */
    private void selectFilter(int filter) {

        if (filter != filterIndex) {
            switch(filterIndex) {

                case 0:
                    filterAlphabeticalTextView.setBackgroundResource(R.drawable.filter_buttons_gray_background_selector);
                    break;
                case 1:
                    filterOnBoardTextView.setBackgroundResource(R.drawable.filter_buttons_gray_background_selector);
                    break;
                case 2:
                    filterByTrajectoryTextView.setBackgroundResource(R.drawable.filter_buttons_gray_background_selector);
                    break;
                case 3:
                    filterAbsentTextView.setBackgroundResource(R.drawable.filter_buttons_gray_background_selector);
                    break;

            }

            filterIndex = filter;
            switch(filter) {

                case 0:
                    filterAlphabeticalTextView.setBackgroundResource(R.drawable.primary_color_button_selector);
                    showAlphabeticalStudents();
                    break;
                case 1:
                    filterOnBoardTextView.setBackgroundResource(R.drawable.primary_color_button_selector);
                    showOnBoardStudents();
                    break;
                case 2:
                    filterByTrajectoryTextView.setBackgroundResource(R.drawable.primary_color_button_selector);
                    showAllStudents();
                    break;
                case 3:
                    filterAbsentTextView.setBackgroundResource(R.drawable.primary_color_button_selector);
                    showAbsentStudents();
                    break;

            }

        }
    }

    /**
     * A hidden container is measured first, so that its layout height is fixed to its natural
     * height before ExpandAnimation runs. A shown container is collapsed through Utils.
     */
    private void toggleFilterOptions() {
        if (filterOptionsContainer.getVisibility() == View.GONE) {
            measureViewHeight(this, filterOptionsContainer);
            ExpandAnimation expandAnimation = new ExpandAnimation(filterOptionsContainer, 500, 0);
            filterOptionsContainer.startAnimation(expandAnimation);
        } else {
            Utils.getInstance().collapseView(filterOptionsContainer);
        }
    }

    /**
     * Counts on-board and absent students over the shown list, and the total over allStudents.
     * Example: 10 students with 4 on board and 1 absent show absent 1, on board 4, total 10 with
     * everyone listed, but absent 1, on board 0, total 10 under the absent filter.
     */
    private void updateCounters() {

        onBoardCount = 0;
        absentCount = 0;

        for(int i = 0; i < students.size(); i++) {
            switch(students.get(i).status) {
                case 1:
                    onBoardCount++;
                    break;
                case 2:
                    absentCount++;
                    break;
            }
        }

        absentStudentsCountTextView.setText(String.valueOf(absentCount));
        attendantStudentsCountTextView.setText(String.valueOf(onBoardCount));
        totalStudentsCountTextView.setText(String.valueOf(allStudents.size()));

    }

    /**
     * Measures the view at the full screen width with unbounded height and writes the measured
     * height into its layout params, so a GONE view gets a fixed height to expand to. It uses the
     * display width rather than the parent's, and it does not request a new layout.
     */
    public static void measureViewHeight(Activity context, View view) {

        DisplayMetrics displayMetrics = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(displayMetrics.widthPixels, View.MeasureSpec.EXACTLY);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        view.measure(widthMeasureSpec, heightMeasureSpec);

        int height = view.getMeasuredHeight();

        view.getLayoutParams().height = height;

    }

    /**
     * Posts the stored position to /updateDriverLocation.php when the update button is pressed.
     * Unlike the other requests, it takes the trajectory id from the
     * SHARED_PREFS_SELECTED_TRAJECTORY_ID preference rather than from trajectory. It sends the
     * coordinates as strings ("0.0" before any fix) and gives RequestErrorHandler the application
     * context.
     */
    private void updateDriverLocation() {

        RequestSender requestSender;

        String noNetworkMessage = "";
        String quitMessage = "";
        String retryMessage = "";

        int selectedLanguage = this.getSharedPreferences("EDUWARE_DRIVER_SHARED_PREFS", Context.MODE_PRIVATE).getInt("DRIVER_APP_LANGUAGE_PREFS", 0);

        switch (selectedLanguage) {

            case 0:
                noNetworkMessage = this.getResources().getString(R.string.noNetwork_ar);
                quitMessage = this.getResources().getString(R.string.quit_ar);
                retryMessage = this.getResources().getString(R.string.retry_ar);

                break;
            case 1:
                noNetworkMessage = this.getResources().getString(R.string.noNetwork_en);
                quitMessage = this.getResources().getString(R.string.quit_en);
                retryMessage = this.getResources().getString(R.string.retry_en);
                break;
            case 2:
                noNetworkMessage = this.getResources().getString(R.string.noNetwork_fr);
                quitMessage = this.getResources().getString(R.string.quit_fr);
                retryMessage = this.getResources().getString(R.string.retry_fr);
                break;

        }

        final String finalRetryMessage = retryMessage;
        final String finalNoNetworkMessage = noNetworkMessage;
        final String finalQuitMessage = quitMessage;
        requestSender = new RequestSender(new RequestErrorHandler(getApplicationContext()), false, "LOGIN", 10000);

        JSONObject params = new JSONObject();

        try {
            params.put("userID", this.getSharedPreferences("EDUWARE_DRIVER_SHARED_PREFS", Context.MODE_PRIVATE).getString("EDUWARE_SHARED_PREFS_DRIVER_ID", ""));
            params.put("token", this.getSharedPreferences("EDUWARE_DRIVER_SHARED_PREFS", Context.MODE_PRIVATE).getString("EDUWARE_SHARED_PREFS_DRIVER_TOKEN", ""));
            params.put("trajectoryID", this.getSharedPreferences("EDUWARE_DRIVER_SHARED_PREFS", Context.MODE_PRIVATE).getString("SHARED_PREFS_SELECTED_TRAJECTORY_ID", ""));
            // String.valueOf turns the Double into text, so the server gets for example "0.0"
            // rather than a number.
            params.put("latitude", String.valueOf(latitude));
            params.put("longitude", String.valueOf(longitude));

            Log.i("Post Link", "/updateDriverLocation.php");
            // keep the session token out of the log
            JSONObject loggedParams = new JSONObject(params.toString());
            loggedParams.remove("token");
            Log.i("Post Params", String.valueOf(loggedParams));

        } catch (JSONException e) {
            Log.i("ERROR", "Error at...", e);
        }

        requestSender.send(new JsonRequest<>
                (Request.Method.POST, ApiUrls.getUrl("/updateDriverLocation.php"), null, params, new ApiRequest.ResponseListener<JSONObject, Void>() {

            @Override
            public Response<ApiRequest.Response<JSONObject, Void>>
            prepareRequest(Response<ApiRequest.Response<JSONObject, Void>> response) {
                ApiResponse r = ApiResponse.parse(response.result.getData());
                // An unparsable reply gets the non-standard error code here, but no dialog.
                if (r == null) {
                    Log.e("RESPONSE", "Parsing Error");
                    response.result.setMessage(AppContext.instance.context.getString(R.string.unexpectedError));
                    response.result.setStatusCode(ApiRequest.ResultCode.STATUS_NON_STANDARD_RESPONSE_ERROR.getCode());
                } else {
                    response.result.setStatusCode(r.getStatusCode());
                }
                return response;
            }

            @Override
            public void onSuccess(ApiRequest.Response<JSONObject, Void> response) {
                // Success only shows a toast; nothing is stored.
                Toast.makeText(GoingToSchool.this, "Location updated!", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFailure(ApiRequest.Response<JSONObject, Void> response) {
                try {
                    new AlertDialog.Builder(GoingToSchool.this, R.style.MyDialogTheme).setMessage(response.getData().optString("message")).setPositiveButton(finalQuitMessage, new DialogInterface.OnClickListener() {
                        // Quit only closes the dialog, because alert buttons dismiss it; the
                        // screen stays open.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).setNegativeButton(finalRetryMessage, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Retry builds a new request, reading the language preference and the
                            // stored coordinates again.
                            updateDriverLocation();
                        }
                    }).setCancelable(false).show();
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
            }

            @Override
            public void onFinish() {

            }

            @Override
            public void onError(ApiRequest.Response<JSONObject, Void> response) {
                try {
                    new AlertDialog.Builder(GoingToSchool.this, R.style.MyDialogTheme).setMessage(finalNoNetworkMessage).setPositiveButton(finalQuitMessage, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).setNegativeButton(finalRetryMessage, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            updateDriverLocation();
                        }
                    }).setCancelable(false).show();

                } catch (Exception exc) {
                    exc.printStackTrace();
                }
            }
        }));
    }

    /**
     * Posts one status change to /updateStudentStatus.php and hands all its arguments to an
     * UpdateStatusCallback, so the retry buttons replay the same call. status is 0, 1 or 2 from
     * the list taps and 4 from the next-student choice. nextStudentID is "0" when no search was
     * made.
     */
    final void updateStudentStatus(String studentID, int status, boolean refresh, String nextStudentID) {

        final RequestSender requestSender;

        String noNetworkMessage = "";
        String quitMessage = "";
        String retryMessage = "";

        requestSender = new RequestSender(new RequestErrorHandler(this), false, "LOGIN", 10000);

        JSONObject params = new JSONObject();

        try {

            // Coordinates are refreshed from the tracker first, which also updates the stored
            // fields. A retry therefore sends the position at retry time.
            latitude = locationTracker.getLatitude();

            longitude = locationTracker.getLongitude();

            params.put("userID", this.getSharedPreferences("EDUWARE_DRIVER_SHARED_PREFS", Context.MODE_PRIVATE).getString("EDUWARE_SHARED_PREFS_DRIVER_ID", ""));
            params.put("token", this.getSharedPreferences("EDUWARE_DRIVER_SHARED_PREFS", Context.MODE_PRIVATE).getString("EDUWARE_SHARED_PREFS_DRIVER_TOKEN", ""));
            params.put("trajectoryID", String.valueOf(trajectory.id));
            params.put("studentID", String.valueOf(studentID));
            // The status is sent as text, for example "1".
            params.put("status", String.valueOf(status));
            params.put("latitude", latitude);
            params.put("longitude", longitude);
            // When nextStudentID is null, as when no waiting student is left, JSONObject.put
            // removes the key, so the request carries no nextStudentID.
            params.put("nextStudentID", nextStudentID);
            Log.d("http url", "https://bus-tracking.example/apis/driver/updateStudentStatus.php");
            // keep the session token out of the log
            JSONObject loggedParams = new JSONObject(params.toString());
            loggedParams.remove("token");
            Log.d("http post", loggedParams.toString());

        } catch (JSONException e) {
            Log.i("ERROR", "Error at...", e);
        }

        // Default 0 here as well, like languageIndex.
        int selectedLanguage = this.getSharedPreferences("EDUWARE_DRIVER_SHARED_PREFS", Context.MODE_PRIVATE).getInt("DRIVER_APP_LANGUAGE_PREFS", 0);

        // The preference defaults to 0, and an index outside 0 to 2 leaves the labels and network
        // message empty.
        switch (selectedLanguage) {

            case 0:
                noNetworkMessage = this.getResources().getString(R.string.noNetwork_ar);
                quitMessage = this.getResources().getString(R.string.quit_ar);
                retryMessage = this.getResources().getString(R.string.retry_ar);

                break;
            case 1:
                noNetworkMessage = this.getResources().getString(R.string.noNetwork_en);
                quitMessage = this.getResources().getString(R.string.quit_en);
                retryMessage = this.getResources().getString(R.string.retry_en);
                break;
            case 2:
                noNetworkMessage = this.getResources().getString(R.string.noNetwork_fr);
                quitMessage = this.getResources().getString(R.string.quit_fr);
                retryMessage = this.getResources().getString(R.string.retry_fr);
                break;

        }

        requestSender.send(new JsonRequest<>
                (Request.Method.POST, ApiUrls.getUrl("/updateStudentStatus.php"), null, params, new UpdateStatusCallback(this, quitMessage, retryMessage, studentID, status, refresh, nextStudentID, noNetworkMessage)));

    }

    /**
     * Nothing is done, so the stored coordinates keep their last values, 0.0 at first.
     */
    @Override
    public void onLocationUnavailable() {

    }

    /**
     * Starts updates and copies the tracker's current coordinates into the stored fields.
     */
    @Override
    public void onLocationReady() {

        locationTracker.startLocationUpdates();
        latitude = locationTracker.getLatitude();
        longitude = locationTracker.getLongitude();

    }

    @Override
    public void onLocationChanged() {

        // Keeps the stored coordinates in step with the tracker for the next finish or location
        // request.
        latitude = locationTracker.getLatitude();
        longitude = locationTracker.getLongitude();
        Log.d("-location changed=",String.valueOf(locationTracker.getLongitude())+","+String.valueOf(locationTracker.getLatitude()));

    }

    /**
     * Handles the pick from WhoIsNextDialogFragment. The student is matched by id in the shown
     * list, moved to the top and scrolled to, and then status 4 is sent with refresh false and
     * next id "0". The local status is not changed. If the student is not in the shown list, for
     * example because it is filtered out, only the request is sent.
     */
    @Override
    public void onStudentChosen(Student chosenStudent) {

        int position = -1;
        for(int index = 0; index < this.students.size(); index++) {
            if (chosenStudent.id.equals(this.students.get(index).id)) {
                position = index;
                break;
            }
        }

        if (position != -1) {
            Student studentInQuestion = this.students.get(position);
            this.students.remove(position);
            this.students.add(0, studentInQuestion);
            // A full notify, since the move is made directly on the list.
            studentsAdapter.notifyDataSetChanged();
            studentsRecyclerView.scrollToPosition(0);
        }

        updateStudentStatus(chosenStudent.id, 4, false, "0");

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.i("RESULTCODE", String.valueOf(resultCode));

        // Request code 100 starts tracking, and code 5 passes the result code on to
        // LocationTracker. Other codes are only logged.
        if (requestCode == 100) {
            startLocationTracking();
        } else if (requestCode == 5) {
            this.locationTracker.onActivityResult(resultCode);
        }

    }

    /**
     * Back goes through exitWithResult, so a back press returns the accountedFor and status
     * extras.
     */
    @Override
    public void onBackPressed() {
        exitWithResult();
    }

    /**
     * Order matters here. The tracker is created before requestLocationPermission may start it,
     * the views are bound before the fonts and listeners use them, and the Trajectory extra is
     * read before loadStudents uses its id.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences = getSharedPreferences("EDUWARE_DRIVER_SHARED_PREFS", Context.MODE_PRIVATE);

        // Default 0 here, as in the request methods.
        languageIndex = preferences.getInt("DRIVER_APP_LANGUAGE_PREFS", 0);

        Window window = this.getWindow();

        // The window draws the status bar itself, in colorPrimary. Clearing the translucent flag
        // and adding FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is needed for setStatusBarColor to take
        // effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));


        // Any index outside 0 to 2 gets the Arabic layout and message, like 0.
        switch(languageIndex) {

            case 0:
                setContentView(R.layout.activity_going_to_school_ar);
                notAvailableMessage = getString(R.string.not_available_ar);
                break;
            case 1:
                setContentView(R.layout.activity_going_to_school);
                notAvailableMessage = getString(R.string.not_available);
                break;
            case 2:
                setContentView(R.layout.activity_going_to_school_fr);
                notAvailableMessage = getString(R.string.not_available_fr);
                break;
            default:
                setContentView(R.layout.activity_going_to_school_ar);
                notAvailableMessage = getString(R.string.not_available_ar);
                break;

        }

        locationTracker = new LocationTracker(this);
        locationTracker.setCallback(this);

        // Both lists start empty and are filled only by parseStudents.
        students = new ArrayList<Student>();
        allStudents = new ArrayList<Student>();

        headerTextView = (TextView) findViewById(R.id.goingToSchoolHeaderTextView);
        customFilterButton = (ImageButton) findViewById(R.id.customFilterImageButton);
        customNextButton = (ImageButton) findViewById(R.id.customNextImageButton);
        customUpdateButton = (ImageButton) findViewById(R.id.customUpdateImageButton);
        filterOptionsContainer = (LinearLayout) findViewById(R.id.filterOptionsContainerLinearLayout);
        filterAlphabeticalTextView = (TextView) findViewById(R.id.filterAlphabeticalStudentsTextView);
        filterOnBoardTextView = (TextView) findViewById(R.id.filterOnBoardStudentsTextView);
        filterByTrajectoryTextView = (TextView) findViewById(R.id.filterByTrajectoryStudentsTextView);
        filterAbsentTextView = (TextView) findViewById(R.id.filterAbsentStudentsTextView);
        absentStudentsCountTextView = (TextView) findViewById(R.id.absentStudentsCountTextView);
        absentStudentsDescriptionTextView = (TextView) findViewById(R.id.absentStudentsCountDescriptionTextView);
        attendantStudentsCountTextView = (TextView) findViewById(R.id.attendantStudentsCountTextView);
        attendantStudentsDescriptionTextView = (TextView) findViewById(R.id.attendantStudentsCountDescriptionTextView);
        totalStudentsCountTextView = (TextView) findViewById(R.id.totalStudentsCountTextView);
        totalStudentsDescriptionTextView = (TextView) findViewById(R.id.totalStudentsCountDescriptionTextView);
        studentsRecyclerView = (RecyclerView)findViewById(R.id.studentsRecyclerView);
        goToSchoolContainer = (LinearLayout) findViewById(R.id.goToSchoolContainerLinearLayout);
        studentsTotalBottomTextView = (TextView) findViewById(R.id.studentsTotalScreenBottomTextView);
        goToSchoolBottomTextView = (TextView) findViewById(R.id.goToSchoolScreenBottomTextView);
        // This may start location updates at once, before the trajectory and the student list are
        // loaded.
        requestLocationPermission();

        containerScrollView = (ScrollView) findViewById(R.id.ContainerScrollVIew);
        customBackButton = (ImageButton) findViewById(R.id.customBackButton);

        // Arabic (0 and unknown indexes) uses the regular font; 1 and 2 use the semibold one.
        switch(languageIndex) {

            case 0:
                applyRegularFont();
                break;
            case 1:
                applySemiboldFont();

                break;
            case 2:
                applySemiboldFont();

                break;
            default:
                applyRegularFont();
                break;
        }


        customFilterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                toggleFilterOptions();

            }
        });

        filterAlphabeticalTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectFilter(0);
            }
        });

        filterOnBoardTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectFilter(1);
            }
        });

        filterByTrajectoryTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectFilter(2);
            }
        });

        filterAbsentTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectFilter(3);
            }
        });

        // Tapping the arrival bar ends the trip. Controls are hidden, the status is set to 4 so
        // exitWithResult reports the trip as accounted for, the bar is collapsed, and then the
        // finish request is sent. These local steps stand even if the request fails.
        goToSchoolContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                studentsAdapter.setControlsHidden(true);
                trajectory.status = 4;
                Utils.getInstance().collapseView(goToSchoolContainer);

                finishTrajectory(trajectory.id);
            }
        });

        customBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitWithResult();
            }

        });

        // Counts the status 0 students in the shown list, so a filter that hides waiting students
        // leads to the not-available toast. More than one waiting student opens
        // WhoIsNextDialogFragment; exactly one is sent status 4 directly, with no dialog.
        customNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.d("lat-long", locationTracker.getLatitude() + " " + locationTracker.getLongitude());

                int waiting = 0;
                boolean showDialog = false;

                for (int i = 0; i < students.size(); i++) {

                    switch (students.get(i).status) {

                        case 0:
                            showDialog = true;
                            waiting++;
                            break;

                    }

                }

                if (showDialog) {

                    if (waiting > 1) {
                        Bundle args = new Bundle();
                        // The whole shown list, including students who are not waiting, is passed
                        // as a Serializable ArrayList.
                        args.putSerializable("students_array", students);
                        WhoIsNextDialogFragment whoIsNextDialogFragment = WhoIsNextDialogFragment.newInstance(args);
                        whoIsNextDialogFragment.setListener(GoingToSchool.this);
                        whoIsNextDialogFragment.show(GoingToSchool.this.getSupportFragmentManager(), null);
                    } else if (waiting == 1) {

                        // "0" is replaced by the first waiting student's id, which exists since
                        // the count is 1.
                        String nextStudentID = "0";

                        for (int i = 0; i < students.size(); i++) {
                            if (students.get(i).status == 0) {
                                nextStudentID = students.get(i).id;
                                break;
                            }
                        }


                        updateStudentStatus(nextStudentID, 4, false, "0");
                    }

                } else {
                    Utils.showToast(GoingToSchool.this, notAvailableMessage);
                }

            }
        });

        customUpdateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateDriverLocation();
            }
        });

        trajectory = (Trajectory) getIntent().getSerializableExtra("Trajectory");

        // Called last, because it needs trajectory and the bound views.
        loadStudents();

    }

    @Override
    protected void onDestroy() {

        // Updates are stopped before the tracker is disconnected.
        locationTracker.stopLocationUpdates();
        locationTracker.disconnect();

        super.onDestroy();

    }

    @Override
    protected void onPause() {

        // Updates stop while the activity is paused and are started again in onResume.
        locationTracker.stopLocationUpdates();

        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 99:
                // Only the first result, fine location, decides. An empty array, as from an
                // interrupted request, counts as denied and shows the toast.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    startLocationTracking();
                }else{
                    Toast.makeText(this, "Location permission denied", Toast.LENGTH_LONG).show();
                }
                break;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        locationTracker.startLocationUpdates();
    }

}
