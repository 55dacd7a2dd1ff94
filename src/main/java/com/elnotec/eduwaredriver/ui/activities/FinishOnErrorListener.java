/*
 * Dialog button listener that finishes the Login activity held by the given callback; it is the
 * Quit action of the network-error alert.
 */
package com.elnotec.eduwaredriver.ui.activities;

import android.content.DialogInterface;

class FinishOnErrorListener implements DialogInterface.OnClickListener {
    final LoginResponseCallback callback;
    FinishOnErrorListener(LoginResponseCallback callback){
        this.callback = callback;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        callback.login.finish();
    }
}
