/*
 * Retry-button listener for the unparsable-reply dialog of FinishTripCallback; it resends
 * finishTrajectory with the same trajectory id the callback kept.
 */
package com.elnotec.eduwaredriver.ui.activities;

import android.content.DialogInterface;

class RetryFinishTripOnNonStandard
        implements DialogInterface.OnClickListener
{

    final FinishTripCallback callback;

    RetryFinishTripOnNonStandard(FinishTripCallback callback)
    {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.callback.school.finishTrajectory(this.callback.trajectoryId);
    }

}
