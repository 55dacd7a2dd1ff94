/*
 * Driver sign-in screen. It shows its texts in Arabic, English or French from a stored preference,
 * loads the school list into a searchable spinner, and posts the entered credentials once a
 * school's endpoint is stored. A successful login saves the driver's ID, name and token and parses
 * the returned trajectories. When there is at least one, it opens Home with them after a
 * one-second delay. When the stored logged-in flag is set, onCreate also fetches trajectories with
 * the saved ID and token, which reach Home by the same path. A Handler loop toggles a
 * grow-then-fade image animation every second until onDestroy clears it.
 */
package com.elnotec.eduwaredriver.ui.activities;

import android.Manifest;
import android.animation.ValueAnimator;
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
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import common.api.endpoint.config.ApiUrls;
import common.api.endpoint.config.EndpointConfig;
import com.elnotec.eduwaredriver.R;
import com.elnotec.eduwaredriver.data.model.Bus;
import com.elnotec.eduwaredriver.data.model.School;
import com.elnotec.eduwaredriver.data.model.Trajectory;
import com.elnotec.eduwaredriver.core.AppContext;
import com.elnotec.eduwaredriver.core.RequestErrorHandler;
import com.elnotec.eduwaredriver.network.ApiRequest;
import com.elnotec.eduwaredriver.network.ApiResponse;
import com.elnotec.eduwaredriver.network.JsonRequest;
import com.elnotec.eduwaredriver.network.RequestManager;
import com.elnotec.eduwaredriver.network.RequestSender;
import com.toptoche.searchablespinnerlibrary.SearchableSpinner;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener: the three language buttons and the login button all
 * reach onClick, which tells them apart by view ID.
 */
public class Login extends AppCompatActivity implements View.OnClickListener {
    /**
     * Read from preferences in onCreate and set again by each language click; every localized
     * switch keys on it, and a value outside 0–2 matches no branch or falls to a default.
     */
    int language = 0; // 0 arabic, 1 english 2 fr
    EditText usernameEditText,passwordEditText;
    TextView welcomeText,credentialText;
    Button loginButton;
    RelativeLayout loginContainer;
    SharedPreferences prefs;
    ImageButton arabicButton, englishButton, frenchButton;
    ProgressDialog progressDialog;
    ImageView logoView,animationView;
    /**
     * Built by parseTrajectories or handleDriverData and read later by their delayed hand-off to
     * Home.
     */
    ArrayList<Trajectory> trajectories;
    /**
     * Sizes given to the login button; setTextSize with a float uses scaled-pixel units, and
     * Arabic gets the larger size.
     */
    float latinTextSize = 12.0f;
    float arabicTextSize = 20.0f;

    /**
     * Phase that toggleAnimation runs next: false means grow, true means fade.
     */
    boolean animating = false;
    //Messages driving the repeating animation
    static int tickMessage = 1;
    /**
     * A stop message removes pending tick messages only; an animateRunnable already posted still
     * runs once, because runnables are not matched by that message code.
     */
    static int stopMessage = 2;
    /**
     * Posted one second after each tick, so every tick produces exactly one toggleAnimation call.
     */
    final Runnable animateRunnable = new Runnable() {
        @Override
        public void run() {
            toggleAnimation();

        }
    };
    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that builds
     * the activity, the main thread, where views may be changed. Each tick re-sends itself with a
     * one-second delay, so one sendEmptyMessage starts a loop that runs until its messages are
     * removed.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Example: a tick at 0 s schedules a tick and a toggle at 1 s, that tick schedules
            // both at 2 s, and so on, so the toggles at 1 s, 2 s and 3 s run grow, fade, grow.
            if(msg.what == Login.tickMessage){
                handler.sendEmptyMessageDelayed(tickMessage,1000);
                handler.postDelayed(animateRunnable, 1000);
            }
            if(msg.what == Login.stopMessage){
                handler.removeMessages(tickMessage);
            }
        }
    };

    //School Spinner
    SearchableSpinner schoolSpinner;
    ArrayList<School> schools = new ArrayList<School>();
    School selectedSchool = null;
    String schoolHint;
    String closeText;
    /**
     * True only for Arabic; passed to the spinner and used to mirror the missing-school dialog.
     */
    Boolean rtl = false;

    //stores index of selected school between langage changes
    int selectedSchoolIndex = -1;

    /**
     * Asks only on Android 6.0 and later, where dangerous permissions are granted at run time, and
     * only when neither fine nor coarse location is granted yet; request code 99 is matched in
     * onRequestPermissionsResult.
     */
    private void requestRequiredPermissions() {
        if(	Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{
                                Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION
                        ,Manifest.permission.INTERNET,Manifest.permission.CALL_PHONE},
                        99);
            }
        }
    }

    //Alternates between growing the animation image and fading it out
    private void toggleAnimation() {
        // Grow phase: animates width and height together from 100 dp to 200 dp over one second,
        // writing each value into the layout params and asking for a new layout. The view keeps
        // the 200 dp size afterwards, so the next grow jumps back to 100 dp on its first frame.
        if (!animating) {
            ValueAnimator animator = ValueAnimator.ofInt(dpToPx(100), dpToPx(200));
            animator.setDuration(1000);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    Integer size = (Integer) valueAnimator.getAnimatedValue();
                    animationView.getLayoutParams().height = size;
                    animationView.getLayoutParams().width = size;
                    animationView.requestLayout();
                }
            });
            animator.start();
            animating = true;
        } else {
            // Fade phase: one second from opaque to transparent, accelerating toward the end;
            // fill-after is not set, so the view is drawn opaque again once the animation ends.
            Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
            fadeOut.setInterpolator(new AccelerateInterpolator());
            fadeOut.setDuration(1000);
            animationView.startAnimation(fadeOut);
            animating = false;
        }
    }

    /**
     * Loads the light typeface from assets on every call and applies it to both texts, both fields
     * and the login button; used for Arabic.
     */
    private void applyLightFont() {
        String path = "fonts/coconarabiclight.ttf";
        Typeface light = Typeface.createFromAsset(getAssets(), path);
        welcomeText.setTypeface(light);
        credentialText.setTypeface(light);
        usernameEditText.setTypeface(light);
        passwordEditText.setTypeface(light);
        loginButton.setTypeface(light);


    }
    //Applies the stored country color to the page background
    private void applyCountryBackground(){
        // Without a stored color the default "blue" applies, and the comparison ignores case; any
        // other color leaves the layout's own background. loginContainer must already be bound,
        // which is why onCreate finds it before calling this.
        SharedPreferences sp = getSharedPreferences("EDUWARE_DRIVER_SHARED_PREFS", Context.MODE_PRIVATE);
        String color = sp.getString("EDUWARE_SHARED_PREFS_COUNTRY_COLOR", "blue");
        if(color.toLowerCase().equals("blue")){
            loginContainer.setBackground(getResources().getDrawable(R.drawable.blue_button_gradient_reversed));
        }
    }

    /**
     * Same five views as applyLightFont, with the semibold typeface from assets; used for English
     * and French.
     */
    private void applySemiboldFont() {
        String path = "fonts/opensanssemibold.ttf";
        Typeface regular = Typeface.createFromAsset(getAssets(), path);
        welcomeText.setTypeface(regular);
        credentialText.setTypeface(regular);
        usernameEditText.setTypeface(regular);
        passwordEditText.setTypeface(regular);
        loginButton.setTypeface(regular);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The language is read before any view setup because the text branches below depend on it;
        // with nothing stored, 0 selects Arabic.
        prefs =  getSharedPreferences("EDUWARE_DRIVER_SHARED_PREFS", Context.MODE_PRIVATE);
        language = prefs.getInt("DRIVER_APP_LANGUAGE_PREFS",0);

        // Every findViewById below must follow setContentView, otherwise it returns null.
        setContentView(R.layout.activity_login);
        loginButton = (Button) findViewById(R.id.loginButton);
        loginButton.setOnClickListener(this);
        arabicButton = (ImageButton) findViewById(R.id.arabic_language);
        arabicButton.setOnClickListener(this);
        englishButton = (ImageButton) findViewById(R.id.english_language);
        englishButton.setOnClickListener(this);
        frenchButton = (ImageButton) findViewById(R.id.french_language);
        frenchButton.setOnClickListener(this);

        //showing app logo
        logoView = (ImageView)findViewById(R.id.EduWareWord);
        // Loads the logo from the URL saved in preferences through the shared image loader; the
        // view keeps its layout image until a bitmap arrives.
        loadLogo(logoView, getSharedPreferences("EDUWARE_DRIVER_SHARED_PREFS", Context.MODE_PRIVATE).getString("EDUWARE_SHARED_PREFS_LOGO", ""));

        welcomeText = (TextView) findViewById(R.id.welcomeTextView);
        credentialText = (TextView) findViewById(R.id.credentialTextview);
        usernameEditText = (EditText) findViewById(R.id.usernameEdittext);
        passwordEditText = (EditText) findViewById(R.id.passEdittext);

        //BUS ANIM
        schoolSpinner = (SearchableSpinner) findViewById(R.id.schoolSelect);
        animationView = (ImageView)findViewById(R.id.animationImageView);

        // Sets texts, hints, login button size, the activated language button, spinner hint, close
        // label and layout direction for the stored language. A value outside 0–2 matches no
        // branch, so the layout texts stay and schoolHint and closeText stay unset.
        if (language == 0){
            welcomeText.setText(getResources().getString(R.string.welcome_ar));
            credentialText.setText(getResources().getString(R.string.enter_credentials_ar));
            usernameEditText.setHint(getResources().getString(R.string.username_ar));
            passwordEditText.setHint(getResources().getString(R.string.password_ar));
            loginButton.setText(getResources().getString(R.string.login_ar));
            loginButton.setTextSize(arabicTextSize);
            arabicButton.setActivated(true);
            schoolHint = getString(R.string.select_your_school_ar);
            closeText = getString(R.string.close_ar);
            rtl = true;
            // Arabic reads right to left, so the spinner is mirrored, and rtl later mirrors the
            // spinner's dialog and the missing-school dialog.
            schoolSpinner.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }else if (language == 1){
            welcomeText.setText(getResources().getString(R.string.welcome));
            credentialText.setText(getResources().getString(R.string.enter_credentials));
            usernameEditText.setHint(getResources().getString(R.string.username));
            passwordEditText.setHint(getResources().getString(R.string.password));
            loginButton.setText(getResources().getString(R.string.login));
            loginButton.setTextSize(latinTextSize);
            englishButton.setActivated(true);
            schoolHint = getString(R.string.select_your_school);
            closeText = getString(R.string.close);
            rtl = false;
            schoolSpinner.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }else if (language == 2){
            welcomeText.setText(getResources().getString(R.string.welcome_fr));
            credentialText.setText(getResources().getString(R.string.enter_credentials_fr));
            usernameEditText.setHint(getResources().getString(R.string.username_fr));
            passwordEditText.setHint(getResources().getString(R.string.password_fr));
            loginButton.setText(getResources().getString(R.string.login_fr));
            loginButton.setTextSize(latinTextSize);
            frenchButton.setActivated(true);
            schoolHint = getString(R.string.select_your_school_fr);
            rtl = false;
            closeText = getString(R.string.close_fr);
            schoolSpinner.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }

        // Bound here, before applyCountryBackground writes its background.
        loginContainer = (RelativeLayout) findViewById(R.id.loginPageContainerRelativeLayout);
        applyCountryBackground();
        requestRequiredPermissions();
        // The font follows the same language value: light for Arabic, semibold for the
        // Latin-script languages.
        if (language == 0){
            applyLightFont();
        }else if (language == 1 || language == 2){
            applySemiboldFont();
        }

        // The flag is set by LoginResponseCallback.onSuccess and cleared by a 406 failure. When it
        // is set, trajectories are fetched with the saved driver ID and token, so Home can open
        // without a new login. The school list is fetched in both cases, under its own dialog.
        if(prefs.getBoolean("EDUWARE_SHARED_PREFS_IS_LOGGED", false)){
            //Already logged in: fetch trajectories from server
            fetchTrajectories();
        }
        //RUN ANIMATION HANDLER
        handler.sendEmptyMessage(tickMessage);

       //FETCH SCHOOLS FROM SERVER
        fetchSchools();
    }

    /**
     * Passing null also drops any animateRunnable already posted, so no toggle touches views after
     * destruction.
     */
    @Override
    protected void onDestroy() {
        // Stops the animation tick, which would otherwise reschedule itself for good.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    //PERMISSION HANDLER
    @Override
    public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults) {
        // Only code 99 from requestRequiredPermissions is handled. Only the first result, fine
        // location, is checked: a grant does nothing more, while a denial or a cancelled request
        // with empty arrays shows a toast.
        switch (requestCode) {
            case 99: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                } else {
                    Toast.makeText(this, "Location permission denied", Toast.LENGTH_LONG).show();
                }
                return;
            }
        }
    }

    /**
     * Turns the array from fetchTrajectories into Trajectory objects. Each field has its own
     * fallback, so a missing or malformed field never drops the entry. progressDialog must be the
     * dialog fetchTrajectories showed, since every path here dismisses it.
     */
    private void parseTrajectories(final JSONArray data) {
        try{
            // Replaced on each call, so a retry never appends to an earlier result.
            trajectories = new ArrayList<>();
            //ITERATE OVER TRAJECTORIES
            for(int i = 0; i< data.length(); i++){
                final JSONObject _trajectory = data.getJSONObject(i);
                // optJSONObject returns null when "bus" is absent; the bus reads below then throw
                // and take their defaults.
                JSONObject _bus = _trajectory.optJSONObject("bus");
                //PARSE
                Trajectory trajectory = new Trajectory();
                Bus bus = new Bus();
                try{trajectory.id = _trajectory.getString("id");} catch(Exception e){trajectory.id = "";}
                try{trajectory.name = _trajectory.getString("name");} catch(Exception e){trajectory.name = "------";}
                try{trajectory.type = _trajectory.getString("type");} catch(Exception e){trajectory.type = "N/A";}
                // Status arrives as a string and is parsed; a missing or non-numeric value gives
                // 4.
                try{trajectory.status = Integer.parseInt(_trajectory.getString("status"));} catch(Exception e){trajectory.status = 4;}
                // Active means a morning trajectory in status 3 or an evening one in status 6,
                // with the type compared ignoring case. For example, type "Evening" with status
                // "6" gives true, and type "morning" with status "6" gives false. If type or
                // status is missing, the flag is left unchanged.
                try{
                    if((_trajectory.getString("type").toLowerCase().equals("morning") && Integer.parseInt(_trajectory.getString("status")) == 3) || (_trajectory.getString("type").toLowerCase().equals("evening")) && Integer.parseInt(_trajectory.getString("status")) == 6 ){
                        trajectory.active = true;
                    }else{
                        trajectory.active = false;
                    }
                }catch(Exception e){
                }

                try{bus.id = _bus.getString("id");} catch(Exception e) {bus.id = "";}
                try{bus.name = _bus.getString("name");} catch(Exception e) {bus.name = "Bus 0000";}
                try{bus.number = Integer.parseInt(_bus.getString("number"));} catch(Exception e) {bus.number = 0;}
                // The bus takes its type from the trajectory, not from the bus object.
                try{bus.type = _trajectory.getString("type");} catch(Exception e) {}
                trajectory.bus = bus;
                //ADD THING PARSED
                trajectories.add(trajectory);
            }//LOOP ENDED
            // Only a non-empty list leads on. After one second the dialog closes, Home receives
            // the list under "mTrajectoryList", and this activity finishes so Back does not return
            // to it. An empty list only closes the dialog and leaves the login form in place.
            if(trajectories.size() > 0){
                // new Handler() binds to the looper of the calling thread; the delay keeps the
                // dialog on screen for a second before the switch.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        //GO TO HOME SCREEN
                        Intent intent = new Intent(Login.this, Home.class);
                        intent.putExtra("mTrajectoryList", trajectories);
                        startActivity(intent);
                        finish();
                    }
                }, 1000);
            } else {
                progressDialog.dismiss();
            }
        }catch(Exception e){
            // A failure reading an array element ends the loop and abandons the whole list, and
            // the dialog still closes.
            Log.i("ERROR_TAG", "Parsing error at...", e);
            progressDialog.dismiss();
        }
    }

    /**
     * Called by LoginResponseCallback.onSuccess with the login response's data object. It saves
     * the driver's ID, full name as first and last joined by a space, and token, then builds
     * trajectories and opens Home the way parseTrajectories does. It is package-private so the
     * callback class in this package can call it.
     */
    final void handleDriverData(JSONObject data){

        try {
            SharedPreferences prefs = getSharedPreferences("EDUWARE_DRIVER_SHARED_PREFS", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // A missing id, firstName, lastName or token throws before commit, so nothing is saved
            // and the catch below closes the dialog. commit writes synchronously, and
            // fetchTrajectories reads this ID and token on a later launch.
            editor.putString("EDUWARE_SHARED_PREFS_DRIVER_ID", data.getString("id"));
            editor.putString("SHARED_PREFS_DRIVER_NAME", data.getString("firstName")+" "+data.getString("lastName"));
            editor.putString("EDUWARE_SHARED_PREFS_DRIVER_TOKEN", data.getString("token"));
            editor.commit();

            //PARSE DRIVER TRAJECTORIES
            trajectories = new ArrayList<>();
            // A missing trajectories array also throws into the catch, with no navigation.
            final JSONArray trajectories_data = data.getJSONArray("trajectories");
            for(int i = 0; i <trajectories_data.length(); i++){
                JSONObject _trajectory = trajectories_data.getJSONObject(i);
                JSONObject _bus = _trajectory.optJSONObject("bus");
                //PARSE
                Trajectory trajectory = new Trajectory();
                Bus bus = new Bus();

                // Set false first, because here the active check shares one try with the status
                // parse.
                trajectory.active = false;

                try{trajectory.id = _trajectory.getString("id");} catch(Exception e){trajectory.id =  "";}
                try{trajectory.name = _trajectory.getString("name");} catch(Exception e){trajectory.name = "------";}
                try{trajectory.type = _trajectory.getString("type");} catch(Exception e){trajectory.type = "N/A";}
                // Unlike in parseTrajectories, status and the active check share one try. A
                // missing or non-numeric status gives status 4 with active false, and a missing
                // type also lands in the catch, which resets a status already parsed to 4.
                // Example: morning with "3" gives active true, while evening with "3" stays false.
                try{
                    trajectory.status = Integer.parseInt(_trajectory.getString("status"));
                    if((_trajectory.getString("type").toLowerCase().equals("morning") && Integer.parseInt(_trajectory.getString("status")) == 3) )
                        trajectory.active = true;
                    else if((_trajectory.getString("type").toLowerCase().equals("evening")) && Integer.parseInt(_trajectory.getString("status")) == 6 )
                        trajectory.active = true;
                }catch(Exception e){trajectory.status = 4;}

                try{bus.id = _bus.getString("id");} catch(Exception e) {bus.id = "";}
                try{bus.name = _bus.getString("name");} catch(Exception e) {bus.name = "Bus 0000";}
                try{bus.number = Integer.parseInt(_bus.getString("number"));} catch(Exception e) {bus.number = 0;}
                try{bus.type = _trajectory.getString("type");} catch(Exception e) {}
                trajectory.bus = bus;
                trajectories.add(trajectory);
            }//LOOP ENDED

            // Same delayed hand-off to Home as in parseTrajectories; progressDialog here is the
            // one login created.
            if(trajectories.size() > 0){
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        //GO TO HOME SCREEN
                        Intent intent = new Intent(Login.this, Home.class);
                        intent.putExtra("mTrajectoryList", trajectories);
                        startActivity(intent);
                        finish();
                    }
                }, 1000);
            } else {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            Log.i("ERROR_TAG", "Parsing error at...", e);
            progressDialog.dismiss();
        }
    }

    /**
     * Appends each school whose reference is non-blank after trimming, together with its endpoint,
     * and skips blank references. A missing reference or endpoint throws, which ends the loop and
     * keeps the schools added so far. The list is not cleared first, so every call adds to it.
     */
    private void parseSchools(JSONObject data){
        try {
            JSONArray _schools = data.getJSONArray("schools");
            for (int i = 0; i < _schools.length(); i++) {
                JSONObject school = _schools.getJSONObject(i);
                String reference = school.getString("reference");
                if(reference != null && !reference.trim().isEmpty()) this.schools.add(new School(reference, school.getString("endpoint")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void fetchSchools(){
        // Its own dialog: on a relaunch the trajectories request's dialog is still up in the field.
        final ProgressDialog progressDialog = new ProgressDialog(this, R.style.MyDialogTheme);
        // Not cancelable, so the screen waits until a response or an error closes it.
        progressDialog.setCancelable(false);
        // Read from preferences rather than the field; both hold the same value, since onCreate
        // has just loaded it.
        int language = getSharedPreferences("EDUWARE_DRIVER_SHARED_PREFS", Context.MODE_PRIVATE).getInt("DRIVER_APP_LANGUAGE_PREFS", 0);
        switch (language) {
            // default falls into case 1, so an unknown language shows the English text.
            default:
            case 1:
                progressDialog.setMessage(getString(R.string.loading));
                break;
            case 0:
                progressDialog.setMessage(getString(R.string.loading_ar));
                break;
            case 2:
                progressDialog.setMessage(getString(R.string.loading_fr));
                break;
        }

        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(false);
        progressDialog.show();

        RequestSender requestSender = new RequestSender(new RequestErrorHandler(this), false, "LOGIN", 10000);
        // The school list request sends an empty JSON body.
        JSONObject params = new JSONObject();

        String schoolsUrl = "https://schools.example/apis/getAllSchools";
        requestSender.send(new JsonRequest<Void>(Request.Method.POST, schoolsUrl, null, params, new ApiRequest.ResponseListener<JSONObject, Void>() {
            @Override
            public Response<ApiRequest.Response<JSONObject, Void>> prepareRequest(Response<ApiRequest.Response<JSONObject, Void>> response) {
                // Checks the raw body. If ApiResponse can parse it, its status code is passed on;
                // otherwise the result gets the unexpected-error message and the
                // non-standard-response status code. The same check appears in fetchTrajectories
                // and LoginResponseCallback.
                ApiResponse apiResponse = ApiResponse.parse(response.result.getData());
                if (apiResponse != null) {
                    response.result.setStatusCode(apiResponse.getStatusCode());
                } else {
                    response.result.setMessage(AppContext.instance.context.getString(R.string.unexpectedError));
                    response.result.setStatusCode(ApiRequest.ResultCode.STATUS_NON_STANDARD_RESPONSE_ERROR.getCode());
                }
                return response;
            }

            @Override
            public void onSuccess(ApiRequest.Response<JSONObject, Void> response) {
                try {
                    // Expects a "data" object holding a "schools" array; the spinner is filled
                    // right after parsing, so its positions match the schools list.
                    JSONObject data = response.getData().getJSONObject("data");
                    parseSchools(data);
                    populateSchoolSpinner();
                    // The dialog is closed on both the success path and the exception path.
                    progressDialog.dismiss();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onFinish() {
            }

            @Override
            public void onFailure(ApiRequest.Response<JSONObject, Void> response) {
                progressDialog.dismiss();
                try {
                    // getString throws when the body has no message, and then no alert appears;
                    // the progress dialog is already closed either way.
                    String message = response.getData().getString("message");
                    new AlertDialog.Builder(Login.this).setMessage(message)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                // OK only closes the alert; no retry of the school request is
                                // offered here.
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onError(ApiRequest.Response<JSONObject, Void> response) {
                progressDialog.dismiss();
                try {
                    String err = "";
                    SharedPreferences prefs = getSharedPreferences("EDUWARE_DRIVER_SHARED_PREFS", Context.MODE_PRIVATE);
                    int language = prefs.getInt("DRIVER_APP_LANGUAGE_PREFS", 0);
                    // The message follows the stored language, and there is no default branch.
                    switch (language) {
                        case 0:
                            err = Login.this.getResources().getString(R.string.something_went_wrong_ar);
                            break;
                        case 1:
                            err = Login.this.getResources().getString(R.string.something_went_wrong);
                            break;
                        case 2:
                            err = Login.this.getResources().getString(R.string.something_went_wrong_fr);
                            break;
                    }
                    new AlertDialog.Builder(Login.this).setMessage(err)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }));
    }

    /**
     * Requests the image from the shared image loader of RequestManager. Volley's ImageLoader may
     * first call onResponse with isImmediate true and a null bitmap when nothing is cached, then
     * call it again with the loaded bitmap, hence the null check. Load errors are ignored and any
     * exception from the call is swallowed, so a bad URL leaves the current image.
     */
    private void loadLogo(final ImageView imageView, final String url){
        try {
            RequestManager.getInstance(this).getImageLoader().get(url, new ImageLoader.ImageListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                }

                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    if (response.getBitmap() != null) {
                        imageView.setImageBitmap(response.getBitmap());
                    }
                }
            });
        }catch (Exception e){

        }

    }



    /**
     * Restores a saved session. It shows a blocking dialog, posts the stored driver ID and token,
     * and hands the returned array to parseTrajectories, which closes the dialog and opens Home.
     * Every error path offers Quit, which finishes the activity, or Retry, which calls this method
     * again with a new dialog and a new request.
     */
    private void fetchTrajectories(){

        //showing ProgressDialog
        progressDialog = new ProgressDialog(this, R.style.MyDialogTheme);
        progressDialog.setCancelable(false);

        String no_internet_error = "";
        String quit = "", retry = "";
        // The default branch sets only the loading text; the error text and the button labels keep
        // their initial values.
        switch (language) {
            case 0:
                progressDialog.setMessage("جاري التحميل الرجاء الانتظار...");
                no_internet_error = getResources().getString(R.string.noNetwork_ar);
                quit = getResources().getString(R.string.quit_ar);
                retry = getResources().getString(R.string.retry_ar);
                break;
            case 1:
                progressDialog.setMessage("Loading please wait...");
                no_internet_error = getResources().getString(R.string.noNetwork_en);
                quit = getResources().getString(R.string.quit_en);
                retry = getResources().getString(R.string.retry_en);
                break;
            case 2:
                progressDialog.setMessage("Chargement veuillez patienter...");
                no_internet_error = getResources().getString(R.string.noNetwork_fr);
                quit = getResources().getString(R.string.quit_fr);
                retry = getResources().getString(R.string.retry_fr);
                break;
            default:
                progressDialog.setMessage("جاري التحميل الرجاء الانتظار...");
                break;
        }

        // Final copies, so the anonymous listeners below can capture them.
        final String finalNo_internet_error = no_internet_error;
        final String finalQuit = quit;
        final String finalRetry = retry;

        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(false);
        progressDialog.show();

        RequestSender requestSender = new RequestSender(new RequestErrorHandler(this), false, "LOGIN", 10000);
        JSONObject params = new JSONObject();
        try {
            SharedPreferences prefs = getSharedPreferences("EDUWARE_DRIVER_SHARED_PREFS", Context.MODE_PRIVATE);

            // The ID and token come from the earlier save in handleDriverData; if the keys are
            // missing, their defaults are sent.
            params.put("userID",prefs.getString("EDUWARE_SHARED_PREFS_DRIVER_ID", ""));
            params.put("token",prefs.getString("EDUWARE_SHARED_PREFS_DRIVER_TOKEN", ""));

            Log.d("POST Link", "/getDriverTrajectories.php");

        } catch (JSONException e) {}

        // Same request shape as login: a POST with a JSON body, answered through the listener
        // below.
        requestSender.send(new JsonRequest<Void>(Request.Method.POST, ApiUrls.getUrl("/getDriverTrajectories.php"), null, params, new ApiRequest.ResponseListener<JSONObject, Void>() {
            @Override
            public Response<ApiRequest.Response<JSONObject, Void>> prepareRequest(Response<ApiRequest.Response<JSONObject, Void>> response) {
                ApiResponse apiResponse = ApiResponse.parse(response.result.getData());
                if (apiResponse != null) {
                    response.result.setStatusCode(apiResponse.getStatusCode());
                } else {
                    response.result.setMessage(AppContext.instance.context.getString(R.string.unexpectedError));
                    response.result.setStatusCode(ApiRequest.ResultCode.STATUS_NON_STANDARD_RESPONSE_ERROR.getCode());
                    // Besides marking the result, a non-standard body shows a non-cancelable
                    // Quit/Retry alert here, and Retry starts a completely new request.
                    try {
                        new AlertDialog.Builder(Login.this, R.style.MyDialogTheme).setMessage(AppContext.instance.context.getString(R.string.unexpectedError))
                                .setPositiveButton(finalQuit, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        Login.this.finish();
                                    }
                                })
                                .setNegativeButton(finalRetry, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        fetchTrajectories();
                                    }
                                })
                                .setCancelable(false)
                                .show();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }
                return response;
            }

            @Override
            public void onSuccess(ApiRequest.Response<JSONObject, Void> response) {
                try {
                    // Expects a "data" array; parseTrajectories closes the progress dialog itself.
                    JSONArray data = response.getData().getJSONArray("data");
                    Log.d("POST Response", data.toString());
                    //PARSE EVERYTHING
                    parseTrajectories(data);

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onFinish() {
            }

            @Override
            public void onFailure(ApiRequest.Response<JSONObject, Void> response) {
                progressDialog.dismiss();
                try {
                    // A fixed fallback text is used when the body has no message.
                    String message = response.getData().optString("message", "An Error Occurred, try again");
                    AlertDialog.Builder builder = null;
                    // A "406" status code in the body ends the session: OK clears the logged-in
                    // flag and restarts Login in a cleared task, so the next start shows the form
                    // without fetching trajectories. Any other failure gets the non-cancelable
                    // Quit/Retry alert.
                    if(response.getData().optString("statusCode").equals("406")) {
                        builder = new AlertDialog.Builder(Login.this)
                                .setMessage(message)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            SharedPreferences prefs = getSharedPreferences("EDUWARE_DRIVER_SHARED_PREFS", Context.MODE_PRIVATE);
                                            SharedPreferences.Editor editor = prefs.edit();

                                            editor.putBoolean("EDUWARE_SHARED_PREFS_IS_LOGGED",false);
                                            editor.commit();
                                            // NEW_TASK together with CLEAR_TASK removes every
                                            // activity of the task before the new Login starts.
                                            Intent i = new Intent(Login.this, Login.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            startActivity(i);
                                            finish();

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                    }
                    else {
                        builder = new AlertDialog.Builder(Login.this, R.style.MyDialogTheme).setMessage(message)
                                .setPositiveButton(finalQuit, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        Login.this.finish();
                                    }
                                })
                                .setNegativeButton(finalRetry, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                       fetchTrajectories();
                                    }
                                })
                                .setCancelable(false);
                    }
                    // builder is assigned in both branches, so show always has an alert to
                    // display.
                    builder.show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onError(ApiRequest.Response<JSONObject, Void> response) {
                progressDialog.dismiss();
                try {
                    // Network-level errors show the localized no-network text with the same
                    // Quit/Retry choice.
                    new AlertDialog.Builder(Login.this, R.style.MyDialogTheme).setMessage(finalNo_internet_error)
                            .setPositiveButton(finalQuit, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Login.this.finish();
                                }
                            })
                            .setNegativeButton(finalRetry, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                   fetchTrajectories();
                                }
                            })
                            .setCancelable(false)
                            .show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }));
    }

    /**
     * Shows a blocking dialog in the current language and posts the username and password. The
     * labels and credentials go into a LoginResponseCallback, whose retry listeners call this
     * method again with the same values. Each call replaces progressDialog, which the callback
     * closes through this activity.
     */
    final void login(final String username, final String password){
        progressDialog = new ProgressDialog(this, R.style.MyDialogTheme);
        progressDialog.setCancelable(false);
        String no_internet_error = "";
        String quit = "", retry = "";
        // Same localized labels as in fetchTrajectories; the default branch sets only the loading
        // text.
        switch (language){
            case 0:
                progressDialog.setMessage("جاري التحميل الرجاء الانتظار...");
                no_internet_error = getResources().getString(R.string.noNetwork_ar);
                quit = getResources().getString(R.string.quit_ar);
                retry = getResources().getString(R.string.retry_ar);
                break;
            case 1:
                progressDialog.setMessage("Loading please wait...");
                no_internet_error = getResources().getString(R.string.noNetwork_en);
                quit = getResources().getString(R.string.quit_en);
                retry = getResources().getString(R.string.retry_en);
                break;
            case 2:
                progressDialog.setMessage("Chargement veuillez patienter...");
                no_internet_error = getResources().getString(R.string.noNetwork_fr);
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

        RequestSender requestSender = new RequestSender(new RequestErrorHandler(this), false, "LOGIN", 10000);
        JSONObject params = new JSONObject();
        try {
            params.put("username", username);
            params.put("password", password);
        } catch (JSONException e) {}

        // The request is built after onClick has stored the selected school's endpoint through
        // openSchoolEndpoint.
        requestSender.send(new JsonRequest<Void>(Request.Method.POST, ApiUrls.getUrl("/login.php"), null, params, new LoginResponseCallback(this, quit, retry, username, password, no_internet_error)));
    }
    /**
     * Localized alert shown when login is tapped with no school chosen. The English texts are the
     * starting values and are replaced for Arabic or French.
     */
    private void showMissingSchoolDialog(){
        String title = getString(R.string.missing_school);
        String text = getString(R.string.you_must_select_a_school);
        String positiveButton = getString(R.string.ok);
        switch (language){
            case 0:
                title = getString(R.string.missing_school_ar);
                text = getString(R.string.you_must_select_a_school_ar);
                positiveButton = getString(R.string.ok_ar);
                break;
            case 1:
                title = getString(R.string.missing_school);
                text = getString(R.string.you_must_select_a_school);
                positiveButton = getString(R.string.ok);
                break;
            case 2:
                title = getString(R.string.missing_school_fr);
                text = getString(R.string.you_must_select_a_school_fr);
                positiveButton = getString(R.string.ok_fr);
                break;
        }

        // Created instead of shown at once, so the show listener can be attached first.
        final AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle(title).setPositiveButton(positiveButton, null).setMessage(text).create();
        // For Arabic, the dialog window's content is set right to left when it appears; the null
        // check guards against a missing window or decor view.
        if(rtl){
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(final DialogInterface dialog) {
                    if (alertDialog.getWindow() != null && alertDialog.getWindow().getDecorView() != null) {
                        alertDialog.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                    }
                }
            });
        }
        alertDialog.show();
    }

    /*Convert to Pixel*/
    private int dpToPx(int dp) {
        // The scale is the physical horizontal dpi divided by 160, the dp baseline. Example: xdpi
        // 320 gives scale 2, so 100 dp becomes 200 px; xdpi 240 turns 100 dp into 150 px.
        float scale = this.getResources().getDisplayMetrics().xdpi / 160.0F;
        return Math.round(dp * scale);
    }

    /**
     * Rebuilds the adapter from the school references in list order, so a spinner position is also
     * an index into schools. It runs after the schools arrive and after every language change, to
     * apply the current rtl, hint and close label.
     */
    private void populateSchoolSpinner(){
        List<String> _schools = new ArrayList<>();
        for(int i =0;i<this.schools.size();i++){
            _schools.add(this.schools.get(i).getReference());
        }
        ArrayAdapter adapter = new ArrayAdapter<String>(this, android.R.layout
                .simple_spinner_item, _schools){};
        schoolSpinner.setRtl(this.rtl);
        schoolSpinner.setHintText(this.schoolHint);
        schoolSpinner.setAdapter(adapter);
        // -1 means no school has been chosen yet, so no selection is forced.
        if(selectedSchoolIndex>-1){schoolSpinner.setSelection(this.selectedSchoolIndex);}
        schoolSpinner.setTitle(schoolHint);
        schoolSpinner.setPositiveButton(closeText);
        schoolSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Keeps both the School that the login check needs and its index, which the next
                // rebuild restores.
                selectedSchool =  schools.get(position);
                selectedSchoolIndex = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Stores the school's endpoint through EndpointConfig; onClick calls this just before login
     * sends its request.
     */
    private void openSchoolEndpoint(School school){
        EndpointConfig.setEndpoint(this, school.getEndpoint());
    }

    /**
     * Routes the three language buttons and the login button by view ID; any other view does
     * nothing.
     */
    @Override
    public void onClick(View v) {

        // Opened on every click, but committed only by the language cases.
        SharedPreferences.Editor editor = getSharedPreferences("EDUWARE_DRIVER_SHARED_PREFS", Context.MODE_PRIVATE).edit();

        switch (v.getId()) {
            // Each language case saves the choice and rewrites texts and hints. It sets the button
            // size and font, activates only its own button, and updates language, spinner hint,
            // close label and direction. It then rebuilds the spinner, so the change shows without
            // a restart.
            case R.id.english_language:
                editor.putInt("DRIVER_APP_LANGUAGE_PREFS", 1);
                editor.commit();
                welcomeText.setText(getResources().getString(R.string.welcome));
                credentialText.setText(getResources().getString(R.string.enter_credentials));
                usernameEditText.setHint(getResources().getString(R.string.username));
                passwordEditText.setHint(getResources().getString(R.string.password));
                loginButton.setText(getResources().getString(R.string.login));
                loginButton.setTextSize(latinTextSize);
                arabicButton.setActivated(false);
                frenchButton.setActivated(false);
                englishButton.setActivated(true);
                applySemiboldFont();
                this.language = 1;
                schoolHint = getString(R.string.select_your_school);
                closeText = getString(R.string.close);
                rtl = false;
                schoolSpinner.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                // The rebuild restores the selected index, so the chosen school survives the
                // language switch.
                populateSchoolSpinner();
                break;

            case R.id.arabic_language:
                editor.putInt("DRIVER_APP_LANGUAGE_PREFS", 0);
                editor.commit();
                welcomeText.setText(getResources().getString(R.string.welcome_ar));
                credentialText.setText(getResources().getString(R.string.enter_credentials_ar));
                usernameEditText.setHint(getResources().getString(R.string.username_ar));
                passwordEditText.setHint(getResources().getString(R.string.password_ar));
                loginButton.setText(getResources().getString(R.string.login_ar));
                loginButton.setTextSize(arabicTextSize);
                arabicButton.setActivated(true);
                englishButton.setActivated(false);
                frenchButton.setActivated(false);
                applyLightFont();
                this.language = 0;
                schoolHint = getString(R.string.select_your_school_ar);
                closeText = getString(R.string.close_ar);
                rtl = true;
                schoolSpinner.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                populateSchoolSpinner();
                break;
            case R.id.french_language:
                editor.putInt("DRIVER_APP_LANGUAGE_PREFS", 2);
                editor.commit();
                welcomeText.setText(getResources().getString(R.string.welcome_fr));
                credentialText.setText(getResources().getString(R.string.enter_credentials_fr));
                usernameEditText.setHint(getResources().getString(R.string.username_fr));
                passwordEditText.setHint(getResources().getString(R.string.password_fr));
                loginButton.setText(getResources().getString(R.string.login_fr));
                loginButton.setTextSize(latinTextSize);
                arabicButton.setActivated(false);
                englishButton.setActivated(false);
                frenchButton.setActivated(true);
                applySemiboldFont();
                this.language = 2;
                schoolHint = getString(R.string.select_your_school_fr);
                rtl = false;
                closeText = getString(R.string.close_fr);
                schoolSpinner.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                populateSchoolSpinner();
                break;

            // Checks in order for an empty username, an empty password and no school, and reports
            // only the first problem found. Only an empty string fails; whitespace passes. When
            // all three are set, the school's endpoint is stored before login builds its URL.
            case R.id.loginButton:
                if (usernameEditText.getText().toString().equals("")) {

                    switch (language){
                        case 0:
                            usernameEditText.setError("مطلوب");
                            break;
                        case 1:
                            usernameEditText.setError("Required");
                            break;
                        case 2:
                            usernameEditText.setError("Champs obligatoires");
                            break;
                        // For a language outside 0–2 the method returns without marking the field
                        // or moving focus.
                        default:
                            return;
                    }
                    usernameEditText.requestFocus();
                }else if (passwordEditText.getText().toString().equals("")) {
                    switch (language){
                        case 0:
                            passwordEditText.setError("مطلوب");
                            break;
                        case 1:
                            passwordEditText.setError("Required");
                            break;
                        case 2:
                            passwordEditText.setError("Champs obligatoires");
                            break;
                        default:
                            return;
                    }
                    passwordEditText.requestFocus();
                }else if(selectedSchool == null){
                    showMissingSchoolDialog();
                } else {
                    //apply the selected school's endpoint
                    openSchoolEndpoint(selectedSchool);
                    //Entered login details
                    login(usernameEditText.getText().toString(), passwordEditText.getText().toString());

                }
        }
    }
}
