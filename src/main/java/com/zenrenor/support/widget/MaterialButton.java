/*
 * A pressable view that draws one line of text centered in its bounds and sizes itself around that
 * text. The constructors take text, size and color from layout attributes, or fall back to 14sp
 * and the host activity's primary text color. The setters update the shared Paint and mark the
 * cached text size as stale. onMeasure recomputes that cache only when it is stale, and onDraw
 * uses it to place the text.
 */
package com.zenrenor.support.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.zenrenor.app.MusiCalculator.R;
import com.zenrenor.support.app.BaseActivity;
import com.zenrenor.support.util.DensityUtils;
import com.zenrenor.support.view.PressView;

public class MaterialButton extends PressView {
    private String text;

    /**
     * The context cast to BaseActivity in init, so creating this view with any other context
     * throws ClassCastException.
     */
    private BaseActivity host;

    private Paint paint;

    private int textHeight, textWidth;
    private int textColor;

    /**
     * Set by setText and setTextSize; onMeasure then remeasures textWidth and textHeight once and
     * clears it.
     */
    private boolean measureDirty = true;

    public MaterialButton(Context context) {
        super(context);
        // init must run before setTextSize and setTextColor, because it creates host and
        // paint, which both use.
        init();
        setTextSize(14f);
        setTextColor(host.getPrimaryTextColor());
    }

    public MaterialButton(Context context, AttributeSet attr) {
        super(context, attr);
        init();
        TypedArray array = context.obtainStyledAttributes(attr, R.styleable.wjy50);
        setText(array.getString(R.styleable.wjy50_wjy50_text));
        // -1 marks a missing attribute, which falls back to 14sp; a given dimension is already in
        // pixels and goes straight to the paint.
        float textSize = array.getDimension(R.styleable.wjy50_wjy50_textSize, -1f);
        if (textSize < 0) {
            setTextSize(14f);
        } else {
            paint.setTextSize(textSize);
        }
        setTextColor(array.getColor(R.styleable.wjy50_wjy50_textColor, host.getPrimaryTextColor()));
        array.recycle();
    }

    public MaterialButton(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        init();
        TypedArray array = context.obtainStyledAttributes(attr, R.styleable.wjy50);
        setText(array.getString(R.styleable.wjy50_wjy50_text));
        float textSize = array.getDimension(R.styleable.wjy50_wjy50_textSize, -1f);
        if (textSize < 0) {
            setTextSize(14f);
        } else {
            paint.setTextSize(textSize);
        }
        setTextColor(array.getColor(R.styleable.wjy50_wjy50_textColor, host.getPrimaryTextColor()));
        array.recycle();
    }

    private void init() {
        host = (BaseActivity) getContext();
        paint = new Paint();
        paint.setAntiAlias(true);
    }

    public String getText() {
        return text;
    }

    public int getTextColor() {
        return textColor;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Shifts bind looser than + and -, so x is (width - textWidth) / 2 and the baseline is
        // (height + textHeight) / 2; with height 48 and textHeight 12 the baseline is 30, which
        // centers the ascent-to-descent span on 24.
        if (text != null) canvas.drawText(text, getWidth() - textWidth >> 1, getHeight() + textHeight >> 1, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (measureDirty) {
            if (text == null || text.length() == 0) {
                textWidth = textHeight = 0;
            } else {
                textWidth = (int) paint.measureText(text);
                // ascent is negative and descent positive, so ascent -15 and descent 4 give 11;
                // this value only serves vertical centering.
                textHeight = (int) -(paint.ascent() + paint.descent());
            }
            measureDirty = false;
        }

        int wMode = MeasureSpec.getMode(widthMeasureSpec);
        int hMode = MeasureSpec.getMode(heightMeasureSpec);
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);

        // Without an exact size, 12dp of padding goes on each side of the text; the 48dp height
        // applies only while text is null, because setText stores null as an empty string.
        int pW = wMode == MeasureSpec.EXACTLY ? w : (int) (textWidth + 24 * density);
        int pH = hMode == MeasureSpec.EXACTLY ? h : text != null ? (int) (textHeight + 24 * density) : (int) (48f * density);

        setMeasuredDimension(pW, pH);
    }

    public void setText(int resId) {
        setText(getContext().getString(resId));
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
        measureDirty = true;
        invalidate();
        requestLayout();
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        paint.setColor(this.textColor);
        // Color does not change the size, so only a redraw is requested.
        invalidate();
    }

    public void setTextSize(float sp) {
        // Converts sp to pixels with the scaled density, so 14sp at a scaled density of 2 gives
        // 28px.
        paint.setTextSize(sp * DensityUtils.getScaledDensity(getContext()));
        measureDirty = true;
        invalidate();
        requestLayout();
    }
}
