package com.elnotec.eduwaredriver.studentleaving;

import android.support.design.widget.Snackbar;
import android.view.View;

import com.elnotec.eduwaredriver.R;
import com.elnotec.eduwaredriver.data.model.Student;

/**
 * Confirms the middle-button prompt. It closes the Snackbar, sends action 2 with the prompted
 * student's index at that moment (nothing when the student has left the list), then calls
 * notifyItemMoved and repaints the middle button filled magenta.
 */
class ConfirmYesListener implements View.OnClickListener {
    final StatusClickListener statusListener;
    final Snackbar snackbar;
    final Student student;

    ConfirmYesListener(StatusClickListener st, Snackbar sn, Student student) {
        this.statusListener =st;
        this.snackbar = sn;
        this.student = student;
    }


    @Override
    public void onClick(View v){
        snackbar.dismiss();
        int position = statusListener.adapter.students.indexOf(student);
        if (position == -1) return;
        statusListener.adapter.listener.onItemAction(2, position);
        // notifyItemMoved gets the holder's index read now, which can differ from the position
        // passed to the listener.
        statusListener.adapter.notifyItemMoved(statusListener.holder.getAdapterPosition(), statusListener.adapter.students.size() - 1);
        statusListener.holder.middleButton.setBackground( statusListener.adapter.context.getResources().getDrawable(R.drawable.magenta_button_click_selector));
        statusListener.holder.middleButton.setTextColor( statusListener.adapter.context.getResources().getColor(R.color.White));
    }

}
