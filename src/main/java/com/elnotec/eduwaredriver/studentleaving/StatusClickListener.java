/*
 * Opens a confirm prompt when a row's middle button is tapped. The tapped student is found by the
 * id tag on the button, and only status 1 or 4 gets a prompt. The prompt is an indefinite Snackbar
 * whose layout receives an inflated custom view carrying the adapter's confirm message and its yes
 * and no labels. Yes is wired to a ConfirmYesListener holding this listener, the Snackbar and the
 * student; no is wired to a ConfirmNoListener that just dismisses. Through the kept adapter and
 * holder, the yes handler reaches the list, the action listener and the button it repaints.
 */
package com.elnotec.eduwaredriver.studentleaving;

import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnotec.eduwaredriver.R;

class StatusClickListener implements View.OnClickListener {
    final StudentLeavingAdapter.StudentViewHolder holder;
    final StudentLeavingAdapter adapter;

    StatusClickListener(StudentLeavingAdapter adapter, StudentLeavingAdapter.StudentViewHolder holder) {
        this.adapter=adapter;
        this.holder = holder;

    }


    @Override
    public void onClick(View v){
        // The student is matched by the id in the tag, so the index is current even if rows have
        // moved since the bind. A student no longer in the list (-1) ignores the click.
        String str= holder.middleButton.getTag().toString();
        int index =-1;
        for (int i=0;i<adapter.students.size();i++) {
            if (str.equals(adapter.students.get(i).id)){
                index=i;
                break;
            }
        }
                    // Status 3, which already shows the filled middle button, and every other
                    // status get no prompt.
                    if (index != -1 && (adapter.students.get(index).status==1 ||  adapter.students.get(index).status==4)){

                        try {
                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT
                            );
                            // v anchors the Snackbar to the tapped view's window, and
                            // LENGTH_INDEFINITE keeps it up until yes or no dismisses it.
                            final Snackbar snackbar = Snackbar.make(v, adapter.confirmMessage, Snackbar.LENGTH_INDEFINITE);
                            Snackbar.SnackbarLayout snackbarLayout = (Snackbar.SnackbarLayout) snackbar.getView();
                            // If the Snackbar view's params are not FrameLayout params, the cast
                            // throws and the catch below drops the prompt.
                            final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) snackbarLayout.getLayoutParams();
                            params.setMargins(0, 0, 0, 0);

                            snackbarLayout.setLayoutParams(params);
                            snackbarLayout.setPadding(0, 0, 0, 0);
                            snackbarLayout.setLayoutParams(params);

                            View snackbarView = LayoutInflater.from(adapter.context).inflate(R.layout.my_snackbar, null);

                            TextView snackbarText = (TextView) snackbarView.findViewById(R.id.message_text_view);
                            // These strings are adapter fields that each bind rewrites for the
                            // adapter's language.
                            snackbarText.setText(adapter.confirmMessage);
                            TextView snackbarFirstTextView = (TextView) snackbarView.findViewById(R.id.first_text_view);
                            snackbarFirstTextView.setText(adapter.yesLabel);
                            // The yes listener keeps the student, and finds its index again when yes
                            // is tapped, since rows may move while the prompt is open.
                            snackbarFirstTextView.setOnClickListener(new ConfirmYesListener(this, snackbar, adapter.students.get(index)));

                            TextView secondTextView = (TextView) snackbarView.findViewById(R.id.second_text_view);
                            secondTextView.setText(adapter.noLabel);
                            secondTextView.setOnClickListener(new ConfirmNoListener(this, snackbar));


                            // lp makes the custom view fill the Snackbar layout it is added to.
                            snackbarLayout.addView(snackbarView, lp);

                            snackbar.show();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

        }

    }
}
