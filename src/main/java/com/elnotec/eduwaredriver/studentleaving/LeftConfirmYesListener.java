/*
 * Runs when the yes choice of a left-button confirmation bar is tapped. It closes the bar and
 * reports the choice, then tells the RecyclerView that the row moved to the end of the list.
 * Finally it gives the row the look that onBindViewHolder uses for status 2: a filled magenta left
 * button, a gray right button and the red marker.
 */
package com.elnotec.eduwaredriver.studentleaving;

import android.support.design.widget.Snackbar;
import android.view.View;

import com.elnotec.eduwaredriver.R;

/**
 * Confirms the left mark. It reports action id 1 with holder.getAdapterPosition() to the adapter's listener, then
 * restyles the row.
 */
class LeftConfirmYesListener implements View.OnClickListener {

    final LeftButtonListener outerListener ;
    final Snackbar snackbar ;

    LeftConfirmYesListener(LeftButtonListener outerListener, Snackbar snackbar) {
        this.outerListener = outerListener ;
        this.snackbar = snackbar ;
    }

    @Override
    public void onClick(View v) {
        snackbar.dismiss();
        outerListener.adapter.listener.onAction(1,
                outerListener.holder.getAdapterPosition());

        // The move targets the last index. For example, with 5 students and the row at position 1,
        // notifyItemMoved(1, 4) is sent. The position is read again after onAction returns.
        outerListener.adapter.notifyItemMoved(outerListener.holder.getAdapterPosition(),
                outerListener.adapter.students.size() - 1);

        outerListener.holder.rightButton.setBackground(outerListener.adapter.context.getResources()
                .getDrawable(R.drawable.student_item_gray_background_click_selector));
        outerListener.holder.rightButton.setTextColor(outerListener.adapter.context.getResources()
                .getColor(R.color.colorPrimary));
        outerListener.holder.leftButton.setBackground(outerListener.adapter.context.getResources()
                .getDrawable(R.drawable.magenta_button_click_selector));
        outerListener.holder.leftButton.setTextColor(outerListener.adapter.context.getResources()
                .getColor(R.color.White));
        outerListener.holder.markerImage.setImageResource(R.drawable.red_marker);
    }
}
