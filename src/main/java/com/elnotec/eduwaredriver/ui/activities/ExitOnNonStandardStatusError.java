/*
 * Quit-button listener for the dialog UpdateStatusCallback.prepareRequest shows when the reply
 * body cannot be parsed; it finishes the held activity without setting a result.
 */
package com.elnotec.eduwaredriver.ui.activities;

import android.content.DialogInterface;

class ExitOnNonStandardStatusError
        implements DialogInterface.OnClickListener
{

    final UpdateStatusCallback callback;

    ExitOnNonStandardStatusError(UpdateStatusCallback callback)
    {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        this.callback.school.finish();
    }

}
