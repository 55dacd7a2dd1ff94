/*
 * Builds a list row for each bus, showing its number and a morning or evening label in one of
 * three layout and language variants chosen by layoutType. A click on either text view reports the
 * row's position to OnBusClickListener.
 */
package com.elnotec.eduwaredriver.studentleaving;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.elnotec.eduwaredriver.R;
import com.elnotec.eduwaredriver.data.model.Bus;

import java.util.ArrayList;

public class BusAdapter extends ArrayAdapter<Bus> {

    Context context;
    ArrayList<Bus> items;
    /**
     * 0 selects the Arabic layout, labels and font; 1 English; 2 French. Any other value uses the
     * Arabic layout but sets no label text and no font.
     */
    int layoutType = 0;
    OnBusClickListener listener;


    public BusAdapter(Context context, int textViewResourceId, ArrayList<Bus> items, int layoutType, OnBusClickListener listener) {
        super(context, textViewResourceId, items);
        this.context = context;
        this.items = items;
        this.layoutType = layoutType;
        this.listener = listener;
    }

    @Override
    public Bus getItem(int position) {
        return items.get(position);
    }


    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    /**
     * convertView is never reused; a new row is inflated on every call.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = null;
        switch (layoutType) {
            case 0:
                v = vi.inflate(R.layout.bus_item, null);
                break;

            case 1:
                v = vi.inflate(R.layout.bus_item_en, null);
                break;

            case 2:
                v = vi.inflate(R.layout.bus_item_fr, null);
                break;

            default:
                v = vi.inflate(R.layout.bus_item, null);
        }
        final View row = v;

        // The position is stored as the row's tag and read back in the click handlers, so the
        // callback receives the position this row was built for.
        v.setTag(position);
        TextView textView = (TextView) v.findViewById(R.id.busItemTextView);
        TextView busNoTextView = (TextView) v.findViewById(R.id.busItemBusNumberTextView);
        busNoTextView.setText(String.valueOf(items.get(position).number));

        // type is compared case-insensitively with "morning"; any other value, such as
        // "afternoon", gets the evening label.
        if (items.get(position).type.toLowerCase().equals("morning")) {
            switch (layoutType) {
                case 0:
                    textView.setText("صباحا");
                    break;

                case 1:
                    textView.setText("Morning");
                    break;

                case 2:
                    textView.setText("Matin");
            }
        } else {
            switch (layoutType) {
                case 0:
                    textView.setText("مساء");
                    break;

                case 1:
                    textView.setText("Evening");
                    break;

                case 2:
                    textView.setText("soir");
            }
        }

        textView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                listener.onBusClick((Integer) row.getTag());
            }
        });

        busNoTextView.setText(String.valueOf(items.get(position).number));
        busNoTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                listener.onBusClick((Integer) row.getTag());
            }
        });

        // A Typeface is loaded from assets on every getView call; unmatched layout types keep the
        // layout's own font.
        Typeface font;
        switch (layoutType) {
            case 0:
                font = Typeface.createFromAsset(context.getAssets(), "fonts/coconarabiclight.ttf");                textView.setTypeface(font);
                busNoTextView.setTypeface(font);
                break;

            case 1:
            case 2:
                font = Typeface.createFromAsset(context.getAssets(), "fonts/opensanssemibold.ttf");
                textView.setTypeface(font);
                busNoTextView.setTypeface(font);
                break;
        }

        return v;
    }

    /**
     * position is the index into the items list given to the adapter.
     */
    public interface OnBusClickListener {
        void onBusClick(int position);
    }
}
