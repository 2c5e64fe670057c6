/*
 * Press-responsive card showing a background picture under an accent-coloured circle with the
 * first character of a type name. setBackgroundType loads the picture from a file and falls back
 * to a cached theme bitmap when the file is missing or cannot be decoded. setType changes the
 * letter and requests a layout, so onMeasure remeasures the text before onDraw centres it.
 */
package com.zenrenor.app.MusiCalculator.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;

import com.zenrenor.app.MusiCalculator.MainActivity;
import com.zenrenor.app.MusiCalculator.R;
import com.zenrenor.support.util.DensityUtils;
import com.zenrenor.support.view.PressView;

import java.io.File;

public class SoundTypeView extends PressView {
	private Bitmap themeBitmap,displayBitmap;
	private String backgroundPath;
	private boolean needsMeasure=true;
	private int centerX,centerY,textWidth,textHeight,radius;
	private String typeText="";
	private final Paint fillPaint=new Paint(),textPaint=new Paint();
	
	public SoundTypeView(Context context) {
		super(context);
		initialize();
	}
	
	public SoundTypeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}
	
	public SoundTypeView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initialize();
	}
	
	private void initialize(){
		final MainActivity mainActivity=(MainActivity)getContext();
		fillPaint.setAntiAlias(true);
		fillPaint.setColor(mainActivity.getAccentColor());
		textPaint.setAntiAlias(true);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextSize(48*DensityUtils.getScaledDensity(getContext()));
		setTouchable(true);
		setDownColor(0x30ffffff);
		// Circle position and radius are fixed in dp from the inherited density, not taken from
		// the view size.
		centerX=(int)(52*density);
		centerY=(int)(76*density);
		radius=(int)(36*density);
	}
	
	private void useThemeBitmap(){
		if (themeBitmap==null){
			final MainActivity mainActivity=(MainActivity)getContext();
			// Decoded once and reused; theme type 1 picks the default image, any other the dark
			// one.
			themeBitmap=BitmapFactory.decodeResource(getResources(),mainActivity.getThemeType()==1?R.mipmap.bg_theme_default:R.mipmap.bg_theme_default_dark);
		}
		displayBitmap=themeBitmap;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawCircle(centerX,centerY,radius,fillPaint);
		if (typeText!=null) canvas.drawText(typeText,centerX-(textWidth>>1),centerY+(textHeight>>1),textPaint);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec,int heightMeasureSpec) {
		if (needsMeasure&&typeText!=null){
			textWidth=(int)textPaint.measureText(typeText);
			// ascent is negative: ascent -40 and descent 10 give 30, and onDraw then puts the
			// baseline 15px below the centre.
			textHeight=(int)(-(textPaint.descent()+textPaint.ascent()));
			needsMeasure=false;
		}
		int mode=MeasureSpec.getMode(widthMeasureSpec),size=MeasureSpec.getSize(widthMeasureSpec);
		if (mode!=MeasureSpec.EXACTLY){
			size=(int)(304*density);
		}
		// Height is width/16*9 with the division first: a width of 608 gives 38*9=342. Without an
		// exact width spec the width is 304dp.
		setMeasuredDimension(size,(size>>4)*9);
	}
	
	public void setBackgroundType(File bg){
		// Reloads only for null or a path other than the file now shown; the cached theme bitmap
		// is never recycled, only a previously decoded file.
		if (bg==null||backgroundPath==null||!(bg.getAbsolutePath().equals(backgroundPath))){
			if (displayBitmap!=null&&displayBitmap!=themeBitmap) displayBitmap.recycle();
			backgroundPath=null;
			if (bg==null||!bg.exists()){
				useThemeBitmap();
			}else{
				displayBitmap=BitmapFactory.decodeFile(bg.getAbsolutePath());
				if (displayBitmap==null){
					useThemeBitmap();
				}else backgroundPath=bg.getAbsolutePath();
			}
			setBackground(new BitmapDrawable(getResources(),displayBitmap));
		}
	}
	
	public void setPaintColor(int color){
		fillPaint.setColor(color);
		invalidate();
	}
	
	public void setType(String type){
		if (type!=null&&type.length()>0){
			typeText=type.substring(0,1);
			needsMeasure=true;
			requestLayout();
		}
	}
}
