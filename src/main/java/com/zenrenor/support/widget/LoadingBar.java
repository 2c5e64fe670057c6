/*
 * A thin progress bar that draws one filled, accent-coloured circle at its centre over an optional
 * background fill. beginAnimator starts an endless one-second animator and passes this view to
 * SpinUpdateListener and SpinListener. startDeferred posts a StartRunnable instead of starting
 * directly, and stop only sets stopRequested, which nothing in this class reads.
 */
package com.zenrenor.support.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.zenrenor.support.anim.RepeatInterpolator;
import com.zenrenor.support.app.ThemedContext;
import com.zenrenor.support.util.DisplayUtil;

/**
 * 加载动画条
 */
public class LoadingBar extends View {
    Paint paint;
    ValueAnimator animator;
    ThemedContext hostActivity;
    private float density;
    int diagonal;
    int diameter;
    boolean running;
    int backgroundColor;
    boolean stopRequested = false;

    public LoadingBar(Context context) {
        super(context);
        initialize(context);
    }

    public LoadingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public LoadingBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    private void initialize(Context context) {
        // The context must be a ThemedContext, which supplies the accent colour.
        hostActivity = (ThemedContext) context;
        density = DisplayUtil.getDensity(context);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(hostActivity.getAccentColor());
    }

    public void stop() {
        stopRequested = true;
    }

    public void startDeferred() {
        post(new StartRunnable(this));
    }

    public void beginAnimator() {
        // Animating from 0 to 0 keeps the value at 0, so only the timing and the
        // RepeatInterpolator matter to the listeners.
        animator = ValueAnimator.ofInt(0, 0);
        animator.setDuration(1000);
        animator.setInterpolator(new RepeatInterpolator());
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.addUpdateListener(new SpinUpdateListener(this));
        animator.addListener(new SpinListener(this));
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Zero, which is the default, skips the fill so the parent shows through.
        if (backgroundColor != 0)
            canvas.drawColor(backgroundColor);
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, diameter / 2, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int hMode = MeasureSpec.getMode(heightMeasureSpec);
        int wSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int hSpecSize = MeasureSpec.getSize(heightMeasureSpec);
        // The width always takes the parent's size whatever the mode; the height defaults to 4dp,
        // which is 12px at density 3.
        setMeasuredDimension(wSpecSize,
                hMode == MeasureSpec.EXACTLY? hSpecSize : (int) (4 * density));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // For example, a 300 by 4 view gives sqrt(90016) ≈ 300.03, which is truncated to 300.
        diagonal = (int) Math.sqrt(h * h + w * w);
    }
}
