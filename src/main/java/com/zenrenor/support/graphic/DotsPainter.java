/*
 * Draws three filled circles in a vertical column centred on the canvas; colour, alpha and
 * colour-filter changes go to one shared Paint and trigger invalidate.
 */
package com.zenrenor.support.graphic;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;

/**
 * A {@link Painter} to draw three dots
 *
 */
public class DotsPainter extends Painter {
    private final float radius;
    private final Paint paint;

    public DotsPainter(int color, float radius) {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        this.radius = radius;
    }

    @Override
    public void draw(Canvas canvas) {
        // Each circle's radius is twice the given radius, and the centres sit 6 radii apart. With
        // radius 3 the circles have radius 6 and sit at the centre and 18 pixels above and below
        // it, leaving a 6-pixel gap between them.
        canvas.drawCircle(canvas.getWidth() >> 1, canvas.getHeight() >> 1, radius * 2, paint);
        canvas.drawCircle(canvas.getWidth() >> 1, (canvas.getHeight() >> 1) - radius * 6, radius * 2, paint);
        canvas.drawCircle(canvas.getWidth() >> 1, (canvas.getHeight() >> 1) + radius * 6, radius * 2, paint);
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
        paint.setColorFilter(filter);
        invalidate();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidate();
    }

    @Override
    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }
}
