/*
 * Shows a yes/no confirmation bar when a row's right button is tapped, using the same bar as the
 * left-button flow but wired to the right-side listeners. An indefinite Snackbar is stripped of
 * margins and padding and filled with the inflated my_snackbar view. That view shows the adapter's
 * confirmMessage, yesText and noText as set by the most recent bind. Each choice listener gets
 * this listener and the shared Snackbar, which gives it the adapter, the row holder and a way to
 * dismiss the bar.
 */
package com.elnotec.eduwaredriver.studentleaving;

import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnotec.eduwaredriver.R;

/**
 * Asks for confirmation before the right-button mark. Nothing happens unless the student at
 * holder.getAdapterPosition() in the adapter list has status 0.
 */
class RightButtonListener implements View.OnClickListener {

    /**
     * Supplies the students list, the confirmation texts and the context for inflating, all read
     * when the click happens.
     */
    final StudentAdapter adapter ;
    /**
     * The row holder; its adapter position at click time selects the student and the yes listener
     * restyles it.
     */
    final StudentAdapter.StudentViewHolder holder ;

    RightButtonListener(StudentAdapter adapter, StudentAdapter.StudentViewHolder holder) {
        this.adapter = adapter ;
        this.holder = holder ;
    }

    @Override
    public void onClick(View view) {
        // only students with no choice made yet can be marked
        if (adapter.students.get(holder.getAdapterPosition()).status == 0) {
            try {
                android.widget.LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                // With LENGTH_INDEFINITE the bar stays until one of the two choice listeners
                // dismisses it.
                Snackbar mySnackbar = Snackbar.make(view,adapter.confirmMessage,Snackbar.LENGTH_INDEFINITE);
                FrameLayout lay = (Snackbar.SnackbarLayout)mySnackbar.getView();
                FrameLayout.LayoutParams params2 = (FrameLayout.LayoutParams)lay.getLayoutParams();
                params2.setMargins(0, 0, 0, 0);
                lay.setLayoutParams(params2);
                lay.setPadding(0, 0, 0, 0);
                lay.setLayoutParams(params2);
                View view1 = LayoutInflater.from(adapter.context).inflate(R.layout.my_snackbar, null);
                ((TextView)view1.findViewById(R.id.message_text_view)).setText(adapter.confirmMessage);
                TextView tv_first = (TextView)view1.findViewById(R.id.first_text_view);
                tv_first.setText(adapter.yesText);

                tv_first.setOnClickListener(new RightConfirmYesListener(this, mySnackbar));

                TextView tv_second = (TextView) view1.findViewById(R.id.second_text_view);
                tv_second.setText(adapter.noText);
                tv_second.setOnClickListener(new RightConfirmNoListener(this, mySnackbar));
                // The custom view is added with the MATCH_PARENT params created first, so it
                // covers the whole Snackbar layout.
                lay.addView(view1, params);
                mySnackbar.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
