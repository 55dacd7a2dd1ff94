/*
 * Retries a student status update with the id, status, trip flag and next student id kept in the
 * callback, from its no-network dialog.
 */
package com.elnotec.eduwaredriver.ui.activities;

import android.content.DialogInterface;

class RetryStatusOnErrorListener implements DialogInterface.OnClickListener {
    final StatusUpdateCallback callback;

    RetryStatusOnErrorListener(StatusUpdateCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        callback.school.updateStudentStatus(callback.studentId, callback.status, callback.tripStarted, callback.nextStudentId);
    }
}
