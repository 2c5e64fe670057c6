/*
 * An overlay view that plays a reveal animation shaped by the RevealOptions given at construction.
 * With a target view, startAnimation snapshots the target's drawing cache into a clamped bitmap
 * shader, and a Renderer paints a circle or rectangle of that snapshot that grows, or shrinks in
 * reverse. When it ends, the snapshot is released and, after a forward run, the target is shown.
 * With no target, a circle in a plain colour grows and then hollows out as a ring. onSizeChanged
 * sets maxRadius from the view's size, and each frame maps the animated fraction onto
 * currentRadius, which onDraw reads.
 */
package com.zenrenor.support.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

/**
 * 自定义揭露动画 View
 */
public class RevealView extends View
{
    /**
     * Fixed for the view's life. The renderer closures also read it for the centre and the box
     * size.
     */
    private final RevealOptions options;
    private final Renderer renderer;
    /**
     * Only stored and returned here. Drawing takes its colour from paint, which setColor updates.
     */
    private int color = 0xFF999999;
    private long duration;
    private Interpolator interpolator;
    private RevealListener listener;
    private View target;
    private Bitmap bitmap;
    private ValueAnimator animator;
    /**
     * Colour paint for the no-target animation: FILL during the circle phase, STROKE during the
     * ring phase.
     */
    private final Paint paint = new Paint();
    /**
     * Holds the snapshot shader while a target animation runs. While the shader is null, nothing
     * is drawn for the target.
     */
    private final Paint shaderPaint = new Paint();
    /**
     * The full reach of the reveal in pixels, set in onSizeChanged. It stays 0 until then, so a
     * point reveal would keep radius 0.
     */
    public int maxRadius;
    /**
     * Size of the current frame: the circle's radius, or how far the rectangle reaches past the
     * options box on each side.
     */
    public int currentRadius;
    private boolean hasFixedSize;
    private int fixedWidth;
    private int fixedHeight;
    private final Rect clipRect = new Rect();
    private final RectF clipRectF = new RectF();

    private RevealView(Context context, View target, RevealOptions options, int fixedWidth, int fixedHeight)
    {
        super(context);

        this.options = options;
        duration = 450;
        interpolator = new DecelerateInterpolator(2.5f);
        shaderPaint.setAntiAlias(true);
        // The size is fixed only when both sides are positive. createReveal passes -1, so
        // measuring falls back to View.
        if (fixedWidth > 0 && fixedHeight > 0)
        {
            hasFixedSize = true;
            this.fixedWidth = fixedWidth;
            this.fixedHeight = fixedHeight;
        }
        this.target = target;
        // Every branch assigns one Renderer, chosen from the options: a circle from a point, the
        // clipBounds pair, or a rectangle grown from a sized box.
        if (!this.options.sized)
        {
            renderer = new Renderer()
            {
                @Override
                public void onProgress(float progress)
                {
                    // The radius scales linearly with the fraction, which the interpolator has
                    // already shaped. The square around the centre is twice the radius wide.
                    currentRadius = (int) (maxRadius * progress);
                    clipRectF.set(options.centerX - currentRadius, options.centerY - currentRadius, options.centerX + currentRadius, options.centerY + currentRadius);
                    invalidate();
                }

                @Override
                public void draw(Canvas canvas)
                {
                    // A corner radius equal to half the side turns the square into a circle filled
                    // with the snapshot.
                    canvas.drawRoundRect(clipRectF, currentRadius, currentRadius, shaderPaint);
                }
            };
        }
        else if (this.options.clipBounds != null)
        {
            if (this.options.reverse)
            {
                renderer = new Renderer()
                {
                    @Override
                    public void onProgress(float progress)
                    {

                    }

                    @Override
                    public void draw(Canvas canvas)
                    {

                    }
                };
            }
            else
            {
                renderer = new Renderer()
                {
                    @Override
                    public void onProgress(float progress)
                    {

                    }

                    @Override
                    public void draw(Canvas canvas)
                    {

                    }
                };
            }
        }
        else
        {
            renderer = new Renderer()
            {
                // Half the options box, fixed when the renderer is made. The clip rectangle is
                // never smaller than this box, because currentRadius is not negative.
                final int halfWidth = RevealView.this.options.width >> 1;
                final int halfHeight = RevealView.this.options.height >> 1;

                @Override
                public void onProgress(float progress)
                {
                    currentRadius = (int) (maxRadius * progress);
                    int containerCenterX = getWidth() >> 1;
                    int containerCenterY = getHeight() >> 1;
                    float reversedProgress = (1 - progress);
                    // The translation starts by placing the view's centre on the options centre
                    // and reaches 0 at progress 1. For example, centerX 200 in a 1080-wide view
                    // has its centre at 540, so translationX goes from -340 to 0.
                    setTranslationX((options.centerX - containerCenterX) * reversedProgress);
                    setTranslationY((options.centerY - containerCenterY) * reversedProgress);
                    int clipHalfWidth = halfWidth + currentRadius;
                    int clipHalfHeight = halfHeight + currentRadius;
                    // The rectangle stays centred on the view and grows by currentRadius on every
                    // side.
                    clipRect.set(containerCenterX - clipHalfWidth, containerCenterY - clipHalfHeight, containerCenterX + clipHalfWidth, containerCenterY + clipHalfHeight);
                    invalidate();
                }

                @Override
                public void draw(Canvas canvas)
                {
                    canvas.drawRect(clipRect, shaderPaint);
                }
            };
        }
    }

    public static RevealView createReveal(Context context, View target, RevealOptions options)
    {
        return new RevealView(context, target, options, -1, -1);
    }

    public static RevealView createRevealSized(Context context, View target, RevealOptions options, int width, int height)
    {
        return new RevealView(context, target, options, width, height);
    }

    public void startAnimation(final boolean reverse)
    {
        // Posting runs the setup later on the view's message queue, so the snapshot and the
        // animators are created after this call returns.
        post(new Runnable()
        {
            @Override
            public void run()
            {
                if (target != null)
                {
                    target.buildDrawingCache();
                    bitmap = target.getDrawingCache();
                    // CLAMP on both axes repeats the edge pixels wherever a shape reaches past the
                    // snapshot.
                    BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                    shaderPaint.setShader(shader);

                    // The int values 0 to 0 are never read. Only the animated fraction drives the
                    // frames.
                    animator = ValueAnimator.ofInt(0, 0);
                    animator.setDuration(duration);
                    animator.setInterpolator(interpolator);
                    if (reverse)
                    {
                        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
                        {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation)
                            {
                                // Reverse passes 1 − fraction, so the renderer runs from full size
                                // back to its starting size.
                                renderer.onProgress(1 - animation.getAnimatedFraction());
                            }
                        });
                    }
                    else
                    {
                        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
                        {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation)
                            {
                                renderer.onProgress(animation.getAnimatedFraction());
                            }
                        });
                    }
                    animator.addListener(new Animator.AnimatorListener()
                    {
                        @Override
                        public void onAnimationStart(Animator animator)
                        {
                            if (listener != null) listener.onStart(RevealView.this);
                        }

                        @Override
                        public void onAnimationEnd(Animator animator)
                        {
                            // The cache and the bitmap are released only here, at the end, and
                            // the shader lets go of the bitmap, so later draws show nothing of it.
                            // The target is made visible only after a forward reveal.
                            target.destroyDrawingCache();
                            bitmap.recycle();
                            shaderPaint.setShader(null);
                            if (!reverse) target.setVisibility(VISIBLE);
                            if (listener != null) listener.onEnd(RevealView.this);
                        }

                        @Override
                        public void onAnimationCancel(Animator animator)
                        {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animator)
                        {

                        }
                    });
                    animator.start();
                }
                else
                {
                    // With no target, the first phase fills a circle of currentRadius in the
                    // colour paint.
                    paint.setStyle(Paint.Style.FILL);

                    animator = ValueAnimator.ofInt(0, 0);
                    animator.setDuration(duration);
                    animator.setInterpolator(interpolator);
                    if (reverse)
                    {
                        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
                        {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation)
                            {
                                // Reverse changes only this first phase. The ring phase below
                                // always runs forward.
                                renderer.onProgress(1 - animation.getAnimatedFraction());
                            }
                        });
                    }
                    else
                    {
                        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
                        {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation)
                            {
                                renderer.onProgress(animation.getAnimatedFraction());
                            }
                        });
                    }
                    animator.addListener(new Animator.AnimatorListener()
                    {
                        @Override
                        public void onAnimationStart(Animator animator)
                        {
                            if (listener != null) listener.onStart(RevealView.this);
                        }

                        @Override
                        public void onAnimationEnd(Animator animator)
                        {
                            // onMid marks the switch from the filled circle to the ring.
                            if (listener != null) listener.onMid(RevealView.this);
                            paint.setStyle(Paint.Style.STROKE);
                            ValueAnimator ani = ValueAnimator.ofFloat(0, 1);
                            ani.setDuration(duration);
                            ani.setInterpolator(interpolator);
                            ani.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
                            {
                                @Override
                                public void onAnimationUpdate(ValueAnimator animation)
                                {
                                    // The ring's middle radius moves from maxRadius / 2 to
                                    // maxRadius. A stroke is centred on that radius, so a width of
                                    // 2 × (maxRadius − radius) keeps the outer edge at maxRadius
                                    // while a hole opens from the centre. For example, maxRadius
                                    // 1000 at fraction 0.5 gives radius 750 and width 500, so the
                                    // ring spans 500 to 1000.
                                    currentRadius = (int) ((1 + animation.getAnimatedFraction()) * (maxRadius >> 1));
                                    paint.setStrokeWidth((maxRadius - currentRadius) << 1);
                                    invalidate();
                                }
                            });
                            ani.addListener(new Animator.AnimatorListener()
                            {
                                @Override
                                public void onAnimationStart(Animator animator)
                                {

                                }

                                @Override
                                public void onAnimationEnd(Animator animator)
                                {
                                    // With no target, onEnd comes only after the ring phase.
                                    if (listener != null) listener.onEnd(RevealView.this);
                                }

                                @Override
                                public void onAnimationCancel(Animator animator)
                                {

                                }

                                @Override
                                public void onAnimationRepeat(Animator animator)
                                {

                                }
                            });
                            ani.start();
                        }

                        @Override
                        public void onAnimationCancel(Animator animator)
                        {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animator)
                        {

                        }
                    });
                    animator.start();
                }
            }
        });
    }

    public int getColor()
    {
        return color;
    }

    public long getDuration()
    {
        return duration;
    }

    public Interpolator getInterpolator()
    {
        return interpolator;
    }

    public RevealListener getListener()
    {
        return listener;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // With no target both phases draw the coloured paint: a filled circle, then the ring.
        if (target == null) canvas.drawCircle(options.centerX, options.centerY, currentRadius, paint);
        else if (renderer != null && shaderPaint.getShader() != null)
        {
            // Drawing waits for the shader, which exists only from the posted setup until the end
            // of a target animation.
            renderer.draw(canvas);
        }
        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // A fixed size ignores the parent's measure specs.
        if (hasFixedSize) setMeasuredDimension(fixedWidth, fixedHeight);
        else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        if (options != null)
        {
            if (!options.sized)
            {
                // d1 and d2 are the distances to the farther edge on each axis, so maxRadius
                // reaches the farthest corner. For example, a 1080×1920 view with centre (100,
                // 1800) gives d1 = 980, d2 = 1800 and maxRadius = 2049.
                double d1 = options.centerX > (getWidth() >> 1) ? options.centerX : getWidth() - options.centerX;
                double d2 = options.centerY > (getHeight() >> 1) ? options.centerY : getHeight() - options.centerY;
                maxRadius = (int) Math.sqrt(d1 * d1 + d2 * d2);
            }
            else if (options.clipBounds == null)
            {
                // maxRadius is half the larger size difference, so the clip rectangle grows to
                // span the larger dimension. For example, a 1080×1920 view with options 200×100
                // gives extraHeight = 1820, extraWidth = 880 and maxRadius = 910. The half-height
                // then becomes 50 + 910 = 960.
                int extraHeight = (h - options.height);
                int extraWidth = (w - options.width);
                maxRadius = Math.max(extraHeight, extraWidth) >> 1;
            }
        }
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public void setColor(int color)
    {
        this.color = color;
        paint.setColor(color);
        invalidate();
    }

    public void setDuration(long duration)
    {
        // Each animator reads this when it is created. That includes the ring phase of a no-target
        // run, so a change during the first phase still changes the ring's length.
        this.duration = duration;
    }

    public void setInterpolator(Interpolator interpolator)
    {
        this.interpolator = interpolator;
    }

    public void setListener(RevealListener listener)
    {
        this.listener = listener;
    }

    /**
     * onStart fires when the first animator starts. onMid fires only in the no-target case,
     * between the circle and the ring. onEnd fires when the last animator ends.
     */
    public interface RevealListener
    {
        void onStart(RevealView v);

        void onMid(RevealView v);

        void onEnd(RevealView v);
    }

    /**
     * ofPoint and ofSized fill the centre and the size. No factory sets clipBounds or reverse, so
     * those fields must be assigned directly.
     */
    public static class RevealOptions
    {
        public int centerX;
        public int centerY;
        public int height;
        public int width;
        /**
         * false selects the circle from a point, and true selects a rectangle grown from a
         * width×height box.
         */
        public boolean sized;
        public Rect clipBounds;
        public boolean reverse;

        public static RevealOptions ofPoint(int cx, int cy)
        {
            RevealOptions options = new RevealOptions();
            options.centerX = cx;
            options.centerY = cy;
            return options;
        }

        public static RevealOptions ofSized(int cx, int cy, int w, int h)
        {
            RevealOptions options = new RevealOptions();
            options.centerX = cx;
            options.centerY = cy;
            options.height = h;
            options.width = w;
            options.sized = true;
            return options;
        }
    }

    /**
     * onProgress turns a progress from 0 to 1 into the frame's geometry and invalidates. draw
     * paints that geometry with the shader paint.
     */
    private interface Renderer
    {
        void onProgress(float progress);

        void draw(Canvas c);
    }
}
