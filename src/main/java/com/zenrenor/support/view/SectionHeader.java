/*
 * A list section header with two styles, chosen by type. Type 0 draws a 1 dp divider along the top
 * with the title centred vertically, or, with no title, a one-pixel line across the middle of a
 * short row. Type 1 draws only the title, in the accent colour, near the bottom. setTitle marks
 * the cached text size stale, and onMeasure refreshes it before sizing the row, so onDraw relies
 * on textWidth and textHeight from the last measure. The context must be a BaseActivity, which
 * supplies the colours.
 */
package com.zenrenor.support.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.zenrenor.support.app.BaseActivity;
import com.zenrenor.support.util.DensityUtils;

public class SectionHeader extends View
{
    private boolean dirty = true;
    private int padding;
    private int textHeight;
    private int textWidth;
    private float density;
    private final Paint linePaint = new Paint();
    private final Paint textPaint = new Paint();
    private String title;
    /**
     * Only 0 and 1 draw anything. Other values draw nothing but are measured the same way as type
     * 1.
     */
    private int type = 0;

    public SectionHeader(Context context)
    {
        super(context);
        initPaints();
    }

    private void initPaints()
    {
        BaseActivity baseActivity = (BaseActivity) getContext();
        density = DensityUtils.getDensity(baseActivity);
        linePaint.setColor(0xFFACACAC);
        textPaint.setAntiAlias(true);
        textPaint.setColor(baseActivity.getSecondaryTextColor());
        textPaint.setTextSize(DensityUtils.getScaledDensity(baseActivity) * 14);
        // 16 dp. With no title, a type 0 row is this height plus one pixel.
        padding = (int) (16 * density);
    }

    public String getTitle()
    {
        return title;
    }

    public int getType()
    {
        return type;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        if (type == 0)
        {
            // textWidth is 0 when the title was null or empty at the last measure.
            if (textWidth != 0)
            {
                canvas.drawRect(0, 0, getWidth(), density, linePaint);
                // The baseline at (height + textHeight) / 2 centres the ascent-to-descent box in
                // the row.
                canvas.drawText(title, padding, (getHeight() + textHeight) >> 1, textPaint);
            }
            else
            {
                int centerVert = (getHeight() - 1) >> 1;
                int centerVertBig = (getHeight() + 1) >> 1;
                // For height 17, centerVert is 8 and centerVertBig is 9, so the line covers y 8 to
                // 9, one pixel.
                float bottom = centerVert == centerVertBig ? centerVertBig + 1 : centerVertBig;
                canvas.drawRect(0, centerVert, getWidth(), bottom, linePaint);
            }
        }
        else if (type == 1 && textWidth != 0)
        {
            // Indented half the padding, with the baseline 4 dp above the bottom.
            canvas.drawText(title, padding >> 1, getHeight() - (int) (4 * density), textPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int h = 0;
        if (dirty)
        {
            if (title != null && title.length() > 0)
            {
                textWidth = (int) textPaint.measureText(title);
                textHeight = (int) -(textPaint.ascent() + textPaint.descent());
            }
            else
            {
                textHeight = 0;
                textWidth = 0;
            }
            dirty = false;
        }
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int w = MeasureSpec.getSize(widthMeasureSpec);
        // Unless the width is exact, it is the title's width plus 16 dp on each side.
        if (widthSpecMode != MeasureSpec.EXACTLY)
            w = (int) (32 * density) + textWidth;

        if (textWidth == 0)
        {
            if (type == 0)
            {
                // With no title, type 0 keeps a row of padding + 1 for the middle line, and other
                // types collapse to 0.
                h = padding + 1;
            }
        }
        else
        {
            // Height ignores the spec: 48 dp for type 0 with a title, 36 dp otherwise.
            h = (int) ((type == 0 ? 48 : 36) * density);
        }

        setMeasuredDimension(w, h);
    }

    public void setTitle(int id)
    {
        setTitle(getContext().getString(id));
    }

    public void setTitle(String title)
    {
        this.title = title;
        // Only marks the metrics stale. The new size takes effect at the next onMeasure.
        dirty = true;
    }

    public void setType(int type)
    {
        this.type = type;
        // Only the text colour changes here. Size and drawing follow the new type at the next
        // measure and draw.
        if (type == 1)
        {
            textPaint.setColor(((BaseActivity) getContext()).getAccentColor());
        }
        else
        {
            textPaint.setColor(((BaseActivity) getContext()).getSecondaryTextColor());
        }
    }
}
