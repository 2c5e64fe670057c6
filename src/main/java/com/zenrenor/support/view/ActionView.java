package com.zenrenor.support.view;

import android.content.Context;
import android.util.AttributeSet;

public class ActionView extends PainterButton {
    public ActionView(Context context) {
        super(context);
        fadeOut();
    }

    public ActionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        fadeOut();
    }

    public ActionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        fadeOut();
    }

    /**
     * Every constructor calls this after super, so each instance starts in wave mode 1.
     */
    private void fadeOut() {
        setWaveMode(1);
    }
}
