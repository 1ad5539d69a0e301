/*
 * Lists ConfigRecord entries as cards showing each record's index and name, with no click
 * handling. onCreateViewHolder and onBindViewHolder hand off to createHolder and bindHolder, which
 * inflate the flash item card and fill its two text views.
 */
package com.ralsaro.roottoolcase;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

public class FlashAdapter extends RecyclerView.Adapter {

    // Items
    List<ConfigRecord> items;
    // RecyclerView
    public RecyclerView recyclerView;

    /**
     * Keeps the given list itself; getItemCount reads its size on every layout pass.
     */
    FlashAdapter(List<ConfigRecord> items) {
        this.items = items;
    }

    public FlashViewHolder createHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_flashitem, parent, false);
        recyclerView = (RecyclerView) parent;
        FlashViewHolder holder = new FlashViewHolder(v);
        return holder;
    }

    public void bindHolder(FlashViewHolder holder, int position) {
        holder.nameView.setText(items.get(position).name);
        // Prints the index followed by a colon, so index 3 shows as 3:.
        holder.numberView.setText(String.format("%d:", items.get(position).index));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    public static class FlashViewHolder extends RecyclerView.ViewHolder {
        CardView card;
        TextView nameView;
        TextView numberView;

        FlashViewHolder(View itemView) {
            super(itemView);
            card = (CardView) itemView.findViewById(R.id.cv_flashitem);
            nameView = (TextView) itemView.findViewById(R.id.flashitem_name);
            numberView = (TextView) itemView.findViewById(R.id.flashitem_number);
        }
    }

    /**
     * The cast holds because createHolder only makes FlashViewHolder.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((FlashViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        return createHolder(viewGroup, position);
    }
}
