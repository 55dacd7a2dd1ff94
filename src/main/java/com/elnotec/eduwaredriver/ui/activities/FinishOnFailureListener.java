/*
 * Dialog button listener that finishes the Login activity held by the given callback; it is the
 * Quit action of the login-failure alert.
 */
package com.elnotec.eduwaredriver.ui.activities;

import android.content.DialogInterface;

class FinishOnFailureListener implements DialogInterface.OnClickListener {
    final LoginResponseCallback callback;
    FinishOnFailureListener(LoginResponseCallback callback){
        this.callback = callback;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        callback.login.finish();
    }
}
