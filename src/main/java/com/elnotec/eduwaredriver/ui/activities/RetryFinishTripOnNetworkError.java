/*
 * Retry-button listener for FinishTripCallback's network-error dialog; it calls finishTrajectory
 * again with the kept trajectory id and the stored coordinates.
 */
package com.elnotec.eduwaredriver.ui.activities;

import android.content.DialogInterface;

class RetryFinishTripOnNetworkError
        implements DialogInterface.OnClickListener {

    final FinishTripCallback callback;

    RetryFinishTripOnNetworkError(FinishTripCallback callback)
    {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.callback.school.finishTrajectory(this.callback.trajectoryId);
    }

}
