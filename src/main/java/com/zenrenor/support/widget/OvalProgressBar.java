/*
 * A circular spinner that strokes one open arc inside a square centred in the view; the arc starts
 * at startAngle + rotation and spans sweepAngle degrees. beginSpin starts an endless linear
 * animator only while idle and passes this view to SweepUpdateListener and SweepListener. reset
 * only sets idle again, so a later beginSpin can start another animator. onMeasure sets the stroke
 * width, and onSizeChanged then uses it to inset the arc's square.
 */
package com.zenrenor.support.widget;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.zenrenor.app.MusiCalculator.R;
import com.zenrenor.support.app.ThemedContext;
import com.zenrenor.support.util.DisplayUtil;

/**
 * 跑圈圈
 */
public class OvalProgressBar extends View {
    private Paint paint;

    private RectF arcBounds;
    boolean idle = true;
    private float density;
    float sweepAngle;
    float startAngle = -105;
    float rotation;

    public OvalProgressBar(Context context) {
        super(context);
        init(context, null);
    }

    public OvalProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public OvalProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        density = DisplayUtil.getDensity(context);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        // When the view is built from code with attrs null, no colour is set, so the paint keeps
        // its default black and autoRun stays off.
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.wjy50);
            ThemedContext themedContext = (ThemedContext) context;
            setColor(themedContext.getAccentColor());
            boolean autoRun = typedArray.getBoolean(R.styleable.wjy50_wjy50_loadingAutoRun, false);
            if (autoRun)
                beginSpin();
            typedArray.recycle();
        }
    }

    public void beginSpin() {
        // The idle guard stops repeated calls from stacking up animators.
        if (idle) {
            idle = false;
            startAngle = -105;
            // The end value of 2800 equals the 7 * 400 = 2800ms duration, so under the linear
            // interpolator the value rises by about one per millisecond of each cycle.
            ValueAnimator animator = ObjectAnimator.ofInt(0, 2800);
            animator.setDuration(7 * 400);
            animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener(new SweepUpdateListener(this));
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setRepeatMode(ValueAnimator.RESTART);
            animator.addListener(new SweepListener(this));
            animator.start();
        }
    }

    public void reset() {
        idle = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With useCenter false, only the curved stroke is drawn, not a wedge.
        canvas.drawArc(arcBounds, startAngle + rotation, sweepAngle, false, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wMode = MeasureSpec.getMode(widthMeasureSpec);
        int hMode = MeasureSpec.getMode(heightMeasureSpec);
        int wSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int hSpecSize = MeasureSpec.getSize(heightMeasureSpec);
        if (wMode != MeasureSpec.EXACTLY)
            wSpecSize = (int) (40 * density);
        if (hMode != MeasureSpec.EXACTLY)
            hSpecSize = (int) (40 * density);
        // The stroke is a tenth of the shorter side: the 40dp default at density 2 gives 80px and
        // a stroke of 8.
        if (wSpecSize > hSpecSize)
            paint.setStrokeWidth(hSpecSize / 10);
        else
            paint.setStrokeWidth(wSpecSize / 10);
        setMeasuredDimension(wSpecSize, hSpecSize);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float left, top, right, bottom;
        // The side of the arc's square is the shorter dimension minus two strokes, centred along
        // the longer dimension; for example, 80 by 80 with a stroke of 8 gives bounds from 8 to 72
        // on both axes.
        if (w > h) {
            top = paint.getStrokeWidth();
            bottom = h - paint.getStrokeWidth();
            left = w / 2 - h / 2 + paint.getStrokeWidth();
            right = w / 2 + h / 2 - paint.getStrokeWidth();
        } else {
            left = paint.getStrokeWidth();
            right = w - paint.getStrokeWidth();
            top = h / 2 - w / 2 + paint.getStrokeWidth();
            bottom = h / 2 + w / 2 - paint.getStrokeWidth();
        }
        arcBounds = new RectF(left, top, right, bottom);
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }
}
