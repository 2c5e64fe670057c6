/*
 * An EditText whose default background is a thin bar near the bottom edge that turns thicker and
 * takes the accent color while focused. The constructors install the underline drawable only when
 * the layout gave no background attribute, then init reads the text color, density and theme-based
 * colors from the host activity. onFocusChanged and onMeasure both recompute the shared bounds and
 * paint color, and the inner drawable draws from them. Any change to them must be followed by
 * invalidateSelf before it shows on screen.
 */
package com.zenrenor.support.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.widget.EditText;

import com.zenrenor.support.app.BaseActivity;
import com.zenrenor.support.util.DensityUtils;

public class MaterialEditText extends EditText {
    private BaseActivity host;

    private float density;
    private int width, height;

    private UnderlineDrawable background;

    private final Paint paint = new Paint();

    private int unfocusedColor;

    private Rect bounds;

    /**
     * Shares the outer paint and bounds, so alpha or color-filter changes made through this
     * drawable alter the same paint that focus changes recolor.
     */
    private class UnderlineDrawable extends Drawable {
        @Override
        public void draw(Canvas canvas) {
            // Every constructor calls setBackground before init creates bounds, so until init runs
            // bounds is null.
            if (bounds != null) canvas.drawRect(bounds, paint);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
            paint.setColorFilter(cf);
        }
    }

    public MaterialEditText(Context context) {
        super(context);
        setBackground(background = new UnderlineDrawable());
        init();
    }

    public MaterialEditText(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // only draw the underline when no background was given in the layout
        boolean backgroundGiven = false;
        for (int i = 0; !backgroundGiven && i < attributeSet.getAttributeCount(); ++i) {
            // Compares the attribute name alone, without its namespace.
            if (attributeSet.getAttributeName(i).equals("background")) backgroundGiven = true;
        }
        if (!backgroundGiven) setBackground(background = new UnderlineDrawable());
        init();
    }

    public MaterialEditText(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        boolean backgroundGiven = false;
        for (int index = 0; !backgroundGiven && index < attributeSet.getAttributeCount(); ++index) {
            if (attributeSet.getAttributeName(index).equals("background")) backgroundGiven = true;
        }
        if (!backgroundGiven) setBackground(background = new UnderlineDrawable());
        init();
    }

    private void init() {
        host = (BaseActivity) getContext();
        setTextColor(host.getPrimaryTextColor());
        density = DensityUtils.getDensity(host);
        paint.setAntiAlias(true);
        // ARGB values: alpha 0x90 white when getThemeType returns -1, alpha 0x80 black otherwise;
        // this color is restored on every loss of focus.
        unfocusedColor = host.getThemeType() == -1 ? 0x90FFFFFF : 0x80000000;
        paint.setColor(unfocusedColor);
        bounds = new Rect();
    }

    @Override
    protected void onCreateContextMenu(ContextMenu menu) {
        // Removes entries already in the menu before the base implementation fills it.
        menu.clear();
        super.onCreateContextMenu(menu);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        if (focused) {
            paint.setColor(host.getAccentColor());
            // Focused bar is 2dp thick (9dp to 7dp above the bottom), unfocused 1dp; both are
            // inset 4dp at each side. At density 2 and height 100 the focused rect runs from 82 to
            // 86 and the unfocused one from 82 to 84.
            int top = height - (int) (9 * density);
            int bottom = height - (int) (7 * density);
            int left = (int) (density * 4);
            int right = width - (int) (4 * density);
            bounds.set(left, top, right, bottom);
        } else {
            paint.setColor(unfocusedColor);
            int top = height - (int) (9 * density);
            int bottom = height - (int) (8 * density);
            int left = (int) (density * 4);
            int right = width - (int) (4 * density);
            bounds.set(left, top, right, bottom);
        }
        // background stays null when the layout supplied its own, so the bar is still computed but
        // never drawn.
        if (background != null) background.invalidateSelf();
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // width and height start at 0, so the first measure always sets the bounds; later passes
        // redo them only when the measured size changes, with the same geometry as onFocusChanged.
        if (width != getMeasuredWidth() || height != getMeasuredHeight()) {
            width = getMeasuredWidth();
            height = getMeasuredHeight();
            if (isFocused()) {
                paint.setColor(host.getAccentColor());
                int top = height - (int) (9 * density);
                int bottom = height - (int) (7 * density);
                int left = (int) (density * 4);
                int right = width - (int) (4 * density);
                bounds.set(left, top, right, bottom);
            } else {
                paint.setColor(unfocusedColor);
                int top = height - (int) (9 * density);
                int bottom = height - (int) (8 * density);
                int left = (int) (density * 4);
                int right = width - (int) (4 * density);
                bounds.set(left, top, right, bottom);
            }
            if (background != null) background.invalidateSelf();
        }
    }
}
