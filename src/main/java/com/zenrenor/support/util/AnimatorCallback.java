/*
 * Maps the four Animator.AnimatorListener events onto abstract hooks, and skips onEnd after a
 * cancel, because Animator reports end after cancel as well.
 */
package com.zenrenor.support.util;

import android.animation.Animator;

@SuppressWarnings("unused")
public abstract class AnimatorCallback implements Animator.AnimatorListener {

    /**
     * Never reset, so once this instance sees a cancel, every later end it receives is suppressed.
     */
    boolean cancelled;

    public abstract void onStart(Animator animation);

    public abstract void onEnd(Animator animation);

    public abstract void onCancel(Animator animation);

    public abstract void onRepeat(Animator animation);

    @Override
    public void onAnimationCancel(Animator animation) {
        cancelled = true;
        onCancel(animation);
    }

    /**
     * the end callback is skipped once the animation has been cancelled
     */
    @Override
    public void onAnimationEnd(Animator animation) {
        if (!cancelled) {
            onEnd(animation);
        }
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
        onRepeat(animation);
    }

    @Override
    public void onAnimationStart(Animator animation) {
        onStart(animation);
    }
}
