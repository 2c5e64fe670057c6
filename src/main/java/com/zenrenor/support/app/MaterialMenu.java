/*
 * Holds menu items and section headers and passes item clicks to a listener, in one of two modes
 * read from the menuStyle attribute: "drawer" or the default "actionbar". Every click goes through
 * one shared SelectionTask; in drawer mode with a SlidePanel set, the task is handed to the
 * panel's hide call instead of running at once. Only drawer mode stacks the children vertically in
 * onLayout. In actionbar mode, items get a 56 dp square measure only while fewer than three exist,
 * and titles are refused. items maps ids to items, while itemViews keeps items and headers in
 * insertion order for measuring and layout.
 */
package com.zenrenor.support.app;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.zenrenor.app.MusiCalculator.R;
import com.zenrenor.support.util.DensityUtils;
import com.zenrenor.support.view.SectionHeader;
import com.zenrenor.support.widget.SlidePanel;

import java.util.ArrayList;

/**
 * A menu layout that automates selection
 */
public class MaterialMenu extends ViewGroup {

    public interface OnMenuItemSelectedListener {
        /**
         * Called when item is selected
         *
         * @param menuView the menu the item belongs to
         * @param item     the selected item
         * @return true to confirm selection
         */
        boolean onItemSelected(MaterialMenu menuView, ActionBarMenuItem2 item);
    }

    private final float density;
    private final SparseArray<ActionBarMenuItem2> items = new SparseArray<ActionBarMenuItem2>();
    private final ArrayList<View> itemViews = new ArrayList<View>();
    private String menuType = "actionbar";
    private int itemHeight;
    private ActionBarMenuItem2 selectedItem;
    private final SelectionTask selectionTask = new SelectionTask();
    private OnMenuItemSelectedListener itemSelectedListener;
    private SlidePanel drawerController;
    private LightingColorFilter iconColorFilter;
    private boolean iconTinted;
    /**
     * Only addItem installs this listener, so the clicked view is always an ActionBarMenuItem2.
     * Because the task is shared, a second click before a deferred run replaces the item it will
     * report.
     */
    private final View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            selectionTask.item = (ActionBarMenuItem2) v;
            if (menuType.equals("drawer") && drawerController != null) {
                drawerController.hide(false, selectionTask);
            } else selectionTask.run();
        }
    };

    public MaterialMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = DensityUtils.getDensity(context);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.wjy50);
        String style = a.getString(R.styleable.wjy50_wjy50_menuStyle);
        // Any value other than "drawer", or no value, leaves the default "actionbar" mode.
        if (style != null && style.equals("drawer")) menuType = style;
        a.recycle();
        // The 8 dp top padding is where drawer measuring and layout start.
        setPadding(0, (int) (8 * density), 0, 0);
    }

    public MaterialMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        density = DensityUtils.getDensity(context);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.wjy50);
        String style = a.getString(R.styleable.wjy50_wjy50_menuStyle);
        if (style != null && style.equals("drawer")) menuType = style;
        a.recycle();
        setPadding(0, (int) (8 * density), 0, 0);
    }

    /**
     * Selects the item with the given id and notifies the listener
     */
    public void selectItem(int id) {
        // The id must be present in items while some item is selected. Unlike a click, the item is
        // marked selected before the listener runs, and the listener's return value is ignored.
        setItemSelected(items.get(id));
        if (itemSelectedListener != null) itemSelectedListener.onItemSelected(this, items.get(id));
    }

    public void addItem(ActionBarMenuItem2 item) {
        items.put(item.getItemId(), item);
        // A tint set before this item was added is applied to it here.
        if (iconTinted) item.setIconColorFilter(iconColorFilter);
        itemViews.add(item);
        item.setOnClickListener(itemClickListener);
        addView(item);
    }

    public void setDrawerController(SlidePanel controller) {
        drawerController = controller;
    }

    public void setIconTint(boolean tint, int color) {
        int s = items.size();
        iconTinted = tint;
        if (tint) {
            // only the RGB part of the tint color is added
            iconColorFilter = new LightingColorFilter(Color.BLACK, color & 0xFFFFFF);
            for (int i = 0; i < s; i++)
                items.get(items.keyAt(i)).setIconColorFilter(iconColorFilter);
        } else {
            for (int i = 0; i < s; i++)
                items.get(items.keyAt(i)).setIconColorFilter(null);
        }
    }

    public boolean addTitle(String title) {
        boolean added;
        // In actionbar mode nothing is added and false is returned.
        if ((added = !menuType.equals("actionbar"))) {
            SectionHeader header = new SectionHeader(getContext());
            header.setTitle(title);
            itemViews.add(header);
            addView(header);
        }
        return added;
    }

    public OnMenuItemSelectedListener getOnMenuItemSelectedListener() {
        return itemSelectedListener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // Down, move, up and cancel are never intercepted, so items get their own touches and
        // clicks; only other actions are taken by the menu.
        return !(e.getAction() == MotionEvent.ACTION_DOWN) &&
                !(e.getAction() == MotionEvent.ACTION_MOVE) &&
                !(e.getAction() == MotionEvent.ACTION_UP) &&
                !(e.getAction() == MotionEvent.ACTION_CANCEL);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (items.size() > 0 && menuType.equals("drawer")) {
            int top = getPaddingTop();
            for (View v : itemViews) {
                // Children are stacked at the left edge in insertion order, each one directly
                // below the one before.
                v.layout(0, top, v.getMeasuredWidth(), top + v.getMeasuredHeight());
                top += v.getMeasuredHeight();
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = getPaddingTop();
        if (items.size() > 0) {
            if (menuType.equals("drawer")) {
                int ms = MeasureSpec.EXACTLY | width;
                for (View v : itemViews) {
                    v.measure(ms, MeasureSpec.AT_MOST);
                    height += v.getMeasuredHeight();
                }
                // An exact height spec takes priority over the summed child heights.
                if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
                    height = MeasureSpec.getSize(heightMeasureSpec);
                }
            } else {
                // The 56 dp size is computed once and cached. In this mode the measured height
                // stays at the top padding alone.
                if (itemHeight == 0) itemHeight = (int) (56 * density);
                int ms = MeasureSpec.EXACTLY | itemHeight;
                if (items.size() < 3)
                    for (View itemView : itemViews) itemView.measure(ms, ms);
            }
            setMeasuredDimension(width, height);
        } else {
            setMeasuredDimension(width, 0);
        }
    }

    public void setItemSelected(int id) {
        setItemSelected(items.get(id));
    }

    public void setItemSelected(ActionBarMenuItem2 item) {
        // Selecting the current item again does nothing. A null item is only accepted while
        // nothing is selected; otherwise the new item is marked before the old one is cleared.
        if (item == selectedItem) return;
        item.setSelected(true);
        if (selectedItem != null) selectedItem.setSelected(false);
        selectedItem = item;
    }

    public void setOnMenuItemSelectedListener(OnMenuItemSelectedListener itemSelectedListener) {
        this.itemSelectedListener = itemSelectedListener;
    }

    /**
     * In drawer mode the selection is committed when there is no listener or when the listener
     * returns true. In actionbar mode the listener is only told, and nothing is marked selected.
     */
    private class SelectionTask implements Runnable {
        public ActionBarMenuItem2 item;

        @Override
        public void run() {
            if (menuType.equals("drawer")) {
                if (itemSelectedListener == null || itemSelectedListener.onItemSelected(MaterialMenu.this, item))
                    setItemSelected(item);
            } else {
                if (itemSelectedListener != null) itemSelectedListener.onItemSelected(MaterialMenu.this, item);
            }
        }
    }
}
