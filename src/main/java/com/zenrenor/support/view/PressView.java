/*
 * Draws touch feedback over a view: a centred filled circle whose alpha fades in on press and out
 * on release, plus expanding ripple circles drawn on top of it. Touch, hover and long-click events
 * feed press(), release(), hoverEnter() and hoverExit(). Each of these drives the overlay alpha
 * through one of two reusable ValueAnimators and updates shared flags such as animating,
 * pendingFade and state. Each press takes an idle Ripple from a growing pool, and release()
 * animates that ripple outward until it frees itself. Circle sizes come from updateSize(), which
 * runs on size changes and, after setWaveMode(), on the next draw.
 */
package com.zenrenor.support.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.zenrenor.app.MusiCalculator.R;
import com.zenrenor.support.app.BaseActivity;
import com.zenrenor.support.util.AnimatorCallback;
import com.zenrenor.support.util.DensityUtils;

import java.util.ArrayList;

public class PressView extends View {
    /**
     * One expanding, fading circle. Instances are pooled in ripples and reused once active is
     * false, so several can be on screen while earlier ones finish.
     */
    private class Ripple {
        private ValueAnimator animator;
        private float startX, startY;
        private float currentX, currentY;
        /**
         * Holds the circle's diameter, not its radius: draw() halves it.
         */
        private int radius;
        /**
         * True from start() until reset(). press() reuses only inactive ripples, and onDraw draws
         * only active ones.
         */
        private boolean active;

        private final Paint paint;

        private Ripple() {
            paint = new Paint();
            paint.setAntiAlias(true);
            // The colour is taken from downColor when the ripple is created; start() later
            // restores only its alpha.
            paint.setColor(downColor);
        }

        /**
         * Cancels any running animation, hides the ripple and frees it for reuse by press(). It is
         * also the instant clear used when a cancel arrives without a long press.
         */
        private void reset() {
            if (animator != null) {
                animator.cancel();
                animator = null;
            }
            setRadius(0);
            active = false;
            PressView.this.invalidate();
        }

        /**
         * Marks the ripple in use at the touch point with the full down-colour alpha. The radius
         * stays 0 until animate() grows it.
         */
        private void start(float _startX, float _startY) {
            startX = _startX;
            startY = _startY;
            paint.setAlpha(Color.alpha(downColor));
            active = true;
        }

        /**
         * Ignored unless start() ran since the last reset(). The end point becomes the new start.
         * The diameter then grows from 0 toward waveSize while the alpha falls to 0 and the centre
         * slides toward the view centre.
         */
        private void animate(int action, float endX, float endY) {
            if (!active)
                return;
            // wave mode 1: keep the ripple's end point inside the inscribed circle
            if (waveMode == 1) {
                // Example on a 100x100 view with waveSize 100: an end point of (110, 50) gives dx
                // 60, dy 0 and f 60 > 50. f then becomes 50/60, which moves the end point to (100,
                // 50) on the circle's edge.
                float dx = endX - (getWidth() >> 1);
                float dy = endY - (getHeight() >> 1);
                float f = (float) Math.sqrt(dx * dx + dy * dy);
                if (f > waveSize >> 1) {
                    f = (waveSize >> 1) / f;
                    endX = (getWidth() >> 1) + dx * f;
                    endY = (getHeight() >> 1) + dy * f;
                }
            }
            startX = currentX = endX;
            startY = currentY = endY;
            // Captured once so every frame scales the same starting alpha; for example, 48 falls
            // to 24 at fraction 0.5.
            final int alpha0 = Color.alpha(downColor);
            animator = ValueAnimator.ofInt(0, waveSize);
            animator.setDuration(600);
            animator.setInterpolator(new DecelerateInterpolator(2.5f));
            // In mode -1 the growth is scaled by rippleScale, so both the diameter and the slide
            // toward the centre stop at that fraction. Other modes reach the full waveSize and end
            // exactly at the centre.
            if (waveMode == -1) {
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        paint.setAlpha((int) (alpha0 * (1f - animation.getAnimatedFraction())));
                        final float r = animation.getAnimatedFraction() * rippleScale;
                        // Example: with rippleScale 0.384, the last frame gives r 0.384. The
                        // centre has then covered 38.4% of the way from the touch point to the
                        // view centre, and the diameter is 0.384 * waveSize.
                        currentX = (getWidth() >> 1) + (1f - r) * (startX - (getWidth() >> 1));
                        currentY = (getHeight() >> 1) + (1f - r) * (startY - (getHeight() >> 1));
                        setRadius((int) (r * waveSize));
                        PressView.this.invalidate();
                    }
                });
            } else {
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        paint.setAlpha((int) (alpha0 * (1f - animation.getAnimatedFraction())));
                        final float scale = 1f - animation.getAnimatedFraction();
                        currentX = (getWidth() >> 1) + scale * (startX - (getWidth() >> 1));
                        currentY = (getHeight() >> 1) + scale * (startY - (getHeight() >> 1));
                        setRadius((int) (animation.getAnimatedFraction() * waveSize));
                        PressView.this.invalidate();
                    }
                });
            }
            animator.addListener(new AnimatorCallback() {
                @Override
                public void onStart(Animator animation) {
                }

                @Override
                public void onEnd(Animator animation) {
                    if (onPressedListener != null) {
                        // The action here is the MotionEvent action given to release(). Only
                        // ACTION_UP (1) reports onReleased; a cancel release (3) animates out
                        // silently.
                        if (action == MotionEvent.ACTION_UP) onPressedListener.onReleased(PressView.this);
                    }
                    // Cleared before reset() so that reset() does not cancel the animator that has
                    // just ended.
                    animator = null;
                    reset();
                }

                @Override
                public void onCancel(Animator animation) {
                }

                @Override
                public void onRepeat(Animator animation) {
                }
            });
            animator.start();
        }

        public void setRadius(int radius) {
            this.radius = radius;
        }

        public void draw(Canvas canvas) {
            // radius holds a diameter, so the drawn radius is half of it.
            canvas.drawCircle(currentX, currentY, radius >> 1, paint);
        }
    }

    /**
     * onPressed fires on every press(). onReleased fires only when a release made with ACTION_UP
     * finishes its ripple animation.
     */
    public interface OnPressedListener {
        void onPressed(View view);
        void onReleased(View view);
    }

    /**
     * Screen density, used to turn the 192 dp ripple cap into pixels.
     */
    public float density;

    /**
     * Set by release() and cleared by press() or a cancel. When the press fade-in ends with this
     * set, the overlay fades out at once.
     */
    private boolean pendingFade;
    /**
     * Set when a long-click listener handles the press; later moves and ups in the gesture are
     * then ignored.
     */
    private boolean longPressed;
    /**
     * Sticky for one gesture: once the pointer leaves the bounds, it stays true until the next
     * ACTION_DOWN.
     */
    private boolean moveOutside;
    /**
     * The overlay animator started last, always one of animators; animating tells whether it is
     * running.
     */
    private ValueAnimator animator;
    private Paint paint;
    private int downColor;
    /**
     * Alpha of the centred overlay circle, 0 when hidden. Every overlay animator writes it on each
     * frame.
     */
    private int pressAlpha = 0;
    private final ArrayList<Ripple> ripples = new ArrayList<>();
    private Ripple currentRipple;
    /**
     * -1 uses the view's diagonal and a capped ripple. 1 uses the shorter side and clamps ripple
     * end points. Any other value uses the shorter side without clamping.
     */
    private int waveMode = -1;
    /**
     * Diameters of the overlay circle and of a full-size ripple, both set by updateSize().
     */
    private int pressSize, waveSize;
    private boolean sizeDirty;
    /**
     * Set only in mode -1, where it caps the ripple diameter at 192 dp.
     */
    private float rippleScale;
    private View.OnClickListener clickListener;
    /**
     * Copy of the latest touch event, replayed as ACTION_CANCEL after a handled long click.
     */
    private MotionEvent lastEvent;

    private OnPressedListener onPressedListener;
    private boolean touchable = true;

    /**
     * Two animators are used in turn. Each new animation toggles animatorIndex, so it never reuses
     * the object that was just cancelled; the first toggle, from 1, picks slot 0.
     */
    private int animatorIndex = 1;
    private final ValueAnimator[] animators = new ValueAnimator[2];

    private float touchX, touchY;
    private boolean animating = false;

    /**
     * Overlay phase as set here: 0 fading in, 1 fully shown, 2 fading out, 3 idle. press()
     * restarts the fade-in only from 2 or 3.
     */
    private byte state = 3;
    /**
     * The alpha chosen through setAlpha(), restored when the view is re-enabled.
     */
    private float baseAlpha = 1f;
    boolean hovered = false;

    public PressView(Context context) {
        super(context);
        init(null);
    }

    public PressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public PressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    /**
     * The context must be a BaseActivity, or the cast throws ClassCastException. Its theme type
     * picks the default down colour before any downTint override.
     */
    private void init(AttributeSet attrs) {
        BaseActivity baseActivity = (BaseActivity) getContext();
        density = DensityUtils.getDensity(getContext());

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);

        if (attrs == null) {
            setDownColor(baseActivity.getThemeType() == 1 ? 0x20000000 :
                    0x30FFFFFF);
        } else {
            TypedArray a = baseActivity.obtainStyledAttributes(attrs, R.styleable.wjy50);
            final String tint = a.getString(R.styleable.wjy50_wjy50_downTint);
            a.recycle();
            setDownColor(baseActivity.getThemeType() == 1 ? 0x20000000 :
                    0x30FFFFFF);
            // The downTint attribute, "dark" or "light", overrides the theme default. Any other
            // value keeps it.
            if (tint != null) {
                if (tint.equals("dark"))
                    setDownColor(0x30FFFFFF);
                else if (tint.equals("light"))
                    setDownColor(0x20000000);
            }
        }
    }

    /**
     * Starts a 600 ms decelerating fade of pressAlpha to 0 that ends in state 3. It does nothing
     * when the overlay is already hidden.
     */
    private void fadeOut() {
        // hovered is set by hover. While the pointer hovers, a release keeps the overlay visible.
        if (pressAlpha > 0 && !hovered) {
            state = 2;
            // A reused animator gets fresh values and listeners and is rewound, so no callback
            // from its last use runs again.
            animator = animators[animatorIndex ^= 1];
            if (animator == null) {
                animator = ValueAnimator.ofInt(pressAlpha, 0);
                animators[animatorIndex] = animator;
            } else {
                animator.setIntValues(pressAlpha, 0);
                animator.removeAllUpdateListeners();
                animator.removeAllListeners();
                animator.setCurrentPlayTime(0);
            }
            animating = true;
            animator.setInterpolator(new DecelerateInterpolator());
            animator.setDuration(600);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    pressAlpha = (int) animation.getAnimatedValue();
                    invalidate();
                }
            });
            animator.addListener(new AnimatorCallback() {
                @Override
                public void onStart(Animator animation) {
                }

                @Override
                public void onEnd(Animator animation) {
                    animating = false;
                    state = 3;
                }

                @Override
                public void onCancel(Animator animation) {
                }

                @Override
                public void onRepeat(Animator animation) {
                }
            });
            animator.start();
        }
    }

    /**
     * Example in mode -1 on a 300x400 px view at density 1: the diagonal, 500, becomes both sizes,
     * so the overlay circle of radius 250 reaches every corner. rippleScale is 192/500 = 0.384,
     * which caps the ripple at 192 px across.
     */
    private void updateSize() {
        if (waveMode == -1) {
            waveSize = pressSize = (int) Math.sqrt(getHeight() * getHeight() + getWidth() * getWidth());
            final int maxWaveSize = (int) (192 * density);
            rippleScale = waveSize > maxWaveSize ? (float) maxWaveSize / waveSize : 1f;
        } else {
            // Other modes fit both circles inside the view; a 300x400 view gives 300.
            waveSize = getWidth() < getHeight() ? getWidth() : getHeight();
            pressSize = waveSize;
        }
    }

    /**
     * Lets code outside the touch path start a press at (x, y); a later release() ends it.
     */
    public void setTouchPoint(float x, float y) {
        touchX = x;
        touchY = y;
        press();
    }

    /**
     * action decides whether the ripple reports onReleased, which happens only for ACTION_UP.
     * click calls the click listener directly. If the press fade-in is still running, the overlay
     * fade waits on pendingFade.
     */
    public void release(int action, boolean click, float endX, float endY) {
        pendingFade = true;
        if (click && clickListener != null) clickListener.onClick(this);
        if (!hovered) {
            if (!animating) fadeOut();
            else if (animator.getDuration() == 800) {
                final float fraction = animator.getAnimatedFraction();
                animator.setDuration(200);
                animator.setCurrentPlayTime((long) (200 * fraction));
            }
        }
        // Animates the ripple picked by the last press(), so release() must follow a press().
        currentRipple.animate(action, endX, endY);
    }

    public boolean isTouchable() {
        return touchable;
    }

    /**
     * Picks the first idle ripple, creating one when all are busy, so the pool grows to the
     * largest number of ripples ever active at once.
     */
    public void press() {
        currentRipple = null;
        for (Ripple ripple : ripples) {
            if (!ripple.active) {
                currentRipple = ripple;
                break;
            }
        }
        if (currentRipple == null) {
            currentRipple = new Ripple();
            ripples.add(currentRipple);
        }
        if (onPressedListener != null) onPressedListener.onPressed(this);
        currentRipple.start(touchX, touchY);
        pendingFade = false;
        // In states 0 and 1 the overlay is already rising or shown, so only a new ripple starts.
        if (state == 3 || state == 2) {
            if (animating) animator.cancel();
            animator = animators[animatorIndex ^= 1];
            if (animator == null) {
                // The target alpha is the top byte of downColor: 48 for 0x30FFFFFF and 32 for
                // 0x20000000.
                animator = ValueAnimator.ofInt(pressAlpha, downColor >> 24);
                animators[animatorIndex] = animator;
            } else {
                animator.setIntValues(pressAlpha, downColor >> 24);
                animator.removeAllUpdateListeners();
                animator.removeAllListeners();
                animator.setCurrentPlayTime(0);
            }
            animating = true;
            animator.setDuration(800);
            animator.addListener(new AnimatorCallback() {
                @Override
                public void onStart(Animator animation) {
                }

                @Override
                public void onEnd(Animator animation) {
                    animating = false;
                    state = 1;
                    if (pendingFade) {
                        fadeOut();
                    }
                }

                @Override
                public void onCancel(Animator animation) {
                }

                @Override
                public void onRepeat(Animator animation) {
                }
            });
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    pressAlpha = (int) animation.getAnimatedValue();
                    invalidate();
                }
            });
            state = 0;
            animator.start();
        }
    }

    /**
     * Fades the overlay in over 100 ms whatever its phase. While hovered is true, release() and
     * fadeOut() leave the overlay shown.
     */
    public void hoverEnter() {
        hovered = true;
        if (animating) animator.cancel();
        animator = animators[animatorIndex ^= 1];
        if (animator == null) {
            animator = ValueAnimator.ofInt(pressAlpha, downColor >> 24);
            animators[animatorIndex] = animator;
        } else {
            animator.setIntValues(pressAlpha, downColor >> 24);
            animator.removeAllUpdateListeners();
            animator.removeAllListeners();
            animator.setCurrentPlayTime(0);
        }
        animating = true;
        animator.setDuration(100);
        animator.addListener(new AnimatorCallback() {
            @Override
            public void onStart(Animator animation) {
            }

            @Override
            public void onEnd(Animator animation) {
                animating = false;
                state = 1;
            }

            @Override
            public void onCancel(Animator animation) {
            }

            @Override
            public void onRepeat(Animator animation) {
            }
        });
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                pressAlpha = (int) animation.getAnimatedValue();
                invalidate();
            }
        });
        state = 0;
        animator.start();
    }

    /**
     * Acts only after a matching hoverEnter(), fading the overlay to 0 over 200 ms.
     */
    public void hoverExit() {
        if (!hovered) return;
        hovered = false;
        if (animating) animator.cancel();
        animator = animators[animatorIndex ^= 1];
        if (animator == null) {
            animator = ValueAnimator.ofInt(pressAlpha, 0);
            animators[animatorIndex] = animator;
        } else {
            animator.setIntValues(pressAlpha, 0);
            animator.removeAllUpdateListeners();
            animator.removeAllListeners();
            animator.setCurrentPlayTime(0);
        }
        animating = true;
        animator.setInterpolator(new DecelerateInterpolator());
        animator.setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                pressAlpha = (int) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.addListener(new AnimatorCallback() {
            @Override
            public void onStart(Animator animation) {
            }

            @Override
            public void onEnd(Animator animation) {
                animating = false;
                state = 3;
            }

            @Override
            public void onCancel(Animator animation) {
            }

            @Override
            public void onRepeat(Animator animation) {
            }
        });
        animator.start();
        state = 2;
    }

    /**
     * Simulates a full tap at the centre. Because click is true, the click listener runs at once,
     * and ACTION_UP makes the ripple report onReleased when it ends.
     */
    public void pressCenter() {
        touchX = getWidth() >> 1;
        touchY = getHeight() >> 1;
        press();
        release(MotionEvent.ACTION_UP, true, touchX, touchY);
    }

    public int getDownColor() {
        return downColor;
    }

    public OnPressedListener getOnPressedListener() {
        return onPressedListener;
    }

    public int getWaveMode() {
        return waveMode;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Sizes changed by setWaveMode() are recomputed here, before drawing with them.
        if (sizeDirty) {
            updateSize();
            sizeDirty = false;
        }
        paint.setAlpha(pressAlpha);
        // Once the alpha has reached 0, the phase is forced to idle so that the next press() fades
        // in again.
        if (pressAlpha != 0)
            canvas.drawCircle(getWidth() >> 1, getHeight() >> 1, pressSize >> 1, paint);
        else
            state = 3;
        // Ripples are drawn after the overlay, so they appear on top of it.
        for (Ripple ripple : ripples)
            if (ripple.active) ripple.draw(canvas);
    }

    @Override
    public boolean onHoverEvent(MotionEvent event) {
        boolean result;
        // Hover events are consumed only while the view is touchable and enabled; otherwise View's
        // default handling applies.
        if (touchable && isEnabled()) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_HOVER_ENTER:
                    hoverEnter();
                    break;
                case MotionEvent.ACTION_HOVER_EXIT:
                    hoverExit();
                    break;
            }
            result = true;
        } else result = super.onHoverEvent(event);
        return result;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        updateSize();
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // An untouchable or disabled view returns false and leaves the event to others.
        boolean result = touchable && isEnabled();
        if (result) {
            // A copy: the dispatched event is recycled once its dispatch ends.
            lastEvent = MotionEvent.obtain(event);
            final int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    longPressed = moveOutside = false;
                    touchX = event.getX();
                    touchY = event.getY();
                    press();
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (!longPressed) {
                        touchX = event.getX();
                        touchY = event.getY();
                        boolean wasOutside = moveOutside;
                        // Only the first exit releases. It releases as a cancel with no click, so
                        // the ripple fades without onReleased.
                        moveOutside |= touchX < 0 || touchX > getWidth() || touchY < 0 || touchY > getHeight();
                        if (moveOutside && !wasOutside)
                            release(MotionEvent.ACTION_CANCEL, false, touchX, touchY);
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    touchX = event.getX();
                    touchY = event.getY();
                    // A cancel without a long press clears everything at once, and pendingFade is
                    // cleared so the fade-in's end does not start a fade-out. After a handled long
                    // click, the replayed cancel animates the release instead, unless a move
                    // outside already released.
                    if (!longPressed) {
                        if (currentRipple != null) currentRipple.reset();
                        pendingFade = false;
                        if (animating) animator.cancel();
                        pressAlpha = 0;
                    } else if (!moveOutside)
                        release(action, false, touchX, touchY);
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    if (!longPressed) {
                        // The release already happened when the pointer left, so this up is
                        // neither handled again nor passed to View's handling.
                        if (moveOutside) return false;
                        touchX = event.getX();
                        touchY = event.getY();
                        // click is false because View's own handling in super.onTouchEvent
                        // performs the click through the listener set by setOnClickListener.
                        release(action, false, touchX, touchY);
                    }
                    break;
            }
            super.onTouchEvent(event);
            // Reports the gesture as handled only while it is neither long-pressed nor moved
            // outside.
            result = !longPressed && !moveOutside;
        }
        return result;
    }

    @Override
    public void setAlpha(float value) {
        super.setAlpha(value);
        // Remembered so that setEnabled(true) can undo the 0.5 dimming.
        baseAlpha = value;
    }

    public void setDownColor(int color) {
        downColor = color;
        paint.setColor(color);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Acts only on a real change. Disabling dims the view to 0.5 and clears the overlay;
        // enabling restores the alpha last set through setAlpha().
        if (enabled != isEnabled()) {
            if (enabled)
                super.setAlpha(baseAlpha);
            else {
                super.setAlpha(0.5f);
                // No fade-out may follow the cancelled fade-in, or it would bring the overlay back.
                pendingFade = false;
                if (animating) animator.cancel();
                pressAlpha = 0;
            }
        }
        super.setEnabled(enabled);
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // Kept so that release() with click true can call it directly; View also gets it for its
        // own click handling.
        clickListener = l;
        super.setOnClickListener(l);
    }

    @Override
    public void setOnLongClickListener(final OnLongClickListener l) {
        // Wraps the listener so that, when it handles a long click, the press ends as a cancel:
        // the stored copy of the last event is replayed through onTouchEvent.
        if (l != null) super.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                boolean handled = l.onLongClick(v);
                if (handled) {
                    longPressed = true;
                    if (lastEvent != null) {
                        lastEvent.setAction(MotionEvent.ACTION_CANCEL);
                        onTouchEvent(lastEvent);
                    }
                }
                return handled;
            }
        });
        else super.setOnLongClickListener(null);
    }

    public void setOnPressedListener(OnPressedListener onPressedListener) {
        this.onPressedListener = onPressedListener;
    }

    public void setTouchable(boolean touchable) {
        this.touchable = touchable;
    }

    public void setWaveMode(int waveMode) {
        // Only marks the sizes dirty; updateSize() runs on the next draw.
        this.waveMode = waveMode;
        sizeDirty = true;
        invalidate();
    }
}
