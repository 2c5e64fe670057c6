/*
 * A pressable view that draws one line of text, inset by a padding on the left and centered
 * vertically, and sizes itself to that text unless given an exact size. Constructors take text,
 * size and color from attributes or defaults and apply them through the setters. Changes to text
 * or size mark the cached text metrics stale and request layout; onMeasure recomputes them once,
 * and onDraw uses them to place the baseline.
 */
package com.zenrenor.support.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.zenrenor.app.MusiCalculator.R;
import com.zenrenor.support.app.BaseActivity;
import com.zenrenor.support.util.DensityUtils;

public class SimpleItemView extends PressView
{
	private String text;

	private final Paint paint=new Paint();

	private int textColor;
	private int textWidth, textHeight;
	/**
	 * Inset in pixels, used on both sides when measuring; the default is 16 times the inherited
	 * density factor.
	 */
	private float textPadding=16*density;
	private float textSize;
	/**
	 * Set when textWidth and textHeight no longer match the text or paint; only onMeasure clears
	 * it.
	 */
	private boolean measureDirty=true;

	public SimpleItemView(Context context)
	{
		super(context);
		initPaint();
		setTextSize(16f);
		// The context must be a BaseActivity or this cast throws.
		setTextColor(((BaseActivity) context).getPrimaryTextColor());
	}

	public SimpleItemView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initPaint();
		TypedArray a=context.obtainStyledAttributes(attrs, R.styleable.wjy50);
		setText(a.getString(R.styleable.wjy50_wjy50_text));
		// A negative result means the size attribute is absent. A given dimension is already in
		// pixels, so it is turned back into scaled units, which setTextSize scales up again.
		float size=a.getDimension(R.styleable.wjy50_wjy50_textSize, -1f);
		if (size<0)
			setTextSize(16f);
		else
			setTextSize(size/DensityUtils.getScaledDensity(context));
		setTextColor(a.getInt(R.styleable.wjy50_wjy50_textColor, ((BaseActivity) context).getPrimaryTextColor()));
		a.recycle();
	}

	public SimpleItemView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initPaint();
		TypedArray a=context.obtainStyledAttributes(attrs, R.styleable.wjy50);
		setText(a.getString(R.styleable.wjy50_wjy50_text));
		float size=a.getDimension(R.styleable.wjy50_wjy50_textSize, -1f);
		if (size<0)
			setTextSize(16f);
		else
			setTextSize(size/DensityUtils.getScaledDensity(context));
		setTextColor(a.getInt(R.styleable.wjy50_wjy50_textColor, ((BaseActivity) context).getPrimaryTextColor()));
		a.recycle();
	}

	private void initPaint()
	{
		paint.setAntiAlias(true);
	}

	public String getText()
	{
		return text;
	}

	public int getTextColor()
	{
		return textColor;
	}

	public float getTextPadding()
	{
		return textPadding;
	}

	public float getTextSize()
	{
		return textSize;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if (text!=null)
			canvas.drawText(text, textPadding, (getHeight()+textHeight)>>1, paint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		if (measureDirty)
		{
			if (text==null||text.length()==0)
			{
				textWidth=textHeight=0;
			}
			else
			{
				textWidth=(int) paint.measureText(text);
				textHeight=(int) -(paint.ascent()+paint.descent());
			}
			measureDirty=false;
		}

		int widthMode=MeasureSpec.getMode(widthMeasureSpec);
		int heightMode=MeasureSpec.getMode(heightMeasureSpec);
		int widthSize=MeasureSpec.getSize(widthMeasureSpec);
		int heightSize=MeasureSpec.getSize(heightMeasureSpec);

		if (widthMode!=MeasureSpec.EXACTLY)
			widthSize=(int) (textWidth+textPadding*2);
		if (heightMode!=MeasureSpec.EXACTLY)
		{
			if (text!=null)
			{
				// Text height plus 24dp, never below 48dp; empty text has height 0 and so gets
				// 48dp, the same as null text.
				heightSize=(int) (textHeight+24*density);
				if (heightSize<48*density)
					heightSize=(int) (48*density);
			}
			else
			{
				heightSize=(int) (48*density);
			}
		}
		setMeasuredDimension(widthSize, heightSize);
	}

	public void setText(String text)
	{
		this.text=text;
		measureDirty=true;
		requestLayout();
	}

	public void setTextColor(int textColor)
	{
		this.textColor=textColor;
		paint.setColor(this.textColor);
		invalidate();
	}

	public void setTextPadding(float textPadding)
	{
		this.textPadding=textPadding;
		// Padding is not part of the cached metrics, so measureDirty stays untouched.
		invalidate();
		requestLayout();
	}

	public void setTextSize(float textSize)
	{
		this.textSize=textSize;
		// textSize is kept in scaled units; the paint needs pixels.
		paint.setTextSize(this.textSize*DensityUtils.getScaledDensity(getContext()));
		measureDirty=true;
		requestLayout();
	}
}
