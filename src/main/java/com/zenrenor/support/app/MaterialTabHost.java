/*
 * A LinearLayout with no behaviour of its own: each constructor only passes its arguments on to
 * the matching LinearLayout constructor.
 */
package com.zenrenor.support.app;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaterialTabHost extends LinearLayout {
    public MaterialTabHost(Context context) {
        super(context);
    }

    public MaterialTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaterialTabHost(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
