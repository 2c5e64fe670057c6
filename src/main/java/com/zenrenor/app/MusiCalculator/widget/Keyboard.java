/*
 * Places key buttons on a 5-column by 4-row grid and, when glissando is allowed, rewrites touch
 * events so a finger sliding across keys releases the key it leaves and presses the one it enters.
 * setupKeys creates the children that onMeasure and onLayout place by child index, so it must run
 * before the first measure. dispatchTouchEvent maps touch points to child indexes through indexAt
 * and records them per pointer in pointerKeys.
 */
package com.zenrenor.app.MusiCalculator.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.zenrenor.app.MusiCalculator.MainActivity;
import com.zenrenor.app.MusiCalculator.MainApplication;
import com.zenrenor.support.view.PressView;
import com.zenrenor.support.widget.MaterialButton;

import java.util.HashMap;

public class Keyboard extends ViewGroup{
	private HashMap<String,MaterialButton> buttons;
	// Key index + 1 under each pointer, 0 when the pointer is on no key
	private final int[] pointerKeys=new int[10];
	private int[][] keyIndexMap;
	
	public Keyboard(Context context){
		super(context);
	}
	
	public Keyboard(Context context,AttributeSet attrs){
		super(context,attrs);
	}
	
	public Keyboard(Context context,AttributeSet attrs,int defStyleAttr){
		super(context,attrs,defStyleAttr);
	}
	
	// Maps a grid cell (column x, row y) to the index of the child laid out there, -1 outside the grid
	private int indexAt(int x,int y){
		if (x<0||x>4||y<0||y>3){
			return -1;
		}else if (x<3){
			return (3-y)*3+x;
		}else{
			// Columns 3 and 4 match the onLayout placement with 19 children: child 12 is the
			// double-height key over rows 2 and 3 of column 3, so both rows map to it, and the
			// last child sits in column 4 of row 0.
			if (keyIndexMap==null){
				keyIndexMap=new int[4][2];
				keyIndexMap[0][0]=17;
				keyIndexMap[2][0]=keyIndexMap[3][0]=12;
				keyIndexMap[0][1]=18;
				keyIndexMap[1][1]=15;
				keyIndexMap[2][1]=13;
				keyIndexMap[3][1]=16;
				keyIndexMap[1][0]=14;
			}
			return keyIndexMap[y][x-3];
		}
	}
	
	public void setupKeys(PressView.OnPressedListener listener,OnClickListener clickListener,float density,OnClickListener backspaceClickListener,OnTouchListener backspaceTouchListener){
		float size=18*density;
		buttons=new HashMap<>();
		for (int i=0;i<MainApplication.keys.length;i++){
			MaterialButton button=new MaterialButton(getContext());
			button.setText(MainApplication.keys[i]);
			button.setTextSize(size);
			button.setOnPressedListener(listener);
			button.setOnClickListener(clickListener);
			buttons.put(MainApplication.keys[i],button);
			addView(button);
		}
		// The second-to-last key gets the activity's primary colour; the context must be a
		// MainActivity.
		buttons.get(MainApplication.keys[MainApplication.keys.length-2]).setTextColor(((MainActivity)getContext()).getPrimaryColor());
		MaterialButton button=new MaterialButton(getContext());
		button.setText("←");
		button.setTextSize(size);
		button.setOnClickListener(backspaceClickListener);
		button.setOnTouchListener(backspaceTouchListener);
		addView(button);
		buttons.put(button.getText(),button);
	}
	
	public void pressKey(String key){
		if (buttons.containsKey(key))buttons.get(key).press();
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event){
		boolean result;
		// Glissando: a finger sliding onto another key releases the old key and presses the new one
		if (MainApplication.instance.isAllowGlissando())switch (event.getActionMasked()){
			case MotionEvent.ACTION_DOWN:{
				int x=(int)event.getX();
				int y=(int)event.getY();
				// Cell size comes from child 0. Negative coordinates become -1 explicitly because
				// integer division truncates toward zero: x=-10 with 100px cells would otherwise
				// give column 0.
				int key=indexAt(x<0?-1:x/getChildAt(0).getWidth(),y<0?-1:y/getChildAt(0).getHeight());
				pointerKeys[0]=key>=0&&key<getChildCount()?key+1:0;
				break;
			}
			case MotionEvent.ACTION_POINTER_DOWN:{
				int index=event.getActionIndex();
				int x=(int)event.getX(index);
				int y=(int)event.getY(index);
				int key=indexAt(x<0?-1:x/getChildAt(0).getWidth(),y<0?-1:y/getChildAt(0).getHeight());
				pointerKeys[index]=key>=0&&key<getChildCount()?key+1:0;
				break;
			}
			case MotionEvent.ACTION_MOVE:{
				result=super.dispatchTouchEvent(event);
				final int pointerCount=event.getPointerCount();
				for (int i=0;i<pointerCount;i++){
					int x=(int)event.getX(i);
					int y=(int)event.getY(i);
					int key=indexAt(x<0?-1:x/getChildAt(0).getWidth(),y<0?-1:y/getChildAt(0).getHeight());
					if (key+1!=pointerKeys[i]){
						MotionEvent mEvent=MotionEvent.obtain(event);
						// With several pointers the changed pointer's index is packed into the
						// action above bit 8 for a POINTER_UP and POINTER_DOWN pair; a lone
						// pointer gets plain UP then DOWN. The old key is released only if one was
						// held, the new one pressed only if it is a real child.
						if (pointerCount>1){
							if (pointerKeys[i]!=0){
								mEvent.setAction(i<<8|MotionEvent.ACTION_POINTER_UP);
								result|=super.dispatchTouchEvent(mEvent);
							}
							if (key>=0&&key<getChildCount()){
								mEvent.setAction(i<<8|MotionEvent.ACTION_POINTER_DOWN);
								result|=super.dispatchTouchEvent(mEvent);
							}
						}else{
							if (pointerKeys[i]!=0){
								mEvent.setAction(MotionEvent.ACTION_UP);
								result|=super.dispatchTouchEvent(mEvent);
							}
							if (key>=0&&key<getChildCount()){
								mEvent.setAction(MotionEvent.ACTION_DOWN);
								result|=super.dispatchTouchEvent(mEvent);
							}
						}
						mEvent.recycle();
					}
					pointerKeys[i]=key+1;
				}
				return result;
			}
			case MotionEvent.ACTION_POINTER_UP:
				// Shifts the entries after the lifted pointer down one slot so pointerKeys stays
				// indexed like the remaining pointers: with three pointers and index 0 lifted,
				// entries 1 and 2 move to slots 0 and 1.
				System.arraycopy(pointerKeys,event.getActionIndex()+1,pointerKeys,event.getActionIndex(),event.getPointerCount()-event.getActionIndex()-1);
				break;
		}
		result=super.dispatchTouchEvent(event);
		return result;
	}
	
	@Override
	protected void onLayout(boolean changed,int l,int t,int r,int b){
		int cw=getChildAt(0).getMeasuredWidth();
		int ch=getChildAt(0).getMeasuredHeight();
		int c=0,x=0,y=3;
		for (int i=0;i<12;i++){
			getChildAt(i).layout(x,y*ch,x+cw,y*ch+ch);
			x+=cw;
			c++;
			if (c==3){
				x=0;
				y--;
				c=0;
			}
		}
		// The loop fills columns 3 and 4 from row 2 upward, two per row, starting with the tall
		// child 12; the last three children are then placed by hand.
		int i=getChildCount()-3;
		c=12;x=3;y=2;
		for (;c<i;c++){
			getChildAt(c).layout(x*cw,y*ch,x*cw+cw,y*ch+getChildAt(c).getMeasuredHeight());
			x++;
			if (x==5){
				x=3;
				y--;
			}
		}
		x=cw<<2;
		getChildAt(i).layout(x,3*ch,x+cw,3*ch+ch);
		getChildAt(i+2).layout(x,0,x+cw,0+ch);
		c=x-cw;
		getChildAt(i+1).layout(c,0,c+cw,0+ch);
	}
	
	@Override
	protected void onMeasure(int w,int h) {
		w=MeasureSpec.getSize(w);
		h=MeasureSpec.getSize(h);
		// Cells are a fifth of the width and a quarter of the height whatever the spec modes, and
		// child 12 spans two rows: 500x400 gives 100x100 cells and a 100x200 child 12.
		int cw=MeasureSpec.makeMeasureSpec(w/5,MeasureSpec.EXACTLY);
		int ch=MeasureSpec.makeMeasureSpec(h>>2,MeasureSpec.EXACTLY);
		int ah=MeasureSpec.makeMeasureSpec(h>>1,MeasureSpec.EXACTLY);
		int i=getChildCount();
		for (int c=0;c<12;c++)getChildAt(c).measure(cw,ch);
		getChildAt(12).measure(cw,ah);
		for (int c=13;c<i;c++)getChildAt(c).measure(cw,ch);
		setMeasuredDimension(w,h);
	}
}
