package com.zenrenor.app.MusiCalculator;

/**
 * The styleable arrays that the support widgets read, under the name they use
 */
public final class AppStyles {
    public static final class Styleable {
        public static final int[] wjy50 = R.styleable.wjy50;
    }
}
