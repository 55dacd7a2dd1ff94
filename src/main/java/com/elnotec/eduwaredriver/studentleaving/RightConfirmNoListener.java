package com.elnotec.eduwaredriver.studentleaving;

import android.support.design.widget.Snackbar;
import android.view.View;

/**
 * Declining only calls snackbar.dismiss(). The student's status and the row's styling stay unchanged.
 */
class RightConfirmNoListener implements View.OnClickListener {

    final RightButtonListener outerListener ;
    final Snackbar snackbar ;

    RightConfirmNoListener(RightButtonListener outerListener, Snackbar snackbar) {
        this.outerListener = outerListener ;
        this.snackbar = snackbar ;
    }

    @Override
    public void onClick(View v) {
        snackbar.dismiss();
    }
}
