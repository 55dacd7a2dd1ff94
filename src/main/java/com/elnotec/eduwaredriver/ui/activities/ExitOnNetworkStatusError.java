/*
 * Quit-button listener for the network-error dialog shown by UpdateStatusCallback.onError; it
 * finishes the callback's activity directly, without the result exitWithResult sets.
 */
package com.elnotec.eduwaredriver.ui.activities;

import android.content.DialogInterface;

class ExitOnNetworkStatusError
        implements DialogInterface.OnClickListener {

    final UpdateStatusCallback callback;

    ExitOnNetworkStatusError(UpdateStatusCallback callback)
    {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.callback.school.finish();
    }

}
