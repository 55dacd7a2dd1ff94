/*
 * Runs when the yes choice of a right-button confirmation bar is tapped. It closes the bar and
 * reports the choice, then signals that the row moved to the last position. It then applies the
 * status 1 styling from onBindViewHolder: a filled primary-color right button with white text, a
 * gray left button with magenta text and the blue marker.
 */
package com.elnotec.eduwaredriver.studentleaving;

import android.support.design.widget.Snackbar;
import android.view.View;

import com.elnotec.eduwaredriver.R;

/**
 * Confirms the right mark. It reports action id 0 with holder.getAdapterPosition() to the adapter's listener, then
 * restyles the row.
 */
class RightConfirmYesListener implements View.OnClickListener {

    final RightButtonListener outerListener ;
    final Snackbar snackbar ;

    RightConfirmYesListener(RightButtonListener outerListener, Snackbar snackbar) {
        this.outerListener = outerListener ;
        this.snackbar = snackbar ;
    }

    @Override
    public void onClick(View v) {
        snackbar.dismiss();
        outerListener.adapter.listener.onAction(0,
                outerListener.holder.getAdapterPosition());

        // The target is students.size() - 1. For example, 3 students with the row at position 0
        // gives notifyItemMoved(0, 2). The source position is read after onAction has run.
        outerListener.adapter.notifyItemMoved(outerListener.holder.getAdapterPosition(),
                outerListener.adapter.students.size() - 1);

        outerListener.holder.rightButton.setBackground(outerListener.adapter.context.getResources()
                .getDrawable(R.drawable.primary_color_button_selector));
        outerListener.holder.rightButton.setTextColor(outerListener.adapter.context.getResources()
                .getColor(R.color.White));
        outerListener.holder.leftButton.setBackground(outerListener.adapter.context.getResources()
                .getDrawable(R.drawable.student_item_gray_background_click_selector));
        outerListener.holder.leftButton.setTextColor(outerListener.adapter.context.getResources()
                .getColor(R.color.Magenta));
        outerListener.holder.markerImage.setImageResource(R.drawable.blue_marker);
    }
}
