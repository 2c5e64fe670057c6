/*
 * Draws a figure of three bars around the canvas centre that animates between two shapes: a
 * horizontal middle bar, plus one bar near the top and one near the bottom. The outer bars tilt by
 * 45 degrees and slide by an amount set by strokeWidth and the bar size, the bars shorten, and the
 * whole canvas turns half a circle. direction picks which way the figure moves. When setProgress
 * receives exactly 1, direction flips and progress drops to 0, so the next run starts from the
 * shape the last one ended on.
 */
package com.zenrenor.support.graphic;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * A {@link Painter} to draw animated cross
 *
 */
public class CrossPainter extends AnimatedPainter {
    private static final float SQRT_2 = (float) Math.sqrt(2);
    private final Paint paint;
    private final float strokeWidth;
    private int direction;
    private float progress = 0;

    public CrossPainter(int direction, int color, float strokeWidth) {
        this.strokeWidth = strokeWidth;
        this.direction = direction;
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void onAnimationEnd2() {

    }

    @Override
    public void onProgress(float progress) {
        setProgress(progress);
    }

    @Override
    public void draw(Canvas canvas) {
        int viewWidth = canvas.getWidth();
        int viewHeight = canvas.getHeight();
        float halfViewWidth = viewWidth >> 1;
        float halfViewHeight = viewHeight >> 1;
        // Bar size comes from the width only; a 280-pixel width gives a squareLength of 100, and
        // ratio, squareLength over the square root of 2, is about 70.7.
        float squareLength = viewWidth / 2.8F;
        float ratio = squareLength / SQRT_2;
        // Only direction values 1 and -1 draw anything.
        if (direction == 1) {
            // halfLength goes from squareLength/2 at progress 0 to ratio/2 at progress 1, which in
            // the example above is 50 down to about 35.4.
            float halfLength = squareLength / 2 - (squareLength - ratio) / 2 * progress;
            canvas.rotate(progress * 180, halfViewWidth, halfViewHeight);
            canvas.drawRect(new RectF(halfViewWidth - squareLength / 2, halfViewHeight - strokeWidth, halfViewWidth + halfLength, halfViewHeight + strokeWidth), paint);
            // Saved after the half-turn, so each side bar keeps that turn, and restore returns to
            // the turned canvas rather than to the unrotated one.
            canvas.save();
            canvas.rotate(progress * 45, halfViewWidth, halfViewHeight);
            canvas.translate(0, (strokeWidth * 6 - ratio / 2) * progress);
            canvas.drawRect(new RectF(halfViewWidth - halfLength, strokeWidth * 22, halfViewWidth + halfLength, strokeWidth * 24), paint);
            canvas.restore();
            canvas.save();
            canvas.rotate(progress * -45, halfViewWidth, halfViewHeight);
            canvas.translate(0, (ratio / 2 - strokeWidth * 6) * progress);
            canvas.drawRect(new RectF(halfViewWidth - halfLength, viewHeight - strokeWidth * 24, halfViewWidth + halfLength, viewHeight - strokeWidth * 22), paint);
            canvas.restore();
        } else if (direction == -1) {
            // Runs the first branch backwards, with lengths, tilts and shifts using 1 - progress.
            // halfLength rises from ratio/2 to squareLength/2, and the half-turn goes from -180
            // back to 0 degrees, which matches the 180-degree end of direction 1.
            float halfLength = ratio / 2 + (squareLength - ratio) / 2 * progress;
            canvas.rotate(-180 * (1 - progress), halfViewWidth, halfViewHeight);
            canvas.drawRect(new RectF(halfViewWidth - squareLength / 2, halfViewHeight - strokeWidth, halfViewWidth + halfLength, halfViewHeight + strokeWidth), paint);
            canvas.save();
            canvas.rotate(45 * (1 - progress), halfViewWidth, halfViewHeight);
            canvas.translate(0, (strokeWidth * 6 - ratio / 2) * (1 - progress));
            canvas.drawRect(new RectF(halfViewWidth - halfLength, strokeWidth * 22, halfViewWidth + halfLength, strokeWidth * 24), paint);
            canvas.restore();
            canvas.save();
            canvas.rotate(-45 * (1 - progress), halfViewWidth, halfViewHeight);
            canvas.translate(0, (ratio / 2 - strokeWidth * 6) * (1 - progress));
            canvas.drawRect(new RectF(halfViewWidth - halfLength, viewHeight - strokeWidth * 24, halfViewWidth + halfLength, viewHeight - strokeWidth * 22), paint);
            canvas.restore();
        }
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
        paint.setColorFilter(filter);
        invalidate();
    }

    /**
     * Get the drawing direction.
     *
     * @return the direction
     */
    public int getDirection() {
        return direction;
    }

    /**
     * Set the drawing progress.
     *
     * @param progress the progress
     */
    public void setProgress(float progress) {
        this.progress = progress;
        if (progress == 1) {
            direction *= -1;
            this.progress = 0;
        }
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
