package com.elnotec.eduwaredriver.ui.activities;

import android.support.v7.app.AlertDialog;
import android.util.Log;

import b.a.a.n;

import com.elnotec.eduwaredriver.R;
import com.elnotec.eduwaredriver.app.AppContext;
import com.elnotec.eduwaredriver.network.ApiRequest;
import com.elnotec.eduwaredriver.network.ApiResponse;

import org.json.JSONObject;

/**
 * Handles the finishTrajectory response. On any error it shows a non-cancelable dialog: quit
 * finishes the activity, and retry calls finishTrajectory again with the same trajectory id.
 */
class FinishTripCallback implements ApiRequest.ResponseListener<JSONObject, Void> {

    final GoingToSchool school;
    final String quitLabel;
    final String retryLabel;
    final String trajectoryId;
    final String networkMessage;

    FinishTripCallback(GoingToSchool school, String quitLabel, String retryLabel, String trajectoryId, String networkMessage) {
        this.school = school;
        this.quitLabel = quitLabel;
        this.retryLabel = retryLabel;
        this.trajectoryId = trajectoryId;
        this.networkMessage = networkMessage;
    }

    @Override
    public n<ApiRequest.Response<JSONObject, Void>>
    prepareRequest(n<ApiRequest.Response<JSONObject, Void>> response) {
        // A body that is not an ApiResponse is marked non-standard and gets the quit/retry dialog
        // here; otherwise the server's status code is copied.
        ApiResponse r = ApiResponse.parse(response.a.getData());
        if (r == null) {
            Log.e("RESPONSE", "Parsing Error");
            response.a.setMessage(AppContext.instance.context.getString(R.string.unexpectedError));
            response.a.setStatusCode(ApiRequest.ResultCode.STATUS_NON_STANDARD_RESPONSE_ERROR.getCode());
            try {
                new AlertDialog.Builder(this.school, R.style.MyDialogTheme).g(AppContext.instance.context.getString(R.string.unexpectedError))
                        .j(quitLabel, new ExitOnNonStandardFinishError(this))
                        .h(retryLabel, new RetryFinishTripOnNonStandard(this))
                        .d(false).l();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        } else {
            response.a.setStatusCode(r.getStatusCode());
        }
        return response;
    }

    @Override
    public void onSuccess(ApiRequest.Response<JSONObject, Void> response) {
        // Success is only logged; trajectory.status was already set to 4 when the trip was ended.
        Log.e("DriverApp", "Finish trip response: " + response);
    }

    @Override
    public void onFailure(ApiRequest.Response<JSONObject, Void> response) {
        try {
            new AlertDialog.Builder(this.school, R.style.MyDialogTheme)
                    .g(response.getData().optString("message"))
                    .j(quitLabel, new ExitOnServerFinishError(this))
                    .h(retryLabel, new RetryFinishTripOnServerError(this))
                    .d(false).l();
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
            new AlertDialog.Builder(this.school, R.style.MyDialogTheme)
                    .g(networkMessage)
                    .j(quitLabel, new ExitOnNetworkFinishError(this))
                    .h(retryLabel, new RetryFinishTripOnNetworkError(this))
                    .d(false).l();
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

}
