/*
 * Draws a loading indicator in which a filled circle grows from the view's center until it covers
 * the view, and each later cycle grows a circle of the other colour over the previous one. start()
 * builds an endlessly repeating one-second animator. Its update listener scales radius, and its
 * repeat listener swaps colours. stop() only sets a flag, so the loop ends at the next cycle
 * boundary, where a second animator opens a hole from the center outward to clear the view.
 * onMeasure supplies maxRadius, which both animators read, and onDraw paints from the shared
 * radius, paint and backgroundColor fields.
 */
package com.zenrenor.support.widget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.zenrenor.support.anim.CircularEaseInOutInterpolator;
import com.zenrenor.support.app.BaseActivity;
import com.zenrenor.support.util.DensityUtils;

public class LoadingCircle extends View
{
    /**
     * Toggled on each repeat; the next circle uses the accent colour when false and the primary
     * light colour when true.
     */
    private boolean flipped;
    private Paint paint;
    /**
     * Current animated value; onDraw halves it, so a value of maxRadius draws a circle reaching
     * the view's corners.
     */
    private int radius;
    /**
     * Length of the view's diagonal in pixels, recomputed in onMeasure; half of it is the distance
     * from the center to a corner.
     */
    private int maxRadius;
    /**
     * Non-null while the loop or the closing reveal runs; start() does nothing until the reveal's
     * end resets it to null.
     */
    private ValueAnimator animator;
    private float density;
    private BaseActivity colors;
    /**
     * Fill drawn behind the circle, holding the previous cycle's colour so each new circle grows
     * over it; it starts as 0, which equals Color.TRANSPARENT, so nothing is painted behind the
     * first circle.
     */
    private int backgroundColor;

    /**
     * Read only at a cycle boundary, so a stop takes effect up to one second after stop() is
     * called.
     */
    private boolean stopRequested = false;

    public LoadingCircle(Context context)
    {
        super(context);

        init(context);
    }

    private void init(Context context)
    {
        // The context must be a BaseActivity or the cast fails; its colours are read again on
        // every cycle.
        colors = (BaseActivity) context;
        density = DensityUtils.getDensity(context);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(colors.getAccentColor());
    }

    public void stop()
    {
        stopRequested = true;
    }

    public void start()
    {
        if (animator==null)
        {
            // Reset so a restarted loop begins with the accent colour again.
            flipped = false;
            paint.setColor(colors.getAccentColor());
            // The animated values are never read; only the fraction drives the radius, shaped by
            // the interpolator over each one-second pass.
            animator = ValueAnimator.ofInt(0, 0);
            animator.setDuration(1000);
            animator.setInterpolator(new CircularEaseInOutInterpolator());
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setRepeatMode(ValueAnimator.RESTART);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
            {
                @Override
                public void onAnimationUpdate(ValueAnimator animation)
                {
                    // Example: with maxRadius 300 and fraction 0.5 the radius is 150, drawn as a
                    // circle of radius 75.
                    radius = (int) (animation.getAnimatedFraction()* maxRadius);
                    invalidate();
                }
            });
            animator.addListener(new Animator.AnimatorListener()
            {
                @Override
                public void onAnimationStart(Animator animator){}

                @Override
                public void onAnimationEnd(Animator animator){}

                @Override
                public void onAnimationCancel(Animator animator){}

                @Override
                public void onAnimationRepeat(Animator animation)
                {
                    // Runs between passes: the circle just finished becomes the background, the
                    // radius restarts at zero and the paint switches colour for the next circle.
                    flipped = !flipped;
                    radius = 0;
                    backgroundColor = paint.getColor();
                    if (stopRequested)
                    {
                        // Here animator is the outer field, since this method's parameter is named
                        // animation, so the looping animator is cancelled before the field is
                        // replaced.
                        animator.cancel();
                        stopRequested = false;
                        paint.setStyle(Paint.Style.STROKE);
                        // The reveal strokes a ring whose outer edge stays at maxRadius/2 while
                        // its inner edge moves out: with maxRadius 100, radius 50 gives width 50
                        // around a path of radius 25, covering 0 to 50, and radius 100 gives width
                        // 0, so the ring vanishes.
                        animator = ObjectAnimator.ofInt(maxRadius >>1, maxRadius);
                        animator.setDuration(1000);
                        animator.setInterpolator(new CircularEaseInOutInterpolator());
                        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
                        {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation)
                            {
                                radius = (int) animation.getAnimatedValue();
                                paint.setStrokeWidth(maxRadius -radius);
                                invalidate();
                            }
                        });
                        animator.addListener(new Animator.AnimatorListener()
                        {
                            @Override
                            public void onAnimationStart(Animator animation)
                            {
                                // Cleared so the area inside the ring shows through instead of the
                                // last cycle's colour.
                                backgroundColor = Color.TRANSPARENT;
                            }

                            @Override
                            public void onAnimationEnd(Animator animation)
                            {
                                radius = 0;
                                paint.setStyle(Paint.Style.FILL);
                                // Clearing the field lets a later start() build a new loop; the
                                // paint returns to FILL for it.
                                LoadingCircle.this.animator = null;
                            }

                            @Override
                            public void onAnimationCancel(Animator animation){}

                            @Override
                            public void onAnimationRepeat(Animator animation){}
                        });
                        animator.start();
                    }
                    else if (flipped)
                        paint.setColor(colors.getPrimaryLightColor());
                    else
                        paint.setColor(colors.getAccentColor());
                }
            });
            animator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // A view that leaves its window stops turning, so the endless animator lets it go.
        if (animator!=null)
        {
            animator.cancel();
            animator = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        if (backgroundColor!=Color.TRANSPARENT)
            canvas.drawColor(backgroundColor);
        canvas.drawCircle(getWidth()>>1, getHeight()>>1, radius>>1, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int lastHeight = getMeasuredHeight();
        int lastWidth = getMeasuredWidth();
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // The spec parameters are reused to hold plain sizes; the width always takes the offered
        // size whatever its mode.
        widthMeasureSpec = MeasureSpec.getSize(widthMeasureSpec);
        heightMeasureSpec = MeasureSpec.getSize(heightMeasureSpec);
        if (heightMode!=MeasureSpec.EXACTLY)
            heightMeasureSpec = (int) (4 * density);
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
        // Recomputed only when the size changes, as the diagonal: for 300 by 4 pixels, sqrt(90000
        // + 16) truncates to 300.
        if (heightMeasureSpec!=lastHeight||widthMeasureSpec!=lastWidth)
            maxRadius = (int) Math.sqrt(heightMeasureSpec*heightMeasureSpec+widthMeasureSpec*widthMeasureSpec);
    }
}
