/*
 * Shows a vertically scrolling menu of ListItem rows and section headers stacked in one
 * LinearLayout with 8dp horizontal padding. Rows are also kept in a SparseArray under
 * caller-chosen ids, which must be unique; headers are only added to the layout. Every row gets
 * the same click handler, which finds the row from the clicked view and forwards it, with its
 * switch state, to the single OnItemClickListener.
 */
package com.zenrenor.support.app;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zenrenor.support.util.DensityUtils;
import com.zenrenor.support.view.SectionHeader;
import android.widget.ScrollView;

import java.util.Locale;

public class ListMenu extends ScrollView
{
    private LinearLayout list;
    /**
     * One LayoutParams instance, full width and wrap height, is reused for the scroll child, every
     * row and every header.
     */
    private ViewGroup.LayoutParams itemParams;
    private SparseArray<ListItem> items;

    private OnItemClickListener onItemClickListener;

    public interface OnItemClickListener
    {
        /**
         * switchState is the row's current switch value, and false for rows without a switch.
         */
        void onItemClick(ListMenu parent, ListItem item, boolean switchState);
    }

    public ListMenu(Context context)
    {
        super(context);
        initViews();
    }

    private void initViews()
    {
        int pad = (int) (8 * DensityUtils.getDensity(getContext()));
        list = new LinearLayout(getContext());
        list.setPadding(pad, 0, pad, 0);
        list.setOrientation(LinearLayout.VERTICAL);
        itemParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        addView(list, itemParams);

        items = new SparseArray<>();
    }

    public void addItem(int title, int subTitle, int id)
    {
        // The id check comes first, so a duplicate throws before any view is built or added.
        if (items.indexOfKey(id) >= 0) throw new IllegalArgumentException(String.format(Locale.getDefault(),
                "An item with id:%d has been added", id));
        final ListItem item = new ListItem(getContext(), ListItem.TYPE_LIST, title, subTitle, false);
        item.setItemId(id);
        items.put(id, item);
        item.setOnClickListener(itemClickHandler);
        list.addView(item, itemParams);
    }

    public void addTextItem(String title, String subTitle, int id)
    {
        if (items.indexOfKey(id) >= 0) throw new IllegalArgumentException(String.format(Locale.getDefault(),
                "An item with id:%d has been added", id));
        final ListItem item = new ListItem(getContext(), ListItem.TYPE_LIST, title, subTitle, false);
        item.setItemId(id);
        items.put(id, item);
        item.setOnClickListener(itemClickHandler);
        list.addView(item, itemParams);
    }

    public void addSwitchItem(int title, int subTitle, boolean initialState, int id)
    {
        if (items.indexOfKey(id) >= 0) throw new IllegalArgumentException(String.format(Locale.getDefault(),
                "An item with id:%d has been added", id));
        final ListItem item = new ListItem(getContext(), ListItem.TYPE_SWITCH, title, subTitle, initialState);
        item.setItemId(id);
        items.put(id, item);
        item.setOnClickListener(itemClickHandler);
        list.addView(item, itemParams);
    }

    public void addHeader(String title)
    {
        final SectionHeader header = new SectionHeader(getContext());
        // Every header is given this same type.
        header.setType(1);
        header.setTitle(title);
        list.addView(header, itemParams);
    }

    public void addHeaderRes(int title)
    {
        addHeader(getContext().getString(title));
    }

    public View getItemView(int index)
    {
        // Indexes count headers and rows together in display order, unlike getItem, which looks up
        // by id.
        return list.getChildAt(index);
    }

    public ListItem getItem(int id)
    {
        // Returns null for an id that was never added.
        return items.get(id);
    }

    public int getItemCount()
    {
        // Counts headers as well as rows.
        return list.getChildCount();
    }

    public OnItemClickListener getOnItemClickListener()
    {
        return onItemClickListener;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener)
    {
        this.onItemClickListener = onItemClickListener;
    }

    private final View.OnClickListener itemClickHandler = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // The clicked view is the row's PressView, for list rows directly and for switch rows
            // because ListItem passes it on, so its parent is always the ListItem.
            final ListItem item = (ListItem) v.getParent();
            if (onItemClickListener != null) onItemClickListener.onItemClick(ListMenu.this,
                    item, item.getSwitchState());
        }
    };
}
