/*
 * Lays out its children in a coloured bar and draws a fading shadow strip below it. onMeasure
 * records the children's measured height as barHeight, then enlarges the view by 4 density units,
 * or by 1 after setHasNext(true). onLayout keeps children inside the bar, and dispatchDraw fills
 * the bar, paints the gradient over the extra strip and then draws the children on top.
 */
package com.zenrenor.support.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.widget.FrameLayout;

import com.zenrenor.support.app.BaseActivity;
import com.zenrenor.support.util.DensityUtils;

public class ShadowTileLayout extends FrameLayout
{
    private Paint barPaint;
    private Paint shadowPaint;
    /**
     * When true only a 1-density strip is added, so just the darkest top of the shadow gradient
     * shows.
     */
    private boolean hasNext;
    /**
     * Height the children measured to, before the shadow strip is added.
     */
    private int barHeight;
    private float density;

    public ShadowTileLayout(Context context)
    {
        super(context);
        init();
    }

    private void init()
    {
        hasNext = false;
        density = DensityUtils.getDensity(getContext());
        barPaint = new Paint();
        barPaint.setAntiAlias(true);
        shadowPaint = new Paint();
        shadowPaint.setAntiAlias(true);
        // Vertical gradient from translucent black at the bar's lower edge to fully transparent 4
        // density units below; CLAMP keeps it transparent beyond that.
        LinearGradient gradient = new LinearGradient(0, 0, 0, 4 * density, 0x30000000, 0, Shader.TileMode.CLAMP);
        shadowPaint.setShader(gradient);
        // The context must be a BaseActivity; theme type 1 selects a white tile, any other value
        // dark grey.
        setTileColor((((BaseActivity) getContext()).getThemeType()==1)?Color.WHITE:0xFF333333);
    }

    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        canvas.drawRect(0, 0, getWidth(), barHeight, barPaint);
        if (barHeight!=getHeight())
        {
            canvas.save();
            // The gradient is defined from y 0, so the canvas is moved to the strip's top before
            // drawing it.
            canvas.translate(0, barHeight);
            canvas.drawRect(0, 0, getWidth(), getHeight()-barHeight, shadowPaint);
            canvas.restore();
        }
        super.dispatchDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        // Passing top+barHeight as bottom confines children to the bar, leaving the strip beneath
        // them empty.
        super.onLayout(changed, left, top, right, top+barHeight);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        barHeight = getMeasuredHeight();
        if (!hasNext)
            setMeasuredDimension(getMeasuredWidth(), (int) (getMeasuredHeight()+4*density));
        else
            setMeasuredDimension(getMeasuredWidth(), (int) (getMeasuredHeight()+1*density));
    }

    public void setHasNext(boolean hasNext)
    {
        this.hasNext = hasNext;
        // The added strip height depends on this flag, so a new measure pass is needed.
        requestLayout();
    }

    public void setTileColor(int tileColor)
    {
        barPaint.setColor(tileColor);
        this.invalidate();
    }
}
