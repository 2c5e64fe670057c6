/*
 * A hand-drawn toggle switch: a translucent rounded track, made of two half-discs joined by a
 * rectangle, with a Thumb painted over it. Dragging moves the thumb between thumbMargin and the
 * width minus 24dp. On release or cancel, the length of the press picks one of two methods:
 * animateThumbToSide settles the thumb at the end it is closer to, and animateThumbBack runs it
 * from one end to the other. Each path uses its own update and lifecycle listeners. Colours come
 * from the ThemedContext the view must be created in, and setSwitch passes its work to a
 * SwitchRunnable posted to the view's queue.
 */
package com.zenrenor.support.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.zenrenor.support.app.ThemedContext;
import com.zenrenor.support.util.DisplayUtil;

public class LSwitch extends View {
    Paint p;
    Thumb thumb;
    RectF leftArc;
    RectF rightArc;
    float density;
    int thumbMargin;
    int thumbPosition;
    int touchX;
    int touchDownX;
    int thumbAtDown;
    long downTime;
    long upTime;
    int startOffset;
    int accentColor;
    int trackColor;
    boolean animating = false;

    OnSwitchListener switchListener;

    public LSwitch(Context context) {
        super(context);
        init();
    }

    public LSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // The cast makes a ThemedContext a precondition, so any other Context throws
        // ClassCastException here.
        ThemedContext themedContext = (ThemedContext) getContext();
        density = DisplayUtil.getDensity(themedContext);
        startOffset = (int) (10 * density);
        thumbMargin = (int) (8 * density);
        // Theme mode -1 gives a white track and any other mode gives black; an alpha of 90 out of
        // 255 then makes it translucent.
        trackColor = themedContext.getThemeMode() == -1? Color.WHITE : Color.BLACK;
        p = new Paint();
        p.setAntiAlias(true);
        p.setColor(trackColor);
        p.setAlpha(90);
        p.setStyle(Paint.Style.FILL);
        thumb = new Thumb(this);
        thumb.setPosition(thumb.startOffset);
        accentColor = themedContext.getAccentColor();
        setSwitch(false);
        invalidate();
    }

    public void animateThumbToSide() {
        ValueAnimator animator;
        // Threshold example at density 2 with a width of 96px: thumbMargin is 16, so positions
        // above 96/2 - 16 = 32 go to the end at 96 - 48 = 48, and the rest go to 16.
        if (thumb.getPosition() > getWidth() / 2 - thumbMargin) {
            animator = ValueAnimator.ofFloat(thumb.getPosition(), getWidth() - 24 * density);
            animator.setDuration(150);
            animator.addUpdateListener(new SlideToEndUpdate(this));
            animator.setInterpolator(new DecelerateInterpolator());
            animator.addListener(new SlideToEndListener(this));
        } else {
            animator = ValueAnimator.ofFloat(thumb.getPosition(), thumbMargin);
            animator.setDuration(150);
            animator.addUpdateListener(new SlideToStartUpdate(this));
            animator.setInterpolator(new DecelerateInterpolator());
            animator.addListener(new SlideToStartListener(this));
        }
        animator.start();
        animating = false;
    }

    public void animateThumbBack() {
        ValueAnimator animator;
        if (thumb.getPosition() <= getWidth() / 2 - thumbMargin) {
            // Unlike animateThumbToSide, the run starts from an end rather than from where the
            // thumb is, so a short tap flips the switch to the opposite side.
            animator = ValueAnimator.ofFloat(thumbMargin, getWidth() - 24 * density);
            animator.setDuration(150);
            animator.addUpdateListener(new SlideFromStartUpdate(this));
            animator.setInterpolator(new DecelerateInterpolator());
            animator.addListener(new SlideFromStartListener(this));
        } else {
            animator = ValueAnimator.ofFloat(getWidth() - 24 * density, thumbMargin);
            animator.setDuration(150);
            animator.addUpdateListener(new SlideFromEndUpdate(this));
            animator.setInterpolator(new DecelerateInterpolator());
            animator.addListener(new SlideFromEndListener(this));
        }
        animator.start();
        animating = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With useCenter true, this fills the left half-disc, sweeping 180 degrees starting from
        // the bottom at 90 degrees.
        canvas.drawArc(leftArc, 90, 180, true, p);
        // The rectangle spans from one arc's centre to the other's, closing the gap so the track
        // looks like a single pill.
        canvas.drawRect((leftArc.right + leftArc.left) / 2, leftArc.top,
                (rightArc.right + rightArc.left) / 2, leftArc.bottom, p);
        canvas.drawArc(rightArc, -90, 180, true, p);
        thumb.draw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wMode = MeasureSpec.getMode(widthMeasureSpec);
        int hMode = MeasureSpec.getMode(heightMeasureSpec);
        int wSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int hSpecSize = MeasureSpec.getSize(heightMeasureSpec);
        // Any mode other than EXACTLY, including AT_MOST, falls back to 48 by 28dp.
        setMeasuredDimension(wMode == MeasureSpec.EXACTLY? wSpecSize : (int) (48 * density),
                hMode == MeasureSpec.EXACTLY? hSpecSize : (int) (28 * density));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Both arcs are 14dp squares centred vertically, 9dp in from each edge; onDraw reads them,
        // so it relies on this method having run first.
        leftArc = new RectF(9 * density,h / 2 - 7 * density,
                23 * density, h / 2 + 7 * density);
        rightArc = new RectF(w - 23 * density,h / 2 - 7 * density,
                getWidth() - 9 * density, h / 2 + 7 * density);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownX = (int) event.getX();
                thumbAtDown = (int) thumb.getPosition();
                downTime = event.getEventTime();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                upTime = event.getEventTime();
                // Presses held longer than 100ms count as drags and snap to the closer side;
                // shorter presses count as taps and toggle the switch.
                if (upTime - downTime > 100) {
                    animateThumbToSide();
                } else {
                    animateThumbBack();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                touchX = (int) event.getX();
                // The thumb follows the finger's offset from where it went down, clamped to the
                // track; for example, a thumb at 16 with a down point of x 20 and the finger now
                // at 50 gives 46.
                thumbPosition = thumbAtDown + touchX - touchDownX;
                if (thumbPosition < thumbMargin) {
                    thumbPosition = thumbMargin;
                } else if (thumbPosition > getWidth() - 24 * density) {
                    thumbPosition = (int) (getWidth() - 24 * density);
                }
                thumb.setPosition(thumbPosition);
        }
        // Returning true for every action keeps the rest of the gesture coming to this view.
        return true;
    }

    public void setOnSwitchListener(OnSwitchListener listener) {
        switchListener = listener;
    }

    public void setSwitch(boolean checked) {
        post(new SwitchRunnable(this, checked));
    }
}
