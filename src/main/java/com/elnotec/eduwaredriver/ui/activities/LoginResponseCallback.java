/*
 * Handles the login request's response for the Login activity. prepareRequest marks bodies that
 * ApiResponse cannot parse with the unexpected-error message and status code and shows a
 * Quit/Retry alert. onSuccess saves the username and the logged-in flag and passes the data object
 * to Login.handleDriverData. onFailure and onError close Login's progress dialog and offer Quit or
 * Retry. The listeners hold this callback and read its login, username and password fields, so
 * Retry resends the same credentials through Login.login.
 */
package com.elnotec.eduwaredriver.ui.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;

import com.android.volley.Response;

import com.elnotec.eduwaredriver.R;
import com.elnotec.eduwaredriver.core.AppContext;
import com.elnotec.eduwaredriver.network.ApiRequest;
import com.elnotec.eduwaredriver.network.ApiResponse;

import org.json.JSONObject;

class LoginResponseCallback implements ApiRequest.ResponseListener<JSONObject, Void> {
    final Login login;
    /**
     * These hold the dialog labels, the no-network text and the credentials the retry listeners
     * resend; the password is kept only in memory here.
     */
    final String quitLabel, retryLabel,username,password,noNetworkMessage;
    LoginResponseCallback(final Login login, String quitLabel, String retryLabel, String username, String password, String noNetworkMessage){
        this.login = login;
        this.quitLabel = quitLabel;
        this.retryLabel = retryLabel;
        this.username = username;
        this.password = password;
        this.noNetworkMessage =noNetworkMessage;
    }
    @Override
    public Response<ApiRequest.Response<JSONObject, Void>> prepareRequest(Response<ApiRequest.Response<JSONObject, Void>> response) {
        ApiResponse apiResponse = ApiResponse.parse(response.result.getData());
        if (apiResponse != null) {
            response.result.setStatusCode(apiResponse.getStatusCode());
        } else {
            response.result.setMessage(AppContext.instance.context.getString(R.string.unexpectedError));
            response.result.setStatusCode(ApiRequest.ResultCode.STATUS_NON_STANDARD_RESPONSE_ERROR.getCode());
            try {
                new AlertDialog.Builder(login, R.style.MyDialogTheme).setMessage(AppContext.instance.context.getString(R.string.unexpectedError))
                        .setPositiveButton(quitLabel, new FinishActivityListener(this))
                        .setNegativeButton(retryLabel, new RetryLoginListener(this))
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
        // The username and flag are committed before the data is parsed, so they stay saved even
        // if handleDriverData then fails, and the next launch fetches trajectories with whatever
        // ID and token are stored.
        SharedPreferences prefs = login.getSharedPreferences("EDUWARE_DRIVER_SHARED_PREFS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("EDUWARE_SHARED_PREFS_DRIVER_USERNAME", username);
        // The password is not stored (retries keep it in memory); a copy stored before is removed.
        editor.remove("EDUWARE_SHARED_PREFS_DRIVER_PASSWORD");
        editor.putBoolean("EDUWARE_SHARED_PREFS_IS_LOGGED", true);
        editor.commit();
        //GET REQUIRED FIELDS
        try {
            JSONObject data = response.getData().getJSONObject("data");
            login.handleDriverData(data);
        } catch (Exception ex) {
            ex.printStackTrace();
            // Closes the dialog when the body has no data object; handleDriverData closes it on
            // its own paths.
            login.progressDialog.dismiss();
        }
    }

    @Override
    public void onFinish() {
    }

    @Override
    public void onFailure(ApiRequest.Response<JSONObject, Void> response) {
        login.progressDialog.dismiss();
        try {
            // A fixed text is used when the body has no message, and the alert cannot be dismissed
            // without choosing Quit or Retry.
            String message = response.getData().optString("message", "An Error Occurred, try again");
            new AlertDialog.Builder(login, R.style.MyDialogTheme).setMessage(message)
                    .setPositiveButton(quitLabel, new FinishOnFailureListener(this))
                    .setNegativeButton(retryLabel, new RetryLoginFailureListener(this))
                    .setCancelable(false)
                    .show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onError(ApiRequest.Response<JSONObject, Void> response) {
        login.progressDialog.dismiss();
        try {
            // Network errors show the no-network text that login chose for the current language.
            new AlertDialog.Builder(login, R.style.MyDialogTheme).setMessage(noNetworkMessage)
                    .setPositiveButton(quitLabel, new FinishOnErrorListener(this))
                    .setNegativeButton(retryLabel, new RetryLoginErrorListener(this))
                    .setCancelable(false)
                    .show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
