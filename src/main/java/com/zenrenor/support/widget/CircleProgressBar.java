/*
 * An indeterminate spinner: an arc that alternately grows and shrinks while the whole arc keeps
 * rotating. One 650 ms animator acts as a phase clock. Its update listener derives the arc from
 * the base angles plus the current phase. Its end listener folds the finished phase into the base
 * angles, picks the next phase and posts a restart. start resets the base angles, or only clears
 * the stop flag if a phase is already running; stop only sets that flag, so the arc vanishes at
 * the end of a later phase rather than at once.
 */
package com.zenrenor.support.widget;

import android.animation.Animator;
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
import com.zenrenor.support.anim.CircularEaseInOutInterpolator;
import com.zenrenor.support.app.BaseActivity;
import com.zenrenor.support.util.DensityUtils;

public class CircleProgressBar extends View {
    
    /**
     * Set by stop and read when a phase ends; it starts true, so nothing loops before start.
     */
    private boolean stopping = true;
    /**
     * Current phase, one of the byte constants at the bottom. The update listener reads it live,
     * so changing it mid-phase takes effect on the next frame.
     */
    private byte state;
    /**
     * The base values describe the arc at the start of the current phase; startAngle, sweepAngle
     * and offsetAngle are the per-frame values that get drawn.
     */
    private int baseOffsetAngle;
    private int baseStartAngle;
    private int baseSweepAngle;
    private int startAngle;
    private int sweepAngle;
    private int offsetAngle;
    private RectF arcRect;
    private Paint paint;
    private ValueAnimator animator;
    private float density;
    
    public CircleProgressBar(Context context) {
        super(context);
        init(context, null);
    }
    
    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }
    
    public CircleProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }
    
    private void init(Context context, AttributeSet attrs) {
        density = DensityUtils.getDensity(context);
        
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
    
        arcRect = new RectF();
    
        if (attrs != null) {
            // The accent color comes from the BaseActivity context, which this cast requires;
            // autoStart from XML starts the spinner straight away.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.wjy50);
            setColor(((BaseActivity) context).getAccentColor());
            boolean start = a.getBoolean(R.styleable.wjy50_wjy50_autoStart, false);
            if (start) start();
            a.recycle();
        }
    }
    
    /**
     * Start the progress bar.
     * */
    public void start() {
        // Already mid-phase, so keep going. A final shrink (DEC_INC) turns into an ordinary shrink
        // of 280 degrees, so the sweep ends at 20 and the loop carries on.
        if (animator != null && animator.isRunning()) {
            stopping = false;
            if (state == DEC_INC) state = DEC;
        } else {
            stopping = false;
            // Fresh run: the arc begins at -100 degrees with no sweep, and the first phase grows
            // it by 300.
            baseStartAngle = -100;
            baseSweepAngle = 0;
            baseOffsetAngle = 0;
            state = INC_INC;
        
            if (animator == null) {
                // The int values are never read; only the animated fraction is used.
                animator = ObjectAnimator.ofInt(0, 0);
                animator.setDuration(650);
                // Linear timing keeps the rotation steady; the easing for the sweep is applied
                // separately in the listener.
                animator.setInterpolator(new LinearInterpolator());
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    
                    final CircularEaseInOutInterpolator interpolator = new CircularEaseInOutInterpolator();
                
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        // Rotation advances 150 degrees per phase at constant speed, using the raw
                        // linear fraction.
                        offsetAngle = (int) (baseOffsetAngle + 150 * animation.getAnimatedFraction());
                
                        float easedFraction = interpolator.getInterpolation(animation.getAnimatedFraction());
                        switch (state) {
                            // Growing phases keep the tail fixed and extend the head. Shrinking
                            // phases move the tail forward by as much as the sweep loses, so the
                            // head stays put. For example, DEC from sweep 300 at start -100 ends
                            // with sweep 20 at start 180.
                            case INC:
                                sweepAngle = (int) (baseSweepAngle + (360 - 80) * easedFraction);
                                startAngle = baseStartAngle;
                                break;
                            case DEC:
                                sweepAngle = (int) (baseSweepAngle - (360 - 80) * easedFraction);
                                startAngle = (int) (baseStartAngle + (360 - 80) * easedFraction);
                                break;
                            case INC_INC:
                                sweepAngle = (int) (baseSweepAngle + (360 - 60) * easedFraction);
                                startAngle = baseStartAngle;
                                break;
                            case DEC_INC:
                                sweepAngle = (int) (baseSweepAngle - (360 - 60) * easedFraction);
                                startAngle = (int) (baseStartAngle + (360 - 60) * easedFraction);
                                break;
                        }
                        invalidate();
                    }
                });
                animator.addListener(new Animator.AnimatorListener() {
                    
                    private long startTime;
                    
                    private final Runnable resumeRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // Jumps forward by the time spent waiting for the post, so that delay
                            // is not added to the phase.
                            animator.start();
                            animator.setCurrentPlayTime(System.currentTimeMillis() - startTime);
                        }
                    };
    
                    private void clearSweep() {
                        sweepAngle = 0;
                        invalidate();
                    }
                
                    private void scheduleResume() {
                        post(resumeRunnable);
                        startTime = System.currentTimeMillis();
                    }
                
                    @Override
                    public void onAnimationStart(Animator animation) {
                    
                    }
                
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Fold the finished phase into the base values so the next phase starts
                        // where this one ended.
                        baseOffsetAngle += 150;
                    
                        // While running, INC_INC (0 to 300) is followed by DEC (300 to 20) and INC
                        // (20 to 300), alternating. When stopping, a growing phase is followed by
                        // DEC_INC, which shrinks by 300 to zero and does not resume. A stop seen
                        // at the end of DEC drops the remaining 20 degree sweep at once.
                        switch (state) {
                            case INC:
                                baseSweepAngle += 360 - 80;
                                if (!stopping) {
                                    state = DEC;
                                } else {
                                    state = DEC_INC;
                                }
                                scheduleResume();
                                break;
                            case DEC:
                                baseSweepAngle -= 360 - 80;
                                baseStartAngle += 360 - 80;
                                if (!stopping) {
                                    state = INC;
                                    scheduleResume();
                                } else {
                                    baseSweepAngle = 0;
                                    clearSweep();
                                }
                                break;
                            case INC_INC:
                                baseSweepAngle += 360 - 60;
                                if (!stopping) {
                                    state = DEC;
                                } else {
                                    state = DEC_INC;
                                }
                                scheduleResume();
                                break;
                            case DEC_INC:
                                baseSweepAngle -= 360 - 60;
                                baseStartAngle += 360 - 60;
                                // The sweep is now 0. Clearing it without posting a restart leaves
                                // the animator idle, so the next start takes the fresh-run path.
                                clearSweep();
                                break;
                        }
                    
                        // Keeps the angles bounded; Java's remainder keeps the sign, so -100 stays
                        // -100.
                        baseOffsetAngle %= 360;
                        baseStartAngle %= 360;
                    
                        // Sync the drawn values to the base values, so a draw before the restart
                        // shows the phase boundary exactly.
                        sweepAngle = baseSweepAngle;
                        startAngle = baseStartAngle;
                        offsetAngle = baseOffsetAngle;
                    }
                
                    @Override
                    public void onAnimationCancel(Animator animation) {
                    
                    }
                
                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    
                    }
                });
            }
        
            animator.start();
        }
    }
    
    /**
     * Stop the progress bar.
     * */
    public void stop() {
        // The loop checks this flag only at phase ends, so the arc finishes its current phase and
        // then winds down as laid out in onAnimationEnd.
        stopping = true;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn while the sweep is zero, which is the stopped state.
        if (sweepAngle != 0) {
            // The offset is added here so the whole arc rotates independently of the growing and
            // shrinking.
            canvas.drawArc(arcRect, startAngle + offsetAngle, sweepAngle, false, paint);
        }
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Previous measured size, used to rebuild arcRect only when the size changes; it is 0 on
        // the first pass.
        int oh = getMeasuredHeight();
        int ow = getMeasuredWidth();
    
        int wms = MeasureSpec.getMode(widthMeasureSpec);
        int hms = MeasureSpec.getMode(heightMeasureSpec);
    
        int tw = MeasureSpec.getSize(widthMeasureSpec);
        int th = MeasureSpec.getSize(heightMeasureSpec);
        
        // Any mode other than EXACTLY falls back to 40 dp, for example 80 px at density 2.
        if (wms != MeasureSpec.EXACTLY) {
            tw = (int) (40 * density);
        }
    
        if (hms != MeasureSpec.EXACTLY) {
            th = (int) (40 * density);
        }
    
        // The stroke is a tenth of the shorter side, using integer division: 80 px gives 8.
        if (tw > th) {
            paint.setStrokeWidth(th / 10);
        } else {
            paint.setStrokeWidth(tw / 10);
        }
        
        setMeasuredDimension(tw, th);
    
        if (tw != ow || th != oh) {
            int strokeWidth = (int) paint.getStrokeWidth();
            float left, top, right, bottom;
            //Keep the arc in a centered square
            if (tw > th) {
                // The square is inset by half the stroke so the stroke stays inside the view. For
                // example, 120 by 80 with stroke 8 gives top 4, bottom 76, left 24 and right 96: a
                // 72 px square centred at x 60.
                top = strokeWidth >> 1;
                bottom = th - (strokeWidth >> 1);
                left = (tw - th + strokeWidth) >> 1;
                right = (tw + th - strokeWidth) >> 1;
            } else {
                left = strokeWidth >> 1;
                right = tw - (strokeWidth >> 1);
                top = (th - tw + strokeWidth) >> 1;
                bottom = (tw + th - strokeWidth) >> 1;
            }
            arcRect.set(left, top, right, bottom);
        }
    }
    
    /**
     * Set the color of the progress bar.
     * @param color The color to set.
     * */
    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }
    
    //Animation phases: the sweep grows or shrinks by 280 (INC, DEC) or 300 (INC_INC, DEC_INC) degrees
    private static final byte INC = 0;
    private static final byte DEC = 1;
    private static final byte INC_INC = 2;
    private static final byte DEC_INC = 3;
    
}
