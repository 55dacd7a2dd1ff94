/*
 * Builds a two-entry settings menu. Position 0 shows the terms-and-conditions item with
 * items.get(0), and every other position shows the logout item with items.get(1). Font and text
 * alignment follow layoutType, and a tap on the text reports the position to OnMenuClickListener.
 */
package com.elnotec.eduwaredriver.studentleaving;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.elnotec.eduwaredriver.R;

import java.util.ArrayList;

public class SettingsAdapter extends ArrayAdapter<String> {

    Context context;
    ArrayList<String> items;
    int layoutType = 0;
    OnMenuClickListener listener;

    public SettingsAdapter(Context context, int textViewResourceId, ArrayList<String> items, int layoutType, OnMenuClickListener listener) {
        super(context, textViewResourceId, items);
        this.context = context;
        this.items = items;
        this.layoutType = layoutType;
        this.listener = listener;
    }

    @Override
    public String getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = null;
        TextView textView = null;

        // Only position 0 is special; with more than two items, positions 2 and above repeat the
        // logout row with items.get(1).
        if (position == 0) {
            v = vi.inflate(R.layout.settings_menu_item_terms_and_conditions, null);
            v.setTag(position);
            textView = (TextView) v.findViewById(R.id.settingTermsAndConditions);
            // The position is saved as the row tag and read back in the click handler.
            final View row = v;
            textView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    listener.onMenuClick((Integer) row.getTag());
                }
            });

            // 0 uses the Arabic font right-aligned; 1 and 2 use the Latin font left-aligned. Any
            // other value returns the row early, without its text.
            switch (layoutType) {
                case 0:
                    textView.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/coconarabiclight.ttf"));
                    textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                    break;

                case 1:
                case 2:
                    textView.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/opensanssemibold.ttf"));
                    textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                    break;

                default:
                    return v;
            }
            textView.setText(items.get(0));
        } else {
            v = vi.inflate(R.layout.settings_menu_item_logut, null);
            v.setTag(position);
            textView = (TextView) v.findViewById(R.id.settingsLogout);
            final View row = v;
            textView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    listener.onMenuClick((Integer) row.getTag());
                }
            });

            // Same styling rules as the terms row; an unmatched layoutType again returns the row
            // without text.
            switch (layoutType) {
                case 0:
                    textView.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/coconarabiclight.ttf"));
                    textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                    break;

                case 1:
                case 2:
                    textView.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/opensanssemibold.ttf"));
                    textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                    break;

                default:
                    return v;
            }
            textView.setText(items.get(1));
        }


        return v;
    }

    public interface OnMenuClickListener {
        void onMenuClick(int position);
    }
}
