package com.elnotec.eduwaredriver.ui.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import common.api.endpoint.config.ApiUrls;

import com.elnotec.eduwaredriver.R;
import com.elnotec.eduwaredriver.core.AppContext;
import com.elnotec.eduwaredriver.core.RequestErrorHandler;
import com.elnotec.eduwaredriver.data.model.CountryConfig;
import com.elnotec.eduwaredriver.network.ApiRequest;
import com.elnotec.eduwaredriver.network.ApiResponse;
import com.elnotec.eduwaredriver.network.JsonRequest;
import com.elnotec.eduwaredriver.network.RequestSender;
import com.elnotec.eduwaredriver.util.AppController;
import com.elnotec.eduwaredriver.util.Utils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Splash extends BaseActivity {
    TextView copyrightTextView;
    /**
     * Holds the country name from the IP lookup and stays empty when the lookup finds none.
     */
    String detectedCountry = "";

    /**
     * Each show method assigns a new dialog here, so after repeated retries the field points only
     * to the latest one.
     */
    AlertDialog noNetworkDialog, noCountryDialog;

    /**
     * Filled by saveCountryDefaults from the endpoint's data object; null before that.
     */
    CountryConfig countryConfig;

    /**
     * A key missing from data leaves its field null, and the others are still read. commit writes
     * synchronously, so the values are stored before Login starts.
     */
    private void saveCountryDefaults(JSONObject data) {
        try {
            // countryConfig is created before any read, so the preference writes below always have
            // an object to read from even if a read throws.
            countryConfig = new CountryConfig();
            countryConfig.color = data.optString("mainColor", null);
            countryConfig.defaultLanguage = data.optString("defaultLanguage", null);
            countryConfig.logo = data.optString("logo", null);
            countryConfig.logo2 = data.optString("logo2", null);
        } catch (Exception e) {}

        // Language codes map to the integer used elsewhere: "ar" 0, "en" 1, "fr" 2; any other code,
        // or none, also stores 0.
        SharedPreferences.Editor editor = getSharedPreferences("EDUWARE_DRIVER_SHARED_PREFS", Context.MODE_PRIVATE).edit();
        editor.putString("EDUWARE_SHARED_PREFS_COUNTRY_COLOR", countryConfig.color);
        editor.putString("EDUWARE_SHARED_PREFS_COUNTRY_DEFAULT_LANGUAGE", countryConfig.defaultLanguage);

        // 0 = Arabic, 1 = English, 2 = French
        if ("ar".equals(countryConfig.defaultLanguage))
            editor.putInt("DRIVER_APP_LANGUAGE_PREFS", 0);
        else if ("en".equals(countryConfig.defaultLanguage))
            editor.putInt("DRIVER_APP_LANGUAGE_PREFS", 1);
        else if ("fr".equals(countryConfig.defaultLanguage))
            editor.putInt("DRIVER_APP_LANGUAGE_PREFS", 2);
        else
            editor.putInt("DRIVER_APP_LANGUAGE_PREFS", 0);

        editor.putString("EDUWARE_SHARED_PREFS_LOGO", countryConfig.logo);
        editor.putString("EDUWARE_SHARED_PREFS_LOGO_2", countryConfig.logo2);
        // onCreate and the retry button both check this flag, so once it is set, later launches
        // skip the IP lookup and the country request.
        editor.putBoolean("EDUWARE_SHARED_PREFS_IS_DEFAULT_ACQUIRED", true);
        editor.commit();

        // Login starts three seconds after the defaults are stored, and finish removes the splash
        // so Back does not return to it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // This method will be executed once the timer is over
                Intent i = new Intent(Splash.this, Login.class);
                startActivity(i);

                // close this activity
                finish();
            }
        }, 3000);

    }

    private void fetchCountryDefaults(String countryName) {
        RequestSender requestSender = new RequestSender(new RequestErrorHandler(this), false, "LOGIN", 10000);
        JSONObject params = new JSONObject();
        try {
            params.put("countryName", countryName);
        } catch (JSONException e) {}


        requestSender.send(new JsonRequest<Void>(Request.Method.POST, ApiUrls.getUrl("/getCountryDefaults.php"), null , params, new ApiRequest.ResponseListener<JSONObject, Void>() {
            @Override
            public Response<ApiRequest.Response<JSONObject, Void>> prepareRequest(Response<ApiRequest.Response<JSONObject, Void>> response) {

                // A parsable reply supplies its own status code; otherwise the result gets the
                // non-standard-response code and the generic unexpected-error text.
                ApiResponse apiResponse = ApiResponse.parse(response.result.getData());

                if (null != apiResponse) {
                    response.result.setStatusCode(apiResponse.getStatusCode());
                }else {
                    response.result.setMessage(AppContext.instance.context.getString(R.string.unexpectedError));
                    response.result.setStatusCode(ApiRequest.ResultCode.STATUS_NON_STANDARD_RESPONSE_ERROR.getCode());
                }

                return response;
            }

            @Override
            public void onSuccess(ApiRequest.Response<JSONObject, Void> response) {
                try {
                    // The defaults sit under the reply's "data" key; if it is missing or not an
                    // object, getJSONObject throws, the trace is printed, nothing is saved and
                    // Login is not scheduled.
                    JSONObject data = response.getData().getJSONObject("data");
                    saveCountryDefaults(data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(ApiRequest.Response<JSONObject, Void> response) {

            }

            @Override
            public void onFinish() {

            }

            @Override
            public void onError(ApiRequest.Response<JSONObject, Void> response) {

            }
        }));
    }

    private void showNoCountryDialog() {
        SharedPreferences preferences = getSharedPreferences("EDUWARE_DRIVER_SHARED_PREFS",Context.MODE_PRIVATE);

        // Defaults to 1 (English) when no language is stored; a value outside 0 to 2 matches no
        // case and leaves both the message and the button text empty.
        int language = preferences.getInt("DRIVER_APP_LANGUAGE_PREFS", 1);
        String noCountry = "";
        String buttonText = "";
        switch (language) {
            case 0:
                noCountry = getResources().getString(R.string.noCountry_ar);
                buttonText = getResources().getString(R.string.ok_ar);
                break;
            case 1:
                noCountry = getResources().getString(R.string.noCountry_en);
                buttonText = getResources().getString(R.string.ok_en);
                break;
            case 2:
                noCountry = getResources().getString(R.string.noCountry_fr);
                buttonText = getResources().getString(R.string.ok_fr);
                break;
        }

        try {
            // The dialog cannot be dismissed with Back or an outside tap, so the only way forward
            // is the button, which requests the defaults for a fixed country name.
            noCountryDialog = new AlertDialog.Builder(this,R.style.MyDialogTheme)
                    .setMessage(noCountry)
                    .setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            fetchCountryDefaults("Lebanon");
                        }
                    })
                    .setCancelable(false)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupCopyrightText() {
        // LinkMovementMethod makes the link spans in the text respond to taps.
        copyrightTextView.setMovementMethod(LinkMovementMethod.getInstance());
        copyrightTextView.setLinkTextColor(Color.parseColor("#0071a9"));

        String currentYear =  String.valueOf(Calendar.getInstance().get(Calendar.YEAR));

        // Keeps the first two characters, appends the current year, then everything from index 4
        // on, so characters 2 and 3 are replaced. For a 30-character text the result is 2 + 4 + 26
        // = 32 characters. The cast needs the layout text to already be a SpannableString, and
        // subSequence keeps its spans, so the links survive.
        SpannableString copyrightTextSpannable = (SpannableString)copyrightTextView.getText();
        copyrightTextView.setText(new SpannableStringBuilder()
                        .append(copyrightTextSpannable.subSequence(0,2))
                        .append(String.format(currentYear))
                        .append(copyrightTextSpannable.subSequence(4,copyrightTextSpannable.length()))
                , TextView.BufferType.SPANNABLE);
    }

    private void showNoNetworkDialog() {
        SharedPreferences preferences = getSharedPreferences("EDUWARE_DRIVER_SHARED_PREFS",Context.MODE_PRIVATE);

        // Same default and range as the no-country dialog: 1 when unset, and values outside 0 to 2
        // leave all three texts empty.
        int language = preferences.getInt("DRIVER_APP_LANGUAGE_PREFS", 1);
        String noNetwork = "";
        String retryText = "";
        String quitText = "";
        switch (language) {
            case 0:
                noNetwork = getResources().getString(R.string.noNetwork_ar);
                quitText = getResources().getString(R.string.quit_ar);
                retryText = getResources().getString(R.string.retry_ar);
                break;
            case 1:
                noNetwork = getResources().getString(R.string.noNetwork_en);
                quitText = getResources().getString(R.string.quit_en);
                retryText = getResources().getString(R.string.retry_en);
                break;
            case 2:
                noNetwork = getResources().getString(R.string.noNetwork_fr);
                quitText = getResources().getString(R.string.quit_fr);
                retryText = getResources().getString(R.string.retry_fr);
                break;
        }

        try {
            noNetworkDialog = new AlertDialog.Builder(this,R.style.MyDialogTheme)
                    .setMessage(noNetwork)
                    .setPositiveButton(quitText, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // quit
                            finish();
                        }
                    })
                    .setNegativeButton(retryText, new DialogInterface.OnClickListener() {
                        // Retry repeats onCreate's connectivity test; while either check still
                        // fails, a fresh dialog is shown, so the user can retry as often as
                        // needed, and once both pass the same branch as onCreate follows.
                        public void onClick(DialogInterface dialog, int which) {
                            // retry
                            if (!Utils.isNetworkConnected(Splash.this) || !Utils.isInternetReachable()) {
                                showNoNetworkDialog();
                            } else {
                                if (!getSharedPreferences("EDUWARE_DRIVER_SHARED_PREFS", Context.MODE_PRIVATE).getBoolean("EDUWARE_SHARED_PREFS_IS_DEFAULT_ACQUIRED", false)) {
                                    detectCountryByIp();
                                } else {
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            // This method will be executed once the timer is over
                                            Intent i = new Intent(Splash.this, Login.class);
                                            startActivity(i);

                                            // close this activity
                                            finish();
                                        }
                                    }, 3000);
                                }
                            }
                        }
                    })
                    .setCancelable(false)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void detectCountryByIp() {
        Map<String, String> bodyParams = new HashMap<String, String>();
        // The POST carries an empty JSON object as its body, built from an empty map.
        JSONObject jsRequest=new JSONObject(bodyParams);
        Request jsObjRequest = new JsonObjectRequest(Request.Method.POST, "http://ip-api.com/json", jsRequest,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            Log.e("Eduware","Get IP response: " + response);
                            // Only the "country" field is used; a reply without it, a getString
                            // failure or a Volley error all end in the no-country dialog.
                            if (response.has("country")) {
                                detectedCountry = response.getString("country");
                                fetchCountryDefaults(detectedCountry);
                            } else {
                                showNoCountryDialog();
                            }
                        } catch (Exception e) {
                            showNoCountryDialog();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showNoCountryDialog();
            }
        });

        // Disabling the cache keeps Volley from storing this reply or answering it from its cache.
        jsObjRequest.setShouldCache(false);

        // The request goes through the app-wide queue from AppController, and its listeners are
        // called later, after this method has returned.
        AppController.getInstance(Splash.this).addToRequestQueue(jsObjRequest);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        applyLanguage();

        // The same layout is used whatever language is stored.
        setContentView(R.layout.activity_splash_ar);

        copyrightTextView = (TextView)findViewById(R.id.allRightsReservedTextView);

        setupCopyrightText();

        // Both a connected network and a reachable internet are required; failing either shows the
        // quit/retry dialog instead of moving on.
        if (!Utils.isNetworkConnected(this) || !Utils.isInternetReachable()) {
            showNoNetworkDialog();
        } else {
            // Only saveCountryDefaults sets this flag, so the IP lookup runs on every launch until
            // a country-defaults request has succeeded once.
            if (!getSharedPreferences("EDUWARE_DRIVER_SHARED_PREFS", Context.MODE_PRIVATE).getBoolean("EDUWARE_SHARED_PREFS_IS_DEFAULT_ACQUIRED", false)) {
                detectCountryByIp();
            } else {
                // With defaults already stored, Login opens after the same three-second delay used
                // after saving them.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // This method will be executed once the timer is over
                        Intent i = new Intent(Splash.this, Login.class);
                        startActivity(i);

                        // close this activity
                        finish();
                    }
                }, 3000);
            }
        }
    }
}
