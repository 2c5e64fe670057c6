/*
 * A PainterButton whose three constructors each call init after the superclass constructor, so
 * every instance, however it is created, starts in wave mode 1.
 */
package com.zenrenor.support.view;

import android.content.Context;
import android.util.AttributeSet;

public class ActionView extends PainterButton {
    public ActionView(Context context) {
        super(context);
        init();
    }

    public ActionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ActionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setWaveMode(1);
    }
}
