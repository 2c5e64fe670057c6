/*
 * Splits the screen between two CardListItem children, the input pad and the control pad, which
 * onMeasure finds by id on its first pass and keeps in fields. In portrait the input pad takes the
 * top 3/8 of the height and the control pad the bottom 5/8 plus 8dp, so the two overlap by 8dp; in
 * landscape the split is 4/9 and 5/9 plus 8dp of the width, with the control pad on the right.
 * setMode stores a mode that onLayout reads: in mode 1 the input pad is shifted by its own size
 * off the top or left edge.
 */
package com.zenrenor.app.MusiCalculator.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.zenrenor.app.MusiCalculator.R;
import com.zenrenor.support.util.DensityUtils;
import com.zenrenor.support.widget.CardListItem;

public class AppLayout extends FrameLayout {
	CardListItem controlPad,inputPad;
	float density=0;
	int mode=0;
	public AppLayout(Context context) {
		super(context);
	}
	
	public AppLayout(Context context,AttributeSet attrs) {
		super(context,attrs);
	}
	
	public AppLayout(Context context,AttributeSet attrs,int defStyleAttr) {
		super(context,attrs,defStyleAttr);
	}

	@Override
	protected void onLayout(boolean changed,int left,int top,int right,int bottom) {
		super.onLayout(changed,left,top,right,bottom);
		final int height=getHeight();
		final int width=getWidth();
		if (getContext().getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT) {
			controlPad.layout(0,height-controlPad.getMeasuredHeight(),width,height);
			if (mode==1){
				inputPad.setTranslationY(-inputPad.getMeasuredHeight());
				inputPad.setTranslationX(0);
			}
		} else {
			controlPad.layout(width-controlPad.getMeasuredWidth(),0,width,height);
			if (mode==1){
				inputPad.setTranslationX(-inputPad.getMeasuredWidth());
				inputPad.setTranslationY(0);
			}
		}
		inputPad.layout(0,0,inputPad.getMeasuredWidth(),inputPad.getMeasuredHeight());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec,int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec,heightMeasureSpec);
		// The lookup runs while controlPad is still unset, so both ids must be among the children;
		// density is read once along with it.
		if (controlPad==null) {
			for (int i=0;i<getChildCount();i++) {
				View view=getChildAt(i);
				switch (view.getId()) {
					case R.id.control_pad:
						controlPad=(CardListItem)view;
						break;
					case R.id.input_pad:
						inputPad=(CardListItem)view;
						break;
				}
			}
			density=DensityUtils.getDensity(getContext());
		}
		int w=getMeasuredWidth();
		int h=getMeasuredHeight();
		if (getContext().getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT) {
			int wp=MeasureSpec.makeMeasureSpec(w,MeasureSpec.EXACTLY);
			// h*3>>3 is (h*3)/8 rounded down: for h=800 the input pad gets 300 and the control pad
			// 500 plus 8dp, which is 516 at density 2.
			int hp=MeasureSpec.makeMeasureSpec(h*3>>3,MeasureSpec.EXACTLY);
			inputPad.measure(wp,hp);
			hp=MeasureSpec.makeMeasureSpec((int)((h*5>>3)+density*8),MeasureSpec.EXACTLY);
			controlPad.measure(wp,hp);
		} else {
			int hp=MeasureSpec.makeMeasureSpec(h,MeasureSpec.EXACTLY);
			int wp=MeasureSpec.makeMeasureSpec((w<<2)/9,MeasureSpec.EXACTLY);
			inputPad.measure(wp,hp);
			wp=MeasureSpec.makeMeasureSpec((int)(w*5/9+density*8),MeasureSpec.EXACTLY);
			controlPad.measure(wp,hp);
		}
	}
	
	public void setMode(int mode){
		this.mode=mode;
		requestLayout();
	}
}
