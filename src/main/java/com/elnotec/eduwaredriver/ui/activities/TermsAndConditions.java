/*
 * Shows terms and privacy texts fetched from the server, with layout, font and text alignment
 * chosen from the stored language code. onCreate picks the layout, binds the views, sets the
 * background and close action, calls loadTerms and then applies the font. loadTerms shows a
 * non-cancelable spinner and posts the stored user id and token to /getPages.php. A reply with a
 * "data" array goes to populateContent, which fills the two sections by position; failures close
 * the spinner and show an alert. onDestroy closes the spinner if it is still showing.
 */
package com.elnotec.eduwaredriver.ui.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import common.api.endpoint.config.ApiUrls;

import com.elnotec.eduwaredriver.R;
import com.elnotec.eduwaredriver.core.AppContext;
import com.elnotec.eduwaredriver.core.RequestErrorHandler;
import com.elnotec.eduwaredriver.network.ApiRequest;
import com.elnotec.eduwaredriver.network.ApiResponse;
import com.elnotec.eduwaredriver.network.JsonRequest;
import com.elnotec.eduwaredriver.network.RequestSender;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TermsAndConditions extends AppCompatActivity {

    ScrollView scrollView;
    RelativeLayout closeHolderLayout;
    TextView termsTitleTextView, termsContentTextView, privacyTitleTextView, privacyContentTextView;
    ProgressDialog progressDialog;

    /**
     * Used for code 0: right-aligned body text and the Arabic font on both titles and both bodies.
     */
    private void applyArabicLayout () {
        termsContentTextView.setGravity(Gravity.RIGHT);
        privacyContentTextView.setGravity(Gravity.RIGHT);
        Typeface typeface = Typeface.createFromAsset(getAssets(),"fonts/coconarabiclight.ttf");
        termsTitleTextView.setTypeface(typeface);
        termsContentTextView.setTypeface(typeface);
        privacyTitleTextView.setTypeface(typeface);
        privacyContentTextView.setTypeface(typeface);
    }

    /**
     * Used for codes 1 and 2, so French shares the English font and left alignment.
     */
    private void applyEnglishLayout () {
        termsContentTextView.setGravity(Gravity.LEFT);
        privacyContentTextView.setGravity(Gravity.LEFT);
        Typeface typeface = Typeface.createFromAsset(getAssets(),"fonts/opensanssemibold.ttf");
        termsTitleTextView.setTypeface(typeface);
        termsContentTextView.setTypeface(typeface);
        privacyTitleTextView.setTypeface(typeface);
        privacyContentTextView.setTypeface(typeface);
    }

    private void applyBackground () {
        //Get app country color to adjust the background
        String backgroundColor = getSharedPreferences("EDUWARE_DRIVER_SHARED_PREFS",MODE_PRIVATE).getString("EDUWARE_SHARED_PREFS_COUNTRY_COLOR","blue");
        // Lowercasing lets a stored "Blue" or "BLUE" match, and a missing preference counts as
        // blue; any other color keeps the layout's own background.
        backgroundColor = backgroundColor.toLowerCase();

        if (backgroundColor.equals("blue")) {
            scrollView.setBackground(getResources().getDrawable(R.drawable.login_gradient_background_blue));
        }
    }

    /**
     * Relies on position: entry 0 fills the terms section and entry 1 the privacy section. A
     * missing entry leaves its section unchanged. Each text is set in its own try, so a missing
     * field leaves only that text view unchanged.
     */
    private void populateContent (JSONArray dataArray) {
        try {
            // optJSONObject gives null for a missing index, so a one-entry array leaves
            // policyObject null, and its getString calls then throw inside their own tries.
            JSONObject termsObject = dataArray.optJSONObject(0);
            JSONObject policyObject = dataArray.optJSONObject(1);

            try {
                termsTitleTextView.setText(termsObject.getString("name"));
            } catch (Exception e) { }
            try {
                termsContentTextView.setText(termsObject.getString("content"));
            } catch (Exception e) { }

            try {
                privacyTitleTextView.setText(policyObject.getString("name"));
            } catch (Exception e) { }
            try {
                privacyContentTextView.setText(policyObject.getString("content"));
            } catch (Exception e) { }

            // The spinner is dismissed once all four texts have been tried, whether or not each
            // one was set.
            progressDialog.dismiss();

        } catch (Exception e) { }
    }

    /**
     * The whole setup sits in one try, so an exception before send means no request goes out and
     * nothing is reported to the user.
     */
    private void loadTerms () {
        try {
            //Show progress dialog
            progressDialog = new ProgressDialog(this,R.style.MyDialogTheme);
            progressDialog.setCancelable(false);

            // The language is read again here instead of being passed from onCreate; codes other
            // than 1 and 2 get the Arabic text.
            int language = getSharedPreferences("EDUWARE_DRIVER_SHARED_PREFS",MODE_PRIVATE).getInt("DRIVER_APP_LANGUAGE_PREFS",0);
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

            RequestSender sender = new RequestSender(new RequestErrorHandler(TermsAndConditions.this),false,"LOGIN",10000);

            //Prepare request parameters
            JSONObject params = new JSONObject();
            try {
                // Missing preferences send empty strings for both values, not absent keys.
                params.put("userID",getSharedPreferences("EDUWARE_DRIVER_SHARED_PREFS", MODE_PRIVATE).getString("EDUWARE_SHARED_PREFS_DRIVER_ID",""));
                params.put("token",getSharedPreferences("EDUWARE_DRIVER_SHARED_PREFS", MODE_PRIVATE).getString("EDUWARE_SHARED_PREFS_DRIVER_TOKEN",""));
                //Only the parameter names are logged, the token stays out of the log
                Log.i("PARAMS",String.valueOf(params.names()));
            } catch (JSONException e) { }

            sender.send(new JsonRequest<Void>(Request.Method.POST, ApiUrls.getUrl("/getPages.php"),null,params, new ApiRequest.ResponseListener<JSONObject, Void>() {
                @Override
                public Response<ApiRequest.Response<JSONObject, Void>> prepareRequest(Response<ApiRequest.Response<JSONObject, Void>> response) {
                    final ApiResponse apiResponse = ApiResponse.parse(response.result.getData());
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
                        // getJSONArray throws when "data" is missing or is not an array, which
                        // sends control to the catch below.
                        JSONArray dataArray = response.getData().getJSONArray("data");
                        populateContent(dataArray);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A reply without the pages is shown as a failure.
                        onFailure(response);
                    }
                }

                @Override
                public void onFailure(ApiRequest.Response<JSONObject, Void> response) {
                    // The message language is read from preferences at the moment of failure, and
                    // codes other than 1 and 2 get Arabic.
                    progressDialog.dismiss();
                    try {
                        String message = "";
                        int language = getSharedPreferences("EDUWARE_DRIVER_SHARED_PREFS",MODE_PRIVATE).getInt("DRIVER_APP_LANGUAGE_PREFS",0);

                        switch (language) {
                            case 1:
                                message = "Something went wrong, please try again";
                                break;
                            case 2:
                                message = "Une erreur s'est produite. Veuillez réessayer";
                                break;
                            case 0:
                            default:
                                message = "حدث خطأ ما، يرجى إعادة المحاولة";
                                break;
                        }
                        // The empty listener adds nothing, so OK only closes the dialog.
                        new AlertDialog.Builder(TermsAndConditions.this).setMessage(message)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                    }
                                })
                                .show();
                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                }

                @Override
                public void onError(ApiRequest.Response<JSONObject, Void> response) {
                    progressDialog.dismiss();
                    try {
                        // Unlike onFailure, the message here is fixed English text whatever the
                        // stored language.
                        new AlertDialog.Builder(TermsAndConditions.this).setMessage("Failed to reach server")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                    }
                                })
                                .show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFinish() {

                }
            }));

        } catch (Exception e) {
        }
    }

    @Override
    protected void onDestroy() {
        // A dialog still up when the screen goes would leak its window.
        if (progressDialog != null) progressDialog.dismiss();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int language = getSharedPreferences("EDUWARE_DRIVER_SHARED_PREFS",MODE_PRIVATE).getInt("DRIVER_APP_LANGUAGE_PREFS",0);
        // Any nonzero code, including 2 and unknown values, gets the non-Arabic layout.
        setContentView(language != 0 ? R.layout.activity_terms_and_conditions:R.layout.activity_terms_and_conditions_ar);

        scrollView = (ScrollView) findViewById(R.id.termsAndConditionsHolderScrollView);
        closeHolderLayout = (RelativeLayout) findViewById(R.id.closeTermsAndConditionsHolderRelativeLayout);
        termsTitleTextView = (TextView) findViewById(R.id.termsAndConditionTextView);
        termsContentTextView = (TextView) findViewById(R.id.termsAndConditionsContentTextView);
        privacyTitleTextView = (TextView) findViewById(R.id.privacyPolicyTextView);
        privacyContentTextView = (TextView) findViewById(R.id.privacyPolicyContentTextView);

        // Needs scrollView, so it runs only after the views are bound.
        applyBackground();
        closeHolderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        loadTerms();

        // Codes other than 0, 1 and 2 get no font or alignment change and keep the layout's own.
        if (language == 0)
            applyArabicLayout();
        else if (language == 1 || language == 2)
            applyEnglishLayout();
    }
}
