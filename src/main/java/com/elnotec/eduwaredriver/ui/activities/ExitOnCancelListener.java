/*
 * Closes the LeavingSchool screen held by the given StatusUpdateCallback when the quit button of
 * its server-failure dialog is clicked.
 */
package com.elnotec.eduwaredriver.ui.activities;

import android.content.DialogInterface;

class ExitOnCancelListener implements DialogInterface.OnClickListener {
    final StatusUpdateCallback callback;

    ExitOnCancelListener(StatusUpdateCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        callback.school.finish();
    }
}
