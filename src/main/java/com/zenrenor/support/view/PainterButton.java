/*
 * A pressable button, square by default, that hands its content to a Painter, drawn after the
 * PressView background. It starts with a BitmapPainter, whose image can come from the icon
 * attribute in XML or from setIcon. Once setPainter installs another painter, the button keeps it
 * and ignores later setIcon calls. Every painter it installs gets a callback that invalidates this
 * view, so changes inside the painter trigger a redraw.
 */
package com.zenrenor.support.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.util.AttributeSet;

import com.zenrenor.app.MusiCalculator.R;
import com.zenrenor.support.graphic.BitmapPainter;
import com.zenrenor.support.graphic.Painter;

public class PainterButton extends PressView
{
    Painter painter;
    /**
     * Set by setPainter and never cleared. It guards the BitmapPainter casts in setIcon, which
     * would fail on any other Painter type.
     */
    boolean painterLocked;

    public PainterButton(Context context)
    {
        super(context);
        initPainter();
    }

    public PainterButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initPainter();
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.wjy50);
        // The icon attribute is a resource id. 0 means it is unset.
        int iconId = ta.getResourceId(R.styleable.wjy50_wjy50_icon, 0);
        if (iconId != 0) setIcon(iconId);
        ta.recycle();
    }

    public PainterButton(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initPainter();
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.wjy50);
        int iconId = ta.getResourceId(R.styleable.wjy50_wjy50_icon, 0);
        if (iconId != 0) setIcon(iconId);
        ta.recycle();
    }

    private void initPainter()
    {
        painter = new BitmapPainter();
        // Lets the painter ask this view to redraw.
        painter.setCallback(new Painter.Callback()
        {
            @Override
            public void onInvalidate()
            {
                invalidate();
            }
        });
    }

    public Painter getPainter()
    {
        return painter;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        painter.draw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int hm = MeasureSpec.getMode(widthMeasureSpec);
        int vm = MeasureSpec.getMode(heightMeasureSpec);
        int hs = MeasureSpec.getSize(widthMeasureSpec);
        int vs = MeasureSpec.getSize(heightMeasureSpec);
        // Without an exact size, each side defaults to 56 × the inherited density.
        hs = hm == MeasureSpec.EXACTLY ? hs : (int) (56 * density);
        vs = vm == MeasureSpec.EXACTLY ? vs : (int) (56 * density);
        setMeasuredDimension(hs, vs);
    }

    public void setIcon(int id)
    {
        if (!painterLocked) ((BitmapPainter) painter).setImageResource(getResources(), id);
    }

    public void setIcon(Bitmap bitmap)
    {
        if (!painterLocked) ((BitmapPainter) painter).setImage(bitmap);
    }

    public void setPainter(Painter p)
    {
        painterLocked = true;
        // Detaching the old painter stops it from invalidating this view. p must be non-null,
        // because setCallback is called on it next.
        if (painter != null) painter.setCallback(null);
        painter = p;
        painter.setCallback(new Painter.Callback()
        {
            @Override
            public void onInvalidate()
            {
                invalidate();
            }
        });
        invalidate();
    }

    public void setPainterColorFilter(ColorFilter cf)
    {
        // The filter goes to the current painter only, and a later setPainter does not apply it
        // again.
        painter.setColorFilter(cf);
    }
}
