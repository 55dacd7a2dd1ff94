/*
 * Runs the school-departure screen for one trajectory received in the intent. It loads that
 * trajectory's students from the backend, shows them in a RecyclerView and lets the driver change
 * each student's numeric status by swipe actions, posting each change to the server.
 * fetchTrajectoryStudents feeds parseStudents, which fills two lists sharing the same Student
 * objects: allStudents keeps server order and drives the footers, while students is the displayed
 * list that filters rebuild and swipes reorder. The leave-school footer posts the trip start and
 * begins location tracking. The finish-work footer posts the end of the trajectory and returns
 * tripStatus 5 to the caller.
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
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;

import common.api.endpoint.config.ApiUrls;

import com.elnotec.eduwaredriver.R;
import com.elnotec.eduwaredriver.core.AppContext;
import com.elnotec.eduwaredriver.core.RequestErrorHandler;
import com.elnotec.eduwaredriver.studentleaving.StudentLeavingAdapter;
import com.elnotec.eduwaredriver.ui.dialog.WhoIsNextDialogFragment;
import com.elnotec.eduwaredriver.location.LocationCallback;
import com.elnotec.eduwaredriver.location.LocationTracker;
import com.elnotec.eduwaredriver.data.model.Student;
import com.elnotec.eduwaredriver.data.model.Trajectory;
import com.elnotec.eduwaredriver.network.ApiRequest;
import com.elnotec.eduwaredriver.network.ApiRequest.Response;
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

/**
 * Implements LocationCallback so the tracker can push fixes into latitude and longitude, and
 * OnStudentSelectedListener so the who-is-next dialog can hand its choice back to onStudentChosen.
 */
public class LeavingSchool extends AppCompatActivity implements LocationCallback,
        WhoIsNextDialogFragment.OnStudentSelectedListener {

    ImageButton backButton, filterButton, nextButton, updateButton;
    LinearLayout filterOptionsContainer, leaveSchoolContainer, finishWorkContainer;
    TextView headerTextView, absentFilterTextView, trajectoryFilterTextView, onBoardFilterTextView,
            alphabeticalFilterTextView, absentCountTextView, absentCountDescriptionTextView,
            attendantCountTextView, attendantCountDescriptionTextView, totalCountTextView,
            totalCountDescriptionTextView, studentsTotalBottomTextView, leaveSchoolBottomTextView,
            finishWorkBottomTextView;

    /**
     * filterMode is 0 for alphabetical, 1 for status 1 only, 2 for server order and 3 for status 2
     * only. It starts at 2 to match the unfiltered list shown after loading. onBoardCount and
     * absentCount are recomputed by updateCounters from the displayed list, not from allStudents.
     */
    int language = 0, filterMode = 2, onBoardCount = 0, absentCount = 0;
    /**
     * sortAlphabetically is handed to the adapter once, and parseStudents clears it first when any
     * student has status 0 or 2. tripStarted becomes true when the leave-school footer is clicked
     * or the loaded trajectory has status 4. From then on swipes compute a next student before
     * posting.
     */
    boolean sortAlphabetically = true, tripStarted = false;
    /**
     * Read from the intent in onCreate before the first request. Its id goes into every request
     * except sendDriverLocation, and its status is returned as tripStatus when the screen closes.
     */
    Trajectory trajectory;
    private String notAvailableText = "";
    /**
     * Created in fetchTrajectoryStudents, which onCreate calls, so it exists before any click can
     * reach updateTripStatus, whose failure paths dismiss it as well.
     */
    ProgressDialog progressDialog;
    LocationTracker locationTracker;
    /**
     * Last known coordinates, 0.0 until the tracker reports. onLocationReady, onLocationChanged,
     * updateStudentStatus and updateTripStatus overwrite them, and finishTrajectory and
     * sendDriverLocation send whatever they hold at that moment.
     */
    private Double latitude = 0.0, longitude = 0.0;
    /**
     * Both lists hold the same Student objects, so a status set through students is seen in
     * allStudents too. students is the adapter's list and is cleared and refilled in place by the
     * filters. allStudents only grows in parseStudents and is never reordered, so it keeps server
     * order for the trajectory filter and the footer checks.
     */
    ArrayList<Student> students, allStudents;
    /**
     * Assigned only in parseStudents, after the first successful load; the leave-school click, the
     * filters and the adapter refresh in updateLeaveSchoolVisibility all use it.
     */
    StudentLeavingAdapter studentAdapter;
    RecyclerView studentsRecyclerView;
    LinearLayoutManager layoutManager;
    SharedPreferences preferences;

    /**
     * Views are found before fonts and listeners are set, and the trajectory is read from the
     * intent before fetchTrajectoryStudents uses its id. onCreate ends by running both footer
     * checks. With an empty allStudents, both checks collapse any visible footer, and
     * parseStudents re-runs them once students are loaded.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every preference read in this class uses this file name. Besides onCreate, only
        // sendDriverLocation reads through this field; the other request methods reopen the file
        // by name.
        preferences = getSharedPreferences("EDUWARE_DRIVER_SHARED_PREFS",
                Context.MODE_PRIVATE);
        // Missing language preference means 0 here, the Arabic layout, and in the request methods
        // below that re-read it.
        language = preferences.getInt("DRIVER_APP_LANGUAGE_PREFS", 0);

        // Any exception while colouring the status bar is swallowed, so the rest of onCreate still
        // sets the layout and views.
        try {
            Window window = this.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
        } catch (Exception e) {
        }

        // notAvailableText holds the language's "not available" text. The Who-is-next button shows
        // it as a toast when no student is pending.
        switch (language) {
            case 0:
                setContentView(R.layout.activity_leaving_school_ar);
                notAvailableText = getString(R.string.not_available_ar);
                break;
            case 1:
                setContentView(R.layout.activity_leaving_school);
                notAvailableText = getString(R.string.not_available);
                break;
            case 2:
                setContentView(R.layout.activity_leaving_school_fr);
                notAvailableText = getString(R.string.not_available_fr);
                break;
            // An unknown language value gets the same layout and not-available text as language 0.
            default:
                setContentView(R.layout.activity_leaving_school_ar);
                notAvailableText = getString(R.string.not_available_ar);
                break;
        }

        //initialize location Object
        locationTracker = new LocationTracker(this, false, false,
                1000 * 60, true);
        // The tracker reports back through this activity's LocationCallback methods. Updates are
        // started from onResume, onLocationReady and the permission check after the trip starts.
        locationTracker.setCallback(this);

        //Initializing custom action bar views
        backButton = findViewById(R.id.customBackButtonImageButton);
        filterButton = findViewById(R.id.customFilterImageButton);
        nextButton = findViewById(R.id.customNextImageButton);
        updateButton = findViewById(R.id.customUpdateImageButton);

        //Initializing the others
        filterOptionsContainer = (LinearLayout) findViewById(R.id.filterOptionsContainerLinearLayout);
        leaveSchoolContainer = (LinearLayout) findViewById(R.id.leaveSchoolContainerLinearLayout);
        finishWorkContainer = (LinearLayout) findViewById(R.id.finishWorkContainerLinearLayout);
        headerTextView = (TextView) findViewById(R.id.leavingSchoolHeaderTextView);
        absentFilterTextView = (TextView) findViewById(R.id.filterAbsentStudentsTextView);
        trajectoryFilterTextView = (TextView) findViewById(R.id.filterByTrajectoryStudentsTextView);
        onBoardFilterTextView = (TextView) findViewById(R.id.filterOnBoardStudentsTextView);
        alphabeticalFilterTextView = (TextView) findViewById(R.id.filterAlphabeticalStudentsTextView);
        absentCountTextView = (TextView) findViewById(R.id.absentStudentsCountTextView);
        absentCountDescriptionTextView = (TextView) findViewById(R.id.absentStudentsCountDescriptionTextView);
        attendantCountTextView = (TextView) findViewById(R.id.attendantStudentsCountTextView);
        attendantCountDescriptionTextView = (TextView) findViewById(R.id.attendantStudentsCountDescriptionTextView);
        totalCountTextView = (TextView) findViewById(R.id.totalStudentsCountTextView);
        totalCountDescriptionTextView = (TextView) findViewById(R.id.totalStudentsCountDescriptionTextView);
        studentsTotalBottomTextView = (TextView) findViewById(R.id.studentsTotalScreenBottomTextView);
        leaveSchoolBottomTextView = (TextView) findViewById(R.id.leaveSchoolScreenBottomTextView);
        finishWorkBottomTextView = (TextView) findViewById(R.id.finishWorkScreenBottomTextView);

        //Prepare the arrays for students
        students = new ArrayList<>();
        // Both lists start empty, so the counters and footer checks that run before the response
        // see zero students.
        allStudents = new ArrayList<>();
        studentsRecyclerView = (RecyclerView) findViewById(R.id.studentsRecyclerView);

        // Languages 1 and 2 share the semibold font, while 0 and any other value use the light
        // one. This has to come after the findViewById calls because both font methods set the
        // typeface on those views.
        switch (language) {
            case 1:
                applySemiboldFont();
                break;
            case 2:
                applySemiboldFont();
                break;
            case 0:
            default:
                applyLightFont();
                break;
        }

        //Attach a listener to the leave school footer
        leaveSchoolContainer.setOnClickListener(new View.OnClickListener() {
            // Starting the trip makes the list read-only first, so no swipe can change a status
            // while the start request is in flight. The request is posted with the coordinates
            // known at click time, without waiting for a location fix. Tracking then starts or the
            // permission is requested, and the footer collapses.
            @Override
            public void onClick(View v) {
                //Disable swipe actions
                studentAdapter.setReadOnly(true);

                // Set locally before the server answers. updateTripStatus sets it again on
                // success, together with trajectory.status 4.
                tripStarted = true;

                //Start the trip
                updateTripStatus();

                //Check for location permission
                checkLocationPermission();

                //Hide the leave school footer
                Utils.getInstance().collapseView(leaveSchoolContainer);
            }
        });

        //Attach a listener to the Filter button to implement filtering
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Expands the filter row when it is gone and collapses it otherwise.
                toggleFilterOptions();
            }
        });

        //Attach listeners to filter textViews
        alphabeticalFilterTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // These indices are the same as filterMode. Tapping the label of the filter
                // already in use does nothing.
                selectFilter(0);
            }
        });

        onBoardFilterTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectFilter(1);
            }
        });

        trajectoryFilterTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectFilter(2);
            }
        });

        absentFilterTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectFilter(3);
            }
        });

        //Attach listener to the Finish Work button and information footer
        finishWorkContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Posts the end of the trajectory. The screen closes with a result only when the
                // server answers with the success status code.
                finishTrajectory();
            }
        });

        //Attach listener to the back button
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes with the trajectory's current status as the result, the same path the
                // system back button takes.
                finishWithResult();
            }
        });

        //Attach listener to the whois next button (dialog fragment)
        nextButton.setOnClickListener(new View.OnClickListener() {
            // A pending student is one with status 1 or 4, counted over the displayed list only,
            // so an active filter changes what counts.
            @Override
            public void onClick(View v) {
                //Count the students with status 1 or 4
                boolean isAnyPending = false;
                // Example: statuses 1, 2, 4 give countPending 2 and open the chooser. Statuses 1,
                // 2, 3 give 1 and mark that single student 4 directly. Statuses 2, 3 give 0 and
                // show the not-available toast.
                int countPending = 0;
                for (int i = 0; i < students.size(); i++) {
                    if (students.get(i).status == 1
                            || students.get(i).status == 4) {
                        isAnyPending = true;
                        countPending += 1;
                    }
                }
                if (isAnyPending) {
                    if (countPending > 1) {
                        //launch dialog fragment
                        Bundle studentsBundle = new Bundle();
                        // The dialog fragment receives the whole displayed list, not only the
                        // pending students, plus a "leaving_school" entry set to "1". Its choice
                        // comes back through onStudentChosen because this activity is registered
                        // as its listener.
                        studentsBundle.putString("leaving_school", "1");
                        studentsBundle.putSerializable("students_array", students);
                        WhoIsNextDialogFragment whoIsNextDialogFragment = WhoIsNextDialogFragment.newInstance(studentsBundle);
                        whoIsNextDialogFragment.setListener(LeavingSchool.this);
                        whoIsNextDialogFragment.show(getSupportFragmentManager(), null);
                    } else {
                        //Only one candidate: set its status to 4 directly
                        String studentID = "0";
                        // countPending is 1 here, so this loop finds exactly that student, and the
                        // "0" default is replaced before the call.
                        for (int i = 0; i < students.size(); i++) {
                            if (students.get(i).status == 1
                                    || students.get(i).status == 4) {
                                studentID = students.get(i).id;
                                break;
                            }
                        }
                        // Sent with tripStarted false and next id "0", as onStudentChosen does,
                        // whatever the trip state is.
                        updateStudentStatus(studentID, 4, false, "0");
                    }
                } else {
                    Utils.showToast(LeavingSchool.this, notAvailableText);
                }
            }
        });

        //Attach listener to the location update button
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the current coordinates once; this request does not depend on whether the
                // trip has started.
                sendDriverLocation();
            }
        });

        //Get the trajectory object
        trajectory = (Trajectory) getIntent().getSerializableExtra("Trajectory");

        //Fetch the trajectory's students
        fetchTrajectoryStudents();

        //Check whether to show or hide the "Finish Work" footer
        updateFinishWorkVisibility();

        //Check whether to show or hide the leave school footer
        updateLeaveSchoolVisibility();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i("RESULTCODE", resultCode + "");
        // Only request code 5 is handled: its result code is forwarded to the tracker. Every
        // result code is logged, and other request codes are otherwise ignored.
        switch (requestCode) {
            case 5: {
                locationTracker.onActivityResult(resultCode);
                break;
            }
        }

    }

    /**
     * Tracking starts at once below Android M, where location permission is not requested at
     * runtime, or when fine or coarse location is already granted. Only when both are missing does
     * it ask, under request code 99. onRequestPermissionsResult then starts tracking if the grant
     * succeeds.
     */
    private void checkLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                requestPermissions(new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.INTERNET, Manifest.permission.CALL_PHONE
                }, 99);
                //PERMISSION NOT YET AVAILABLE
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

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 99: {
                // Only the first result decides, and it belongs to fine location because that
                // comes first in the request array. A grant of coarse location alone is treated as
                // a denial here.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startLocationTracking();
                } else {
                    Toast.makeText(this, "Location permission denied", Toast.LENGTH_LONG).show();
                }
                return;
            }
        }
    }

    @Override
    public void onBackPressed() {
        finishWithResult();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Updates restart on every resume, whether or not the trip has started. onPause stops
        // them, and onDestroy stops them and also disconnects the tracker.
        locationTracker.startLocationUpdates();
    }

    @Override
    protected void onDestroy() {
        locationTracker.stopLocationUpdates();
        locationTracker.disconnect();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        locationTracker.stopLocationUpdates();
        super.onPause();
    }

    @Override
    public void onLocationReady() {

        // Updates are started again once the tracker is ready. The first coordinates are copied at
        // once, so requests need not wait for a change.
        locationTracker.startLocationUpdates();

        latitude = locationTracker.getLatitude();
        longitude = locationTracker.getLongitude();
    }

    @Override
    public void onLocationChanged() {
        // Each change overwrites the coordinates that the next status, trip or finish request will
        // carry.
        latitude = locationTracker.getLatitude();
        longitude = locationTracker.getLongitude();
        Log.d("-location changed=", locationTracker.getLongitude() + "," + locationTracker.getLatitude());
    }

    /**
     * Nothing is updated here, so requests keep sending the last known coordinates, or 0.0 if no
     * fix ever arrived.
     */
    @Override
    public void onLocationUnavailable() {

    }


    /**
     * Returns trajectory.status under tripStatus: the value received in the intent, or 4 after
     * updateTripStatus succeeded.
     */
    private void finishWithResult() {
        Intent data = new Intent();
        data.putExtra("tripStatus", trajectory.status);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    /**
     * Posts the driver id, token, trajectory id and last known coordinates to the finish endpoint.
     * Only a body whose statusCode equals the success code sets trajectory.status to 5, returns
     * tripStatus 5 and closes the screen. Other outcomes show a dialog. The quit buttons finish
     * without setting a result, and retry calls this method again, which builds a fresh request.
     */
    private void finishTrajectory() {
        String noNetwork = "", quit = "", retry = "";
        RequestSender requestSender = new RequestSender(
                new RequestErrorHandler(this), false, "LOGIN", 10000);
        JSONObject jsonParams = new JSONObject();
        try {
            // A missing driver id or token preference is sent as an empty string.
            jsonParams.put("userID", getSharedPreferences("EDUWARE_DRIVER_SHARED_PREFS", MODE_PRIVATE)
                    .getString("EDUWARE_SHARED_PREFS_DRIVER_ID", ""));

            jsonParams.put("token", getSharedPreferences("EDUWARE_DRIVER_SHARED_PREFS", MODE_PRIVATE)
                    .getString("EDUWARE_SHARED_PREFS_DRIVER_TOKEN", ""));

            // The id is sent as a string, and the coordinates go in as numbers, 0.0 before any
            // fix.
            jsonParams.put("trajectoryID", String.valueOf(trajectory.id));

            jsonParams.put("latitude", latitude);
            jsonParams.put("longitude", longitude);

        } catch (JSONException jsonEx) {
            // A JSONException is only logged, so the request still goes out with whatever keys
            // were added before it.
            Log.i("ERROR", "Error at...", jsonEx);
        }

        // Re-read with a default of 0. An unknown value matches no case and leaves the dialog
        // labels and the no-network text as empty strings.
        int language = getSharedPreferences("EDUWARE_DRIVER_SHARED_PREFS", MODE_PRIVATE)
                .getInt("DRIVER_APP_LANGUAGE_PREFS", 0);
        switch (language) {
            case 0:
                noNetwork = getResources().getString(R.string.noNetwork_ar);
                quit = getResources().getString(R.string.quit_ar);
                retry = getResources().getString(R.string.retry_ar);
                break;
            case 1:
                noNetwork = getResources().getString(R.string.noNetwork_en);
                quit = getResources().getString(R.string.quit_en);
                retry = getResources().getString(R.string.retry_en);
                break;
            case 2:
                noNetwork = getResources().getString(R.string.noNetwork_fr);
                quit = getResources().getString(R.string.quit_fr);
                retry = getResources().getString(R.string.retry_fr);
                break;
            default:
                break;
        }

        // Copies captured by the anonymous listeners below, which can only use locals that are not
        // reassigned.
        final String finalNoNetwork = noNetwork;
        final String finalQuit = quit;
        final String finalRetry = retry;

        Log.e("DriverApp", "Finishing the evening trajectory request");
        requestSender.send(
                new JsonRequest<>(Request.Method.POST, ApiUrls.getUrl("/finishTrajectory.php"),
                        null, jsonParams, new ApiRequest.ResponseListener<JSONObject, Void>() {
                    @Override
                    public com.android.volley.Response<Response<JSONObject, Void>> prepareRequest(
                            com.android.volley.Response<Response<JSONObject, Void>> holder) {
                        // When ApiResponse.parse returns null, the result is marked with the
                        // non-standard-response code and the unexpected-error message, and a
                        // non-cancelable quit-or-retry dialog opens. A parsed body only copies its
                        // status code onto the result.
                        ApiResponse apiResponse = ApiResponse.parse(holder.result.getData());
                        if (apiResponse != null) {
                            holder.result.setStatusCode(apiResponse.getStatusCode());
                        } else {
                            Log.e("RESPONSE", "Parsing Error");
                            holder.result.setMessage(AppContext.instance.context
                                    .getString(R.string.unexpectedError));
                            holder.result.setStatusCode(ApiRequest.ResultCode.STATUS_NON_STANDARD_RESPONSE_ERROR.getCode());

                            try {
                                new AlertDialog.Builder(LeavingSchool.this, R.style.MyDialogTheme)
                                        .setMessage(AppContext.instance.context
                                                .getString(R.string.unexpectedError))
                                        .setPositiveButton(finalQuit, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                finish();
                                            }
                                        })
                                        .setNegativeButton(finalRetry, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Retry rebuilds the whole request from current
                                                // preferences and coordinates rather than resending
                                                // the old one.
                                                finishTrajectory();
                                            }
                                        })
                                        .setCancelable(false)
                                        .show();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        return holder;
                    }

                    @Override
                    public void onSuccess(Response<JSONObject, Void> holder) {
                        try {
                            Log.e("DriverApp", "Response shape: " + holder.getData());
                            // getInt throws when statusCode is missing or not a number. The empty
                            // outer catch swallows that, so such a body leaves the screen open
                            // with no message.
                            if (holder.getData().getInt("statusCode") == ApiResponse.StatusCode.STATUS_SUCCESS.getCode()) {
                                // Set before finishing so the stored trajectory agrees with the
                                // tripStatus 5 returned to the caller.
                                trajectory.status = 5;
                                Intent data = new Intent();
                                data.putExtra("tripStatus", 5);
                                setResult(Activity.RESULT_OK, data);
                                finish();
                            } else {
                                String errorMessage = "";
                                try {
                                    // A non-success code shows the server message with a plain OK
                                    // button and keeps the screen open for another try. getString
                                    // throws when message is missing, which skips the dialog and
                                    // only logs.
                                    errorMessage = holder.getData().getString("message");
                                    new AlertDialog.Builder(LeavingSchool.this)
                                            .setMessage(errorMessage)
                                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            })
                                            .show();
                                } catch (Exception ex) {
                                    Log.e("ERROR", "Error at...", ex);
                                }
                            }
                        } catch (Exception ex) {

                        }
                    }

                    @Override
                    public void onFailure(Response<JSONObject, Void> response) {
                        try {
                            // optString yields empty text when the body has no message field, so
                            // the dialog may show no text.
                            String errorMessage = response.getData().optString("message");
                            new AlertDialog.Builder(LeavingSchool.this, R.style.MyDialogTheme)
                                    .setMessage(errorMessage)
                                    .setPositiveButton(finalQuit, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    })
                                    .setNegativeButton(finalRetry, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            finishTrajectory();
                                        }
                                    })
                                    .setCancelable(false)
                                    .show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFinish() {

                    }

                    @Override
                    public void onError(Response<JSONObject, Void> response) {
                        try {
                            // A transport error shows the language's no-network text. That text is
                            // empty for an unknown language setting, leaving only the buttons.
                            new AlertDialog.Builder(LeavingSchool.this, R.style.MyDialogTheme)
                                    .setMessage(finalNoNetwork)
                                    .setPositiveButton(finalQuit, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    })
                                    .setNegativeButton(finalRetry, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            finishTrajectory();
                                        }
                                    })
                                    .setCancelable(false)
                                    .show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }));
    }

    /**
     * Loads the trajectory's students behind a non-cancelable spinner, which parseStudents,
     * onFailure or onError dismisses. Every error dialog here offers quit, which finishes, or
     * retry, which calls this method again and creates a new spinner.
     */
    private void fetchTrajectoryStudents() {
        progressDialog = new ProgressDialog(this, R.style.MyDialogTheme);
        progressDialog.setCancelable(false);

        String noNetwork = "";
        String quit = "";
        String retry = "";

        // Uses the language read in onCreate rather than re-reading preferences. The default case
        // sets the same spinner message as language 0 but leaves the no-network, quit and retry
        // texts empty.
        switch (language) {
            case 0:
                progressDialog.setMessage("جاري التحميل الرجاء الانتظار...");
                noNetwork = getResources().getString(R.string.noNetwork_ar);
                quit = getResources().getString(R.string.quit_ar);
                retry = getResources().getString(R.string.retry_ar);
                break;
            case 1:
                progressDialog.setMessage("Loading please wait...");
                noNetwork = getResources().getString(R.string.noNetwork_en);
                quit = getResources().getString(R.string.quit_en);
                retry = getResources().getString(R.string.retry_en);
                break;
            case 2:
                progressDialog.setMessage("Chargement veuillez patienter...");
                noNetwork = getResources().getString(R.string.noNetwork_fr);
                quit = getResources().getString(R.string.quit_fr);
                retry = getResources().getString(R.string.retry_fr);
                break;
            default:
                progressDialog.setMessage("جاري التحميل الرجاء الانتظار...");
                break;
        }

        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(false);
        progressDialog.show();

        final String finalNoNetwork = noNetwork;
        final String finalQuit = quit;
        final String finalRetry = retry;
        RequestSender requestSender = new RequestSender(
                new RequestErrorHandler(this), false, "LOGIN", 10000);
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("userID", getSharedPreferences("EDUWARE_DRIVER_SHARED_PREFS", MODE_PRIVATE)
                    .getString("EDUWARE_SHARED_PREFS_DRIVER_ID", ""));

            jsonParams.put("token", getSharedPreferences("EDUWARE_DRIVER_SHARED_PREFS", MODE_PRIVATE)
                    .getString("EDUWARE_SHARED_PREFS_DRIVER_TOKEN", ""));

            // trajectory must already be set from the intent; its id is sent as a string.
            jsonParams.put("trajectoryID", String.valueOf(trajectory.id));

        } catch (JSONException jsonEx) {
            Log.i("ERROR", "Error at...", jsonEx);
        }

        requestSender.send(
                new JsonRequest<>(Request.Method.POST, ApiUrls.getUrl("/getTrajectoryStudents.php"),
                        null, jsonParams, new ApiRequest.ResponseListener<JSONObject, Void>() {
                    @Override
                    public com.android.volley.Response<Response<JSONObject, Void>> prepareRequest(
                            com.android.volley.Response<Response<JSONObject, Void>> holder) {
                        // Same parse check as finishTrajectory; here retry reloads the student
                        // list.
                        ApiResponse apiResponse = ApiResponse.parse(holder.result.getData());
                        if (apiResponse != null) {
                            holder.result.setStatusCode(apiResponse.getStatusCode());
                        } else {
                            Log.e("RESPONSE", "Parsing Error");
                            holder.result.setMessage(AppContext.instance.context
                                    .getString(R.string.unexpectedError));
                            holder.result.setStatusCode(ApiRequest.ResultCode.STATUS_NON_STANDARD_RESPONSE_ERROR.getCode());

                            try {
                                new AlertDialog.Builder(LeavingSchool.this, R.style.MyDialogTheme)
                                        .setMessage(AppContext.instance.context
                                                .getString(R.string.unexpectedError))
                                        .setPositiveButton(finalQuit, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                finish();
                                            }
                                        })
                                        .setNegativeButton(finalRetry, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                fetchTrajectoryStudents();
                                            }
                                        })
                                        .setCancelable(false)
                                        .show();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        return holder;
                    }

                    @Override
                    public void onSuccess(Response<JSONObject, Void> holder) {
                        Log.i("RESPONSE", String.valueOf(holder));
                        try {
                            // The list is expected under the "data" key. A body without it lists
                            // no students.
                            final JSONArray jsonArray = holder.getData().optJSONArray("data");
                            parseStudents(jsonArray != null ? jsonArray : new JSONArray());
                        } catch (Exception ex) {
                            Log.e("ERROR", "Error at...", ex);
                        }
                    }

                    @Override
                    public void onFailure(Response<JSONObject, Void> holder) {
                        // Dismissed before the dialog so the spinner does not stay over it; retry
                        // shows a new one.
                        progressDialog.dismiss();
                        try {
                            String errorMessage = holder.getData().optString("message");
                            new AlertDialog.Builder(LeavingSchool.this, R.style.MyDialogTheme)
                                    .setMessage(errorMessage)
                                    .setPositiveButton(finalQuit, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    })
                                    .setNegativeButton(finalRetry, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            fetchTrajectoryStudents();
                                        }
                                    })
                                    .setCancelable(false)
                                    .show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFinish() {

                    }

                    @Override
                    public void onError(Response<JSONObject, Void> holder) {
                        progressDialog.dismiss();
                        try {
                            new AlertDialog.Builder(LeavingSchool.this, R.style.MyDialogTheme)
                                    .setMessage(finalNoNetwork)
                                    .setPositiveButton(finalQuit, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    })
                                    .setNegativeButton(finalRetry, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            fetchTrajectoryStudents();
                                        }
                                    })
                                    .setCancelable(false)
                                    .show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }));
    }

    /**
     * Builds Student objects from the array and then sets up the list UI. Each field is read in
     * its own try block. id, priority, name and status keep the Student's own value when missing
     * or malformed, while grade, photo and the address fields fall back to empty text. Example:
     * status "abc" fails Integer.parseInt and leaves status untouched, and a missing lastName
     * leaves name unset even when firstName exists.
     */
    private void parseStudents(JSONArray jsonArray) {
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                // getJSONObject throws for an element that is not an object. The outer catch then
                // ends the loop and skips everything after it in this method.
                JSONObject jsonStudent = jsonArray.getJSONObject(i);
                // A student without an address object gets "" for every address field.
                JSONObject address = jsonStudent.optJSONObject("address");
                Student student = new Student();
                try {
                    student.id = jsonStudent.getString("id");
                } catch (Exception exc) {
                }

                try {
                    // Priority arrives as a string and is parsed to an int. The next-student
                    // search below prefers lower values.
                    student.priority = Integer.parseInt(jsonStudent.getString("priority"));
                } catch (Exception exc) {
                }

                try {
                    student.name = jsonStudent.getString("firstName") + " " + jsonStudent.getString("lastName");
                } catch (Exception exc) {
                }

                try {
                    student.status = Integer.parseInt(jsonStudent.getString("status"));
                } catch (Exception exc) {
                }

                try {
                    student.grade = jsonStudent.getString("grade");
                } catch (Exception exc) {
                    student.grade = "";
                }

                try {
                    student.photo = jsonStudent.getString("photo");
                } catch (Exception exc) {
                    student.photo = "";
                }

                try {
                    student.latitude = address.getString("latitude");
                } catch (Exception exc) {
                    student.latitude = "";
                }

                try {
                    student.longitude = address.getString("longitude");
                } catch (Exception exc) {
                    student.longitude = "";
                }

                try {
                    student.city = address.getString("city");
                } catch (Exception exc) {
                    student.city = "";
                }

                try {
                    student.street = address.getString("street");
                } catch (Exception exc) {
                    student.street = "";
                }

                try {
                    student.building = address.getString("building");
                } catch (Exception exc) {
                    student.building = "";
                }

                try {
                    student.details = address.getString("details");
                } catch (Exception exc) {
                    student.details = "";
                }

                // The same object goes into both lists, which is what lets a status change on the
                // displayed list reach the footer checks over allStudents.
                students.add(student);
                allStudents.add(student);
            }

            progressDialog.dismiss();

            // Counts are taken over students, which at this point holds every loaded student.
            updateCounters();

            // sortAlphabetically stays true only when no student has status 0 or 2. The adapter
            // constructor below receives its value, so assigning the field later does not change
            // what that adapter was given.
            for (int i = 0; i < students.size(); i++) {
                if (students.get(i).status == 0 ||
                        students.get(i).status == 2) {
                    //We change the sort by status to trajectory.
                    sortAlphabetically = false;
                    break;
                }
            }
            layoutManager = new LinearLayoutManager(this);
            // The adapter reports a swipe as an action type and a position in students. Type 0
            // switches status 1 to 0 and 0 to 1. Type 1 switches 0 to 2 and 2 to 0. Type 2
            // switches 1 or 4 to 3 and 3 to 1. A student whose new status is 0 moves to the top,
            // and so does one going from 3 to 1; the rest move to the bottom. Each change is
            // posted through updateStudentStatus.
            studentAdapter = new StudentLeavingAdapter(getApplicationContext(), students, new StudentLeavingAdapter.StudentActionListener() {
                @Override
                public void onItemAction(int actionType, int pos) {
                    // Stays null when the trip has not started or no pending student remains.
                    // JSONObject.put then drops the key, so the request carries no nextStudentID.
                    String nextStudentID = null;
                    if (actionType == 0) {
                        // In type 0, statuses other than 1 and 0 leave the student unchanged and
                        // send nothing.
                        switch (students.get(pos).status) {
                            case 1:
                                Student student = students.get(pos);
                                // The status is set locally before the request, so the list shows
                                // the change even if the request later fails.
                                student.status = 0;
                                students.remove(pos);
                                students.add(0, student);

                                //Get nextStudentID
                                if (tripStarted) {
                                    //Get the next Student if any (trip in progress)
                                    int minPriority = -1;
                                    // Picks the pending student, status 1 or 4, with the lowest
                                    // priority. The first match sets minPriority without the id
                                    // check; later ones must be strictly lower and differ from the
                                    // changed student. Example: A with priority 3 and status 1, B
                                    // with priority 1 and status 4, C with priority 2 and status
                                    // 1. A is picked first, then B replaces it, and C is not
                                    // lower, so B is next. Equal priorities keep the earlier
                                    // student.
                                    for (int i = 0; i < students.size(); i++) {
                                        Student candidate = students.get(i);
                                        if (minPriority == -1) {
                                            if (candidate.status == 1
                                                    || students.get(i).status == 4) {
                                                minPriority = candidate.priority;
                                                nextStudentID = students.get(i).id;
                                            }
                                        } else {
                                            if (candidate.priority < minPriority
                                                    && (students.get(i).status == 1
                                                    || students.get(i).status == 4)
                                                    && !students.get(i).id.equals(student.id)) {
                                                minPriority = candidate.priority;
                                                nextStudentID = students.get(i).id;
                                            }
                                        }
                                    }
                                }

                                // The changed student now has status 0, so it cannot have been a
                                // candidate in the search above.
                                updateStudentStatus(student.id, 0, tripStarted, nextStudentID);

                                //Re-arrange students recyclerView
                                studentsRecyclerView.scrollToPosition(0);

                                // Counters and the leave-school footer follow the new statuses; a
                                // student at 0 is enough to hide that footer.
                                updateCounters();

                                updateLeaveSchoolVisibility();
                                break;
                            case 0:
                                student = students.get(pos);
                                student.status = 1;
                                students.remove(pos);
                                students.add(student);

                                //Get nextStudentID
                                if (tripStarted) {
                                    //Get the next Student if any (trip in progress)
                                    int minPriority = -1;
                                    // In this branch only status 1 counts as pending. The changed
                                    // student, now status 1 and last in the list, becomes next
                                    // when no earlier student has status 1, because the first
                                    // match skips the id check. Example: with no other status 1
                                    // students, the student just switched to 1 is sent as its own
                                    // next student.
                                    for (int i = 0; i < students.size(); i++) {
                                        Student candidate = students.get(i);
                                        if (minPriority == -1) {
                                            if (candidate.status == 1) {
                                                minPriority = candidate.priority;
                                                nextStudentID = students.get(i).id;
                                            }
                                        } else {
                                            if (candidate.priority < minPriority
                                                    && students.get(i).status == 1
                                                    && !students.get(i).id.equals(student.id)) {
                                                minPriority = candidate.priority;
                                                nextStudentID = students.get(i).id;
                                            }
                                        }
                                    }
                                }

                                updateStudentStatus(student.id, 1, tripStarted, nextStudentID);

                                //Re-arrange students recyclerView
                                studentsRecyclerView.scrollToPosition(0);

                                updateCounters();

                                // A student leaving status 0 can make the leave-school footer
                                // appear once no student has 0 or 3.
                                updateLeaveSchoolVisibility();
                                break;
                        }
                    }
                    // Type 1 handles status 2: 0 becomes 2 at the bottom and 2 becomes 0 at the
                    // top. Other statuses are ignored without a request.
                    if (actionType == 1) {
                        switch (students.get(pos).status) {
                            case 0:
                                Student student = students.get(pos);
                                student.status = 2;
                                students.remove(pos);
                                students.add(student);

                                //Get nextStudentID
                                if (tripStarted) {
                                    //Get the next Student if any (trip in progress)
                                    int minPriority = -1;
                                    // Same lowest-priority search over statuses 1 and 4 as in type
                                    // 0, with the changed student now at 2 and so never a
                                    // candidate.
                                    for (int i = 0; i < students.size(); i++) {
                                        Student candidate = students.get(i);
                                        if (minPriority == -1) {
                                            if (candidate.status == 1
                                                    || students.get(i).status == 4) {
                                                minPriority = candidate.priority;
                                                nextStudentID = students.get(i).id;
                                            }
                                        } else {
                                            if (candidate.priority < minPriority
                                                    && (students.get(i).status == 1
                                                    || students.get(i).status == 4)
                                                    && !students.get(i).id.equals(student.id)) {
                                                minPriority = candidate.priority;
                                                nextStudentID = students.get(i).id;
                                            }
                                        }
                                    }
                                }

                                updateStudentStatus(student.id, 2, tripStarted, nextStudentID);

                                //Re-arrange students recyclerView
                                studentsRecyclerView.scrollToPosition(0);

                                updateCounters();
                                updateLeaveSchoolVisibility();
                                break;
                            case 2:
                                student = students.get(pos);
                                student.status = 0;
                                students.remove(pos);
                                students.add(0, student);

                                //Get nextStudentID
                                if (tripStarted) {
                                    //Get the next Student if any (trip in progress)
                                    int minPriority = -1;
                                    for (int i = 0; i < students.size(); i++) {
                                        Student candidate = students.get(i);
                                        if (minPriority == -1) {
                                            if (candidate.status == 1
                                                    || students.get(i).status == 4) {
                                                minPriority = candidate.priority;
                                                nextStudentID = students.get(i).id;
                                            }
                                        } else {
                                            if (candidate.priority < minPriority
                                                    && (students.get(i).status == 1
                                                    || students.get(i).status == 4)
                                                    && !students.get(i).id.equals(student.id)) {
                                                minPriority = candidate.priority;
                                                nextStudentID = students.get(i).id;
                                            }
                                        }
                                    }
                                }

                                updateStudentStatus(student.id, 0, tripStarted, nextStudentID);

                                //Re-arrange students recyclerView
                                studentsRecyclerView.scrollToPosition(0);

                                updateCounters();
                                updateLeaveSchoolVisibility();
                                break;
                        }
                    }
                    // Type 2 handles status 3: 1 or 4 becomes 3 at the bottom, and 3 becomes 1 at
                    // the top. Any other status returns before the shared scroll and counter
                    // updates after the switch.
                    if (actionType == 2) {
                        switch (students.get(pos).status) {
                            case 1:
                            case 4:
                                Student student = students.get(pos);
                                student.status = 3;
                                students.remove(pos);
                                students.add(student);

                                //Get nextStudentID
                                if (tripStarted) {
                                    //Get the next Student if any (trip in progress)
                                    int minPriority = -1;
                                    for (int i = 0; i < students.size(); i++) {
                                        Student candidate = students.get(i);
                                        if (minPriority == -1) {
                                            if (candidate.status == 1
                                                    || students.get(i).status == 4) {
                                                minPriority = candidate.priority;
                                                nextStudentID = students.get(i).id;
                                            }
                                        } else {
                                            if (candidate.priority < minPriority
                                                    && (students.get(i).status == 1
                                                    || students.get(i).status == 4)
                                                    && !students.get(i).id.equals(student.id)) {
                                                minPriority = candidate.priority;
                                                nextStudentID = students.get(i).id;
                                            }
                                        }
                                    }
                                }

                                updateStudentStatus(student.id, 3, tripStarted, nextStudentID);
                                break;

                            case 3:
                                student = students.get(pos);
                                student.status = 1;
                                students.remove(pos);
                                students.add(0, student);

                                //Get nextStudentID
                                if (tripStarted) {
                                    //Get the next Student if any (trip in progress)
                                    int minPriority = -1;
                                    // The restored student sits first with status 1, so the search
                                    // starts from it without the id check. It becomes next unless
                                    // another pending student has a strictly lower priority.
                                    // Example: restored priority 2 and another pending priority 1
                                    // gives the other one; restored priority 1 and others priority
                                    // 2 gives the restored student.
                                    for (int i = 0; i < students.size(); i++) {
                                        Student candidate = students.get(i);
                                        if (minPriority == -1) {
                                            if (candidate.status == 1
                                                    || students.get(i).status == 4) {
                                                minPriority = candidate.priority;
                                                nextStudentID = students.get(i).id;
                                            }
                                        } else {
                                            if (candidate.priority < minPriority
                                                    && (students.get(i).status == 1
                                                    || students.get(i).status == 4)
                                                    && !students.get(i).id.equals(student.id)) {
                                                minPriority = candidate.priority;
                                                nextStudentID = students.get(i).id;
                                            }
                                        }
                                    }
                                }

                                updateStudentStatus(student.id, 1, tripStarted, nextStudentID);
                                break;

                            default:
                                return;
                        }

                        //Re-arrange students recyclerView
                        studentsRecyclerView.scrollToPosition(0);

                        // Type 2 refreshes the finish-work footer instead of the leave-school one,
                        // since its changes decide whether any student is still at 1 or 4.
                        updateCounters();
                        updateFinishWorkVisibility();
                    }
                }
            }, sortAlphabetically, language, false);

            studentsRecyclerView.setLayoutManager(layoutManager);
            studentsRecyclerView.setAdapter(studentAdapter);

            // Item moves in the list animate over 500 ms.
            studentsRecyclerView.getItemAnimator().setMoveDuration(500L);

            // isDone is true when no student has status 0, and shouldFinishWork when none has 0, 1
            // or 2. Example: statuses 1, 2, 3 make isDone true and shouldFinishWork false;
            // statuses 3, 4 make both true. updateFinishWorkVisibility then applies its own rule
            // over statuses 1 and 4.
            boolean isDone = true;
            for (int i = 0; i < allStudents.size(); i++) {
                if (allStudents.get(i).status == 0) {
                    isDone = false;
                    break;
                }
            }

            boolean shouldFinishWork = true;
            for (int i = 0; i < allStudents.size(); i++) {
                if (allStudents.get(i).status == 0
                        || allStudents.get(i).status == 1
                        || allStudents.get(i).status == 2) {
                    shouldFinishWork = false;
                    break;
                }
            }

            // A trajectory already at status 4 skips this footer check. A trajectory at status 3
            // runs it below whatever isDone says.
            if (isDone && trajectory.status != 4) {
                updateLeaveSchoolVisibility();
            }

            if (shouldFinishWork) {
                updateFinishWorkVisibility();
            }

            if (trajectory.status == 3) {
                updateLeaveSchoolVisibility();
            } else if (trajectory.status == 4) { //Trip in progress
                // A loaded status 4 restores read-only mode and tripStarted before any swipe, so
                // swipes compute a next student as if the footer had been clicked in this session.
                studentAdapter.setReadOnly(true);
                tripStarted = true;
            }
        } catch (Exception ex) {
            Log.e("ERROR", "Error at...", ex);
        }
    }

    /**
     * Acts only when a different filter is chosen. The old label gets the gray background, the new
     * label the primary colour, and students is rebuilt from allStudents. Example: from the
     * default 2, choosing 3 greys the trajectory label and shows only status 2 students.
     */
    private void selectFilter(int filterType) {
        if (filterType != filterMode) //A different selection than the current one.
        {
            //De-select the current filter
            switch (filterMode) {
                case 0:
                    //Alphabetical List selected
                    alphabeticalFilterTextView.setBackgroundResource(R.drawable.filter_buttons_gray_background_selector);
                    break;
                case 1:
                    //On Board
                    onBoardFilterTextView.setBackgroundResource(R.drawable.filter_buttons_gray_background_selector);
                    break;
                case 2:
                    //Trajectory order
                    trajectoryFilterTextView.setBackgroundResource(R.drawable.filter_buttons_gray_background_selector);
                    break;
                case 3:
                    //Absent Students
                    absentFilterTextView.setBackgroundResource(R.drawable.filter_buttons_gray_background_selector);
                    break;
            }

            // Updated between the two switches so the first deselects the old filter and the
            // second selects the new one.
            filterMode = filterType;

            //Select the new filter
            switch (filterMode) {
                case 0:
                    //Alphabetical List selected
                    alphabeticalFilterTextView.setBackgroundResource(R.drawable.primary_color_button_selector);
                    showAllStudentsAlphabetically();
                    break;
                case 1:
                    //On Board
                    onBoardFilterTextView.setBackgroundResource(R.drawable.primary_color_button_selector);

                    showOnBoardStudents();

                    break;
                case 2:
                    //Trajectory order
                    trajectoryFilterTextView.setBackgroundResource(R.drawable.primary_color_button_selector);

                    showAllStudents();
                    break;
                case 3:
                    //Absent Students
                    absentFilterTextView.setBackgroundResource(R.drawable.primary_color_button_selector);

                    showAbsentStudents();

                    break;
            }
        }
    }

    /**
     * Before expanding, the container's layout height is set by measureViewToScreenWidth to its
     * measured height at full screen width.
     */
    private void toggleFilterOptions() {
        if (filterOptionsContainer.getVisibility() == View.GONE) {
            measureViewToScreenWidth(this, filterOptionsContainer);

            ExpandAnimation expandAni = new ExpandAnimation(filterOptionsContainer, 500, 0);
            filterOptionsContainer.startAnimation(expandAni);
        } else {
            Utils.getInstance().collapseView(filterOptionsContainer);
        }
    }

    /**
     * Loads the light font from assets and applies it to the header, filter, counter and footer
     * labels; used for language 0 and any unknown value.
     */
    private void applyLightFont() {
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/coconarabiclight.ttf");
        headerTextView.setTypeface(typeface);
        absentFilterTextView.setTypeface(typeface);
        trajectoryFilterTextView.setTypeface(typeface);
        onBoardFilterTextView.setTypeface(typeface);
        alphabeticalFilterTextView.setTypeface(typeface);
        absentCountTextView.setTypeface(typeface);
        absentCountDescriptionTextView.setTypeface(typeface);
        attendantCountTextView.setTypeface(typeface);
        attendantCountDescriptionTextView.setTypeface(typeface);
        totalCountTextView.setTypeface(typeface);
        totalCountDescriptionTextView.setTypeface(typeface);
        studentsTotalBottomTextView.setTypeface(typeface);
        leaveSchoolBottomTextView.setTypeface(typeface);
        finishWorkBottomTextView.setTypeface(typeface);
    }

    /**
     * Applies the semibold font to the same labels as applyLightFont; used for languages 1 and 2.
     */
    private void applySemiboldFont() {
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/opensanssemibold.ttf");
        headerTextView.setTypeface(typeface);
        absentFilterTextView.setTypeface(typeface);
        trajectoryFilterTextView.setTypeface(typeface);
        onBoardFilterTextView.setTypeface(typeface);
        alphabeticalFilterTextView.setTypeface(typeface);
        absentCountTextView.setTypeface(typeface);
        absentCountDescriptionTextView.setTypeface(typeface);
        attendantCountTextView.setTypeface(typeface);
        attendantCountDescriptionTextView.setTypeface(typeface);
        totalCountTextView.setTypeface(typeface);
        totalCountDescriptionTextView.setTypeface(typeface);
        studentsTotalBottomTextView.setTypeface(typeface);
        leaveSchoolBottomTextView.setTypeface(typeface);
        finishWorkBottomTextView.setTypeface(typeface);
    }

    /**
     * students is cleared and refilled in place, so it stays the same list object the adapter was
     * built with. setStudents gets true when trajectory.status is 4. The counters then count only
     * the shown students. Example: with three absent students shown, absentCount is 3 and
     * onBoardCount is 0, while the total still uses allStudents.
     */
    private void showAbsentStudents() {
        students.clear();
        for (int i = 0; i < allStudents.size(); i++) {
            if (allStudents.get(i).status == 2) {
                students.add(allStudents.get(i));
            }
        }
        if (trajectory.status == 4) {
            studentAdapter.setStudents(students, true);
        } else {
            studentAdapter.setStudents(students, false);
        }

        updateCounters();
    }

    /**
     * Restores server order, because allStudents keeps the order in which students were loaded.
     */
    private void showAllStudents() {
        students.clear();
        //Display students from trajectory order allStudents array
        for (int i = 0; i < allStudents.size(); i++) {
            students.add(allStudents.get(i));
        }
        if (trajectory.status == 4) {
            studentAdapter.setStudents(students, true);
        } else {
            studentAdapter.setStudents(students, false);
        }

        updateCounters();
    }

    /**
     * Keeps status 1 only, so students marked 4 are left out of this filter.
     */
    private void showOnBoardStudents() {
        students.clear();
        for (int i = 0; i < allStudents.size(); i++) {
            if (allStudents.get(i).status == 1) { //On board
                students.add(allStudents.get(i));
            }
        }
        if (trajectory.status == 4) {
            studentAdapter.setStudents(students, true);
        } else {
            studentAdapter.setStudents(students, false);
        }

        updateCounters();
    }

    /**
     * Refills students with every student and sorts them by name, treating a null name as empty
     * text. String.compareTo orders by character code, so upper-case names come before lower-case
     * ones. Collections.sort is stable, so equal names keep server order.
     */
    private void showAllStudentsAlphabetically() {
        students.clear();
        for (int i = 0; i < allStudents.size(); i++) {
            students.add(allStudents.get(i));
        }
        if (students.size() > 0) {
            Collections.sort(students, new Comparator<Student>() {
                @Override
                public int compare(Student o1, Student o2) {
                    return (o1.name == null ? "" : o1.name).compareTo(o2.name == null ? "" : o2.name);
                }
            });
        }
        if (trajectory.status == 4) {
            studentAdapter.setStudents(students, true);
        } else {
            studentAdapter.setStudents(students, false);
        }

        updateCounters();
    }

    private void updateLeaveSchoolVisibility() {
        //Show the footer when no student has status 0 or 3 and not all students have status 2
        boolean showLeaveSchoolFooter = true;
        // Example: statuses 1, 2, 4 contain no 0 or 3 and only one 2, so the footer shows.
        // Statuses 2, 2 are all absent and hide it. An empty list also hides it, because 0 absent
        // equals size 0.
        int cntAbsent = 0;
        for (int i = 0; i < allStudents.size(); i++) {
            if (allStudents.get(i).status == 0 || allStudents.get(i).status == 3) {
                showLeaveSchoolFooter = false;
                break;
            }
        }

        for (int i = 0; i < allStudents.size(); i++) {
            if (allStudents.get(i).status == 2) {
                cntAbsent += 1;
            }
        }

        if (cntAbsent == allStudents.size()) {
            showLeaveSchoolFooter = false;
        }

        if (showLeaveSchoolFooter) {
            int visibility = leaveSchoolContainer.getVisibility();
            if (visibility == View.GONE) //Not visible
            {
                // Texts are set and the footer is expanded 100 ms later, using onBoardCount and
                // the list size at that moment; the adapter refresh below runs at once. The count
                // comes from the displayed list and the size from allStudents, so two status 1
                // students shown out of three loaded gives 2 / 3. An unknown language still
                // expands the footer with its old texts.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        switch (language) {
                            case 0:
                                // The Arabic text separates the counts with a backslash, written
                                // escaped in the literal.
                                String total = " " + getString(R.string.the_total_ar) + " " +
                                        String.valueOf(onBoardCount) + " \\ " + String.valueOf(allStudents.size());
                                studentsTotalBottomTextView.setText(total);
                                leaveSchoolBottomTextView.setText(R.string.departue_from_school_ar);
                                break;
                            case 1:
                                studentsTotalBottomTextView.setText(getString(R.string.the_total) + " " +
                                        String.valueOf(onBoardCount) + " / " + String.valueOf(allStudents.size()));
                                leaveSchoolBottomTextView.setText(R.string.departue_from_school);
                                break;
                            case 2:
                                studentsTotalBottomTextView.setText(getString(R.string.the_total) + " " +
                                        String.valueOf(onBoardCount) + " / " + String.valueOf(allStudents.size()));
                                leaveSchoolBottomTextView.setText(R.string.departue_from_school_fr);
                                break;
                            default:
                                break;
                        }
                        Utils.getInstance().expandView(leaveSchoolContainer);
                    }
                }, 100);

                studentAdapter.notifyDataSetChanged();
            }
        } else {
            // Collapses the footer only when it is currently visible.
            if (leaveSchoolContainer.getVisibility() == View.VISIBLE) {
                Utils.getInstance().collapseView(leaveSchoolContainer);
            }
        }
    }

    /**
     * Shows the finish-work footer when at least one student is loaded and none has status 1 or 4.
     * Example: statuses 0, 2, 3 show it, adding one status 1 hides it, and an empty list hides it.
     */
    private void updateFinishWorkVisibility() {
        boolean shouldFinishWork = true;
        if (allStudents.size() == 0) {
            shouldFinishWork = false;
        } else {
            for (int i = 0; i < allStudents.size(); i++) {
                if (allStudents.get(i).status == 1
                        || allStudents.get(i).status == 4) {
                    shouldFinishWork = false;
                    break;
                }
            }
        }

        int visibility = finishWorkContainer.getVisibility();
        if (shouldFinishWork) {
            //If the finish work button is not visible
            if (visibility == View.GONE) {
                // The label is set and the footer expanded 500 ms later. An unknown language
                // leaves the label unchanged but still expands the footer.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        switch (language) {
                            case 0:
                                finishWorkBottomTextView.setText("الإنتهاء من العمل");
                                break;
                            case 1:
                                finishWorkBottomTextView.setText("End work");
                                break;
                            case 2:
                                finishWorkBottomTextView.setText("Fin du travail");
                                break;
                        }

                        Utils.getInstance().expandView(finishWorkContainer);
                    }
                }, 500);
            }
        } else {
            if (visibility == View.VISIBLE) {
                Utils.getInstance().collapseView(finishWorkContainer);
            }
        }

    }

    /**
     * Measures the view with its width fixed to the screen width and an unbounded height. It then
     * stores the resulting height in the view's layout params without requesting a layout.
     */
    public static void measureViewToScreenWidth(Activity activity, View v) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int deviceWidth = displayMetrics.widthPixels;

        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(
                deviceWidth, View.MeasureSpec.EXACTLY);

        v.measure(widthMeasureSpec, heightMeasureSpec);

        int desiredHeight = v.getMeasuredHeight();

        ViewGroup.LayoutParams layoutParams = v.getLayoutParams();

        layoutParams.height = desiredHeight;

    }

    /**
     * On-board and absent counts come from the displayed list, so they follow the active filter,
     * while the total uses allStudents. Statuses 0, 3 and 4 are counted in neither.
     */
    private void updateCounters() {
        this.onBoardCount = 0;
        this.absentCount = 0;
        for (int i = 0; i < students.size(); i++) {
            if (students.get(i).status == 1) {
                this.onBoardCount += 1;
            } else if (students.get(i).status == 2) {
                //For the "Not Coming" status
                this.absentCount += 1;
            }
        }

        this.absentCountTextView.setText(String.valueOf(this.absentCount));
        this.attendantCountTextView.setText(String.valueOf(this.onBoardCount));
        this.totalCountTextView.setText(String.valueOf(this.allStudents.size()));
    }

    /**
     * Posts the current coordinates as strings, such as "0.0" before any fix. Unlike the other
     * requests, the trajectory id comes from a stored preference, not from the intent's
     * trajectory. Its quit buttons only close their dialog instead of finishing the screen.
     */
    private void sendDriverLocation() {
        String noNetwork = "", quit = "", retry = "";
        // Read through the preferences field with default 0; an unknown value leaves the dialog
        // texts empty.
        int language = preferences.getInt("DRIVER_APP_LANGUAGE_PREFS", 0);

        switch (language) {
            case 0:
                noNetwork = getResources().getString(R.string.noNetwork_ar);
                quit = getResources().getString(R.string.quit_ar);
                retry = getResources().getString(R.string.retry_ar);
                break;
            case 1:
                noNetwork = getResources().getString(R.string.noNetwork_en);
                quit = getResources().getString(R.string.quit_en);
                retry = getResources().getString(R.string.retry_en);
                break;
            case 2:
                noNetwork = getResources().getString(R.string.noNetwork_fr);
                quit = getResources().getString(R.string.quit_fr);
                retry = getResources().getString(R.string.retry_fr);
                break;
            default:
                break;
        }

        final String finalNoNetwork = noNetwork;
        final String finalQuit = quit;
        final String finalRetry = retry;
        // This error handler gets the application context, while the other requests pass the
        // activity.
        RequestSender requestSender = new RequestSender(
                new RequestErrorHandler(getApplicationContext()), false, "LOGIN", 10000);
        JSONObject jsonParams = new JSONObject();
        try {

            jsonParams.put("userID", getSharedPreferences("EDUWARE_DRIVER_SHARED_PREFS", MODE_PRIVATE)
                    .getString("EDUWARE_SHARED_PREFS_DRIVER_ID", ""));

            jsonParams.put("token", getSharedPreferences("EDUWARE_DRIVER_SHARED_PREFS", MODE_PRIVATE)
                    .getString("EDUWARE_SHARED_PREFS_DRIVER_TOKEN", ""));

            // A missing preference sends an empty trajectory id.
            jsonParams.put("trajectoryID", getSharedPreferences("EDUWARE_DRIVER_SHARED_PREFS",
                    MODE_PRIVATE).getString("SHARED_PREFS_SELECTED_TRAJECTORY_ID", ""));

            jsonParams.put("latitude", String.valueOf(this.latitude));
            jsonParams.put("longitude", String.valueOf(this.longitude));

            Log.i("Post Link", "/updateDriverLocation.php");

        } catch (JSONException jsonEx) {
            Log.i("ERROR", "Error at...", jsonEx);
        }


        requestSender.send(
                new JsonRequest<>(Request.Method.POST, ApiUrls.getUrl("/updateDriverLocation.php"),
                        null, jsonParams, new ApiRequest.ResponseListener<JSONObject, Void>() {
                    @Override
                    public com.android.volley.Response<Response<JSONObject, Void>> prepareRequest(
                            com.android.volley.Response<Response<JSONObject, Void>> holder) {
                        // A body that does not parse is only marked with the non-standard-response
                        // code and message; no dialog opens here.
                        ApiResponse apiResponse = ApiResponse.parse(holder.result.getData());
                        if (apiResponse != null) {
                            holder.result.setStatusCode(apiResponse.getStatusCode());
                        } else {
                            Log.e("RESPONSE", "Parsing Error");
                            holder.result.setMessage(AppContext.instance.context
                                    .getString(R.string.unexpectedError));
                            holder.result.setStatusCode(ApiRequest.ResultCode.STATUS_NON_STANDARD_RESPONSE_ERROR.getCode());
                        }
                        return holder;
                    }

                    @Override
                    public void onSuccess(Response<JSONObject, Void> holder) {
                        // A success only shows a toast; the coordinates kept on the activity are
                        // not changed.
                        Toast.makeText(LeavingSchool.this, "Location updated!",
                                Toast.LENGTH_LONG)
                                .show();
                    }

                    @Override
                    public void onFailure(Response<JSONObject, Void> holder) {
                        try {
                            String errorMessage = holder.getData().optString("message");
                            new AlertDialog.Builder(LeavingSchool.this, R.style.MyDialogTheme)
                                    .setMessage(errorMessage)
                                    .setPositiveButton(finalQuit, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .setNegativeButton(finalRetry, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            sendDriverLocation();
                                        }
                                    })
                                    .setCancelable(false)
                                    .show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFinish() {

                    }

                    @Override
                    public void onError(Response<JSONObject, Void> holder) {
                        try {
                            new AlertDialog.Builder(LeavingSchool.this, R.style.MyDialogTheme)
                                    .setMessage(finalNoNetwork)
                                    .setPositiveButton(finalQuit, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .setNegativeButton(finalRetry, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            sendDriverLocation();
                                        }
                                    })
                                    .setCancelable(false)
                                    .show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }));
    }

    /**
     * Posts one student's new status. It is package-private so the StatusUpdateCallback retry
     * listeners can call it with the values they stored. The response goes to a new
     * StatusUpdateCallback carrying every argument plus the quit, retry and no-network texts. A
     * retry therefore repeats the same status and next student, with freshly read coordinates.
     */
    final void updateStudentStatus(String studentID, final int status, final boolean tripStarted, final String nextStudentID) {
        RequestSender requestSender = new RequestSender(
                new RequestErrorHandler(this), false, "LOGIN", 10000);
        JSONObject jsonParams = new JSONObject();
        try {
            // Refreshing here means the request carries the tracker's current values, and the
            // shared fields later sent by finishTrajectory are updated too.
            latitude = locationTracker.getLatitude();
            longitude = locationTracker.getLongitude();

            jsonParams.put("userID", getSharedPreferences("EDUWARE_DRIVER_SHARED_PREFS", MODE_PRIVATE)
                    .getString("EDUWARE_SHARED_PREFS_DRIVER_ID", ""));

            jsonParams.put("token", getSharedPreferences("EDUWARE_DRIVER_SHARED_PREFS", MODE_PRIVATE)
                    .getString("EDUWARE_SHARED_PREFS_DRIVER_TOKEN", ""));

            jsonParams.put("trajectoryID", String.valueOf(trajectory.id));
            // String.valueOf turns a null id into the text "null".
            jsonParams.put("studentID", String.valueOf(studentID));
            jsonParams.put("status", String.valueOf(status));

            jsonParams.put("latitude", latitude);
            jsonParams.put("longitude", longitude);

            // A null nextStudentID removes the key from the body, since JSONObject.put drops null
            // values, while "0" is sent as text.
            jsonParams.put("nextStudentID", nextStudentID);

            Log.d("http url", "https://backend.example/apis/driver/updateStudentStatus.php");
        } catch (JSONException jsonEx) {
            Log.i("ERROR", "Error at...", jsonEx);
        }

        String noNetwork = "", quit = "", retry = "";
        // Re-read with default 0; an unknown value passes empty texts to the callback's dialogs.
        int language = getSharedPreferences("EDUWARE_DRIVER_SHARED_PREFS",
                Context.MODE_PRIVATE).getInt("DRIVER_APP_LANGUAGE_PREFS", 0);
        switch (language) {
            case 0:
                noNetwork = getResources().getString(R.string.noNetwork_ar);
                quit = getResources().getString(R.string.quit_ar);
                retry = getResources().getString(R.string.retry_ar);
                break;
            case 1:
                noNetwork = getResources().getString(R.string.noNetwork_en);
                quit = getResources().getString(R.string.quit_en);
                retry = getResources().getString(R.string.retry_en);
                break;
            case 2:
                noNetwork = getResources().getString(R.string.noNetwork_fr);
                quit = getResources().getString(R.string.quit_fr);
                retry = getResources().getString(R.string.retry_fr);
                break;
            default:
                break;
        }

        // The callback keeps this activity for its dialogs and for resetting status 4 students on
        // success.
        requestSender.send(
                new JsonRequest<>(Request.Method.POST, ApiUrls.getUrl("/updateStudentStatus.php"),
                        null, jsonParams, new StatusUpdateCallback(this, quit, retry, studentID,
                        status, tripStarted, nextStudentID, noNetwork)));
    }

    /**
     * Posts the trip start with the tracker's current coordinates. Only the success status code
     * makes swipes read-only, sets tripStarted and moves trajectory.status to 4, which
     * finishWithResult then returns. The failure dialogs offer quit, which finishes, or retry,
     * which calls this method again.
     */
    private void updateTripStatus() {
        String noNetwork = "", quit = "", retry = "";
        RequestSender requestSender = new RequestSender(
                new RequestErrorHandler(this), false, "LOGIN", 10000);
        final JSONObject jsonParams = new JSONObject();
        try {
            latitude = locationTracker.getLatitude();
            longitude = locationTracker.getLongitude();

            jsonParams.put("userID", getSharedPreferences("EDUWARE_DRIVER_SHARED_PREFS", MODE_PRIVATE)
                    .getString("EDUWARE_SHARED_PREFS_DRIVER_ID", ""));

            jsonParams.put("token", getSharedPreferences("EDUWARE_DRIVER_SHARED_PREFS", MODE_PRIVATE)
                    .getString("EDUWARE_SHARED_PREFS_DRIVER_TOKEN", ""));

            jsonParams.put("trajectoryID", String.valueOf(trajectory.id));

            jsonParams.put("latitude", latitude);
            jsonParams.put("longitude", longitude);

        } catch (JSONException jsonEx) {
            Log.i("ERROR", "Error at...", jsonEx);
        }

        // Default 0 here; an unknown value leaves the dialog labels empty.
        int language = getSharedPreferences("EDUWARE_DRIVER_SHARED_PREFS", MODE_PRIVATE)
                .getInt("DRIVER_APP_LANGUAGE_PREFS", 0);
        switch (language) {
            case 0:
                noNetwork = getResources().getString(R.string.noNetwork_ar);
                quit = getResources().getString(R.string.quit_ar);
                retry = getResources().getString(R.string.retry_ar);
                break;
            case 1:
                noNetwork = getResources().getString(R.string.noNetwork_en);
                quit = getResources().getString(R.string.quit_en);
                retry = getResources().getString(R.string.retry_en);
                break;
            case 2:
                noNetwork = getResources().getString(R.string.noNetwork_fr);
                quit = getResources().getString(R.string.quit_fr);
                retry = getResources().getString(R.string.retry_fr);
                break;
            default:
                break;
        }
        final String finalNoNetwork = noNetwork;
        final String finalQuit = quit;
        final String finalRetry = retry;

        requestSender.send(
                new JsonRequest<>(Request.Method.POST, ApiUrls.getUrl("/updateTripStatus.php"),
                        null, jsonParams, new ApiRequest.ResponseListener<JSONObject, Void>() {
                    @Override
                    public com.android.volley.Response<Response<JSONObject, Void>> prepareRequest(
                            com.android.volley.Response<Response<JSONObject, Void>> holder) {
                        ApiResponse apiResponse = ApiResponse.parse(holder.result.getData());
                        if (apiResponse != null) {
                            holder.result.setStatusCode(apiResponse.getStatusCode());
                        } else {
                            Log.e("RESPONSE", "Parsing Error");
                            holder.result.setMessage(AppContext.instance.context
                                    .getString(R.string.unexpectedError));
                            holder.result.setStatusCode(ApiRequest.ResultCode.STATUS_NON_STANDARD_RESPONSE_ERROR.getCode());

                            try {
                                new AlertDialog.Builder(LeavingSchool.this, R.style.MyDialogTheme)
                                        .setMessage(AppContext.instance.context
                                                .getString(R.string.unexpectedError))
                                        .setPositiveButton(finalQuit, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                finish();
                                            }
                                        })
                                        .setNegativeButton(finalRetry, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                updateTripStatus();
                                            }
                                        })
                                        .setCancelable(false)
                                        .show();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        return holder;
                    }

                    @Override
                    public void onSuccess(Response<JSONObject, Void> holder) {
                        try {
                            // getInt throws when statusCode is absent or not a number. The
                            // exception is printed, and the trip state is left as the click set
                            // it.
                            if (holder.getData().getInt("statusCode") == ApiResponse.StatusCode.STATUS_SUCCESS.getCode()) {
                                studentAdapter.setReadOnly(true);

                                tripStarted = true;

                                trajectory.status = 4;
                            } else {
                                // Dismisses the spinner created by fetchTrajectoryStudents before
                                // showing the server message.
                                progressDialog.dismiss();
                                String errorMessage = "";
                                try {
                                    errorMessage = holder.getData().getString("message");
                                    new AlertDialog.Builder(LeavingSchool.this)
                                            .setMessage(errorMessage)
                                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            })
                                            .show();
                                } catch (Exception ex) {
                                    Log.e("ERROR", "Error at...", ex);
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Response<JSONObject, Void> holder) {
                        progressDialog.dismiss();
                        try {
                            String errorMessage = holder.getData().optString("message");
                            new AlertDialog.Builder(LeavingSchool.this)
                                    .setMessage(errorMessage)
                                    .setPositiveButton(finalQuit, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    })
                                    .setNegativeButton(finalRetry, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            updateTripStatus();
                                        }
                                    })
                                    .setCancelable(false)
                                    .show();
                        } catch (Exception ex) {
                            Log.e("ERROR", "Error at...", ex);
                        }
                    }

                    @Override
                    public void onFinish() {

                    }

                    @Override
                    public void onError(Response<JSONObject, Void> holder) {
                        progressDialog.dismiss();
                        try {
                            new AlertDialog.Builder(LeavingSchool.this, R.style.MyDialogTheme)
                                    .setMessage(finalNoNetwork)
                                    .setPositiveButton(finalQuit, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    })
                                    .setNegativeButton(finalRetry, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            updateTripStatus();
                                        }
                                    })
                                    .setCancelable(false)
                                    .show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }));
    }

    /**
     * Handles the chooser's pick. If the student is in the displayed list, it moves to the top,
     * and the change is posted as status 4 with tripStarted false and next id "0". A student
     * missing from the displayed list, for example one hidden by a filter, is not moved but still
     * gets the request.
     */
    @Override
    public void onStudentChosen(Student student) {
        int index = -1;
        //get index of corresponding
        for (int i = 0; i < students.size(); i++) {
            // Matched by id, not by object identity.
            if (student.id.equals(students.get(i).id)) {
                index = i;
                break;
            }
        }
        if (index != -1) {
            Student toBeChanged = students.get(index);
            //Move the chosen student to the first position
            students.remove(index);
            students.add(0, toBeChanged);
            studentAdapter.notifyDataSetChanged();
            studentsRecyclerView.scrollToPosition(0);
        }

        // Every other status 4 in the displayed list returns to 1 locally. The chosen student's
        // own status is left as it is, and only the server is told 4.
        for (int i = 0; i < students.size(); i++) {
            if (students.get(i).status == 4
                    && !student.id.equals(students.get(i).id)) {
                students.get(i).status = 1;
            }
        }
        //Set the chosen student's status to 4
        updateStudentStatus(student.id, 4, false, "0");
    }

}
