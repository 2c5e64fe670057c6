/*
 * Writes each animated Float into the button's scale, passes it to the background drawable if
 * there is one, and redraws.
 */
package com.zenrenor.support.widget;

import android.animation.ValueAnimator;

class ScaleUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    
    FloatingButton button;
    
    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        button.scale = (Float) animation.getAnimatedValue();
        if (button.background != null) button.background.setScale(button.scale);
        button.invalidate();
    }
}
