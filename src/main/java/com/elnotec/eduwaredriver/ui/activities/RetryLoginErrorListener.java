/*
 * Dialog button listener that resends the callback's stored username and password through
 * Login.login; it is the Retry action of the network-error alert.
 */
package com.elnotec.eduwaredriver.ui.activities;

import android.content.DialogInterface;

class RetryLoginErrorListener implements DialogInterface.OnClickListener {
    final LoginResponseCallback callback;
    RetryLoginErrorListener (LoginResponseCallback callback){
        this.callback = callback;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        callback.login.login(callback.username, callback.password);
    }
}
