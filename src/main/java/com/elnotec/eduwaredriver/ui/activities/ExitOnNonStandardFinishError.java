/*
 * Quit-button listener for the dialog FinishTripCallback.prepareRequest shows when the reply body
 * cannot be parsed; it finishes the held activity without setting a result.
 */
package com.elnotec.eduwaredriver.ui.activities;

import android.content.DialogInterface;

class ExitOnNonStandardFinishError
        implements DialogInterface.OnClickListener
{

    final FinishTripCallback callback;

    ExitOnNonStandardFinishError(FinishTripCallback callback)
    {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        this.callback.school.finish();
    }

}
