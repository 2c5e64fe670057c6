/*
 * A custom View draws a rounded track with a circular thumb and lets the user flip an on/off state
 * by tapping or dragging. During a drag, touch events move the thumb directly. On release, a short
 * press calls toggle and anything else calls settle, which snaps to the nearer end. Both animate
 * the thumb, recolour the track and thumb, and notify the listener. setSwitch sets the state
 * silently and defers placement until the view has a width. The track rectangle exists only after
 * onMeasure, and init requires the context to be a BaseActivity.
 */
package com.zenrenor.support.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.zenrenor.support.app.BaseActivity;
import com.zenrenor.support.util.DensityUtils;

public class MaterialSwitch extends View {

    /**
     * X of the finger at ACTION_DOWN, in pixels; ACTION_MOVE adds the finger's offset from it to
     * touchStartPosition.
     */
    private int touchDownX;
    private int touchStartPosition;
    /**
     * Event time of ACTION_DOWN, compared on release against a 100 ms limit to tell a tap from a
     * drag.
     */
    private long touchDownTime;

    /**
     * Scale factor that turns dp sizes into pixels; at 2.0, thumbRadius is 20 px and thumbMargin
     * is 8 px.
     */
    private float density;

    /** thumb 距离边界的距离, 该值加上thumb的半径(radius)=thumb的中心位置 */
    private int thumbMargin;
    /**
     * With thumbMargin, this bounds the thumb centre: at width 96 and density 2 it ranges from 28
     * to 68.
     */
    private int thumbRadius;

    private Paint trackPaint;
    private RectF trackRect;

    private Thumb thumb;

    /**
     * Logical state: toggle flips it at once, settle sets it on release, and a drag alone never
     * changes it.
     */
    private boolean checked;

    /**
     * Black or white depending on the activity's theme type; the track always draws it at alpha 72
     * of 255.
     */
    private int uncheckedColor;
    private int checkedColor;

    private OnSwitchStateChangedListener listener;

    /**
     * Alpha remembered while disabled, so re-enabling restores a custom alpha instead of forcing
     * 1.
     */
    private float enabledAlpha = 1f;

    public MaterialSwitch(Context context) {
        super(context);
        init();
    }

    public MaterialSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MaterialSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // A plain cast, so inflating this view under any context that is not a BaseActivity throws
        // ClassCastException.
        BaseActivity activity = (BaseActivity) getContext();
        density = DensityUtils.getDensity(activity);
        thumbRadius = (int) (10 * density);
        thumbMargin = (int) (4 * density);
        uncheckedColor = (activity.getThemeType() != -1 ? Color.BLACK : Color.WHITE);
        trackPaint = new Paint();
        trackPaint.setAntiAlias(true);
        trackPaint.setColor(uncheckedColor);
        // Must follow setColor, because setColor also replaces the alpha with the colour's own.
        trackPaint.setAlpha(72);
        trackPaint.setStyle(Paint.Style.FILL);
        thumb = new Thumb();
        thumb.setColor(0xFFEEEEEE);
        checkedColor = activity.getAccentColor();
        // Only posts the initial placement; the thumb position is applied once the view has been
        // laid out.
        setSwitch(false);
        invalidate();
    }

    /**
     * Picks the side by comparing the thumb centre with half the width (96 >> 1 = 48), so a centre
     * of exactly 48 goes off. The listener fires only if the state really changes, and before
     * checked is updated. The thumb then animates from where the drag left it to that end over 250
     * ms.
     */
    public void settle() {
        if (thumb.getPosition() > getWidth() >> 1) {
            if (!checked) {
                if (listener != null) listener.onSwitchStateChanged(this, true);
                checked = true;
            }
            // Right end of the thumb's range, the mirror of the left end thumbMargin +
            // thumbRadius.
            ValueAnimator animator = ValueAnimator.ofFloat(thumb.getPosition(), getWidth() - (thumbRadius + thumbMargin));
            animator.setDuration(250);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    thumb.setPosition((float) animation.getAnimatedValue());
                }
            });
            // A factor of 2 makes the thumb slow down more sharply near the end than the default
            // factor of 1.
            animator.setInterpolator(new DecelerateInterpolator(2));
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // The track takes the new colour as soon as motion starts, while the thumb
                    // changes only on arrival.
                    trackPaint.setColor(checkedColor);
                    trackPaint.setAlpha(72);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    thumb.setColor(checkedColor);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            animator.start();
        } else {
            if (checked) {
                if (listener != null) listener.onSwitchStateChanged(this, false);
                checked = false;
            }
            ValueAnimator animator = ValueAnimator.ofFloat(thumb.getPosition(), thumbMargin + thumbRadius);
            animator.setDuration(250);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    thumb.setPosition((float) animation.getAnimatedValue());
                }
            });
            animator.setInterpolator(new DecelerateInterpolator(2));
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    trackPaint.setColor(uncheckedColor);
                    trackPaint.setAlpha(72);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    thumb.setColor(0xFFEEEEEE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            animator.start();
        }
    }

    /**
     * Flips the state, notifies, then animates end to end. It starts from the old state's end
     * rather than the current thumb position, so a tap that nudged the thumb jumps back first.
     */
    public void toggle() {
        if (!checked) {
            checked = true;
            if (listener != null) listener.onSwitchStateChanged(this, true);
            // Runs left to right, for example 28 to 68 at width 96 and density 2.
            ValueAnimator animator = ValueAnimator.ofFloat(thumbMargin + thumbRadius, getWidth() - thumbMargin - thumbRadius);
            animator.setDuration(250);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    thumb.setPosition((float) animation.getAnimatedValue());
                }
            });
            animator.setInterpolator(new DecelerateInterpolator(2));
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    trackPaint.setColor(checkedColor);
                    trackPaint.setAlpha(72);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    thumb.setColor(checkedColor);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            animator.start();
        } else {
            checked = false;
            if (listener != null) listener.onSwitchStateChanged(this, false);
            // The same span reversed, from the right end back to the left.
            ValueAnimator animator = ValueAnimator.ofFloat(getWidth() - thumbMargin - thumbRadius, thumbMargin + thumbRadius);
            animator.setDuration(250);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    thumb.setPosition((float) animation.getAnimatedValue());
                }
            });
            animator.setInterpolator(new DecelerateInterpolator(2));
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    trackPaint.setColor(uncheckedColor);
                    trackPaint.setAlpha(72);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    thumb.setColor(0xFFEEEEEE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            animator.start();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Corner radii of half the height give the track fully round ends; trackRect is null until
        // the first measure.
        canvas.drawRoundRect(trackRect, trackRect.height() / 2, trackRect.height() / 2, trackPaint);
        thumb.draw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Previous size, read before setMeasuredDimension, so the track is rebuilt only when the
        // size changes.
        int oldHeight = getMeasuredHeight();
        int oldWidth = getMeasuredWidth();
        int modeW = MeasureSpec.getMode(widthMeasureSpec);
        int modeH = MeasureSpec.getMode(heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Any mode but EXACTLY gets a fixed 48 by 28 dp, whatever size was offered.
        if (modeW != MeasureSpec.EXACTLY) width = (int) (48 * density);
        if (modeH != MeasureSpec.EXACTLY) height = (int) (28 * density);
        setMeasuredDimension(width, height);
        if (width != oldWidth || height != oldHeight) {
            // The track is 13 dp tall, inset 12 dp on each side and centred vertically; at density
            // 2 with a 96 by 56 view it is (24, 15, 72, 41).
            float halfTrackHeight = 6.5f * density;
            float trackLeft = 12 * density;
            if (trackRect == null) trackRect = new RectF(trackLeft, (height >> 1) - halfTrackHeight, width - trackLeft, (height >> 1) + halfTrackHeight);
            else trackRect.set(trackLeft, (height >> 1) - halfTrackHeight, width - trackLeft, (height >> 1) + halfTrackHeight);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false while disabled leaves the gesture unconsumed, so no later events arrive
        // here.
        if (!isEnabled()) return false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownX = (int) event.getX();
                touchStartPosition = (int) thumb.getPosition();
                touchDownTime = event.getEventTime();
                break;
            // A cancelled gesture snaps to the nearer side like a drag, so the thumb is never left
            // midway and a cancel is never taken for a tap.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // a quick tap toggles, a longer drag snaps to the nearer side
                if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getEventTime() - touchDownTime > 100) settle();
                else toggle();
                break;
            case MotionEvent.ACTION_MOVE:
                // Thumb centre follows the finger from where it started. Start 28, down at x 30,
                // move to x 60 gives 58; moving to x 100 gives 98, clamped to 68.
                int thumbPos = touchStartPosition + (int) event.getX() - touchDownX;
                if (thumbPos < thumbMargin + thumbRadius) thumbPos = thumbMargin + thumbRadius;
                else if (thumbPos > getWidth() - (thumbMargin + thumbRadius)) thumbPos = getWidth() - (thumbMargin + thumbRadius);
                thumb.setPosition(thumbPos);
        }
        // Consuming every event, including DOWN, keeps the rest of the gesture coming to this
        // view.
        return true;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Acting only on a real change keeps a second setEnabled(false) from saving 0.5 as the
        // alpha to restore.
        if (enabled != isEnabled()) {
            if (enabled) setAlpha(enabledAlpha);
            else {
                enabledAlpha = getAlpha();
                setAlpha(0.5f);
            }
        }
        super.setEnabled(enabled);
    }

    public interface OnSwitchStateChangedListener {
        void onSwitchStateChanged(MaterialSwitch materialSwitch, boolean isOn);
    }

    /**
     * Replaces any earlier listener; null stops notifications, since every call site checks for
     * it.
     */
    public void setOnSwitchStateChangedListener(OnSwitchStateChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Stores the state at once but applies position and colours in a posted task, after layout has
     * set the width. It never notifies the listener and never animates. The task reads checked
     * when it runs, so the last call made before it runs wins.
     */
    public void setSwitch(boolean newChecked) {
        checked = newChecked;
        post(new Runnable() {
            @Override
            public void run() {
                if (checked) {
                    thumb.setPosition(getWidth() - (thumbRadius + thumbMargin));
                    thumb.setColor(checkedColor);
                    trackPaint.setColor(checkedColor);
                    trackPaint.setAlpha(72);
                } else {
                    thumb.setPosition(thumbMargin + thumbRadius);
                    thumb.setColor(0xFFEEEEEE);
                    trackPaint.setColor(uncheckedColor);
                    trackPaint.setAlpha(72);
                }
            }
        });
    }

    /**
     * Holds the thumb's centre x and colour and draws it centred vertically over a shadow rendered
     * once into a bitmap.
     */
    private class Thumb {

        private final Paint paint;
        private final Bitmap shadowBitmap;
        private float position;

        /**
         * Drawing a transparent circle with a shadow layer leaves only the shadow in the bitmap:
         * blurred 1.5 dp and shifted 1 dp down, with its circle centred at (size / 2,
         * thumbRadius).
         */
        private Thumb() {
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(Color.TRANSPARENT);
            int size = (int) (23 * density);
            shadowBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas shadowCanvas = new Canvas(shadowBitmap);
            paint.setShadowLayer(1.5f * density, 0, density, 0x60000000);
            shadowCanvas.drawCircle(size >> 1, thumbRadius, thumbRadius, paint);

        }

        public float getPosition() {
            return position;
        }

        /**
         * Each move or animation frame invalidates the view, so the next onDraw shows the new
         * position.
         */
        public void setPosition(float p) {
            position = p;
            MaterialSwitch.this.invalidate();
        }

        public void setColor(int color) {
            paint.setColor(color);
            MaterialSwitch.this.invalidate();
        }

        public void draw(Canvas canvas) {
            // The shadow is drawn first so the solid circle covers it. Its offsets line up the
            // circle drawn inside the bitmap with the live circle's centre.
            canvas.drawBitmap(shadowBitmap, position - (shadowBitmap.getWidth() >> 1), ((canvas.getHeight() >> 1) - thumbRadius), paint);
            canvas.drawCircle(position, (canvas.getHeight() >> 1), thumbRadius, paint);
        }
    }
}
