/*
 * Shows a dialog listing students taken from its arguments and reports the one tapped.
 * onCreateView sets the title and close labels from a language mode stored in shared preferences.
 * It then filters the serialized student list by status and hands the filtered list to a
 * RecyclerListAdapter, with this fragment as click listener. A tap looks the student up by
 * position in that same filtered list, passes it to the listener given through setListener if one
 * is set, and dismisses the dialog. onStart widens the dialog to 90% of the screen width.
 */
package com.elnotec.eduwaredriver.ui.dialog;

import android.support.v4.app.DialogFragment;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elnotec.eduwaredriver.R;
import com.elnotec.eduwaredriver.data.model.Student;
import com.elnotec.eduwaredriver.ui.decoration.DividerItemDecoration;
import com.elnotec.eduwaredriver.studentleaving.RecyclerListAdapter;

import java.util.ArrayList;

public class WhoIsNextDialogFragment extends DialogFragment implements RecyclerListAdapter.ItemClickListener {

    private RecyclerListAdapter adapter;
    private TextView closeText, titleText;
    public View rootView;
    private RecyclerView recyclerView;

    // students shown in the dialog, filtered by status
    private ArrayList<Object> selectedStudents = new ArrayList<>();
    private boolean isDismissing = false;
    /**
     * May stay null, in which case a tap only dismisses. It must be set before the user taps a row
     * for the choice to be delivered.
     */
    private OnStudentSelectedListener listener;


    public interface OnStudentSelectedListener
    {
        void onStudentChosen(Student student);
    }

    /**
     * The bundle becomes this instance's arguments, which the view reads when built and which are
     * kept when the fragment is restored.
     */
    public static WhoIsNextDialogFragment newInstance(Bundle bundle)
    {
        WhoIsNextDialogFragment fragment = new WhoIsNextDialogFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {

        rootView = inflater.inflate(R.layout.fragment_who_is_next_dialog, container, false);

        titleText = rootView.findViewById(R.id.txtTitle);
        closeText = rootView.findViewById(R.id.txt_close);

        recyclerView = rootView.findViewById(R.id.mRecycler);
        recyclerView.setHasFixedSize(true);

        // set layoutManger
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // set the divider decoration of the list items
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity().getResources(),getActivity()));



        // When nothing was saved under this key the mode defaults to 0, which uses the same
        // strings as unknown modes.
        SharedPreferences prefs =
                getActivity().getSharedPreferences("EDUWARE_DRIVER_SHARED_PREFS",
                        Context.MODE_PRIVATE);
        int languageMode = prefs.getInt(
                "DRIVER_APP_LANGUAGE_PREFS", 0);

        switch (languageMode){
            case 0:
                closeText.setText(getActivity().getString(R.string.close_ar));
                titleText.setText(getActivity().getString(R.string.who_is_next_ar));
                break;
            case 1:
                closeText.setText(getActivity().getString(R.string.close));
                titleText.setText(getActivity().getString(R.string.who_is_next));
                break;
            case 2:
                closeText.setText(getActivity().getString(R.string.close_fr));
                titleText.setText(getActivity().getString(R.string.who_is_next_fr));
                break;
            default:
                closeText.setText(getActivity().getString(R.string.close_ar));
                titleText.setText(getActivity().getString(R.string.who_is_next_ar));
                break;

        }


        // Missing arguments or a missing students_array throw here and are only printed. No
        // adapter is then set, so the dialog opens with its labels and an empty list.
        try{


            boolean leavingSchool = false;
            Bundle arguments = getArguments();

            // Only the key's presence counts: a bundle holding "leaving_school" mapped to false
            // still selects the leaving filter.
            if (arguments.containsKey("leaving_school"))
                leavingSchool = true;

            // Unchecked cast. The caller must store a serializable ArrayList of Student under this
            // key; any other type throws a ClassCastException, which lands in the catch below.
            ArrayList<Student> students = (ArrayList<Student>) arguments.getSerializable("students_array");

            for (int i = 0 ;  i < students.size() ; i++)
            {
                // when leaving school, take students with status 1 or 4
                if (leavingSchool)
                {
                    if (students.get(i).status == 1 || students.get(i).status == 4)
                        selectedStudents.add(students.get(i));
                }
                else {
                    // otherwise take only students with status 0
                    if (students.get(i).status == 0)
                        selectedStudents.add(students.get(i));
                }
            }

            // initialize the adapter and pass the filtered list of students to it
            adapter = new RecyclerListAdapter(getActivity(),selectedStudents);
            // add the interface to our recyclerView listener section
            adapter.setItemClickListener(this);

            // bind the adapter to the recyclerView
            recyclerView.setAdapter(adapter);

        }
        catch (Exception ex)
        {
                ex.printStackTrace();
        }

        rootView.findViewById(R.id.txt_close).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                WhoIsNextDialogFragment.this.getDialog().dismiss();
            }
        });
        // Touches outside the window no longer cancel it, so the close label or a choice is what
        // dismisses it. This call does not change the back key.
        this.getDialog().setCanceledOnTouchOutside(false);
        return rootView;


    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();

        // Removes rootView from any parent that still holds it once the fragment's view is
        // destroyed; the field itself stays referenced.
        if (rootView != null) {
            ViewGroup parentViewGroup = (ViewGroup) rootView.getParent();
            if (parentViewGroup != null) {
                parentViewGroup.removeView(rootView);
            }
        }
    }

    @Override
    public void onDetach() {

        super.onDetach();
    }

    @Override
    public void onItemClick(RecyclerListAdapter.ItemViewHolder child, int childPosition) {

            // childPosition indexes selectedStudents, the list handed to the adapter, so the two
            // stay aligned while that list is unchanged. The cast holds because only Student
            // objects are added to it.
            Student chosenStudent = (Student) selectedStudents.get(childPosition);

        if (listener != null) {
            listener.onStudentChosen(chosenStudent);
        }

        this.getDialog().dismiss();
        }
    public void setListener(OnStudentSelectedListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        Dialog dialog = this.getDialog();
        if (dialog != null)
        {
            // On a 1080-pixel-wide screen the window becomes 972 pixels wide, with its height
            // wrapping the content. This runs after super.onStart, once the dialog is shown.
            int width = getResources().getDisplayMetrics().widthPixels;
            dialog.getWindow().setLayout((int)(width * 0.9), android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle bundle)
    {
        super.onViewCreated(view, bundle);
    }
}
