package com.zenrenor.support.graphic;

import android.animation.Animator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;

/**
 * A {@link Painter} which can be animated
 *
 */
public abstract class AnimatedPainter extends Painter {
    private ValueAnimator animator;

    /**
     * Animate with specified float value
     *
     * @param duration animation duration
     * @param delay animation delay
     * @param interpolator an interpolator for animation
     */
    public void animate(long duration, long delay, TimeInterpolator interpolator) {
        // Cancelling also delivers onAnimationEnd, so onAnimationEnd2 runs for the replaced
        // animation before the new one is built.
        if (animator != null && animator.isRunning())
            animator.cancel();
        // Runs from 0 to 1. onProgress receives the interpolated fraction, which stays within 0..1
        // unless the interpolator overshoots.
        animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(duration);
        animator.setStartDelay(delay);
        // A null interpolator leaves the animator's default in place.
        if (interpolator != null)
            animator.setInterpolator(interpolator);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                onProgress(animation.getAnimatedFraction());
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {}

            @Override
            public void onAnimationEnd(Animator animation) {
                // Also reached after cancel(), not only when the animation completes.
                onAnimationEnd2();
            }

            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
        animator.start();
    }

    /**
     * When the animation is ended
     *
     * @see android.animation.Animator.AnimatorListener#onAnimationEnd(Animator)
     */
    public abstract void onAnimationEnd2();

    /**
     * When the animation is updated, you could drag something about the progress out
     *
     * @param progress progress value of the animation
     */
    public abstract void onProgress(float progress);
}
