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
 * Handles an updateStudentStatus response. It keeps every argument of the call so each retry
 * listener can resend the identical update, and quit finishes the activity. The local list was
 * already changed before sending and is not restored here.
 */
class UpdateStatusCallback implements ApiRequest.ResponseListener<JSONObject, Void> {

    final GoingToSchool school;
    final String quitLabel;
    final String retryLabel;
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
    public n<ApiRequest.Response<JSONObject, Void>>
    prepareRequest(n<ApiRequest.Response<JSONObject, Void>> response) {
        // A body that is not an ApiResponse is marked non-standard and the quit/retry dialog opens
        // here; otherwise the server's status code is copied.
        ApiResponse r = ApiResponse.parse(response.a.getData());
        if (r == null) {
            Log.e("RESPONSE", "Parsing Error");
            response.a.setMessage(AppContext.instance.context.getString(R.string.unexpectedError));
            response.a.setStatusCode(ApiRequest.ResultCode.STATUS_NON_STANDARD_RESPONSE_ERROR.getCode());
            try {
                new AlertDialog.Builder(this.school, R.style.MyDialogTheme).g(AppContext.instance.context.getString(R.string.unexpectedError))
                        .j(quitLabel, new ExitOnNonStandardStatusError(this))
                        .h(retryLabel, new RetryStatusUpdateOnNonStandard(this))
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

        Log.d("updateStudentStatus-RET", response.getData().toString());

        if (refreshList) {

            for (int i = 0; i < this.school.students.size(); i++) {
                switch (this.school.students.get(i).status) {
                }
            }

        }
    }

    @Override
    public void onFailure(ApiRequest.Response<JSONObject, Void> response) {
        try {
            new AlertDialog.Builder(this.school, R.style.MyDialogTheme)
                    .g(response.getData().optString("message"))
                    .j(quitLabel, new ExitOnServerStatusError(this))
                    .h(retryLabel, new RetryStatusUpdateOnServerError(this))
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
                    .j(quitLabel, new ExitOnNetworkStatusError(this))
                    .h(retryLabel, new RetryStatusUpdateOnNetworkError(this))
                    .d(false).l();
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

}
