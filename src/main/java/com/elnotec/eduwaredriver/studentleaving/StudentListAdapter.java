/*
 * Fills a RecyclerView with one row per student, choosing the row layout, text labels and font
 * from a language mode fixed at construction. onCreateViewHolder inflates the layout for that
 * mode, and StudentViewHolder caches the row's views. onBindViewHolder then writes into them: a
 * status marker, the name with grade, a details line with a localized fallback, an address block
 * built from city, street and building, the photo loaded through the Volley ImageLoader from
 * RequestManager, and the priority number. The student list is shared with the caller, and
 * setStudents swaps it and redraws the rows.
 */
package com.elnotec.eduwaredriver.studentleaving;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import com.elnotec.eduwaredriver.R;
import com.elnotec.eduwaredriver.data.model.Student;
import com.elnotec.eduwaredriver.network.RequestManager;

import java.util.ArrayList;

public class StudentListAdapter extends RecyclerView.Adapter<StudentListAdapter.StudentViewHolder> {
    /**
     * Held by reference as passed in, with no copy. getItemCount and every bind read it directly,
     * so it must not be null, and edits made by the caller appear only after a notify call such as
     * the one in setStudents.
     */
    ArrayList<Student> students;
    /**
     * Both viewHolder and currentView keep only the most recently created row. onCreateViewHolder
     * overwrites them each time before returning, and binding never reads them.
     */
    StudentViewHolder viewHolder;
    Context context;
    View currentView;

    /**
     * Looks each view up once per inflated row so that later binds reuse the references. Both item
     * layouts need every one of these ids; a missing id leaves its field null.
     */
    public class StudentViewHolder extends RecyclerView.ViewHolder {
        public ImageView studentImage, markerImage;
        public TextView nameText, classText, addressText, detailsText,numberText;
        public LinearLayout controlsContainer;
        public View bottomDivider;

        public StudentViewHolder(View itemView) {
            super(itemView);
            this.studentImage = itemView.findViewById(R.id.recyclerviewItemStudentImageView);
            this.markerImage = itemView.findViewById(R.id.studentItemMarkerImageView);
            this.nameText = itemView.findViewById(R.id.recyclerviewItemStudentNameTextView);
            this.classText = itemView.findViewById(R.id.studentClass);
            this.addressText = itemView.findViewById(R.id.recyclerviewItemStudentAddressTextView);
            this.detailsText = itemView.findViewById(R.id.recyclerviewItemStudentAdditionalDetailsTextView);
            this.numberText = itemView.findViewById(R.id.studentNumberTextView);
            this.controlsContainer = itemView.findViewById(R.id.ControlsContainer);
            this.bottomDivider = itemView.findViewById(R.id.studentItemBottomDivider);
        }
    }

    /**
     * Selects the strings: 0 uses the resources suffixed _ar plus the asset font, 1 those suffixed
     * _en, and 2 those suffixed _fr. Any other value matches no case in onBindViewHolder, so the
     * name and fallback texts are not written and the address block stays empty.
     * onCreateViewHolder falls back to the mode 0 layout for such values.
     */
    int languageMode = 0;

    public StudentListAdapter(Context context, ArrayList<Student> students,int languageMode) {
        this.context = context;
        this.students = students;
        this.languageMode = languageMode;
    }

    @Override
    public int getItemCount() {
        return students.size();
    }
    /**
     * Reads the font file from assets again on every call, which happens on each mode 0 bind, then
     * applies it to the five text views.
     */
    private void applyTypeface(final StudentListAdapter.StudentViewHolder holder){
        Typeface myTypeFace = Typeface.createFromAsset(context.getAssets(),"fonts/coconarabiclight.ttf");
        holder.nameText.setTypeface(myTypeFace);
        holder.classText.setTypeface(myTypeFace);
        holder.addressText.setTypeface(myTypeFace);
        holder.detailsText.setTypeface(myTypeFace);
        holder.numberText.setTypeface(myTypeFace);

    }
    @Override
    public void onBindViewHolder(final StudentViewHolder holder, final int position) {

        // bind the text views

        switch (students.get(position).status){
            // Status 0, 1 and 2 pick gray, blue and red markers. Any other status sets nothing, so
            // a recycled row keeps the marker of the student it showed before.
            case 0:
                holder.markerImage.setImageResource(R.drawable.gray_marker);
                break;
            case 1:
                holder.markerImage.setImageResource(R.drawable.blue_marker);
                break;
            case 2:
                holder.markerImage.setImageResource(R.drawable.red_marker);
        }

        StringBuilder stringBuilder = new StringBuilder();


        switch (languageMode){

            // Mode 0 shows name + " - " + class label + tab + grade. Modes 1 and 2 put the tab
            // before the label and nothing between the label and grade, giving name + " - \t"
            // + label + grade.
            case 0:
                stringBuilder.append(context.getString(R.string.class_ar)).append("\t").append(String.valueOf(students.get(position).grade));
                holder.nameText.setText(
                        new StringBuilder().append(students.get(position).name).append(" - ").append(String.valueOf(stringBuilder)).toString());
                break;

            case 1:
                stringBuilder.append("\t").append(context.getString(R.string.class_en)).append(String.valueOf(students.get(position).grade));
                holder.nameText.setText(
                        new StringBuilder().append(students.get(position).name).append(" - ").append(String.valueOf(stringBuilder)).toString());
                break;

            case 2:
                stringBuilder.append("\t").append(context.getString(R.string.class_fr)).append(String.valueOf(students.get(position).grade));
                holder.nameText.setText(
                        new StringBuilder().append(students.get(position).name).append(" - ").append(String.valueOf(stringBuilder)).toString());
                break;
        }

        // Collects up to three lines (city, street, building) for detailsText; the details field
        // itself goes to addressText instead.
        StringBuilder detailsStringBuilder = new StringBuilder();
        try
        {
            // Shows the details only when they are neither empty nor the literal text "null". The
            // equals(null) test is false for any non-null string, so a real null is handled
            // another way: the first equals throws a NullPointerException, and the catch below
            // writes the fallback.
            if (!students.get(position).details.equals("") && !students.get(position).details.equals("null") && !students.get(position).details.equals(null))
            holder.addressText.setText(students.get(position).details);
            else {
                // Fallback text in the current language for details that are empty or the text
                // "null".
                switch (languageMode){

                    case 0:
                        holder.addressText.setText(context.getResources().getString(R.string.not_available_ar));

                        break;

                    case 1:

                        holder.addressText.setText(context.getResources().getString(R.string.not_available));

                        break;

                    case 2:
                        holder.addressText.setText(context.getResources().getString(R.string.not_available_fr));

                        break;
                }

            }
        }
        catch (Exception ex)
        {
            // Same fallback as above, reached when details is null or reading it throws.
            switch (languageMode){
                case 0:
                    holder.addressText.setText(context.getResources().getString(R.string.not_available_ar));
                    break;

                case 1:
                    holder.addressText.setText(context.getResources().getString(R.string.not_available));

                    break;

                case 2:
                    holder.addressText.setText(context.getResources().getString(R.string.not_available_fr));

                    break;
            }

        }
        // Each field gets its own try, so a null field throws, is skipped, and the others are
        // still written. Mode 0 writes value then label; modes 1 and 2 write label then value.
        // City and street end with a newline, building does not. For example, in mode 1 with city
        // "X", an empty street and building "5", the text is city_en + " X\n" + building_en + "
        // 5". With no building, the text ends in a trailing newline.
        switch (languageMode){

            case 0:
                try
                {
                    if (!students.get(position).city.equals("") && !students.get(position).city.equals(null) && !students.get(position).city.equals("null"))
                        detailsStringBuilder.append(students.get(position).city).append(" ").append(context.getString(R.string.city_ar)).append("\n");
                }
                catch (Exception ex) {}



                try
                {
                    if (!students.get(position).street.equals("") && !students.get(position).street.equals(null) && !students.get(position).street.equals("null"))
                        detailsStringBuilder.append(students.get(position).street).append(" ").append(context.getString(R.string.street_ar)).append("\n");
                }
                catch (Exception ex)
                {
                }
                try
                {
                    if (!students.get(position).building.equals("") && !students.get(position).building.equals(null) && !students.get(position).building.equals("null"))
                        detailsStringBuilder.append(students.get(position).building).append(" ").append(context.getString(R.string.building_ar));
                }
                catch (Exception ex) {}
                break;

            // Same checks as mode 0, but the _en label comes before the value.
            case 1:
                try
                {
                    if (!students.get(position).city.equals("") && !students.get(position).city.equals(null) && !students.get(position).city.equals("null"))
                        detailsStringBuilder.append(context.getString(R.string.city_en)).append(" ").append(students.get(position).city).append("\n");
                }
                catch (Exception ex) {}



                try
                {
                    if (!students.get(position).street.equals("") && !students.get(position).street.equals(null) && !students.get(position).street.equals("null"))
                        detailsStringBuilder.append(context.getString(R.string.street_en)).append(" ").append(students.get(position).street).append("\n");
                }
                catch (Exception ex)
                {
                }
                try
                {
                    if (!students.get(position).building.equals("") && !students.get(position).building.equals(null) && !students.get(position).building.equals("null"))
                        detailsStringBuilder.append(context.getString(R.string.building_en)).append(" ").append(students.get(position).building);
                }
                catch (Exception ex) {}

                break;
            // Identical to mode 1 apart from the _fr labels.
            case 2:
                try
                {
                    if (!students.get(position).city.equals("") && !students.get(position).city.equals(null) && !students.get(position).city.equals("null"))
                        detailsStringBuilder.append(context.getString(R.string.city_fr)).append(" ").append(students.get(position).city).append("\n");
                }
                catch (Exception ex) {}



                try
                {
                    if (!students.get(position).street.equals("") && !students.get(position).street.equals(null) && !students.get(position).street.equals("null"))
                        detailsStringBuilder.append(context.getString(R.string.street_fr)).append(" ").append(students.get(position).street).append("\n");
                }
                catch (Exception ex)
                {
                }
                try
                {
                    if (!students.get(position).building.equals("") && !students.get(position).building.equals(null) && !students.get(position).building.equals("null"))
                        detailsStringBuilder.append(context.getString(R.string.building_fr)).append(" ").append(students.get(position).building);
                }
                catch (Exception ex) {}

                break;

        }
        // Written even when the builder is empty, which clears the address block a recycled row
        // showed for its previous student.
        holder.detailsText.setText(String.valueOf(detailsStringBuilder));

        // bind the image
        try {
            // Exceptions while starting the image load are swallowed, so the number and font below
            // are still applied. Errors reported to the callback are ignored as well. A recycled
            // row drops its old photo, and a photo arriving after the row was rebound is not shown.
            holder.studentImage.setImageDrawable(null);
            // The tag holds the URL this bind asked for, and onResponse compares it with the URL
            // of each result.
            holder.studentImage.setTag(students.get(position).photo);
            RequestManager.getInstance(context).getImageLoader()
                    .get(students.get(position).photo, new ImageLoader.ImageListener() {
                        @Override
                        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                            // Volley's ImageLoader calls onResponse at once with a null bitmap
                            // when the photo is not cached, then again when it arrives. The null
                            // check skips that first call and waits for the loaded one.
                            if (response.getBitmap() != null && response.getRequestUrl().equals(holder.studentImage.getTag())) {
                                holder.studentImage.setImageBitmap(response.getBitmap());
                            }
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }
                    });


        } catch (Exception exception) {
        }

        // Set on every bind in every language mode, so a recycled row does not keep an old number.
        holder.numberText.setText(String.valueOf(students.get(position).priority));

        // apply the custom font
        if (languageMode == 0)
            applyTypeface(holder);

    }

    /**
     * The view type argument is ignored because all rows share one layout. Modes 1 and 2 share the
     * _en layout, and mode 0 or any unknown mode uses the default one.
     */
    @Override
    public StudentViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // create a new view
        switch (languageMode){
            case 0:
                currentView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.student_list_recylerview_item, viewGroup, false);
                viewHolder = new StudentViewHolder(currentView);
                break;

            case 1:
                currentView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.student_list_recylerview_item_en, viewGroup, false);
                viewHolder = new StudentViewHolder(currentView);
                break;

            case 2:
                currentView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.student_list_recylerview_item_en, viewGroup, false);
                viewHolder = new StudentViewHolder(currentView);
                break;

            default:
                currentView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.student_list_recylerview_item, viewGroup, false);
                viewHolder = new StudentViewHolder(currentView);
                break;
        }

        return viewHolder;
    }

    /**
     * Replaces the reference without copying, then notifyDataSetChanged rebinds the visible rows.
     * As with any adapter notification, this belongs on the main thread.
     */
    public void setStudents(ArrayList<Student> students)
    {
        this.students = students;

        this.notifyDataSetChanged();
    }
}
