/*
 * Reads the display density and the font-scaled density from the context's resources, used to
 * convert dp and sp to pixels.
 */
package com.zenrenor.support.util;

import android.content.Context;

public class DensityUtils {
    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    public static float getScaledDensity(Context context) {
        return context.getResources().getDisplayMetrics().scaledDensity;
    }
}
