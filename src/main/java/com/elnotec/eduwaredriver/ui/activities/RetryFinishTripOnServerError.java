/*
 * Retry-button listener for FinishTripCallback's server-error dialog; it calls finishTrajectory
 * again on the same activity with the trajectory id the callback kept.
 */
package com.elnotec.eduwaredriver.ui.activities;

import android.content.DialogInterface;

class RetryFinishTripOnServerError
        implements DialogInterface.OnClickListener {

    final FinishTripCallback callback;

    RetryFinishTripOnServerError(FinishTripCallback callback)
    {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.callback.school.finishTrajectory(this.callback.trajectoryId);
    }

}
