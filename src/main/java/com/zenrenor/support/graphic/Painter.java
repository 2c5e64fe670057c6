package com.zenrenor.support.graphic;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.support.annotation.Keep;

/**
 * A Painter used to draw onto a {@link Canvas}.
 *
 */
public abstract class Painter {
    /**
     * Only one callback is held at a time; setCallback replaces the earlier one, and passing null
     * detaches it.
     */
    private Callback callback;

    /**
     * @param canvas the {@link Canvas} to draw
     */
    public abstract void draw(Canvas canvas);

    /**
     * @param callback the {@link Callback} to notify on invalidation
     */
    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Ask the master view to redraw.
     */
    public void invalidate() {
        // With no callback set this does nothing, so a painter's state can change before it is
        // attached to a view.
        if (callback != null) {
            callback.onInvalidate();
        }
    }

    /**
     * @param alpha alpha value
     */
    @Keep
    public abstract void setAlpha(int alpha);

    /**
     * @param filter {@link ColorFilter}
     */
    public abstract void setColorFilter(ColorFilter filter);

    /**
     * @param color color value
     */
    @Keep
    public abstract void setColor(int color);

    /**
     * Callback of Painter.
     */
    public interface Callback {
        /**
         * When {@link #invalidate()} is called, this callback will be called accordingly.
         */
        void onInvalidate();
    }
}
