// Stand-in for the SearchableSpinner library widget: a Spinner that shows a hint until an item is chosen,
// and on tap opens a dialog with a search field that narrows the list of the adapter's items.
package com.toptoche.searchablespinnerlibrary;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the hint in place of the selected item until a pick is made, and on click opens an
 * AlertDialog with an EditText over a ListView that narrows the adapter's items by their
 * String.valueOf text; a tapped row calls setSelection with that item's position in the adapter,
 * so the original positions reach the listener.
 */
public class SearchableSpinner extends Spinner {
    private SpinnerAdapter items;
    private BaseAdapter shown;
    private boolean chosen = false;
    private boolean measuring = false;
    private boolean rtl = false;
    private String hintText;
    private String title;
    private String positiveButton;

    public SearchableSpinner(Context context) {
        super(context);
    }

    public SearchableSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRtl(boolean rtl) {
        this.rtl = rtl;
        applyDirection(this);
    }

    public void setHintText(String hintText) {
        this.hintText = hintText;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPositiveButton(String positiveButton) {
        this.positiveButton = positiveButton;
    }

    private void applyDirection(View view) {
        view.setLayoutDirection(rtl ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        view.setTextDirection(rtl ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
    }

    // Same items and positions as the given adapter; the selected view shows the hint until an item is chosen.
    @Override
    public void setAdapter(final SpinnerAdapter adapter) {
        items = adapter;
        chosen = false;
        shown = new BaseAdapter() {
            public int getCount() { return adapter.getCount(); }
            public Object getItem(int position) { return adapter.getItem(position); }
            public long getItemId(int position) { return adapter.getItemId(position); }
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = adapter.getView(position, convertView, parent);
                if (!chosen && view instanceof TextView) ((TextView) view).setText(hintText);
                return view;
            }
        };
        super.setAdapter(shown);
    }

    // Setting the adapter again clears the old selection, so the listener hears this choice even at the same position.
    @Override
    public void setSelection(int position) {
        if (!chosen && shown != null) {
            chosen = true;
            super.setAdapter(shown);
        }
        super.setSelection(position);
    }

    // Nothing chosen yet: no selected position, so the listener gets onNothingSelected and getSelectedItem() is null.
    @Override
    public int getSelectedItemPosition() {
        return chosen || measuring ? super.getSelectedItemPosition() : INVALID_POSITION;
    }

    // The size still comes from the shown (hint) view.
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measuring = true;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measuring = false;
    }

    @Override
    public boolean performClick() {
        final List<String> names = new ArrayList<>();
        final List<Integer> positions = new ArrayList<>();
        final ArrayAdapter<String> listAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, names);
        final EditText search = new EditText(getContext());
        ListView list = new ListView(getContext());
        list.setAdapter(listAdapter);
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(search);
        layout.addView(list);
        applyDirection(layout);
        filter("", names, positions);
        final AlertDialog dialog = new AlertDialog.Builder(getContext()).setTitle(title).setView(layout)
                .setPositiveButton(positiveButton, null).create();
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                filter(s.toString(), names, positions);
                listAdapter.notifyDataSetChanged();
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setSelection(positions.get(position));
                dialog.dismiss();
            }
        });
        dialog.show();
        applyDirection(dialog.getWindow().getDecorView());
        return true;
    }

    private void filter(String query, List<String> names, List<Integer> positions) {
        names.clear();
        positions.clear();
        for (int i = 0; items != null && i < items.getCount(); i++) {
            String name = String.valueOf(items.getItem(i));
            // Matches the query anywhere in the text, ignoring case, unlike the library, whose
            // dialog filters through ArrayAdapter's filter, which matches only the start of the
            // text or of a word.
            if (name.toLowerCase().contains(query.toLowerCase())) {
                names.add(name);
                positions.add(i);
            }
        }
    }
}
