/*
 * Shows each string of a list as a full-width LabelButton, with optional text padding. A tap
 * reports the holder's current adapter position and its button to a listener. The list is stored
 * by reference and returned as is by getItems(), so the caller and the adapter share it.
 */
package com.zenrenor.support.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.zenrenor.support.view.LabelButton;

import java.util.ArrayList;

public class StringAdapter extends RecyclerView.Adapter {
    private final ArrayList<String> items;

    /**
     * The flag is set only by the padding constructor, so the single-argument constructor never
     * calls setTextPadding, not even with 0.
     */
    private boolean hasPadding = false;
    private float textPadding;

    private OnItemClickListener listener = null;

    public StringAdapter(ArrayList<String> items) {
        this.items = items;
    }

    public StringAdapter(ArrayList<String> items, float textPadding) {
        this.items = items;
        this.textPadding = textPadding;
        hasPadding = true;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bind((ViewHolder) holder, position);
    }

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void bind(ViewHolder h, int pos) {
        // The button's id is set to its position and is rewritten whenever a holder is rebound to
        // another row.
        h.textView.setId(pos);
        h.textView.setText(items.get(pos));
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so it stays fixed only while rows are not inserted,
        // removed or moved.
        return position;
    }

    @SuppressWarnings("unchecked")
    public ViewHolder createHolder(ViewGroup parent, int viewType) {
        LabelButton labelButton = new LabelButton(parent.getContext());
        if (hasPadding) labelButton.setTextPadding(textPadding);
        final ViewHolder holder = new ViewHolder(labelButton);
        labelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the click happens, so it reflects moves since binding;
                // RecyclerView reports NO_POSITION (-1) while the holder's position is not yet
                // known.
                if (listener != null) listener.onItemClick(holder.getAdapterPosition(), holder.textView);
            }
        });
        labelButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return holder;
    }

    public ArrayList<String> getItems() {
        return items;
    }

    public interface OnItemClickListener {
        void onItemClick(int position, LabelButton view);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final LabelButton textView;

        private ViewHolder(View itemView) {
            super(itemView);
            // The whole item view is the LabelButton, so the cast cannot fail for holders made by
            // createHolder.
            textView = (LabelButton) itemView;
        }
    }
}
