/*
 * Animates a view's uniform scale between two values with a ValueAnimator, starting it at once and
 * returning it so the caller can cancel it; setScale applies one factor to both axes.
 */
package com.zenrenor.support.util;

import android.animation.Animator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.view.View;

public class AnimationUtils {

    public static Animator animate(final View view, float from, float to, long duration,
            long startDelay, TimeInterpolator interpolator,
            Animator.AnimatorListener listener) {
        ValueAnimator animator = ValueAnimator.ofFloat(from, to);
        animator.setDuration(duration);
        animator.setStartDelay(startDelay);
        // A null interpolator keeps the animator's default.
        if (interpolator != null) {
            animator.setInterpolator(interpolator);
        }
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame's animated value is applied to both the X and Y scale, keeping the
                // view's proportions.
                setScale(view, (float)animation.getAnimatedValue());
            }
        });
        if (listener != null) {
            animator.addListener(listener);
        }
        animator.start();
        return animator;
    }

    public static void setScale(View view, float scale) {
        view.setScaleX(scale);
        view.setScaleY(scale);
    }

}
