/*
 * Maps animation progress onto two quarter-circle arcs, so motion starts and ends slowly; inputs
 * 0, 0.5 and 1 give 0, 0.5 and 1.
 */
package com.zenrenor.support.anim;

import android.view.animation.Interpolator;

public class CircularEaseInOutInterpolator implements Interpolator
{
    @Override
    public float getInterpolation(float input)
    {
        float output;
        if (input <= 0.5f)
        {
            input *= 2;
            output = -(float) Math.sqrt((1 - input) * (1 + input));
        } else
        {
            input *= 2;
            output = (float) Math.sqrt((3 - input) * (input - 1));
        }
        return (output + 1) / 2;
    }
}
