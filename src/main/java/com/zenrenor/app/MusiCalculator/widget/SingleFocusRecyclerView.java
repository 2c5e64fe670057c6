/*
 * RecyclerView that, besides its usual interception, takes over a gesture as soon as a second
 * finger touches down, so its children stop getting that gesture's events.
 */
package com.zenrenor.app.MusiCalculator.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class SingleFocusRecyclerView extends RecyclerView {
	public SingleFocusRecyclerView(Context context) {
		super(context);
	}
	
	public SingleFocusRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public SingleFocusRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		return super.onInterceptTouchEvent(e)||e.getActionMasked()==MotionEvent.ACTION_POINTER_DOWN;
	}
}
