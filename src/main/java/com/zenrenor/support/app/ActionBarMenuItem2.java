/*
 * Draws a single menu row: an optional 24dp icon set 20dp in, followed by text that starts 16dp in
 * without an icon or 72dp in with one. Both are centered vertically. Text size is measured only
 * when measureDirty is set by setText or setTextSize. The selected state paints the press color
 * behind the row, turns the text bold in the accent color, and tints the icon. The context must be
 * a BaseActivity for the constructor and setSelected.
 */
package com.zenrenor.support.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.zenrenor.support.util.DensityUtils;
import com.zenrenor.support.view.PressView;

/**
 * Actionbar子项
*/
public class ActionBarMenuItem2 extends PressView {
    private int textStart;
    private int textStartAfterIcon;
    private int itemId;
    private int textWidth;
    private int textHeight;
    private int iconSize;
    private int paddingStart;
    /**
     * Starts true so the first measure pass computes the text size.
     */
    private boolean measureDirty = true;
    private boolean selected;
    private float textSize;
    private String text;
    private Bitmap icon;
    /**
     * Kept apart from iconPaint so deselecting can restore it after the accent tint.
     */
    private ColorFilter iconColorFilter;
    private Rect iconBounds;
    private final Paint textPaint=new Paint();
    private final Paint iconPaint=new Paint();

    public ActionBarMenuItem2(Context context,int iconResId,int stringResId,int itemId){
        super(context);
        init();
        setTextSize(16);
        setTextColor(((BaseActivity)context).getPrimaryTextColor());
        if (iconResId!=0) setIcon(iconResId);
        setText(stringResId);
        setItemId(itemId);
    }

    private void init(){
        iconSize=(int) (24*density);
        paddingStart=(int) (20*density);
        textPaint.setAntiAlias(true);
        iconPaint.setAntiAlias(true);
        textStart=(int) (2*8*density);
        textStartAfterIcon=(int) (72*density);
    }

    public Bitmap getIcon(){
        return icon;
    }

    public int getItemId(){
        return itemId;
    }

    public String getText(){
        return text;
    }

    public float getTextSize(){
        return textSize;
    }

    @Override
    public boolean isSelected(){
        return selected;
    }

    @Override
    protected void onDraw(Canvas canvas){
        if (isSelected()) canvas.drawColor(getDownColor());
        super.onDraw(canvas);
        if (icon!=null) {
            canvas.drawBitmap(icon, iconBounds.left, iconBounds.top, iconPaint);
            if (text!=null&&text.length()>0) canvas.drawText(text, textStartAfterIcon, (getHeight() + textHeight) >> 1, textPaint);
        }else if (text!=null&&text.length()>0) canvas.drawText(text,textStart,(getHeight()+textHeight)>>1,textPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
        if (measureDirty) {
            if (text!=null&&text.length()!=0) {
                textWidth =(int) textPaint.measureText(text);
                // Ascent is negative, so this is the height above the baseline minus the descent.
                // onDraw uses it to center the text: with a height of 96 and a textHeight of 22,
                // the baseline falls at 59.
                textHeight=(int) -(textPaint.ascent()+textPaint.descent());
            }else {
                textWidth=0;
                textHeight=0;
            }
            measureDirty=false;
        }
        int widthMode=MeasureSpec.getMode(widthMeasureSpec);
        int heightMode=MeasureSpec.getMode(heightMeasureSpec);
        int ws=MeasureSpec.getSize(widthMeasureSpec);
        int hs=MeasureSpec.getSize(heightMeasureSpec);
        // Any width not given exactly is computed, even under AT_MOST. Example at density 2 with
        // 100px of text: 164px without an icon, 276px with one, and 112px for an icon alone.
        if (widthMode!=MeasureSpec.EXACTLY){
            if (icon==null) ws=text==null||text.length()==0?0:textWidth+textStart*2;
            else ws=text==null||text.length()==0?(int) (56*density):(int) (textWidth+textStartAfterIcon+2*8*density);
        }
        // Height is the text plus 24dp, but never below 48dp; a null text gives 48dp.
        if (heightMode!=MeasureSpec.EXACTLY){
            if (text!=null){
                hs=(int) (textHeight+3*8*density);
                if (hs<48*density) hs=(int) (48*density);
            }else hs=(int) (48*density);
        }
        setMeasuredDimension(ws,hs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // iconBounds is only set here, so onDraw depends on a size change having happened before
        // an icon is drawn.
        iconBounds=new Rect(paddingStart,(h-iconSize)>>1,paddingStart+iconSize,(h+iconSize)>>1);
    }

    @Override
    public void setEnabled(boolean b){
        super.setEnabled(b);
        setTouchable(b);
    }

    public void setIcon(int id){
        if (id==0) {
            if (icon!=null) icon.recycle();
            icon = null;
        }else {
            if (icon!=null) icon.recycle();
            // The decoded resource is scaled to the icon size; requestLayout follows because the
            // width depends on whether there is an icon.
            icon = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getContext().getResources(), id), iconSize, iconSize, true);
        }
        requestLayout();
    }

    public void setIcon(Bitmap icon){
        // The old bitmap is recycled only after the new one is made from icon, which may be it.
        Bitmap old=this.icon;
        if (icon!=null) this.icon=Bitmap.createScaledBitmap(icon,iconSize,iconSize,true);
        else this.icon=null;
        // A bitmap already at icon size comes back itself, so it is copied: the caller's own bitmap
        // is never recycled here.
        if (icon!=null&&this.icon==icon) this.icon=icon.copy(icon.getConfig(),false);
        if (old!=null) old.recycle();
        requestLayout();
    }

    public void setIconColorFilter(ColorFilter colorFilter){
        iconColorFilter=colorFilter;
        iconPaint.setColorFilter(colorFilter);
    }

    public void setItemId(int itemId){
        this.itemId=itemId;
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected=selected;
        BaseActivity context=(BaseActivity)getContext();
        if (selected) {
            setTouchable(false);
            textPaint.setTypeface(Typeface.DEFAULT_BOLD);
            textPaint.setColor(context.getAccentColor());
            // The multiply color has zero RGB, so every icon pixel takes the accent's RGB and
            // keeps its own alpha.
            iconPaint.setColorFilter(new LightingColorFilter(0xff000000,context.getAccentColor()&0x00ffffff));
        }else {
            // A selected row takes no touches; deselecting restores touch, the plain typeface, the
            // primary text color and the stored icon filter.
            setTouchable(true);
            textPaint.setTypeface(Typeface.DEFAULT);
            textPaint.setColor(context.getPrimaryTextColor());
            iconPaint.setColorFilter(iconColorFilter);
        }
        invalidate();
    }

    public void setText(int id){
        setText(getContext().getString(id));
    }

    public void setText(String text){
        this.text=text;
        measureDirty=true;
        requestLayout();
    }

    public void setTextColor(int color){
        textPaint.setColor(color);
        invalidate();
    }

    public void setTextSize(float sp){
        textSize=sp;
        // Text size is given in sp and scaled by the screen's scaled density, so it follows the
        // user's font size.
        textPaint.setTextSize(textSize*DensityUtils.getScaledDensity(getContext()));
        measureDirty=true;
        requestLayout();
    }
}
