/*
 * Shows one RecyclerView list that mixes Student entries and plain String group headings, all
 * drawn with the same row layout. Each row's root registers this adapter as its click listener. A
 * click is passed on to an optional ItemClickListener with the holder and its current adapter
 * position.
 */
package com.elnotec.eduwaredriver.studentleaving;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnotec.eduwaredriver.R;
import com.elnotec.eduwaredriver.data.model.Student;

import java.util.ArrayList;

public class RecyclerListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    private Context context;
    private ArrayList<Object> items;
    private ItemClickListener itemClickListener;

    public RecyclerListAdapter(Context context, ArrayList<Object> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Student rows are type 1. Every other item is type 2 and is later cast to String, so
        // items may hold only Student or String values.
        if (items.get(position) instanceof Student) {
            return 1;
        } else {
            return 2;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ItemViewHolder holderResult = ((ItemViewHolder) (holder));
        if (holder.getItemViewType() == 1) {
            Student student = (Student) items.get(position);
            holderResult.titleText.setText(student.name);
        } else {
            String groupName = (String) items.get(position);
            holderResult.titleText.setText(groupName);
        }

        holderResult.rootLayout.setOnClickListener(this);
        // The holder is stored as the tag so that onClick can get from the clicked view back to
        // it.
        holderResult.rootLayout.setTag(holderResult);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        // Both view types use one layout, so viewType only changes how the row is bound.
        v = LayoutInflater.from(context).inflate(R.layout.row_fragment_item, parent, false);
        return new ItemViewHolder(v);
    }

    @Override
    public void onClick(View view) {
        // getAdapterPosition gives the holder's position now, which stays correct after items were
        // inserted or removed since binding. Clicks are dropped while no listener is set.
        switch (view.getId()) {
            case R.id.rootlinear:
                ItemViewHolder holder = (ItemViewHolder) view.getTag();
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(holder, holder.getAdapterPosition());
                }
                break;
        }
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public TextView titleText;
        public LinearLayout rootLayout;

        public ItemViewHolder(View v) {
            super(v);
            titleText = (TextView) v.findViewById(R.id.my_txtview);
            rootLayout = (LinearLayout) v.findViewById(R.id.rootlinear);
        }
    }

    public interface ItemClickListener {
        void onItemClick(ItemViewHolder viewHolder, int position);
    }
}
