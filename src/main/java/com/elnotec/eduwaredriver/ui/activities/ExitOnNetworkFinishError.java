/*
 * Quit-button listener for the network-error dialog shown by FinishTripCallback.onError; it
 * finishes the callback's activity directly, with no result extras set.
 */
package com.elnotec.eduwaredriver.ui.activities;

import android.content.DialogInterface;

class ExitOnNetworkFinishError
        implements DialogInterface.OnClickListener {

    final FinishTripCallback callback;

    ExitOnNetworkFinishError(FinishTripCallback callback)
    {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.callback.school.finish();
    }

}
