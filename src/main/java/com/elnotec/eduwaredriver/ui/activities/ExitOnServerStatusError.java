/*
 * Quit-button listener for the server-error dialog shown by UpdateStatusCallback.onFailure; it
 * finishes the callback's activity directly, so no result extras are attached.
 */
package com.elnotec.eduwaredriver.ui.activities;

import android.content.DialogInterface;

class ExitOnServerStatusError
        implements DialogInterface.OnClickListener {

    final UpdateStatusCallback callback;

    ExitOnServerStatusError(UpdateStatusCallback callback)
    {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.callback.school.finish();
    }

}
