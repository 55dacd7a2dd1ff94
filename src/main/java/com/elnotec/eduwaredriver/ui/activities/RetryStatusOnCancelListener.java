/*
 * Retries a student status update with the id, status, trip flag and next student id kept in the
 * callback, from its server-failure dialog.
 */
package com.elnotec.eduwaredriver.ui.activities;

import android.content.DialogInterface;

class RetryStatusOnCancelListener implements DialogInterface.OnClickListener {
    final StatusUpdateCallback callback;

    RetryStatusOnCancelListener(StatusUpdateCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        callback.school.updateStudentStatus(callback.studentId, callback.status, callback.tripStarted, callback.nextStudentId);
    }
}
