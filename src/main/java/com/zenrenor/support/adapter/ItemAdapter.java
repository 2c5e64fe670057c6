/*
 * Base adapter that wraps each item view built by a subclass in a ShadowTileLayout. On bind it
 * tells the tile whether another item follows it, then passes the tile's first child to
 * bindItemView. Subclasses also supply getItemCount().
 */
package com.zenrenor.support.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.zenrenor.support.widget.ShadowTileLayout;

public abstract class ItemAdapter extends RecyclerView.Adapter {
    public abstract View createItemView(ShadowTileLayout parent);

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bind((ItemViewHolder) holder, position);
    }

    public ItemViewHolder createHolder(ViewGroup parent, int viewType) {
        ShadowTileLayout tileLayout = new ShadowTileLayout(parent.getContext());
        View v = createItemView(tileLayout);
        // createItemView receives the tile and may attach the view to it itself; the returned view
        // is added only if the tile is still empty, and a null result leaves the tile empty.
        if (v != null && tileLayout.getChildCount() == 0) tileLayout.addView(v);
        ItemViewHolder holder = new ItemViewHolder(tileLayout);
        tileLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return holder;
    }

    public void bind(ItemViewHolder holder, int position) {
        ShadowTileLayout tileLayout = (ShadowTileLayout) holder.itemView;
        // Only the last position gets false, for example position 4 of 5.
        tileLayout.setHasNext(position + 1 != getItemCount());
        // The tile's first child is the item view; it is null if createItemView supplied nothing.
        bindItemView(holder, tileLayout, tileLayout.getChildAt(0), position);
    }

    public abstract void bindItemView(ItemViewHolder holder, ShadowTileLayout parent, View itemView, int position);

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public ItemViewHolder(View view) {
            super(view);
        }
    }
}
