/*
 * Binds a list of Student records to RecyclerView rows showing a photo, name with grade, details,
 * address lines, a priority number and status buttons, using one of three layouts and string sets
 * picked by the language index 0, 1 or 2. Each student's status number, together with the
 * read-only flag, chooses which of the left, right and middle buttons show and how they are
 * coloured. For some statuses, left and right taps send action 1 or 0 to the
 * StudentActionListener, announce a move and repaint the row. Middle taps go through
 * StatusClickListener, which reads the adapter's prompt strings. The adapter never reorders
 * students or sets a status itself, so its notifyItemMoved calls rely on the list matching them.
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

public class StudentLeavingAdapter extends RecyclerView.Adapter<StudentLeavingAdapter.StudentViewHolder> {
    /**
     * Used for colours, drawables, strings, font assets and RequestManager.getInstance.
     */
    Context context;
    /**
     * The caller's list, held by reference. getAdapterPosition and the middle button's id lookup
     * both index into it at tap time, so it has to stay in the order the adapter last announced.
     */
    ArrayList<Student> students;

    StudentActionListener listener;
    /**
     * Set by onCreateViewHolder to the holder it has just built and returns; its row view goes in
     * currentItemView.
     */
    StudentViewHolder lastHolder;
    View currentItemView;


    int selectedIndex=-1;
    boolean showDetails=false;
    /**
     * Takes 0, 1 or 2; it picks the row layout and font in onCreateViewHolder and every string in
     * onBindViewHolder.
     */
    int language=0;
    /**
     * When true, statuses 0, 1, 2 and 4 swap the left and right pair for the middle button.
     * Statuses 3 and 5 show only the middle button either way.
     */
    boolean readOnly=false;
    /**
     * Prompt text and labels read by StatusClickListener. They start empty, and each bind
     * overwrites all three with the strings of the current language.
     */
    String confirmMessage="";
    String noLabel="";
    String yesLabel="";

    /**
     * Keeps the given list and listener by reference; nothing is drawn until the RecyclerView
     * creates and binds rows.
     */
    public StudentLeavingAdapter(Context context, ArrayList<Student> students,StudentActionListener listener, boolean showDetails,  int language, boolean readOnly) {
        this.context = context;
        this.students = students;
        this.listener= listener;
        this.showDetails = showDetails;
        this.language = language;
        this.readOnly = readOnly;

    }

    /*Receives the action chosen for a student row and its position*/
    public interface StudentActionListener{

         /**
          * actionId is 0 from the right button, 1 from the left button and 2 from the yes of the
          * middle-button prompt. position is the row's index before the move that follows is
          * announced.
          */
         void onItemAction(int actionId, int position);

     }

    /**
     * Creates the typeface from assets on every call, so once per created holder, and sets it on
     * the three buttons and the five text views; used for language 0.
     */
    private void applyLightFont(StudentViewHolder holder){
        Typeface font = Typeface.createFromAsset(context.getAssets(),  "fonts/coconarabiclight.ttf");
        holder.leftButton.setTypeface(font);
        holder.rightButton.setTypeface(font);
        holder.middleButton.setTypeface(font);
        holder.nameText.setTypeface(font);
        holder.classText.setTypeface(font);
        holder.addressText.setTypeface(font);
        holder.detailsText.setTypeface(font);
        holder.numberText.setTypeface(font);
    }
    /**
     * Same as applyLightFont with the semibold asset; used for languages 1 and 2.
     */
    private void applySemiboldFont(StudentViewHolder holder){
        Typeface font = Typeface.createFromAsset(context.getAssets(),  "fonts/opensanssemibold.ttf");
        holder.leftButton.setTypeface(font);
        holder.rightButton.setTypeface(font);
        holder.middleButton.setTypeface(font);
        holder.nameText.setTypeface(font);
        holder.classText.setTypeface(font);
        holder.addressText.setTypeface(font);
        holder.detailsText.setTypeface(font);
        holder.numberText.setTypeface(font);
    }

    @Override
    public int getItemCount() {
        // Reads the live list, so a list swapped in by setStudents changes the count at its
        // refresh.
        return students.size();
    }

    @Override
    public void onBindViewHolder(final StudentViewHolder holder, final int position) {
        // A recycled holder keeps every background and colour that an earlier bind set, so the
        // visibilities the branches below change start again from the layout's. Each branch
        // changes only the views it names. In non-read-only mode: status 0 shows both buttons gray
        // with a gray marker, status 1 fills the right button, and status 2 fills the left.
        holder.leftButton.setVisibility(View.VISIBLE);
        holder.rightButton.setVisibility(View.VISIBLE);
        holder.controlsContainer.setVisibility(View.VISIBLE);
        holder.bottomDivider.setVisibility(View.GONE);
        switch (students.get(position).status) {
            case 0:
                if (!readOnly) {
                    holder.leftButton.setBackground(context.getResources().getDrawable(R.drawable.student_item_gray_background_click_selector));
                    holder.leftButton.setTextColor(context.getResources().getColor(R.color.Magenta));
                    holder.rightButton.setBackground(context.getResources().getDrawable(R.drawable.student_item_gray_background_click_selector));
                    holder.rightButton.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                    holder.middleButton.setVisibility(View.GONE);

                }else{

                    // Read-only status 0 hides both side buttons and the controls container, shows
                    // the bottom divider, and sets the middle button visible without recolouring
                    // it.
                    holder.rightButton.setVisibility(View.GONE);
                    holder.middleButton.setVisibility(View.VISIBLE);
                    holder.leftButton.setVisibility(View.GONE);
                    holder.bottomDivider.setVisibility(View.VISIBLE);
                    holder.controlsContainer.setVisibility(View.GONE);
                }

                holder.markerImage.setImageResource(R.drawable.gray_marker);
                break;

            case 1:
                if(!readOnly) {
                    holder.leftButton.setBackground(context.getResources().getDrawable(R.drawable.student_item_gray_background_click_selector));
                    holder.leftButton.setTextColor(context.getResources().getColor(R.color.Magenta));
                    holder.rightButton.setBackground(context.getResources().getDrawable(R.drawable.primary_color_button_selector));
                    holder.rightButton.setTextColor(context.getResources().getColor(R.color.White));
                    holder.middleButton.setVisibility(View.GONE);
                    }else{
                    // Read-only status 1 keeps the controls visible and shows only the middle
                    // button, gray with magenta text. Statuses 1 and 4 are the ones whose middle
                    // tap opens the prompt.
                    holder.leftButton.setVisibility(View.GONE);
                    holder.rightButton.setVisibility(View.GONE);
                    holder.middleButton.setVisibility(View.VISIBLE);
                    holder.controlsContainer.setVisibility(View.VISIBLE);
                    holder.middleButton.setBackground(context.getResources().getDrawable(R.drawable.student_item_gray_background_click_selector));
                    holder.middleButton.setTextColor(context.getResources().getColor(R.color.Magenta));

                }
                holder.markerImage.setImageResource(R.drawable.blue_marker);
                break;

            case 2:
                if(!readOnly) {
                    holder.leftButton.setBackground(context.getResources().getDrawable(R.drawable.magenta_button_click_selector));
                    holder.leftButton.setTextColor(context.getResources().getColor(R.color.White));
                    holder.rightButton.setBackground(context.getResources().getDrawable(R.drawable.student_item_gray_background_click_selector));
                    holder.rightButton.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                    holder.middleButton.setVisibility(View.GONE);
                }else{

                    // Read-only status 2 hides the same views as read-only status 0; only the red
                    // marker tells them apart.
                    holder.rightButton.setVisibility(View.GONE);
                    holder.middleButton.setVisibility(View.VISIBLE);
                    holder.leftButton.setVisibility(View.GONE);
                    holder.controlsContainer.setVisibility(View.GONE);
                    holder.bottomDivider.setVisibility(View.VISIBLE);
                }

                holder.markerImage.setImageResource(R.drawable.red_marker);
                    break;

            case 3:
                // Status 3 ignores readOnly and shows only the middle button, filled magenta with
                // white text, the same paint ConfirmYesListener applies after a yes.
                holder.leftButton.setVisibility(View.GONE);
                holder.rightButton.setVisibility(View.GONE);
                holder.middleButton.setVisibility(View.VISIBLE);
                holder.middleButton.setBackground(context.getResources().getDrawable(R.drawable.magenta_button_click_selector));
                holder.middleButton.setTextColor(context.getResources().getColor(R.color.White));
                holder.markerImage.setImageResource(R.drawable.blue_marker);
                break;

            case 4:
                // Status 4 is drawn exactly as status 1 in both modes, blue marker included.
                if(!readOnly) {
                    holder.leftButton.setBackground(context.getResources().getDrawable(R.drawable.student_item_gray_background_click_selector));
                    holder.leftButton.setTextColor(context.getResources().getColor(R.color.Magenta));
                    holder.rightButton.setBackground(context.getResources().getDrawable(R.drawable.primary_color_button_selector));
                    holder.rightButton.setTextColor(context.getResources().getColor(R.color.White));
                    holder.middleButton.setVisibility(View.GONE);
                    }else{
                    holder.leftButton.setVisibility(View.GONE);
                    holder.rightButton.setVisibility(View.GONE);
                    holder.middleButton.setVisibility(View.VISIBLE);
                    holder.controlsContainer.setVisibility(View.VISIBLE);
                    holder.middleButton.setBackground(context.getResources().getDrawable(R.drawable.student_item_gray_background_click_selector));
                    holder.middleButton.setTextColor(context.getResources().getColor(R.color.Magenta));

                }

                holder.markerImage.setImageResource(R.drawable.blue_marker);
                break;

            case 5:
                // Status 5 ends with only the middle button visible in both modes and a red
                // marker. Only the read-only branch recolours that button, filling it magenta.
                if(!readOnly) {
                    holder.leftButton.setBackground(context.getResources().getDrawable(R.drawable.student_item_gray_background_click_selector));
                    holder.leftButton.setTextColor(context.getResources().getColor(R.color.Magenta));
                    holder.rightButton.setBackground(context.getResources().getDrawable(R.drawable.primary_color_button_selector));
                    holder.rightButton.setTextColor(context.getResources().getColor(R.color.White));
                    holder.leftButton.setVisibility(View.GONE);
                    holder.rightButton.setVisibility(View.GONE);
                    holder.middleButton.setVisibility(View.VISIBLE);
                }else{
                    holder.leftButton.setVisibility(View.GONE);
                    holder.rightButton.setVisibility(View.GONE);
                    holder.middleButton.setVisibility(View.VISIBLE);
                    holder.middleButton.setBackground(context.getResources().getDrawable(R.drawable.magenta_button_click_selector));
                    holder.middleButton.setTextColor(context.getResources().getColor(R.color.White));
                }
                holder.markerImage.setImageResource(R.drawable.red_marker);
                break;
        }
        // Set after the switch for every status. StatusClickListener compares this id with each
        // student's id to find the row's student when tapped.
        holder.middleButton.setTag(students.get(position).id);

        StringBuilder classStringBuilder = new StringBuilder();

        // Builds the name line and refreshes the prompt strings. For grade 3, language 0 gives the
        // name, " - ", the class_ar string, a tab and 3. Languages 1 and 2 give the tab first,
        // then their class string and 3 with no space between.
        switch (language) {
            case 0:
                classStringBuilder.append(context.getString(R.string.class_ar)).append("\t").append(String.valueOf(students.get(position).grade));
                holder.nameText.setText(students.get(position).name + " - " + classStringBuilder);
                confirmMessage=context.getString(R.string.are_u_sure_ar);
                yesLabel = context.getString(R.string.yes_ar);
                noLabel = context.getString(R.string.no_ar);
                break;

            case 1:
                classStringBuilder.append("\t").append(context.getString(R.string.class_en)).append(String.valueOf(students.get(position).grade));
                holder.nameText.setText(students.get(position).name + " - " + classStringBuilder);
                confirmMessage = context.getString(R.string.are_u_sure);
                yesLabel = context.getString(R.string.yes);
                noLabel = context.getString(R.string.no);
                break;

            case 2:
                classStringBuilder.append("\t").append(context.getString(R.string.class_fr)).append(String.valueOf(students.get(position).grade));
                holder.nameText.setText(students.get(position).name + " - " + classStringBuilder);
                confirmMessage = context.getString(R.string.are_u_sure_fr);
                // Language 2 reuses the yes and no strings of language 1; only the message is its
                // own.
                yesLabel = context.getString(R.string.yes);
                noLabel = context.getString(R.string.no);
                break;
        }

        // details goes into addressText. It counts as missing when empty or the literal text
        // "null". A details that is itself null throws at the first equals call.
        if(!students.get(position).details.equals("") && !students.get(position).details.equals("null") && !students.get(position).details.equals(null))
        {
            holder.addressText.setText(students.get(position).details);
        }else{
            // A missing details value shows the not-available string for the language.
            switch (language){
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

        StringBuilder addressText = new StringBuilder();


        // Builds the address for detailsText from city, street and building, skipping each one
        // that is empty or "null". Language 0 writes value then label, 1 and 2 write label then
        // value, and city and street each end in a newline. Example, language 1 with city X, no
        // street and building 7: the city_en string, a space, X, a newline, the building_en
        // string, a space, 7.
        switch (language) {
            case 0:
                if (!students.get(position).city.equals("") && !students.get(position).city.equals(null) && !students.get(position).city.equals("null")) {
                    addressText.append(students.get(position).city).append(" ").append(context.getString(R.string.city_ar)).append("\n");
                }

                if (!students.get(position).street.equals("") && !students.get(position).street.equals(null) && !students.get(position).street.equals("null")) {
                    addressText.append(students.get(position).street).append(" ").append(context.getString(R.string.street_ar)).append("\n");
                }

                if (!students.get(position).building.equals("") && !students.get(position).building.equals(null) && !students.get(position).building.equals("null")) {
                    addressText.append(students.get(position).building).append(" ").append(context.getString(R.string.building_ar));
                }
                break;
            case 1:
                if (!students.get(position).city.equals("") && !students.get(position).city.equals(null) && !students.get(position).city.equals("null")) {
                    addressText.append(context.getString(R.string.city_en)).append(" ").append(students.get(position).city).append("\n");
                }

                if (!students.get(position).street.equals("") && !students.get(position).street.equals(null) && !students.get(position).street.equals("null")) {
                    addressText.append(context.getString(R.string.street_en)).append(" ").append(students.get(position).street).append("\n");
                }

                if (!students.get(position).building.equals("") && !students.get(position).building.equals(null) && !students.get(position).building.equals("null")) {
                    addressText.append(context.getString(R.string.building_en)).append(" ").append(students.get(position).building);
                }
                break;
            case 2:
                if (!students.get(position).city.equals("") && !students.get(position).city.equals(null) && !students.get(position).city.equals("null")) {
                    addressText.append(context.getString(R.string.city_fr)).append(" ").append(students.get(position).city).append("\n");
                }

                if (!students.get(position).street.equals("") && !students.get(position).street.equals(null) && !students.get(position).street.equals("null")) {
                    addressText.append(context.getString(R.string.street_fr)).append(" ").append(students.get(position).street).append("\n");
                }

                if (!students.get(position).building.equals("") && !students.get(position).building.equals(null) && !students.get(position).building.equals("null")) {
                    addressText.append(context.getString(R.string.building_fr)).append(" ").append(students.get(position).building);
                }

                break;
        }

        // If all three parts are missing the text is empty; with only a city it still ends in that
        // city's newline.
        holder.detailsText.setText(addressText);


        // Load errors are ignored. A recycled row drops its old photo, and a photo arriving after
        // the row was rebound to another student is not shown.
        try {
            holder.studentImage.setImageDrawable(null);
            // The tag holds the photo URL this bind asked for; onResponse shows a bitmap only when
            // its request URL equals it.
            holder.studentImage.setTag(students.get(position).photo);

            // Volley's ImageLoader may call onResponse first with isImmediate true and a null
            // bitmap when the image is not cached, then again once it arrives. The null check
            // skips the empty call.
            RequestManager.getInstance(context).getImageLoader().get(students.get(position).photo, new ImageLoader.ImageListener() {
                @Override
                public void onErrorResponse(VolleyError error) {


                }

                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {

                    if (response.getBitmap() != null && response.getRequestUrl().equals(holder.studentImage.getTag())) {
                        holder.studentImage.setImageBitmap(response.getBitmap());
                    }

                }
            });
        }catch (Exception ex){
            // a failed image load leaves the row without a picture
        }
        holder.rightButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               // The index comes from holder.getAdapterPosition() when the click happens, not from the position
               // captured at bind.
               int trueIndex=holder.getAdapterPosition();
                // Right taps act only on statuses 0 and 1, both sending action 0; other statuses
                // ignore the tap. Status 0 moves the row to the end and paints the status 1 look
                // with a blue marker. Status 1 moves it to index 0 in the gray status 0 look.
                // Example with 5 students: a status 0 row at index 2 reports 2 and is moved from 2
                // to 4.
                switch (students.get(trueIndex).status){
                    case 0:
                        listener.onItemAction(0, holder.getAdapterPosition());
                        // The listener is notified before notifyItemMoved runs, so it receives the
                        // row's index as it was before the move.
                        notifyItemMoved(holder.getAdapterPosition(), students.size() - 1);
                        // The row is repainted here by hand because notifyItemMoved moves the view
                        // without binding it again.
                        holder.rightButton.setBackground(context.getResources().getDrawable(R.drawable.primary_color_button_selector));
                        holder.rightButton.setTextColor(context.getResources().getColor(R.color.White));
                        holder.leftButton.setBackground(context.getResources().getDrawable(R.drawable.student_item_gray_background_click_selector));
                        holder.leftButton.setTextColor(context.getResources().getColor(R.color.Magenta));
                        holder.markerImage.setImageResource(R.drawable.blue_marker);
                        break;

                    case 1:
                        listener.onItemAction(0, holder.getAdapterPosition());
                        notifyItemMoved(holder.getAdapterPosition(), 0);
                        holder.rightButton.setBackground(context.getResources().getDrawable(R.drawable.student_item_gray_background_click_selector));
                        holder.rightButton.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                        holder.leftButton.setBackground(context.getResources().getDrawable(R.drawable.student_item_gray_background_click_selector));
                        holder.leftButton.setTextColor(context.getResources().getColor(R.color.Magenta));
                        holder.markerImage.setImageResource(R.drawable.gray_marker);
                        break;

                }

            }
        });
        holder.leftButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int trueIndex=holder.getAdapterPosition();
                // Left taps mirror the right with action 1, for statuses 0 and 2. Status 0 goes to
                // the end with the left button filled magenta and a red marker, the status 2 look.
                // Status 2 goes to index 0 in the gray status 0 look. Other statuses ignore the
                // tap.
                switch (students.get(trueIndex).status){
                    case 0:
                        listener.onItemAction(1, holder.getAdapterPosition());
                        // As with the right button, the listener hears the index before the move.
                        // With 5 rows, a status 0 row at 1 reports 1 and moves to 4.
                        notifyItemMoved(holder.getAdapterPosition(), students.size() - 1);
                        holder.rightButton.setBackground(context.getResources().getDrawable(R.drawable.student_item_gray_background_click_selector));
                        holder.rightButton.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                        holder.leftButton.setBackground(context.getResources().getDrawable(R.drawable.magenta_button_click_selector));
                        holder.leftButton.setTextColor(context.getResources().getColor(R.color.White));
                        holder.markerImage.setImageResource(R.drawable.red_marker);
                        break;

                    case 2:
                        listener.onItemAction(1, holder.getAdapterPosition());
                        notifyItemMoved(holder.getAdapterPosition(), 0);
                        holder.rightButton.setBackground(context.getResources().getDrawable(R.drawable.student_item_gray_background_click_selector));
                        holder.rightButton.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                        holder.leftButton.setBackground(context.getResources().getDrawable(R.drawable.student_item_gray_background_click_selector));
                        holder.leftButton.setTextColor(context.getResources().getColor(R.color.Magenta));
                        holder.markerImage.setImageResource(R.drawable.gray_marker);
                        break;

                }

            }
        });

        // A fresh StatusClickListener per bind, tied to this holder. It finds the student by the
        // tag set above, not by position.
        holder.middleButton.setOnClickListener(new StatusClickListener(this, holder));
        // numberText shows the student's priority, not the row index.
        holder.numberText.setText(String.valueOf(students.get(position).priority));

    }





    @Override
    public StudentViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Language picks the row layout and font: 0 uses its own layout with the light font, and 1
        // and 2 use their own layouts with the semibold font.
        switch (language){
            case 0:
                // attachToRoot is false because the RecyclerView adds the row view itself.
                currentItemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.student_leaving_school_recylerview_item, viewGroup, false);
                lastHolder = new StudentViewHolder(currentItemView);
                applyLightFont(lastHolder);
                break;
            case 1:
                currentItemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.student_leaving_school_recylerview_item_en, viewGroup, false);
                lastHolder = new StudentViewHolder(currentItemView);
                applySemiboldFont(lastHolder);
                break;
            case 2:
                currentItemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.student_leaving_school_recylerview_item_fr, viewGroup, false);
                lastHolder = new StudentViewHolder(currentItemView);
                applySemiboldFont(lastHolder);
        }


        return lastHolder;
    }

    /**
     * Finds each row view once by id so binds and click handlers reach them through fields. The
     * three buttons are TextViews coloured by background drawables.
     */
    public class StudentViewHolder extends RecyclerView.ViewHolder {


        public TextView leftButton,rightButton,middleButton, nameText,addressText,detailsText,numberText, classText;
        public ImageView studentImage,markerImage;
        public LinearLayout controlsContainer;
        public View bottomDivider;

        public StudentViewHolder(View itemView) {
            super(itemView);
            leftButton = (TextView)itemView.findViewById(R.id.recyclerviewItemLeftButton);
            rightButton = (TextView)itemView.findViewById(R.id.recyclerviewItemRightButton);
            middleButton = (TextView)itemView.findViewById(R.id.recyclerviewItemMiddleButton);
            studentImage = (ImageView) itemView.findViewById(R.id.recyclerviewItemStudentImageView);
            markerImage = (ImageView)itemView.findViewById(R.id.studentItemMarkerImageView);
            nameText = (TextView)itemView.findViewById(R.id.recyclerviewItemStudentNameTextView);
            classText = (TextView)itemView.findViewById(R.id.studentClass);
            addressText = (TextView)itemView.findViewById(R.id.recyclerviewItemStudentAddressTextView);
            detailsText = (TextView)itemView.findViewById(R.id.recyclerviewItemStudentAdditionalDetailsTextView);
            numberText = (TextView)itemView.findViewById(R.id.studentNumberTextView);
            controlsContainer = (LinearLayout)itemView.findViewById(R.id.ControlsContainer);
            bottomDivider=itemView.findViewById(R.id.studentItemBottomDivider);

        }
    }

    /**
     * notifyDataSetChanged rebinds every visible row so the new mode's buttons show.
     */
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
        this.notifyDataSetChanged();

    }

    /**
     * Replaces the list reference and the mode together, then refreshes everything, since item
     * count and positions may all change. students is not copied.
     */
    public void setStudents(ArrayList<Student> students, boolean readOnly) {
        this.students = students;
        this.readOnly = readOnly;
        this.notifyDataSetChanged();

    }
}
