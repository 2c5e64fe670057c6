/*
 * Thin edge bar that sets playback speed by dragging: a press grows it from 8dp to 32dp with a
 * 200ms scale animation, a drag turns distance into a speed from 50 to 1000, and release starts a
 * shrink animation whose end callback returns barLength to 8dp. Orientation chooses the axis
 * throughout: portrait uses width, scaleX and vertical drags, landscape uses height, scaleY and
 * horizontal drags. barLength is the state shared by touch handling, onMeasure and onDraw.
 */
package com.zenrenor.app.MusiCalculator.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Toast;

import com.zenrenor.app.MusiCalculator.MainActivity;
import com.zenrenor.app.MusiCalculator.MainApplication;
import com.zenrenor.support.util.AnimatorCallback;
import com.zenrenor.support.util.DensityUtils;

public class SpeedBar extends View {
	private int minLength,maxLength,barLength,baseValue;
	private float density,touchStart;
	private LinearGradient horizontalGradient,verticalGradient;
	private ValueAnimator sizeAnimator=ValueAnimator.ofFloat(0,0);
	private final Paint barPaint=new Paint();
	/**
	 * Only one of these two listeners is attached at a time; onMeasure picks it by orientation.
	 */
	private final ValueAnimator.AnimatorUpdateListener scaleXListener=new ValueAnimator.AnimatorUpdateListener() {
		@Override
		public void onAnimationUpdate(ValueAnimator valueAnimator){
			setScaleX((float)valueAnimator.getAnimatedValue());
		}
	};
	private final ValueAnimator.AnimatorUpdateListener scaleYListener=new ValueAnimator.AnimatorUpdateListener() {
		@Override
		public void onAnimationUpdate(ValueAnimator valueAnimator){
			setScaleY((float)valueAnimator.getAnimatedValue());
		}
	};
	private final AnimatorCallback animationEndListener=new AnimatorCallback(){
		@Override
		public void onStart(Animator animator){}
		
		@Override
		public void onEnd(Animator animator){
			// Attached on release; puts the bar back to its 8dp length and requests a new measure.
			barLength=minLength;
			requestLayout();
		}
		
		@Override
		public void onCancel(Animator animator){}
		
		@Override
		public void onRepeat(Animator animator){}
	};
	
	public SpeedBar(Context context){
		super(context);
		initialize();
	}
	
	public SpeedBar(Context context,AttributeSet attrs){
		super(context,attrs);
		initialize();
	}
	
	public SpeedBar(Context context,AttributeSet attrs,int defStyleAttr){
		super(context,attrs,defStyleAttr);
		initialize();
	}
	
	private void initialize(){
		final MainActivity mainActivity=(MainActivity)getContext();
		density=DensityUtils.getDensity(mainActivity);
		minLength=(int)(8*density);
		maxLength=minLength<<2;
		barLength=minLength;
		sizeAnimator.setInterpolator(new DecelerateInterpolator(2));
		sizeAnimator.setDuration(200);
		int primaryColor=mainActivity.getPrimaryColor();
		// The far end keeps the primary RGB at alpha 0x78; the end at 0 is the same RGB fully
		// transparent, and MIRROR repeats the fade past maxLength.
		int secondaryColor=(primaryColor&0xffffff)|0x78000000;
		horizontalGradient=new LinearGradient(maxLength,0,0,0,secondaryColor,primaryColor&0xffffff,Shader.TileMode.MIRROR);
		verticalGradient=new LinearGradient(0,maxLength,0,0,secondaryColor,primaryColor&0xffffff,Shader.TileMode.MIRROR);
	}
	
	@Override
	protected void onDraw(Canvas canvas){
		super.onDraw(canvas);
		if (barLength==maxLength){
			// Drawn only while barLength equals maxLength, from a press until the end callback
			// shrinks it.
			canvas.drawRect(0,0,getWidth(),getHeight(),barPaint);
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec,int heightMeasureSpec){
		if (getContext().getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT){
			// Each measure re-attaches the listener for the current orientation, puts the pivot at
			// the far end so scaling grows from that edge, and resets the animated scale to 0; a
			// running animation overwrites it on its next frame.
			widthMeasureSpec=MeasureSpec.makeMeasureSpec(barLength,MeasureSpec.EXACTLY);
			sizeAnimator.removeAllUpdateListeners();
			sizeAnimator.addUpdateListener(scaleXListener);
			setScaleY(1);
			setScaleX(0);
			setPivotX(barLength);
			barPaint.setShader(horizontalGradient);
		}else{
			heightMeasureSpec=MeasureSpec.makeMeasureSpec(barLength,MeasureSpec.EXACTLY);
			sizeAnimator.removeAllUpdateListeners();
			sizeAnimator.addUpdateListener(scaleYListener);
			setScaleX(1);
			setScaleY(0);
			setPivotY(barLength);
			barPaint.setShader(verticalGradient);
		}
		super.onMeasure(widthMeasureSpec,heightMeasureSpec);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event){
		int action=event.getAction(),speed;
		if (getContext().getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT){
			switch (action){
				case MotionEvent.ACTION_DOWN:
					if (sizeAnimator.isRunning()){
						sizeAnimator.cancel();
					}
					sizeAnimator.setFloatValues(getScaleX(),1);
					// Drops the end callback a previous release added; otherwise this expand
					// animation's end would set barLength back to minLength while the finger is
					// still down.
					sizeAnimator.removeAllListeners();
					sizeAnimator.setCurrentPlayTime(0);
					sizeAnimator.start();
					barLength=maxLength;
					baseValue=MainApplication.instance.playSpeed;
					touchStart=event.getY();
					requestLayout();
					break;
				case MotionEvent.ACTION_MOVE:
					float touch=event.getY();
					// Every 2dp of upward drag is one step, rounded down to a multiple of 5: base
					// 120 and a 33dp drag give 16, then 136, then 135.
					speed=(int)((touchStart-touch)/density)>>1;
					speed+=baseValue;
					speed=speed/5*5;
					// At a limit the base and start point move to the finger, so reversing
					// direction changes the speed at once instead of first retracing the
					// overshoot.
					if (speed<50){
						baseValue=50;
						touchStart=touch;
						speed=50;
					}else if (speed>1000){
						baseValue=1000;
						touchStart=touch;
						speed=1000;
					}
					// Dragging uses setPlaySpeedRaw and toasts the value; release hands the final
					// playSpeed to setPlaySpeed.
					MainApplication.instance.setPlaySpeedRaw(speed);
					MainApplication.instance.showToastText(String.valueOf(speed),Toast.LENGTH_SHORT);
					break;
				case MotionEvent.ACTION_UP:
					MainApplication.instance.setPlaySpeed(MainApplication.instance.playSpeed);
					if (sizeAnimator.isRunning()){
						sizeAnimator.cancel();
					}
					sizeAnimator.setFloatValues(getScaleX(),0);
					sizeAnimator.addListener(animationEndListener);
					sizeAnimator.setCurrentPlayTime(0);
					sizeAnimator.start();
					break;
			}
		}else {
			switch (action){
				case MotionEvent.ACTION_DOWN:
					if (sizeAnimator.isRunning()){
						sizeAnimator.cancel();
					}
					sizeAnimator.setFloatValues(getScaleY(),1);
					sizeAnimator.removeAllListeners();
					sizeAnimator.setCurrentPlayTime(0);
					sizeAnimator.start();
					barLength=maxLength;
					baseValue=MainApplication.instance.playSpeed;
					touchStart=event.getX();
					requestLayout();
					break;
				case MotionEvent.ACTION_MOVE:
					float touch=event.getX();
					// Same rule on the x axis: dragging right raises the speed.
					speed=((int)((touch-touchStart)/density)>>1)+baseValue;
					speed=speed/5*5;
					if (speed<50){
						baseValue=50;
						touchStart=touch;
						speed=50;
					}else if (speed>1000){
						baseValue=1000;
						touchStart=touch;
						speed=1000;
					}
					MainApplication.instance.setPlaySpeedRaw(speed);
					MainApplication.instance.showToastText(String.valueOf(speed),Toast.LENGTH_SHORT);
					break;
				case MotionEvent.ACTION_UP:
					MainApplication.instance.setPlaySpeed(MainApplication.instance.playSpeed);
					if (sizeAnimator.isRunning()){
						sizeAnimator.cancel();
					}
					sizeAnimator.setFloatValues(getScaleY(),0);
					sizeAnimator.addListener(animationEndListener);
					sizeAnimator.setCurrentPlayTime(0);
					sizeAnimator.start();
					break;
			}
		}
		// Returns true in every case, so the view keeps receiving the rest of the gesture.
		super.onTouchEvent(event);
		return true;
	}
}
