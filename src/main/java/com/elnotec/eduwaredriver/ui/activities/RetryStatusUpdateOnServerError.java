/*
 * Retry-button listener for UpdateStatusCallback's server-error dialog. It replays
 * updateStudentStatus with the callback's student id, status, refresh flag and next id, and takes
 * a fresh position from the tracker.
 */
package com.elnotec.eduwaredriver.ui.activities;

import android.content.DialogInterface;

class RetryStatusUpdateOnServerError
        implements DialogInterface.OnClickListener {

    final UpdateStatusCallback callback;

    RetryStatusUpdateOnServerError(UpdateStatusCallback callback)
    {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.callback.school.updateStudentStatus(
                this.callback.studentId,
                this.callback.status,
                this.callback.refreshList,
                this.callback.nextStudentId);
    }

}
