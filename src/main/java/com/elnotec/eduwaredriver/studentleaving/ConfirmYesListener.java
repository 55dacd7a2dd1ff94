package com.elnotec.eduwaredriver.studentleaving;

import android.support.design.widget.Snackbar;
import android.view.View;

import com.elnotec.eduwaredriver.R;

/**
 * Confirms the middle-button prompt. It closes the Snackbar, sends action 2 with the index
 * captured when the prompt opened, then calls h() and repaints the middle button filled magenta.
 */
class ConfirmYesListener implements View.OnClickListener {
    final StatusClickListener statusListener;
    final Snackbar snackbar;
    final  int position;

    ConfirmYesListener(StatusClickListener st, Snackbar sn, int position) {
        this.statusListener =st;
        this.snackbar = sn;
        this.position = position;
    }


    @Override
    public void onClick(View v){
        snackbar.dismiss();
        statusListener.adapter.listener.onItemAction(2, position);
        // h() gets the holder's index read now, which can differ from the captured position passed
        // to the listener.
        statusListener.adapter.notifyItemMoved(statusListener.holder.getAdapterPosition(), statusListener.adapter.students.size() - 1);
        statusListener.holder.middleButton.setBackground( statusListener.adapter.context.getResources().getDrawable(R.drawable.magenta_button_click_selector));
        statusListener.holder.middleButton.setTextColor( statusListener.adapter.context.getResources().getColor(R.color.White));
    }

}
