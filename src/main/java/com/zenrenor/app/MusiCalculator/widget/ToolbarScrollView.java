/*
 * Provides a horizontally scrollable toolbar whose icons are ActionViews placed in an inner
 * IconContainer. Every icon is tinted with one colour filter, chosen from the hosting activity's
 * theme. The container lays icons out right to left, newest first, centres each one vertically,
 * and overlaps neighbours by 8dp.
 */
package com.zenrenor.app.MusiCalculator.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import com.zenrenor.support.app.BaseActivity;
import com.zenrenor.support.util.DensityUtils;
import com.zenrenor.support.view.ActionView;

public class ToolbarScrollView extends HorizontalScrollView {
    private final IconContainer container;
    private final int spacing;
    private final LightingColorFilter colorFilter;

    public ToolbarScrollView(Context context) {
        super(context);
        // The context must be a BaseActivity. Multiplying by black zeroes each colour channel, so
        // the added value alone sets the tint: white when the theme type is -1, black otherwise.
        colorFilter = new LightingColorFilter(Color.BLACK, ((BaseActivity) context).getThemeType() == -1 ? 0xffffff : 0);
        container = new IconContainer(context);
        addView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Spacing is negative, so adjacent icons overlap by 8dp instead of being separated.
        spacing = -(int) (8 * DensityUtils.getDensity(context));
    }

    /**
     * index is a child index, not a view id.
     */
    public View getIcon(int index) {
        // index is a child position in adding order; with no icons the result is null.
        return container.getChildCount() == 0 ? null : container.getChildAt(index);
    }

    public ActionView addIcon(int ico, OnClickListener listener) {
        ActionView v = new ActionView(getContext());
        v.setIcon(ico);
        if (listener != null) v.setOnClickListener(listener);
        v.setPainterColorFilter(colorFilter);
        container.addView(v);
        return v;
    }

    /**
     * This is the container's full laid-out width, which is the sum of the icon widths less the
     * overlaps.
     */
    public int getMaxScroll() {
        return container.getWidth();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A second finger going down is also intercepted, so multi-touch goes to the scroller
        // instead of to an icon.
        return super.onInterceptTouchEvent(ev) | (ev.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN);
    }

    private class IconContainer extends ViewGroup {
        public IconContainer(Context context) {
            super(context);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int i = getChildCount();
            if (i > 0) {
                l = 0;
                // Children are walked from last to first, so the icon added most recently ends up
                // at the left edge.
                while (i != 0) {
                    View v = getChildAt(--i);
                    v.layout(l, (getHeight() - v.getMeasuredHeight()) >> 1, l + v.getMeasuredWidth(), (getHeight() + v.getMeasuredHeight()) >> 1);
                    l += v.getMeasuredWidth() + spacing;
                }
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Example: three 48px icons at density 2 (spacing -16) give -32 + 144 = 112px; with no
            // children the else branch sets the size to 0×0.
            int i = getChildCount(), sizeW = spacing * (i - 1);
            if (i > 0) {
                while (i != 0) {
                    View v = getChildAt(--i);
                    measureChild(v, MeasureSpec.AT_MOST, MeasureSpec.AT_MOST);
                    sizeW += v.getMeasuredWidth();
                }
                setMeasuredDimension(sizeW, MeasureSpec.getSize(heightMeasureSpec));
            } else setMeasuredDimension(0, 0);
        }
    }
}
