/*
 * Handles the response to one student status update sent by LeavingSchool.updateStudentStatus and
 * keeps every argument of that call, so a retry can resend it unchanged. prepareRequest checks
 * that the body parses as an ApiResponse, and onSuccess clears local status 4 marks. onFailure and
 * onError show a quit-or-retry dialog on the activity. Quit finishes the activity; retry calls
 * updateStudentStatus again, which builds a new callback.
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

class StatusUpdateCallback implements ApiRequest.ResponseListener<JSONObject, Void> {
    final LeavingSchool school;
    final String quitLabel;
    final String retryLabel;
    final String studentId;
    final int status;
    final boolean tripStarted;
    final String nextStudentId;
    /**
     * Shown by onError. LeavingSchool passes its no-network text here, which is empty for an
     * unknown language setting.
     */
    final String errorMessage;
    StatusUpdateCallback(LeavingSchool schoolController, String quitLabel, String retryLabel, String studentId, int status, boolean tripStarted, String nextStudentId, String errorMessage) {
        this.school = schoolController;
        this.quitLabel = quitLabel;
        this.retryLabel = retryLabel;
        this.studentId = studentId;
        this.status = status;
        this.tripStarted = tripStarted;
        this.nextStudentId = nextStudentId;
        this.errorMessage = errorMessage;
    }

    @Override
    public Response<ApiRequest.Response<JSONObject, Void>> prepareRequest(Response<ApiRequest.Response<JSONObject, Void>> holder) {
        // When the body does not parse, the result is marked with the non-standard-response code
        // and the unexpected-error message. A non-cancelable dialog then offers quit or retry, and
        // a failure to show it is only printed.
        ApiResponse apiResponse = ApiResponse.parse(holder.result.getData());
        if (apiResponse != null) {
            holder.result.setStatusCode(apiResponse.getStatusCode());
        } else {
            Log.e("RESPONSE", "Parsing Error");
            holder.result.setMessage(AppContext.instance.context
                    .getString(R.string.unexpectedError));
            holder.result.setStatusCode(ApiRequest.ResultCode.STATUS_NON_STANDARD_RESPONSE_ERROR.getCode());

            try {
                new AlertDialog.Builder(school, R.style.MyDialogTheme)
                        .setMessage(AppContext.instance.context
                                .getString(R.string.unexpectedError))
                        .setPositiveButton(quitLabel, new ExitAfterErrorListener(this))
                        .setNegativeButton(retryLabel, new RetryStatusClickListener(this))
                        .setCancelable(false)
                        .show();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return holder;
    }

    @Override
    public void onSuccess(ApiRequest.Response<JSONObject, Void> response) {
        // After a successful update, each student in the activity's displayed list at status 4
        // goes back to 1. Students hidden by a filter are not touched.
        Log.d("updateStudentStatus-RET", response.getData().toString());
        for (int i = 0; i < school.students.size(); i++) {
            if (school.students.get(i).status == 4) {
                school.students.get(i).status = 1;
            }
        }
    }

    @Override
    public void onFailure(ApiRequest.Response<JSONObject, Void> response) {
        try {
            // The server's message field, or empty text if it is absent, becomes the dialog
            // message.
            new AlertDialog.Builder(school, R.style.MyDialogTheme)
                    .setMessage(response.getData().optString("message"))
                    .setPositiveButton(quitLabel, new ExitOnCancelListener(this))
                    .setNegativeButton(retryLabel, new RetryStatusOnCancelListener(this))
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
    public void onError(ApiRequest.Response<JSONObject, Void> response) {
        try {
            new AlertDialog.Builder(school, R.style.MyDialogTheme)
                    .setMessage(errorMessage)
                    .setPositiveButton(quitLabel, new ExitOnErrorListener(this))
                    .setNegativeButton(retryLabel, new RetryStatusOnErrorListener(this))
                    .setCancelable(false)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
