/*
 * Binds a list of Student records to RecyclerView rows. Each row shows a name with grade, a
 * details or not-available line, address parts, a photo, a priority number and two mark buttons
 * whose colors and marker image follow the student's status. The language field, fixed in the
 * constructor, picks the row layout in onCreateViewHolder and the labels, text order and font in
 * onBindViewHolder. Each bind also stores the confirmation texts in adapter fields and attaches
 * fresh Left/RightButtonListener objects, which read those texts and the students list at click
 * time and report a confirmed mark through ActionListener.onAction.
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

public class StudentAdapter extends RecyclerView.Adapter<StudentAdapter.StudentViewHolder> {

    /**
     * Set to the newest holder each time onCreateViewHolder builds one; binding does not change
     * it.
     */
    StudentAdapter.StudentViewHolder lastHolder ;
    int selectedPosition=-1;

    /**
     * Looks up the row's views once per inflated layout, so all three language layouts must use
     * the same view ids; an id missing from a layout leaves its field null.
     */
    public class StudentViewHolder extends RecyclerView.ViewHolder {

        public TextView leftButton, rightButton, nameText, classText, addressText, detailsText, numberText;
        public ImageView studentImage, markerImage;
        public LinearLayout controlsContainer ;
        public View bottomDivider ;

        public StudentViewHolder(View itemView) {
            super(itemView);
            leftButton = (TextView) itemView.findViewById(R.id.recyclerviewItemLeftButton) ;
            rightButton = (TextView) itemView.findViewById(R.id.recyclerviewItemRightButton) ;
            studentImage = (ImageView) itemView.findViewById(R.id.recyclerviewItemStudentImageView) ;
            markerImage = (ImageView) itemView.findViewById(R.id.studentItemMarkerImageView) ;
            nameText = (TextView) itemView.findViewById(R.id.recyclerviewItemStudentNameTextView) ;
            classText =   (TextView) itemView.findViewById(R.id.studentClass) ;
            addressText = (TextView) itemView.findViewById(R.id.recyclerviewItemStudentAddressTextView) ;
            detailsText = (TextView) itemView.findViewById(R.id.recyclerviewItemStudentAdditionalDetailsTextView) ;
            numberText = (TextView) itemView.findViewById(R.id.studentNumberTextView) ;
            controlsContainer = (LinearLayout)itemView.findViewById(R.id.ControlsContainer);
            bottomDivider = itemView.findViewById(R.id.studentItemBottomDivider);

        }
    }

    int language = 0 ; // 0 Arabic, 1 English , 2 French
    /**
     * Held by reference, not copied, so the caller's changes to this list show in the rows after
     * the next notify call; the button listeners index it with the holder's adapter position.
     */
    ArrayList<Student> students;
    Context context;
    /**
     * Set once in the constructor; the two confirm-yes listeners reach it through this field.
     */
    ActionListener listener;

    /**
     * When true, each bind hides the button container and shows the bottom divider instead.
     */
    boolean controlsHidden = false ;

    /**
     * hideControls and language are stored as given. A language other than 0, 1 or 2 gets the
     * Arabic layout, but onBindViewHolder sets no name text, labels or font for it.
     */
    public StudentAdapter(Context context, ArrayList<Student> students,
                          ActionListener listener, boolean hideControls, int language) {
        this.context = context;
        this.students = students;
        this.listener = listener;
        this.controlsHidden = hideControls ;
        this.language = language ;
    }

    /**
     * Loads the fonts/coconarabiclight.ttf asset anew on every call and applies it to the two
     * buttons and five text views; only language 0 uses it.
     */
    private void applyLightFont(StudentViewHolder viewHolder) {

        Typeface typeface = Typeface.createFromAsset(context.getAssets() , "fonts/coconarabiclight.ttf");
        viewHolder.leftButton.setTypeface(typeface);
        viewHolder.rightButton.setTypeface(typeface);
        viewHolder.nameText.setTypeface(typeface);
        viewHolder.classText.setTypeface(typeface);
        viewHolder.addressText.setTypeface(typeface);
        viewHolder.detailsText.setTypeface(typeface);
        viewHolder.numberText.setTypeface(typeface);
    }

    /**
     * Works like applyLightFont but with the semibold asset. Only language 1 uses it; language 2
     * keeps the layout's own typeface.
     */
    private void applySemiboldFont(StudentViewHolder viewHolder) {

        Typeface typeface = Typeface.createFromAsset(context.getAssets() , "fonts/opensanssemibold.ttf");
        viewHolder.leftButton.setTypeface(typeface);
        viewHolder.rightButton.setTypeface(typeface);
        viewHolder.nameText.setTypeface(typeface);
        viewHolder.classText.setTypeface(typeface);
        viewHolder.addressText.setTypeface(typeface);
        viewHolder.detailsText.setTypeface(typeface);
        viewHolder.numberText.setTypeface(typeface);
    }

    /**
     * Overwritten by each onBindViewHolder call with the current language's texts and read by the
     * button listeners when they build the bar. They stay empty until the first bind, and an
     * unknown language leaves them unchanged.
     */
    String confirmMessage = "" ;
    String noText = "" ;
    String yesText = "" ;

    /**
     * The row count follows the current list, so setStudents changes it.
     */
    @Override
    public int getItemCount() {
        return students.size() ;
    }

    @Override
    public void onBindViewHolder(final StudentViewHolder viewHolder, final int position) {

        // Status 0 leaves both buttons gray with the gray marker, 1 fills the right button and
        // shows the blue marker, and 2 fills the left button and shows the red marker. Any other
        // value keeps whatever styling the recycled row already had.
        switch (students.get(position).status) {
            case 0 :
                viewHolder.leftButton.setBackground(context.getResources().getDrawable(R.drawable.student_item_gray_background_click_selector));
                viewHolder.leftButton.setTextColor(context.getResources().getColor(R.color.Magenta));
                viewHolder.rightButton.setBackground(context.getResources().getDrawable(R.drawable.student_item_gray_background_click_selector));
                viewHolder.rightButton.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                viewHolder.markerImage.setImageResource(R.drawable.gray_marker);
                break ;
            case 1 :
                viewHolder.leftButton.setBackground(context.getResources().getDrawable(R.drawable.student_item_gray_background_click_selector));
                viewHolder.leftButton.setTextColor(context.getResources().getColor(R.color.Magenta));
                viewHolder.rightButton.setBackground(context.getResources().getDrawable(R.drawable.primary_color_button_selector));
                viewHolder.rightButton.setTextColor(context.getResources().getColor(R.color.White));
                viewHolder.markerImage.setImageResource(R.drawable.blue_marker);
                break ;
            case 2 :
                viewHolder.leftButton.setBackground(context.getResources().getDrawable(R.drawable.magenta_button_click_selector));
                viewHolder.leftButton.setTextColor(context.getResources().getColor(R.color.White));
                viewHolder.rightButton.setBackground(context.getResources().getDrawable(R.drawable.student_item_gray_background_click_selector));
                viewHolder.rightButton.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                viewHolder.markerImage.setImageResource(R.drawable.red_marker);
                break ;
        }


        // The class label and grade are joined to the name. For Arabic the order is label, tab,
        // grade; for English and French it is tab, label, grade. For example, grade 3 in English
        // gives name + " - " + tab + the class_en text + "3".
        StringBuilder classStringBuilder = new StringBuilder();
        switch (language) {
            case 0 : //Arabic
                classStringBuilder.append(context.getString(R.string.class_ar)) ;
                classStringBuilder.append("\t") ;
                classStringBuilder.append(String.valueOf(students.get(position).grade));
                viewHolder.nameText.setText(students.get(position).name + " - " + classStringBuilder);
                confirmMessage = context.getString(R.string.are_u_sure_ar) ;
                yesText = context.getString(R.string.yes_ar) ;
                noText = context.getString(R.string.no_ar) ;
                break ;
            case 1 : //English
                classStringBuilder.append("\t") ;
                classStringBuilder.append(context.getString(R.string.class_en)) ;
                classStringBuilder.append(String.valueOf(students.get(position).grade));
                viewHolder.nameText.setText(students.get(position).name + " - " + classStringBuilder);
                confirmMessage = context.getString(R.string.are_u_sure) ;
                yesText = context.getString(R.string.yes) ;
                noText = context.getString(R.string.no) ;
                break ;
            case 2 : //French
                classStringBuilder.append("\t") ;
                classStringBuilder.append(context.getString(R.string.class_fr)) ;
                classStringBuilder.append(String.valueOf(students.get(position).grade));
                viewHolder.nameText.setText(students.get(position).name + " - " + classStringBuilder);
                // French uses its own confirm message but reuses the English yes and no strings.
                confirmMessage = context.getString(R.string.are_u_sure_fr) ;
                yesText = context.getString(R.string.yes) ;
                noText = context.getString(R.string.no) ;
                break ;
        }

        // A details value that is empty or the literal text "null" puts the language's
        // not-available string into addressText; any other value is shown there as is.
        if(students.get(position).details.equals("")||
                students.get(position).details.equals("null")||
                students.get(position).details.equals(null)) {
            switch (language) {
                case 0 : //Arabic
                    viewHolder.addressText.setText(context.getResources().getString(R.string.not_available_ar)) ;
                    break ;
                case 1 : //English
                    viewHolder.addressText.setText(context.getResources().getString(R.string.not_available)) ;
                    break ;
                case 2 : //French
                    viewHolder.addressText.setText(context.getResources().getString(R.string.not_available_fr)) ;
                    break ;
            }

        }
        else
        {
            viewHolder.addressText.setText(students.get(position).details);
        }


        // Builds up to three lines from city, street and building and skips any part that is empty
        // or the text "null". Only city and street end with a newline, so a row with city alone
        // ends in a trailing newline and a row with only building has no newline.
        StringBuilder detailsStringBuilder = new StringBuilder();
        switch (language) {
            case 0 : //Arabic
                if(!students.get(position).city.equals("")&&
                        !students.get(position).city.equals(null)&&
                        !students.get(position).city.equals("null"))
                {
                    // Arabic puts the value before its label (value, space, city_ar text); English
                    // and French put the label first.
                    detailsStringBuilder.append(students.get(position).city);
                    detailsStringBuilder.append(" ");
                    detailsStringBuilder.append(context.getString(R.string.city_ar));
                    detailsStringBuilder.append("\n");
                }

                if(!students.get(position).street.equals("")&&
                        !students.get(position).street.equals(null)&&
                        !students.get(position).street.equals("null"))
                {
                    detailsStringBuilder.append(students.get(position).street);
                    detailsStringBuilder.append(" ");
                    detailsStringBuilder.append(context.getString(R.string.street_ar));
                    detailsStringBuilder.append("\n");
                }

                if(!students.get(position).building.equals("")&&
                        !students.get(position).building.equals(null)&&
                        !students.get(position).building.equals("null"))
                {
                    detailsStringBuilder.append(students.get(position).building);
                    detailsStringBuilder.append(" ");
                    detailsStringBuilder.append(context.getString(R.string.building_ar));
                   }

                break ;
            case 1 : //English
                if(!students.get(position).city.equals("")&&
                        !students.get(position).city.equals(null)&&
                        !students.get(position).city.equals("null"))
                {
                    detailsStringBuilder.append(context.getString(R.string.city_en));
                    detailsStringBuilder.append(" ");
                    detailsStringBuilder.append(students.get(position).city);
                    detailsStringBuilder.append("\n");
                }

                if(!students.get(position).street.equals("")&&
                        !students.get(position).street.equals(null)&&
                        !students.get(position).street.equals("null"))
                {
                    detailsStringBuilder.append(context.getString(R.string.street_en));
                    detailsStringBuilder.append(" ");
                    detailsStringBuilder.append(students.get(position).street);
                    detailsStringBuilder.append("\n");
                }

                if(!students.get(position).building.equals("")&&
                        !students.get(position).building.equals(null)&&
                        !students.get(position).building.equals("null"))
                {
                    detailsStringBuilder.append(context.getString(R.string.building_en));
                    detailsStringBuilder.append(" ");
                    detailsStringBuilder.append(students.get(position).building);
                }

                break ;
            case 2 : //French
                if(!students.get(position).city.equals("")&&
                        !students.get(position).city.equals(null)&&
                        !students.get(position).city.equals("null"))
                {
                    detailsStringBuilder.append(context.getString(R.string.city_fr));
                    detailsStringBuilder.append(" ");
                    detailsStringBuilder.append(students.get(position).city);
                    detailsStringBuilder.append("\n");
                }

                if(!students.get(position).street.equals("")&&
                        !students.get(position).street.equals(null)&&
                        !students.get(position).street.equals("null"))
                {
                    detailsStringBuilder.append(context.getString(R.string.street_fr));
                    detailsStringBuilder.append(" ");
                    detailsStringBuilder.append(students.get(position).street);
                    detailsStringBuilder.append("\n");
                }

                if(!students.get(position).building.equals("")&&
                        !students.get(position).building.equals(null)&&
                        !students.get(position).building.equals("null"))
                {
                    detailsStringBuilder.append(context.getString(R.string.building_fr));
                    detailsStringBuilder.append(" ");
                    detailsStringBuilder.append(students.get(position).building);
                }
                break ;
        }

        // An empty builder sets an empty string, which clears any text a recycled row still shows.
        viewHolder.detailsText.setText(String.valueOf(detailsStringBuilder));

        // Any exception while obtaining or calling the loader is swallowed, and the row gets no
        // new image. The image view is set only when response.getBitmap() is non-null and the row
        // still shows the student it was asked for; a recycled row drops its old photo first.
        try {
            viewHolder.studentImage.setImageDrawable(null);
            // The photo URL stored as the tag is what onResponse compares with getRequestUrl();
            // the ImageLoader comes from RequestManager for this context.
            viewHolder.studentImage.setTag(students.get(position).photo);
            ImageLoader imageLoader = RequestManager.getInstance(context).getImageLoader();
            imageLoader.get(students.get(position).photo, new ImageLoader.ImageListener() {
                // Load errors are ignored, so the image view stays empty.
                @Override
                public void onErrorResponse(VolleyError error) {

                }
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    // Volley may call onResponse at once with isImmediate true and a null bitmap
                    // when the image is not cached, then call it again when it arrives; the null
                    // check skips that first call.
                    if (response.getBitmap() != null && response.getRequestUrl().equals(viewHolder.studentImage.getTag())) {
                        viewHolder.studentImage.setImageBitmap(response.getBitmap());
                    }
                }
            });
        } catch (Exception unused) {
        }

        // New listeners are made on every bind. They keep the holder rather than the position and
        // look the student up by getAdapterPosition() when clicked.
        viewHolder.rightButton.setOnClickListener(new RightButtonListener(this, viewHolder));
        viewHolder.leftButton.setOnClickListener(new LeftButtonListener(this, viewHolder));

        // The priority value is shown as its decimal string.
        viewHolder.numberText.setText(String.valueOf(students.get(position).priority));

        switch (language) {
            case 0 : applyLightFont(viewHolder) ; break ;
            case 1 : applySemiboldFont(viewHolder) ; break ;
            case 2 : break ;
        }
        // Both branches set both views, because a recycled row may carry the opposite state.
        if (controlsHidden) {
            viewHolder.controlsContainer.setVisibility(View.GONE);
            viewHolder.bottomDivider.setVisibility(View.VISIBLE);
        } else {
            viewHolder.controlsContainer.setVisibility(View.VISIBLE);
            viewHolder.bottomDivider.setVisibility(View.GONE);
        }
    }

    /**
     * Holds the view most recently inflated by onCreateViewHolder.
     */
    View inflatedView ;

    @Override
    public StudentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each language inflates its own item layout; any other value falls back to the Arabic
        // one.
        switch (language) {
            case 0 : //Arabic
                inflatedView = LayoutInflater.from(parent.getContext()).inflate(R.layout.student_recylerview_item, parent, false);
                lastHolder = new StudentViewHolder(inflatedView);
                return lastHolder;
            case 1 : //English
                inflatedView = LayoutInflater.from(parent.getContext()).inflate(R.layout.student_recylerview_item_en, parent, false);
                lastHolder = new StudentViewHolder(inflatedView);
                return lastHolder;
            case 2 : //French
                inflatedView = LayoutInflater.from(parent.getContext()).inflate(R.layout.student_recylerview_item_fr, parent, false);
                lastHolder = new StudentViewHolder(inflatedView);
                return lastHolder;
            default:
                inflatedView = LayoutInflater.from(parent.getContext()).inflate(R.layout.student_recylerview_item, parent, false);
                lastHolder = new StudentViewHolder(inflatedView);
                return lastHolder;
        }
    }

    /**
     * Swaps the list reference and rebinds every row; listeners see the new list on their next
     * click because they read it through the adapter.
     */
    public void setStudents(ArrayList<Student> studentList) {
        this.students = studentList;
        notifyDataSetChanged();
    }

    /**
     * Rebinding all rows applies the new visibility to rows already on screen.
     */
    public void setControlsHidden(boolean hidden) {
        this.controlsHidden = hidden ;
        notifyDataSetChanged();
    }

    /**
     * Called by the two confirm-yes listeners, with action id 0 for the right mark and 1 for the
     * left, plus the row's adapter position at that moment.
     */
    public interface ActionListener {
        public void onAction(int actionId, int studentPosition) ;
    }
}
