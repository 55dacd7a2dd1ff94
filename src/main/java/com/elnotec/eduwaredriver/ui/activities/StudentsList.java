/*
 * Shows the students of one bus route, passed in the intent as a Trajectory, with counts of
 * attendant, absent and total students and a choice between server order and name order. onCreate
 * picks a layout and header text from the stored language code, binds the views, creates the two
 * empty lists and then calls loadStudents. loadStudents posts the stored user id, token and route
 * id to /getTrajectoryStudents.php behind a spinner. On success, parseStudents fills both lists
 * with the same Student objects, sets the counts and creates the adapter. The filter buttons call
 * setFilterMode, which refills the shown list from allStudents in either order and hands it to the
 * adapter.
 */
package com.elnotec.eduwaredriver.ui.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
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
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import common.api.endpoint.config.ApiUrls;

import com.elnotec.eduwaredriver.R;
import com.elnotec.eduwaredriver.data.model.Student;
import com.elnotec.eduwaredriver.data.model.Trajectory;
import com.elnotec.eduwaredriver.core.AppContext;
import com.elnotec.eduwaredriver.core.RequestErrorHandler;
import com.elnotec.eduwaredriver.network.ApiRequest;
import com.elnotec.eduwaredriver.network.ApiResponse;
import com.elnotec.eduwaredriver.network.JsonRequest;
import com.elnotec.eduwaredriver.network.RequestSender;
import com.elnotec.eduwaredriver.util.ExpandAnimation;
import com.elnotec.eduwaredriver.util.Utils;
import com.elnotec.eduwaredriver.studentleaving.StudentListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StudentsList extends AppCompatActivity {
    //Data structures
    Trajectory trajectory;
    /**
     * The list the adapter is built on; setFilterMode clears and refills it in place, so it holds
     * the same Student objects as allStudents, in server order or name order.
     */
    ArrayList<Student> filteredStudents;
    /**
     * Students in the order the server sent them; only parseStudents adds to it and nothing
     * reorders it, so mode 0 can restore that order by copying it.
     */
    ArrayList<Student> allStudents;
    //UI Widgets
    ImageButton backButton, filterButton;
    TextView headerTextView, filterByTrajectoryTextView, filterAlphabeticalTextView;
    TextView absentCountTextView, absentCountDescriptionTextView;
    TextView attendantCountTextView, attendantCountDescriptionTextView;
    TextView totalCountTextView, totalCountDescriptionTextView;
    LinearLayout filterOptionsContainer;
    RecyclerView studentsRecyclerView;
    //Utils
    ProgressDialog progressDialog;
    //Shared preferences
    SharedPreferences preferences;
    //Data holder
    int language = 0, absentCount = 0, attendantCount = 0, filterMode = 0 /* 0 -> by trajectory, 1-> alphabetical */;
    /**
     * Created in parseStudents once data arrives, so it is unset before then; the sort and reset
     * methods both call setStudents on it.
     */
    StudentListAdapter adapter;
    LinearLayoutManager layoutManager;


    /**
     * Copies every student and sorts the copy by name, so allStudents stays in server order for
     * mode 0. String.compareTo compares UTF-16 code units and is case-sensitive, so "Zoe" sorts
     * before "adam"; a student without a name sorts as "". This needs adapter, which parseStudents
     * creates.
     */
    private void sortStudentsAlphabetically () {

        filteredStudents.clear();
        for (int i = 0; i < allStudents.size(); i++) {
            filteredStudents.add(allStudents.get(i));
        }

        if ( filteredStudents.size() > 0) {
            Collections.sort(filteredStudents, new Comparator<Student>() {
                @Override
                public int compare(Student student, Student other) {
                    return (student.name == null ? "" : student.name).compareTo(other.name == null ? "" : other.name);
                }
            });
        }

        adapter.setStudents(filteredStudents);
    }

    /**
     * Loads the Arabic font asset once and sets it on the header, both filter labels and all six
     * count views; onCreate calls it only for language code 0.
     */
    private void applyTypeface () {
        Typeface typeface = Typeface.createFromAsset(getAssets(),"fonts/coconarabiclight.ttf");
        headerTextView.setTypeface(typeface);
        filterByTrajectoryTextView.setTypeface(typeface);
        filterAlphabeticalTextView.setTypeface(typeface);
        absentCountTextView.setTypeface(typeface);
        absentCountDescriptionTextView.setTypeface(typeface);
        attendantCountTextView.setTypeface(typeface);
        attendantCountDescriptionTextView.setTypeface(typeface);
        totalCountTextView.setTypeface(typeface);
        totalCountDescriptionTextView.setTypeface(typeface);
    }

    /**
     * Puts the shown list back in server order for mode 0 by copying allStudents into it, then
     * hands it to the adapter, so it also relies on parseStudents having run.
     */
    private void resetFilteredStudents () {
        filteredStudents.clear();
        for (int i = 0; i < allStudents.size(); i++) {
            filteredStudents.add(allStudents.get(i));
        }
        adapter.setStudents(filteredStudents);
    }

    /**
     * Builds one Student per element of the reply's array and adds it to both lists, then sets the
     * counts, attaches a new adapter over filteredStudents and dismisses the spinner. Each field
     * is read in its own try, so a missing or malformed value leaves only that field as a new
     * Student has it, and parsing goes on. An element that is not a JSON object throws from
     * getJSONObject; the outer catch logs it, and the rest of the array and every step after the
     * loop are skipped. An empty array still runs those steps, showing counts of 0.
     */
    private void parseStudents (JSONArray studentsArray) {
        try {
            for (int i = 0; i < studentsArray.length(); i++) {

                JSONObject studentObject = studentsArray.getJSONObject(i);
                // A student without an "address" object leaves every address field unset.
                JSONObject addressObject = studentObject.optJSONObject("address");

                Student student = new Student();
                try {
                    student.id = studentObject.getString("id");
                } catch (Exception e) {
                    Log.e("ERROR", "Error at...", e);
                }
                try {
                    // The value is read as text and then parsed, so "2" gives 2; text that is not
                    // an integer throws and leaves priority unchanged.
                    student.priority = Integer.parseInt(studentObject.getString("priority"));
                } catch (Exception e) {
                    Log.e("ERROR", "Error at...", e);
                }
                try {
                    // If either name part is missing, getString throws before the assignment, so
                    // name keeps the value a new Student starts with instead of holding half a
                    // name.
                    student.name = studentObject.getString("firstName") + " " + studentObject.getString("lastName");
                } catch (Exception e) {
                    Log.e("ERROR", "Error at...", e);
                }
                try {
                    // Statuses 1 and 2 are what updateCounts reads as attendant and absent; text
                    // that is not an integer leaves status unchanged.
                    student.status = Integer.parseInt(studentObject.getString("status"));
                } catch (Exception e) {
                    Log.e("ERROR", "Error at...", e);
                }
                try {
                    student.grade = studentObject.getString("grade");
                } catch (Exception e) {
                    Log.e("ERROR", "Error at...", e);
                }
                try {
                    student.photo = studentObject.getString("photo");
                } catch (Exception e) {
                    Log.e("ERROR", "Error at...", e);
                }
                try {
                    // With no address object, these calls throw a NullPointerException on
                    // addressObject, which the catch logs, so the coordinates, city and street
                    // stay as a new Student has them.
                    student.latitude = addressObject.getString("latitude");
                } catch (Exception e) {
                    Log.e("ERROR", "Error at...", e);
                }
                try {
                    student.longitude = addressObject.getString("longitude");
                } catch (Exception e) {
                    Log.e("ERROR", "Error at...", e);
                }
                try {
                    student.city = addressObject.getString("city");
                } catch (Exception e) {
                    Log.e("ERROR", "Error at...", e);
                }
                try {
                    student.street = addressObject.getString("street");
                } catch (Exception e) {
                    Log.e("ERROR", "Error at...", e);
                }
                // Building and details are treated as optional: a failure here is swallowed
                // without logging.
                try {
                    student.building = addressObject.getString("building");
                } catch (Exception e) {
                }
                try {
                    student.details = addressObject.getString("details");
                    Log.i("DETAILS", student.details);
                } catch (Exception e) {
                }

                // The same Student object goes into both lists, so a change made to a student
                // through one list is seen through the other.
                filteredStudents.add(student);
                allStudents.add(student);
            }
            // The counts are taken over filteredStudents, which at this point holds every parsed
            // student in server order.
            updateCounts();

            // The layout manager and adapter are created here, after the lists are filled, and not
            // in onCreate; the filter methods depend on this step having run.
            layoutManager = new LinearLayoutManager(this);
            adapter = new StudentListAdapter(getApplicationContext(),filteredStudents,language);
            studentsRecyclerView.setLayoutManager(layoutManager);
            studentsRecyclerView.setAdapter(adapter);

            progressDialog.dismiss();
        } catch (Exception e) {
            Log.e("ERROR", "Parsing error at...", e);
        }
    }

    /**
     * Shows a non-cancelable spinner with text in the stored language, so Back cannot close it
     * while loading. parseStudents dismisses it on success, and onFailure or onError dismiss it
     * otherwise.
     */
    private void loadStudents () {
        //Show progress dialog
        progressDialog = new ProgressDialog(this,R.style.MyDialogTheme);
        progressDialog.setCancelable(false);
        switch (language) {
            case 1:
                progressDialog.setMessage("Loading please wait...");
                break;
            case 2:
                progressDialog.setMessage("Chargement veuillez patienter...");
                break;
            case 0:
            default:
                progressDialog.setMessage("جاري التحميل الرجاء الانتظار...");
                break;
        }

        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(false);
        progressDialog.show();

        RequestSender sender = new RequestSender(new RequestErrorHandler(StudentsList.this),false,"LOGIN",10000);

        //Prepare request parameters
        JSONObject params = new JSONObject();
        try {
            // Missing preferences send empty strings for userID and token, not absent keys;
            // trajectory.id is sent as text, so an id of 12 is sent as "12".
            params.put("userID",getSharedPreferences("EDUWARE_DRIVER_SHARED_PREFS", MODE_PRIVATE).getString("EDUWARE_SHARED_PREFS_DRIVER_ID",""));
            params.put("token",getSharedPreferences("EDUWARE_DRIVER_SHARED_PREFS", MODE_PRIVATE).getString("EDUWARE_SHARED_PREFS_DRIVER_TOKEN",""));
            params.put("trajectoryID",String.valueOf(trajectory.id));
            //Only the parameter names are logged, the token stays out of the log
            Log.e("PARAMS",String.valueOf(params.names()));

        } catch (JSONException e) {
            Log.i("ERROR","Error at...",e);
        }

        // Students come back under a top-level "data" array, which onSuccess reads; a reply
        // without one lists no students.
        sender.send(new JsonRequest<Void>(Request.Method.POST, ApiUrls.getUrl("/getTrajectoryStudents.php"),null,params, new ApiRequest.ResponseListener<JSONObject, Void>() {
            @Override
            public Response<ApiRequest.Response<JSONObject, Void>> prepareRequest(Response<ApiRequest.Response<JSONObject, Void>> response) {
                final ApiResponse apiResponse = ApiResponse.parse(response.result.getData());
                if (apiResponse != null) {
                    response.result.setStatusCode(apiResponse.getStatusCode());
                } else {
                    Log.e("RESPONSE","Parsing Error");
                    response.result.setMessage(AppContext.instance.context.getString(R.string.unexpectedError));
                    response.result.setStatusCode(ApiRequest.ResultCode.STATUS_NON_STANDARD_RESPONSE_ERROR.getCode());
                }
                return response;
            }

            @Override
            public void onSuccess(ApiRequest.Response<JSONObject, Void> response) {
                Log.i("RESPONSE",String.valueOf(response));
                try {
                    JSONArray studentsJSONArray = response.getData().optJSONArray("data");
                    // Passing an empty array instead of null lets parseStudents still run its
                    // closing steps, so the spinner goes away and all three counts show 0.
                    parseStudents(studentsJSONArray != null ? studentsJSONArray : new JSONArray());
                } catch (Exception e) {
                    Log.e("ERROR", "Error at...", e);
                }
            }

            @Override
            public void onFailure(ApiRequest.Response<JSONObject, Void> response) {
                // Failure and error only close the spinner: no message is shown, and the list,
                // counts and adapter stay as they were before the request.
                progressDialog.dismiss();
            }

            @Override
            public void onError(ApiRequest.Response<JSONObject, Void> response) {
                progressDialog.dismiss();
            }

            @Override
            public void onFinish() {
            }
        }));
    }

    /**
     * Does nothing when mode is already active. Otherwise it grays the old mode's button before
     * recording the new mode, then highlights the new button and refills the list. For example,
     * going from 0 to 1 grays the trajectory button, highlights the alphabetical one and sorts. A
     * mode other than 0 or 1 is stored but matches neither switch, so no button is highlighted and
     * the list stays as it was.
     */
    private void setFilterMode (int mode) {
        if (mode != filterMode) {
            switch (filterMode) {
                case 0:
                    filterByTrajectoryTextView.setBackgroundResource(R.drawable.filter_buttons_gray_background_selector);
                    break;
                case 1:
                    filterAlphabeticalTextView.setBackgroundResource(R.drawable.filter_buttons_gray_background_selector);
                    break;
            }
            filterMode = mode;
            switch (filterMode) {
                case 0:
                    filterByTrajectoryTextView.setBackgroundResource(R.drawable.primary_color_button_selector);
                    resetFilteredStudents();
                    break;
                case 1:
                    filterAlphabeticalTextView.setBackgroundResource(R.drawable.primary_color_button_selector);
                    sortStudentsAlphabetically();
                    break;
            }
        }
    }

    /**
     * Toggles/Shows/Hides the filter options section
     */
    private void toggleFilterOptions() {
        // The container is measured while still hidden, so its layout params hold the full content
        // height before the expand animation starts.
        if (filterOptionsContainer.getVisibility() == View.GONE) {
            measureViewHeight(StudentsList.this, filterOptionsContainer);
            ExpandAnimation animation = new ExpandAnimation(filterOptionsContainer, 500, 0);
            filterOptionsContainer.startAnimation(animation);
        } else {
            Utils.getInstance().collapseView(filterOptionsContainer);
        }
    }

    /**
     * Measure the height of the view manually at full screen width as it is currently hidden
     *
     * @param activity   - the reference
     * @param targetView - the view to be measured
     */
    public static void measureViewHeight(Activity activity, View targetView) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        // Width is fixed to the display width and height left UNSPECIFIED, so the view reports the
        // height its content needs at that width; on a 1080-pixel-wide display the width spec is
        // exactly 1080.
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        targetView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), heightSpec);
        // The view must already have layout params, because the measured height is written into
        // them.
        targetView.getLayoutParams().height = targetView.getMeasuredHeight();
    }

    /**
     * Counts status 1 as attendant and status 2 as absent; any other status counts only toward the
     * total. For example, statuses 1, 2, 2, 0 show 1 attendant, 2 absent and 4 in total. The
     * counters are added to and not reset here, so the shown numbers are correct for one call
     * starting from their initial zeros; parseStudents is the only caller.
     */
    private void updateCounts () {
        for (int i = 0; i < filteredStudents.size(); i++) {
            if (filteredStudents.get(i).status == 1) attendantCount++;
            else if (filteredStudents.get(i).status == 2) absentCount++;
        }
        absentCountTextView.setText(String.valueOf(absentCount));
        attendantCountTextView.setText(String.valueOf(attendantCount));
        totalCountTextView.setText(String.valueOf(filteredStudents.size()));
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) {

        super.onCreate( savedInstanceState );

        //Load preferences and app language
        preferences = getSharedPreferences("EDUWARE_DRIVER_SHARED_PREFS",MODE_PRIVATE);
        // Code 0 is also what is used when no language is stored.
        language = preferences.getInt("DRIVER_APP_LANGUAGE_PREFS",0);

        // Any exception from these window calls is swallowed, so the screen still opens, just
        // without the colored status bar.
        try {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(android.support.v4.content.ContextCompat.getColor(this,R.color.colorPrimary));
        } catch (Exception e) {

        }

        // Unknown codes fall back to the Arabic layout, matching the default text chosen in
        // loadStudents.
        switch (language) {
            case 0 : //Arabic
                setContentView(R.layout.activity_students_list_ar);
                break;
            case 1: //English
                setContentView(R.layout.activity_students_list);
                break;
            case 2: //French
                setContentView(R.layout.activity_students_list_fr);
                break;
            default :
                setContentView(R.layout.activity_students_list_ar);
        }

        //Get the route object sent
        trajectory = (Trajectory) getIntent().getSerializableExtra("Trajectory");

        backButton = (ImageButton) findViewById(R.id.customBackButton);
        filterButton = (ImageButton) findViewById(R.id.customFilterImageButton);
        filterOptionsContainer = (LinearLayout) findViewById(R.id.filterOptionsContainerLinearLayout);
        headerTextView = (TextView) findViewById(R.id.studentsListHeaderTextView);
        filterByTrajectoryTextView = (TextView) findViewById(R.id.filterByTrajectoryStudentsTextView);
        filterAlphabeticalTextView = (TextView) findViewById(R.id.filterAlphabeticalStudentsTextView);
        absentCountTextView = (TextView) findViewById(R.id.absentStudentsCountTextView);
        absentCountDescriptionTextView = (TextView) findViewById(R.id.absentStudentsCountDescriptionTextView);
        attendantCountTextView = (TextView) findViewById(R.id.attendantStudentsCountTextView);
        attendantCountDescriptionTextView = (TextView) findViewById(R.id.attendantStudentsCountDescriptionTextView);
        totalCountTextView = (TextView) findViewById(R.id.totalStudentsCountTextView);
        totalCountDescriptionTextView = (TextView) findViewById(R.id.totalStudentsCountDescriptionTextView);
        studentsRecyclerView = (RecyclerView) findViewById(R.id.studentsRecyclerView);

        // Both lists exist before any click handler or request callback can reach them.
        filteredStudents = new ArrayList<>();
        allStudents = new ArrayList<>();

        // trajectory.name is read here and trajectory.id in loadStudents, so the intent must carry
        // a Trajectory under "Trajectory". Only code 0 applies the Arabic font; the default branch
        // uses Arabic text but keeps the layout's font.
        switch ( language ) {
            case 0 : //Arabic
                applyTypeface();
                headerTextView.setText(" تلاميذ مسار الحافلة " + trajectory.name);
                break;
            case 1: //English
                headerTextView.setText(" Bus Route Students " + trajectory.name);
                break;
            case 2: //French
                headerTextView.setText(" Etudiants du trajet " + trajectory.name);
                break;
            default:
                headerTextView.setText(" تلاميذ مسار الحافلة " + trajectory.name);
                break;
        }

        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleFilterOptions();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        filterByTrajectoryTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setFilterMode(0);
            }
        });
        filterAlphabeticalTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setFilterMode(1);
            }
        });



        // Called last because its callbacks use the views, lists and trajectory set up above.
        loadStudents();
    }
}
