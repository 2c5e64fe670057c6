/*
 * Draws one bitmap centred on the canvas at three sevenths of its width and height, and
 * cross-fades when the image changes. setImage moves the displayed bitmap into previousBitmap and
 * starts a 300 ms linear animation through AnimatedPainter. Each onProgress step raises
 * sourcePaint's alpha and lowers previousPaint's by the same amount, and draw paints the new
 * bitmap under the old one. When the animation ends, the old bitmap is recycled and dropped.
 */
package com.zenrenor.support.graphic;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.view.animation.LinearInterpolator;

/**
 * A {@link Painter} to draw Bitmap
 *
 */
public class BitmapPainter extends AnimatedPainter {
    private int resourceId;
    /**
     * sourceBitmap is the image as given; shownBitmap is the copy scaled to the target size,
     * rebuilt from sourceBitmap whenever its size differs from that target.
     */
    private Bitmap sourceBitmap, shownBitmap, previousBitmap;
    private Paint sourcePaint, previousPaint;
    private int viewWidth, viewHeight, bitmapWidth, bitmapHeight;

    public BitmapPainter() {
        initPaints();
    }

    private void initPaints() {
        sourcePaint = new Paint();
        sourcePaint.setAntiAlias(true);
        sourcePaint.setStyle(Paint.Style.FILL);
        previousPaint = new Paint();
        previousPaint.setAntiAlias(true);
        previousPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void draw(Canvas canvas) {
        // The target size is recomputed only when the canvas size changes; a 700x350 canvas gives
        // a 300x150 bitmap drawn at (200, 100).
        if (viewHeight != canvas.getHeight() || viewWidth != canvas.getWidth()) {
            viewHeight = canvas.getHeight();
            viewWidth = canvas.getWidth();
            bitmapWidth = viewWidth * 3 / 7;
            bitmapHeight = viewHeight * 3 / 7;
        }
        // A zero-sized canvas draws nothing, which also keeps a zero width or height away from
        // createScaledBitmap, which rejects it.
        if (viewHeight == 0 || viewWidth == 0) return;
        if (shownBitmap != null) {
            int width = shownBitmap.getWidth();
            int height = shownBitmap.getHeight();
            if (width != bitmapWidth || height != bitmapHeight)
                shownBitmap = Bitmap.createScaledBitmap(sourceBitmap, bitmapWidth, bitmapHeight, true);
            canvas.drawBitmap(shownBitmap, (viewWidth - bitmapWidth) >> 1, (viewHeight - bitmapHeight) >> 1, sourcePaint);
        }
        // Drawn after the new bitmap so it lies on top and fades out to reveal it.
        if (previousBitmap != null)
            canvas.drawBitmap(previousBitmap, (viewWidth - bitmapWidth) >> 1, (viewHeight - bitmapHeight) >> 1, previousPaint);
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
        sourcePaint.setColorFilter(filter);
        previousPaint.setColorFilter(filter);
        invalidate();
    }

    @Override
    public void setAlpha(int alpha) {
        sourcePaint.setAlpha(alpha);
        invalidate();
    }

    @Override
    public void setColor(int color) {

    }

    /**
     * Set an image
     *
     * @param resources {@link Resources}. Just use context.getResources()
     * @param resourceId id of the image resource
     */
    public void setImageResource(Resources resources, int resourceId) {
        // Skips decoding when the same resource id is set again; the stored id starts at 0.
        if (this.resourceId != resourceId) {
            setImage(BitmapFactory.decodeResource(resources, resourceId));
            this.resourceId = resourceId;
        }
    }

    /**
     * Set an image
     *
     * @param bitmap image
     */
    public void setImage(Bitmap bitmap) {
        // The image already set stays as it is; kept as the outgoing image it would be recycled.
        if (bitmap == sourceBitmap) return;
        if (shownBitmap != null)
            previousBitmap = shownBitmap;
        sourceBitmap = bitmap;
        shownBitmap = bitmap;
        if (previousBitmap != null)
            this.animate(300L, 0L, new LinearInterpolator());
    }

    @Override
    public void onProgress(float progress) {
        // At progress 0.5 the new bitmap gets alpha 127 and the old one 128, so the two alphas
        // always add to 255.
        sourcePaint.setAlpha((int) (255 * progress));
        previousPaint.setAlpha(255 - sourcePaint.getAlpha());
        invalidate();
    }

    @Override
    public void onAnimationEnd2() {
        if (previousBitmap != null) {
            previousBitmap.recycle();
            previousBitmap = null;
        }
        invalidate();
    }
}
