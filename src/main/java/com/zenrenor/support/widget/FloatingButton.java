/*
 * A round action button of 56 or 40 dp, with a shadow and an optional scale about its centre. On
 * Lollipop and later, a ButtonDrawable background paints the circle and supplies an oval outline,
 * while setZ provides the elevation. On older versions the view paints the circle itself with
 * fallbackPaint and blits a cached shadow bitmap beneath it. Constructors run init first, then set
 * the color, size and scale; setButtonSize rebuilds the shadow geometry and requests layout. The
 * package-visible scale and background fields let ScaleUpdateListener animate the scale.
 */
package com.zenrenor.support.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;

import com.zenrenor.app.MusiCalculator.R;
import com.zenrenor.support.app.BaseActivity;
import com.zenrenor.support.view.PainterButton;

public class FloatingButton extends PainterButton {
    
    /**
     * The values accepted by setButtonSize; any other value throws.
     */
    public static final int BUTTON_SIZE_BIG = 1;
    public static final int BUTTON_SIZE_SMALL = -1;
    
    private int normalSize, miniSize;
    
    private int buttonColor;
    
    private int buttonSizePx;
    
    private final Paint shadowPaint = new Paint();
    
    /**
     * Pre-Lollipop only: the shadow area in view coordinates, wider than the button by elevation
     * on the left, right and bottom.
     */
    private RectF shadowRect;
    
    /**
     * Non-null only before Lollipop. init sets exactly one of fallbackPaint and background, and
     * setButtonColor relies on that.
     */
    private Paint fallbackPaint;
    private float elevation;
    
    private BaseActivity host;
    
    private Bitmap shadowBitmap;
    
    /**
     * Drawing scale about the button centre; package-visible so ScaleUpdateListener can write it.
     */
    float scale;
    
    ButtonDrawable background;
    
    public FloatingButton(Context context) {
        super(context);
        
        // init must run first: it sets host, the sizes, and either fallbackPaint or
        // background, and setButtonColor uses those.
        init();
        
        setButtonColor(host.getAccentColor());
        scale = 1f;
        if (background != null) background.setScale(scale);
    }
    
    public FloatingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        init();
        
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.wjy50);
        
        setButtonColor(a.getColor(R.styleable.wjy50_wjy50_buttonColor, host.getAccentColor()));
        boolean mini = a.getBoolean(R.styleable.wjy50_wjy50_useMiniSize, false);
        if (mini) {
            setButtonSize(BUTTON_SIZE_SMALL);
        } else {
            setButtonSize(BUTTON_SIZE_BIG);
        }
        // The XML scale also goes to the background drawable, which scales the circle itself on
        // newer versions.
        scale = a.getFloat(R.styleable.wjy50_wjy50_buttonScale, 1f);
        if (background != null) background.setScale(scale);
        
        int iRes = a.getResourceId(R.styleable.wjy50_wjy50_icon, 0);
        
        a.recycle();
        
        if (iRes != 0)
            setIcon(iRes);
    }
    
    public FloatingButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        
        init();
        
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.wjy50);
        
        setButtonColor(a.getColor(R.styleable.wjy50_wjy50_buttonColor, host.getAccentColor()));
        boolean mini = a.getBoolean(R.styleable.wjy50_wjy50_useMiniSize, false);
        if (mini) {
            setButtonSize(BUTTON_SIZE_SMALL);
        } else {
            setButtonSize(BUTTON_SIZE_BIG);
        }
        scale = a.getFloat(R.styleable.wjy50_wjy50_buttonScale, 1f);
        if (background != null) background.setScale(scale);
        
        int iRes = a.getResourceId(R.styleable.wjy50_wjy50_icon, 0);
        
        a.recycle();
        
        if (iRes != 0)
            setIcon(iRes);
    }
    
    private void updateShadow() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // For example, size 112 px and elevation 8 give a rect from -8,0 to 120,120, which is
            // a 128 by 120 bitmap.
            shadowRect = new RectF(-elevation, 0, buttonSizePx + elevation, buttonSizePx + elevation);
            // The next draw makes the shadow bitmap again at the new size.
            shadowBitmap = null;
        } else {
            // Newer versions get the shadow from elevation, so no bitmap is kept.
            setZ(elevation);
        }
    }
    
    private void init() {
        host = (BaseActivity) getContext();
        
        shadowPaint.setAntiAlias(true);
        // Alpha 0 keeps the circle's own fill out of the shadow bitmap; the shadow layer color is
        // given separately in onDraw.
        shadowPaint.setAlpha(0);
    
        normalSize = (int) (56 * density);
        miniSize = (int) (40 * density);
        
        elevation = 4 * density;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            fallbackPaint = new Paint();
            fallbackPaint.setAntiAlias(true);
            // buttonColor is still 0 here; setButtonColor, called by each constructor after init,
            // sets the real color.
            fallbackPaint.setColor(buttonColor);
            fallbackPaint.setStyle(Paint.Style.FILL);
        } else {
            background = new ButtonDrawable();
            setBackground(background);
            setZ(elevation);
        }
        
        setWaveMode(1);
        setDownColor(0x30ffffff);
    }
    
    /**
     * @return The color of the button
     * */
    public int getButtonColor() {
        return buttonColor;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        int save = canvas.save();
    
        int halfSize = buttonSizePx >> 1;
        // Scale about the circle centre; at scale 1 this changes nothing.
        canvas.scale(scale, scale, halfSize, halfSize);
        
        if (fallbackPaint != null) {
            if (shadowRect != null) {
                if (shadowBitmap == null) {
                    // The circle centre is the bitmap's horizontal middle and halfSize down.
                    // Drawing the bitmap at shadowRect.left, for example -8, moves that centre
                    // from 64 to x 56, which equals halfSize and sits under the button circle.
                    shadowBitmap = Bitmap.createBitmap((int) shadowRect.width(), (int) shadowRect.height(), Bitmap.Config.ARGB_8888);
                    Canvas c = new Canvas(shadowBitmap);
                    shadowPaint.setShadowLayer(elevation, 0, elevation, 0x60000000);
                    c.drawCircle(c.getWidth() >> 1, halfSize, halfSize, shadowPaint);
                }
                int save1 = canvas.save();
                // UNION widens the clip to cover the whole shadow rect, which reaches past the
                // view's left, right and bottom.
                canvas.clipRect(shadowRect, Region.Op.UNION);
                canvas.drawBitmap(shadowBitmap, shadowRect.left, 0, null);
                canvas.restoreToCount(save1);
            }
            // The circle fills the square view: its centre is at half the width and its radius is
            // half the size.
            canvas.drawCircle(getWidth() >> 1, halfSize, halfSize, fallbackPaint);
        }
        super.onDraw(canvas);
        
        canvas.restoreToCount(save);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Always a square of the chosen size, whatever the parent offers.
        setMeasuredDimension(buttonSizePx, buttonSizePx);
    }
    
    /**
     * @param color The color of the button
     * */
    public void setButtonColor(int color) {
        buttonColor = color;
        if (fallbackPaint != null) {
            fallbackPaint.setColor(buttonColor);
        } else {
            background.setColor(color);
        }
        invalidate();
    }
    
    /**
     * @param buttonSize Can be either BUTTON_SIZE_BIG or BUTTON_SIZE_SMALL.
     * */
    public void setButtonSize(int buttonSize) {
        if (buttonSize != BUTTON_SIZE_SMALL && buttonSize != BUTTON_SIZE_BIG)
            throw new IllegalArgumentException("buttonSize can only be one of:BUTTON_SIZE_BIG,BUTTON_SIZE_SMALL");
        
        buttonSizePx = buttonSize == BUTTON_SIZE_SMALL ? miniSize : normalSize;
        
        // The radius is half the size, for example 56 for 112 px; the drawable draws and outlines
        // from it.
        if (background != null)
            background.setRadius(buttonSizePx >> 1);
        
        updateShadow();
        
        requestLayout();
    }
    
    class ButtonDrawable extends Drawable {
        
        int color;
        
        private final Paint paint = new Paint();
        
        float radius;
        
        float scale;
        
        {
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);
        }
        
        final void setScale(float scale) {
            this.scale = scale;
        }
        
        public void setRadius(float radius) {
            this.radius = radius;
        }
        
        public void setColor(int color) {
            this.color = color;
            paint.setColor(color);
        }
    
        @Override
        public void draw(Canvas canvas) {
            canvas.save();
            // Scale about the circle centre at (radius, radius).
            canvas.scale(scale, scale, radius, radius);
            canvas.drawCircle(radius, radius, radius, paint);
            canvas.restore();
        }
    
        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }
    
        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }
    
        @Override
        public int getOpacity() {
            // The parts of the bounds outside the circle are transparent.
            return PixelFormat.TRANSLUCENT;
        }
    
        @Override
        public void getOutline(Outline outline) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Outline alpha is 1.5 times the paint's alpha fraction: 255 gives 1.5, and 128
                // gives about 0.75.
                outline.setAlpha(1.5f * paint.getAlpha() / 0xff);
                outline.setOval(0, 0, (int) (2 * radius), (int) (2 * radius));
            }
        }
    }
}
