/*
 * Shows calculator input in a text field that cannot be edited or touched directly: each character
 * is fed through a CalculatorInput helper, which is built around this view. Size changes and
 * selection changes set needScroll, and the next onDraw consumes that flag by scrolling a parent
 * ScrollView to the bottom.
 */
package com.zenrenor.app.MusiCalculator.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.method.BaseMovementMethod;
import android.text.method.MovementMethod;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ScrollView;

import com.zenrenor.app.MusiCalculator.MainApplication;
import com.zenrenor.app.MusiCalculator.util.CalculatorInput;
import com.zenrenor.support.util.DensityUtils;

public class CalculatorEditText extends EditText {
    private boolean needScroll = false;
    private CalculatorInput inputHelper;

    public CalculatorEditText(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        setSaveEnabled(false);
        // The context must be an Activity whose Application is MainApplication, or these casts
        // throw; displayScale scales the 48 text size.
        setTextSize(48 * ((MainApplication) ((Activity) getContext()).getApplication()).displayScale);
        float density = DensityUtils.getDensity(getContext());
        setPadding((int) (8 * density), (int) (56 * density), (int) (8 * density), 0);
        setBackgroundColor(Color.TRANSPARENT);
        inputHelper = new CalculatorInput(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are never consumed and EditText's own touch handling is skipped, so tapping
        // cannot move the caret.
        return false;
    }

    public void clear() {
        inputHelper.reset();
    }

    public void inputText(String text) {
        int len = text.length();
        // Characters go to the helper one at a time, in order, so a string such as "12+" is
        // handled as three key presses.
        for (int i = 0; i < len; ++i)
            inputHelper.processKey(text.charAt(i));
    }

    @Override
    protected boolean getDefaultEditable() {
        return false;
    }

    @Override
    protected MovementMethod getDefaultMovementMethod() {
        return new BaseMovementMethod();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Scrolling waits for the draw pass so that getHeight() reflects the completed layout; the
        // flag is cleared so that each change scrolls only once.
        if (needScroll) {
            if (getParent() instanceof ScrollView)
                ((ScrollView) getParent()).smoothScrollTo(0, getHeight());
            needScroll = false;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int oldHeight = getMeasuredHeight(), oldWidth = getMeasuredWidth();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The first measure always differs from the initial 0×0 size, so it also requests a
        // scroll.
        if (oldHeight != getMeasuredHeight() || oldWidth != getMeasuredWidth()) {
            needScroll = true;
        }
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        needScroll = true;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // While the field has focus, any change that inserts nothing (a pure deletion) returns the
        // caret to position 0.
        if (isFocused() && lengthAfter == 0) setSelection(0);
    }
}
