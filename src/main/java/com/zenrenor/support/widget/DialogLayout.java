/*
 * A CardListItem sized for dialogs: the constructors remove the shadow's vertical offset and set
 * the float level to the default margin, and onMeasure forces the width while leaving the height
 * to the superclass.
 */
package com.zenrenor.support.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.zenrenor.support.util.DensityUtils;

public class DialogLayout extends CardListItem {
    public DialogLayout(Context context) {
        super(context);
        setShadowTranslationY(0);
        setFloatLevel(getDefMargin());
    }

    public DialogLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setShadowTranslationY(0);
        setFloatLevel(getDefMargin());
    }

    public DialogLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setShadowTranslationY(0);
        setFloatLevel(getDefMargin());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Screen width minus a 36dp margin, capped at 404dp
        int width = getResources().getDisplayMetrics().widthPixels;
        float density = DensityUtils.getDensity(getContext());
        width -= (int) (density * 36);
        // For example, 2560px at density 2 gives 2560 - 72 = 2488, which is over the 808px cap, so
        // the width becomes 808.
        width = width > (int) (density * 404)?
                (int) (density * 404) : width;
        // Adding the EXACTLY mode bits to the pixel count makes an exact spec and drops whatever
        // width the parent asked for.
        widthMeasureSpec = width | MeasureSpec.EXACTLY;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
