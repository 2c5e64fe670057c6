package com.zenrenor.support.app;

import android.content.Context;
import android.util.AttributeSet;

import com.zenrenor.support.view.ActionView;

/**
 * A menu item that can be placed into an ActionBar; it starts hidden.
 */
public class ActionBarMenuItem extends ActionView {
    public ActionBarMenuItem(Context context) {
        super(context);
        hide();
    }

    public ActionBarMenuItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        hide();
    }

    public ActionBarMenuItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        hide();
    }

    /**
     * Every constructor calls this, so a new item takes no space in layout until something makes
     * it visible.
     */
    private void hide() {
        setVisibility(GONE);
    }
}
