/*
 * A pressable view that draws one line of text on top of what its PressView parent draws,
 * left-aligned after a padding and centred vertically. Changing the text or its size sets a dirty
 * flag, and onMeasure recomputes the cached text width and height only while that flag is set. It
 * then derives the view's size from them, and onDraw uses the cached height to place the baseline.
 * The constructor casts the context to BaseActivity to read its primary text colour.
 */
package com.zenrenor.support.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.zenrenor.support.app.BaseActivity;
import com.zenrenor.support.util.DensityUtils;

public class LabelButton extends PressView
{
    /**
     * True while textWidth and textHeight are stale. setText and setTextSize set it, and onMeasure
     * clears it after measuring.
     */
    private boolean dirty = true;
    private String text;
    private int textColor;
    private float textSize;
    /**
     * Default gap of 16 × the inherited density, left of the text and, in the measured width, on
     * the right as well.
     */
    private float textPadding = 16 * density;
    private int textHeight;
    private int textWidth;
    private Paint textPaint;

    public LabelButton(Context context)
    {
        super(context);
        initPaint();
        // The size is in scaled units: 16 becomes 16 × the scaled density in pixels. textPaint must
        // already exist, which is why initPaint runs first.
        setTextSize(16);
        setTextColor(((BaseActivity) context).getPrimaryTextColor());
    }

    private void initPaint()
    {
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
    }

    public String getText()
    {
        return text;
    }

    public int getTextColor()
    {
        return textColor;
    }

    public float getTextPadding()
    {
        return textPadding;
    }

    public float getTextSize()
    {
        return textSize;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        if (text != null)
        {
            // A baseline at (height + textHeight) / 2 puts the middle of the ascent-to-descent box
            // at the view's centre. For example, height 96, ascent -30 and descent 8 give
            // textHeight 22 and baseline 59, so the box spans 29 to 67 with its centre at 48.
            canvas.drawText(text, textPadding, (getHeight() + textHeight) >> 1, textPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        if (dirty)
        {
            if (text != null && text.length() != 0)
            {
                textWidth = (int) textPaint.measureText(text);
                textHeight = (int) -(textPaint.ascent() + textPaint.descent());
            }
            else
            {
                textWidth = 0;
                textHeight = 0;
            }
            dirty = false;
        }
        int hm = MeasureSpec.getMode(widthMeasureSpec);
        int vm = MeasureSpec.getMode(heightMeasureSpec);
        int hs = MeasureSpec.getSize(widthMeasureSpec);
        int vs = MeasureSpec.getSize(heightMeasureSpec);
        // Any mode other than EXACTLY, including AT_MOST, takes the text width plus the padding on
        // both sides and ignores the given limit.
        hs = hm == MeasureSpec.EXACTLY ? hs : (int) (textWidth + 2 * textPadding);
        if (vm != MeasureSpec.EXACTLY)
        {
            if (text != null)
            {
                // Non-null text, even an empty string, gets textHeight plus 24 × density, raised
                // to at least 48 × density. With density 2 and textHeight 22, that is 22 + 48 =
                // 70, which is below 96, so the height is 96.
                int vss = (int) (textHeight + 24 * density);
                vs = vss < 48 * density ? (int) (48 * density) : vss;
            }
            else
            {
                vs = (int) (48 * density);
            }
        }
        setMeasuredDimension(hs, vs);
    }

    public void setText(String text)
    {
        this.text = text;
        dirty = true;
        // The new layout makes onMeasure run, and it refreshes the dirty text metrics.
        requestLayout();
    }

    public void setTextColor(int color)
    {
        textColor = color;
        textPaint.setColor(textColor);
        // Colour does not change the size, so a redraw is enough.
        invalidate();
    }

    public void setTextPadding(float textPadding)
    {
        // The measured width holds the padding on both sides, so a new layout is requested.
        this.textPadding = textPadding;
        invalidate();
        requestLayout();
    }

    public void setTextSize(float textSize)
    {
        this.textSize = textSize;
        textPaint.setTextSize(this.textSize * DensityUtils.getScaledDensity(getContext()));
        dirty = true;
        requestLayout();
    }
}
