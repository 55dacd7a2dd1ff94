/*
 * Handles the reply to the finishTrajectory request sent by GoingToSchool. It keeps the activity,
 * the button labels, the trajectory id and the network message so that each error dialog can offer
 * quit or retry. prepareRequest first turns the body into an ApiResponse. A body it cannot parse
 * gets the non-standard error code, the generic unexpected-error message and its own dialog;
 * otherwise the parsed status code is copied onto the result. onFailure shows the server's
 * "message" text and onError shows the stored network message. In every dialog, quit finishes the
 * activity and retry calls finishTrajectory again with the same id.
 */
package com.elnotec.eduwaredriver.ui.activities;

import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.android.volley.Response;

import com.elnotec.eduwaredriver.R;
import com.elnotec.eduwaredriver.core.AppContext;
import com.elnotec.eduwaredriver.network.ApiRequest;
import com.elnotec.eduwaredriver.network.ApiResponse;

import org.json.JSONObject;

class FinishTripCallback implements ApiRequest.ResponseListener<JSONObject, Void> {

    /**
     * The activity whose finish and finishTrajectory the dialog buttons call; it is also the
     * context the dialogs are built on.
     */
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
    public Response<ApiRequest.Response<JSONObject, Void>>
    prepareRequest(Response<ApiRequest.Response<JSONObject, Void>> response) {
        ApiResponse r = ApiResponse.parse(response.result.getData());
        if (r == null) {
            Log.e("RESPONSE", "Parsing Error");
            response.result.setMessage(AppContext.instance.context.getString(R.string.unexpectedError));
            response.result.setStatusCode(ApiRequest.ResultCode.STATUS_NON_STANDARD_RESPONSE_ERROR.getCode());
            try {
                // The dialog cannot be dismissed with back or an outside touch, so the driver must
                // pick quit or retry. Any exception from building or showing it, for example when
                // the activity window is gone, is only printed.
                new AlertDialog.Builder(this.school, R.style.MyDialogTheme).setMessage(AppContext.instance.context.getString(R.string.unexpectedError))
                        .setPositiveButton(quitLabel, new ExitOnNonStandardFinishError(this))
                        .setNegativeButton(retryLabel, new RetryFinishTripOnNonStandard(this))
                        .setCancelable(false).show();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        } else {
            response.result.setStatusCode(r.getStatusCode());
        }
        return response;
    }

    @Override
    public void onSuccess(ApiRequest.Response<JSONObject, Void> response) {
        Log.e("DriverApp", "Finish trip response: " + response);
    }

    @Override
    public void onFailure(ApiRequest.Response<JSONObject, Void> response) {
        try {
            new AlertDialog.Builder(this.school, R.style.MyDialogTheme)
                    .setMessage(response.getData().optString("message"))
                    .setPositiveButton(quitLabel, new ExitOnServerFinishError(this))
                    .setNegativeButton(retryLabel, new RetryFinishTripOnServerError(this))
                    .setCancelable(false).show();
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
                    .setMessage(networkMessage)
                    .setPositiveButton(quitLabel, new ExitOnNetworkFinishError(this))
                    .setNegativeButton(retryLabel, new RetryFinishTripOnNetworkError(this))
                    .setCancelable(false).show();
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

}
