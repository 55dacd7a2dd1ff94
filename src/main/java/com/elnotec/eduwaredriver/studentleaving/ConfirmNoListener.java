/*
 * Answers no on the middle-button prompt: a tap only dismisses the Snackbar, so no action reaches
 * the listener and the row is not repainted.
 */
package com.elnotec.eduwaredriver.studentleaving;

import android.support.design.widget.Snackbar;
import android.view.View;

class ConfirmNoListener implements View.OnClickListener {
    final StatusClickListener statusListener;
    final Snackbar snackbar;

    ConfirmNoListener(StatusClickListener st, Snackbar sn) {
        this.statusListener =st;
        this.snackbar = sn;

    }


    @Override
    public void onClick(View v){
        snackbar.dismiss();

    }

}
