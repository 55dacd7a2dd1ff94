/*
 * Handles the reply to one updateStudentStatus request. It keeps that call's arguments (student
 * id, status, refresh flag, next student id) together with the activity, the button labels and the
 * network message, so that the retry listeners can replay the call. prepareRequest parses the body
 * into an ApiResponse: an unparsable body gets the non-standard error code, the generic
 * unexpected-error message and a quit/retry dialog, and otherwise the parsed status code is copied
 * onto the result. onFailure shows the server's "message" and onError the stored network text,
 * each with quit and retry. Quit finishes the activity; success is only logged.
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

class UpdateStatusCallback implements ApiRequest.ResponseListener<JSONObject, Void> {

    final GoingToSchool school;
    final String quitLabel;
    final String retryLabel;
    /**
     * The arguments of the call being answered. The retry listeners pass them back to
     * updateStudentStatus unchanged.
     */
    final String studentId;
    final int status;
    final boolean refreshList;
    final String nextStudentId;
    final String networkMessage;

    UpdateStatusCallback(GoingToSchool school, String quitLabel, String retryLabel, String studentId, int status, boolean refreshList, String nextStudentId, String networkMessage) {
        this.school = school;
        this.quitLabel = quitLabel;
        this.retryLabel = retryLabel;
        this.studentId = studentId;
        this.status = status;
        this.refreshList = refreshList;
        this.nextStudentId = nextStudentId;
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
            // The dialog is non-cancelable, so the driver has to choose quit or retry. An
            // exception while showing it, for example with the activity window gone, is only
            // printed.
            try {
                new AlertDialog.Builder(this.school, R.style.MyDialogTheme).setMessage(AppContext.instance.context.getString(R.string.unexpectedError))
                        .setPositiveButton(quitLabel, new ExitOnNonStandardStatusError(this))
                        .setNegativeButton(retryLabel, new RetryStatusUpdateOnNonStandard(this))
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

        // Only the body is logged. The local status change was already made before the request was
        // sent.
        Log.d("updateStudentStatus-RET", response.getData().toString());
    }

    @Override
    public void onFailure(ApiRequest.Response<JSONObject, Void> response) {
        try {
            // optString gives "" when the server reply has no "message", so the dialog can appear
            // with empty text.
            new AlertDialog.Builder(this.school, R.style.MyDialogTheme)
                    .setMessage(response.getData().optString("message"))
                    .setPositiveButton(quitLabel, new ExitOnServerStatusError(this))
                    .setNegativeButton(retryLabel, new RetryStatusUpdateOnServerError(this))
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
                    .setPositiveButton(quitLabel, new ExitOnNetworkStatusError(this))
                    .setNegativeButton(retryLabel, new RetryStatusUpdateOnNetworkError(this))
                    .setCancelable(false).show();
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

}
