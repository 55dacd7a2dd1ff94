/*
 * Retry-button listener for UpdateStatusCallback's unparsable-reply dialog. It repeats
 * updateStudentStatus with the stored student, status, refresh flag and next id, while the
 * coordinates are read afresh.
 */
package com.elnotec.eduwaredriver.ui.activities;

import android.content.DialogInterface;

class RetryStatusUpdateOnNonStandard
        implements DialogInterface.OnClickListener
{

    final UpdateStatusCallback callback;

    RetryStatusUpdateOnNonStandard(UpdateStatusCallback callback)
    {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        this.callback.school.updateStudentStatus(
                this.callback.studentId,
                this.callback.status,
                this.callback.refreshList,
                this.callback.nextStudentId);
    }

}
