/*
 * Draws two bars, each sized from unit, that swing through 90 degrees about their own centres as
 * progress runs from 0 to 1, while the pair is shifted to stay centred on the canvas.
 * AnimatedPainter feeds progress through onProgress. At the end, onAnimationEnd2 flips direction
 * and resets progress. Because direction -1 mirrors the rotations, progress 0 in the new direction
 * draws the same shape that progress 1 drew in the old one.
 */
package com.zenrenor.support.graphic;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * A {@link Painter} to draw animated rotating bar
 *
 */
public class RotatingBarPainter extends AnimatedPainter {
    private static final float HALF_SQRT_2 = (float) (Math.sqrt(2) * 0.5);
    private final Paint paint;
    private final Rect bounds;
    private int direction;
    private float progress = 0;

    public RotatingBarPainter(int direction, float unit) {
        paint = new Paint();
        paint.setAntiAlias(true);
        this.direction = direction;
        // With unit 4 a bar is 40 by 10 pixels; the int casts drop any fraction.
        bounds = new Rect(0, 0, (int) (10 * unit), (int) (2.5f * unit));
    }

    @Override
    public void onAnimationEnd2() {
        direction = -direction;
        progress = 0;
    }

    @Override
    public void onProgress(float progress) {
        setProgress(progress);
    }

    @Override
    public void draw(Canvas canvas) {
        // angle goes from 45 at progress 0, through 0 at 0.5, to -45 at 1; x and y are its sine
        // and cosine made non-negative.
        float angle = 45 - 90 * progress;
        float x = (float) Math.sin(angle * Math.PI / 180);
        float y = (float) Math.cos(angle * Math.PI / 180);
        x = Math.abs(x);
        y = Math.abs(y);
        if (direction == 1) {
            // (h + w) >> 1 groups as shown because + binds tighter than >>. With a 40x10 bar the
            // vertical shift is 0 at progress 0 and 1, and about 17.7 - 5 = 12.7 at 0.5, when both
            // bars lie flat.
            canvas.translate(0, HALF_SQRT_2 * (bounds.height() + bounds.width() >> 1) - ((bounds.width() >> 1) * x + (bounds.height() >> 1) * y));
            canvas.translate(canvas.getWidth() - bounds.width() >> 1, canvas.getHeight() - bounds.height() >> 1);
            canvas.save();
            // Moves the two bars sideways by opposite amounts; at progress 0.5 these are -20 and
            // +20 for a 40-pixel bar, so the flat bars meet end to end.
            canvas.translate(x * (bounds.height() >> 1) - y * (bounds.width() >> 1), 0);
            canvas.rotate(angle, bounds.width() >> 1, bounds.height() >> 1);
            canvas.drawRect(bounds, paint);
            canvas.restore();
            canvas.save();
            canvas.translate(y * (bounds.width() >> 1) - x * (bounds.height() >> 1), 0);
            canvas.rotate(-angle, bounds.width() >> 1, bounds.height() >> 1);
            canvas.drawRect(bounds, paint);
            canvas.restore();
        } else if (direction == -1) {
            canvas.translate(0, -HALF_SQRT_2 * (bounds.height() + bounds.width() >> 1) + ((bounds.width() >> 1) * x + (bounds.height() >> 1) * y));
            canvas.translate(canvas.getWidth() - bounds.width() >> 1, canvas.getHeight() - bounds.height() >> 1);
            canvas.save();
            canvas.translate(x * (bounds.height() >> 1) - y * (bounds.width() >> 1), 0);
            canvas.rotate(-angle, bounds.width() >> 1, bounds.height() >> 1);
            canvas.drawRect(bounds, paint);
            canvas.restore();
            canvas.save();
            canvas.translate(y * (bounds.width() >> 1) - x * (bounds.height() >> 1), 0);
            canvas.rotate(angle, bounds.width() >> 1, bounds.height() >> 1);
            canvas.drawRect(bounds, paint);
            canvas.restore();
        }
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
        paint.setColorFilter(filter);
        invalidate();
    }

    /**
     * Get the drawing progress.
     *
     * @return the progress
     */
    public float getProgress() {
        return progress;
    }

    /**
     * Set the drawing progress.
     *
     * @param progress the progress
     */
    public void setProgress(float progress) {
        this.progress = progress;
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
