/*
 * A card container that draws its own drop shadow and rounded background, then clips its single
 * child to the rounded content area. A small shadow bitmap holding one rounded rectangle with a
 * blurred shadow is rendered once and cached. dispatchDraw stretches that bitmap over the whole
 * view in nine slices (four fixed corners and four stretched edges) and fills the middle with the
 * card color. onSizeChanged must run before drawing, because it builds the destination slices and
 * the clip path. Changing the float level or the shadow offset discards the cached bitmap so the
 * next draw rebuilds it, while changing the color repaints into the existing bitmap.
 */
package com.zenrenor.support.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.zenrenor.app.MusiCalculator.R;
import com.zenrenor.support.app.BaseActivity;
import com.zenrenor.support.util.DensityUtils;

public class CardListItem extends FrameLayout {
    
    /**
     * Fills the middle of the card, and is also passed when drawing the shadow slices.
     */
    private final Paint paint = new Paint();
    /**
     * Draws the rounded rectangle into the shadow bitmap, and carries the shadow layer when that
     * bitmap is built.
     */
    private final Paint shadowPaint = new Paint();
    
    /**
     * Rounded outline of the content area; children are clipped to it in dispatchDraw.
     */
    private final Path clipPath = new Path();
    private final RectF contentRect = new RectF();
    
    private Bitmap shadowBitmap;
    private Canvas shadowCanvas;
    
    private int cardColor;
    
    /**
     * Padding on every side, 8 dp in pixels. It also insets the rounded rect inside the shadow
     * bitmap and sets the content rect.
     */
    private int defMargin;
    private int cornerRadius;
    /**
     * Blur radius of the shadow in pixels, clamped to 0..maxFloatLevel.
     */
    private float floatLevel;
    /**
     * Fraction 0..1 of floatLevel that is used as the shadow's downward offset.
     */
    private float shadowTranslationY;
    /**
     * Upper bound for floatLevel, recomputed from defMargin whenever the shadow offset changes.
     */
    private int maxFloatLevel;
    /**
     * Black with an alpha that grows as the offset shrinks.
     */
    private int shadowColor;
    
    /*The content view of the item.*/
    private View contentView;
    
    //Shadow bitmap rects
    private int cornerSize;
    /**
     * Side of the square shadow bitmap (24 dp). The corners cut from it are cornerSize (10 dp),
     * which leaves a 4 dp strip in the middle for the stretched edges.
     */
    private int bitmapSize;
    /**
     * Source slices of the shadow bitmap. Each pairs with the destination RectF of the same
     * position built in onSizeChanged.
     */
    private Rect topLeftCorner;
    private Rect topRightCorner;
    private Rect bottomLeftCorner;
    private Rect bottomRightCorner;
    private Rect topEdge;
    private Rect leftEdge;
    private Rect rightEdge;
    private Rect bottomEdge;
    
    //Shadow draw rects
    private RectF topRightRect, bottomLeftRect, bottomRightRect, topEdgeRect, leftEdgeRect, rightEdgeRect, bottomEdgeRect, centerRect;
    
    public CardListItem(Context context) {
        super(context);
        
        initCard();
    }
    
    public CardListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        initCard();
        
        // Only the card color is read from XML; without that attribute the theme color chosen in
        // initCard stays.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.wjy50);
        setCardColor(a.getColor(R.styleable.wjy50_wjy50_cardColor, cardColor));
        
        a.recycle();
    }
    
    public CardListItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        
        initCard();
        
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.wjy50);
        setCardColor(a.getColor(R.styleable.wjy50_wjy50_cardColor, cardColor));
        
        a.recycle();
    }
    
    private void initCard() {
        // The context must be a BaseActivity or this cast throws ClassCastException; the activity
        // supplies the density and the theme.
        BaseActivity activity = (BaseActivity) getContext();
        float density = DensityUtils.getDensity(activity);
    
        defMargin = (int) (8f * density);
        cornerRadius = (int) (2f * density);
        
        // Must come after defMargin is set, because it derives maxFloatLevel from it; it also sets
        // shadowColor. For example, at density 2 defMargin is 16, and offset 1 gives maxFloatLevel
        // 8 and shadow alpha 70.
        setShadowTranslationY(1f);
        
        paint.setAntiAlias(true);
        shadowPaint.setAntiAlias(true);
        
        // No shadow bitmap exists yet, so this only sets the paints.
        setCardColor(activity.getThemeType() == 1 ? Color.WHITE : CARD_COLOR_DARK);
        // Clamped by the maxFloatLevel just computed: at density 2 the request of 4 stays 4, below
        // the cap of 8.
        setFloatLevel(2f * density);
        
        // Leaves room around the content for the shadow; the rounded content rect in onSizeChanged
        // uses the same inset.
        setPadding(defMargin, defMargin, defMargin, defMargin);
        
        cornerSize = (int) (10f * density);
        bitmapSize = (int) (24f * density);
        
        // Slices of a 24 dp bitmap: the corners are 10 by 10 dp, and the edges are the 4 dp strips
        // between them.
        topLeftCorner = new Rect(0, 0, cornerSize, cornerSize);
        topRightCorner = new Rect(bitmapSize - cornerSize, 0, bitmapSize, cornerSize);
        bottomLeftCorner = new Rect(0, bitmapSize - cornerSize, cornerSize, bitmapSize);
        bottomRightCorner = new Rect(bitmapSize - cornerSize, bitmapSize - cornerSize, bitmapSize, bitmapSize);
        
        topEdge = new Rect(cornerSize, 0, bitmapSize - cornerSize, cornerSize);
        leftEdge = new Rect(0, cornerSize, cornerSize, bitmapSize - cornerSize);
        rightEdge = new Rect(bitmapSize - cornerSize, cornerSize, bitmapSize, bitmapSize - cornerSize);
        bottomEdge = new Rect(cornerSize, bitmapSize - cornerSize, bitmapSize - cornerSize, bitmapSize);
    }
    
    /**
     * Overridden for drawing the card with rounded corners and bottom shadow.
     * */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Built lazily on the first draw after creation, or after a setter cleared it. The rounded
        // rect sits defMargin in from each bitmap side, so the shadow's blur and offset fall into
        // the corner and edge slices.
        if (shadowBitmap == null) {
            // The blur radius is floatLevel and the downward shift is floatLevel times
            // shadowTranslationY; with 4 px and 1, the shadow sits 4 px lower.
            shadowPaint.setShadowLayer(floatLevel, 0f, floatLevel * shadowTranslationY, shadowColor);
            
            shadowBitmap = Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888);
            shadowCanvas = new Canvas(shadowBitmap);
            
            RectF roundRect = new RectF(defMargin, defMargin, bitmapSize - defMargin, bitmapSize - defMargin);
            shadowCanvas.drawRoundRect(roundRect, cornerRadius, cornerRadius, shadowPaint);
        }
        
        // Top-left needs no destination rect of its own, because it sits at the view origin where
        // source and destination coincide. The other slices rely on onSizeChanged having built
        // their rects.
        canvas.drawBitmap(shadowBitmap, topLeftCorner, topLeftCorner, paint);
        canvas.drawBitmap(shadowBitmap, topRightCorner, topRightRect, paint);
        canvas.drawBitmap(shadowBitmap, bottomLeftCorner, bottomLeftRect, paint);
        canvas.drawBitmap(shadowBitmap, bottomRightCorner, bottomRightRect, paint);
        canvas.drawBitmap(shadowBitmap, topEdge, topEdgeRect, paint);
        canvas.drawBitmap(shadowBitmap, rightEdge, rightEdgeRect, paint);
        canvas.drawBitmap(shadowBitmap, leftEdge, leftEdgeRect, paint);
        canvas.drawBitmap(shadowBitmap, bottomEdge, bottomEdgeRect, paint);
        
        // The bitmap's centre strip is never drawn, so the middle is filled here in the card
        // color.
        canvas.drawRect(centerRect, paint);
        
        // Clipping only after the background is drawn keeps the shadow outside the content rect
        // visible, while children get rounded corners.
        canvas.clipPath(clipPath);
        super.dispatchDraw(canvas);
    }
    
    /**
     * @return The color of the card.
     * */
    public int getCardColor() {
        return cardColor;
    }
    
    /**
     * @return The margin of the item.
     * */
    public int getDefMargin() {
        return defMargin;
    }
    
    /**
     * @return The float level which indicates how high does the card float.
     * */
    public float getFloatLevel() {
        return floatLevel;
    }
    
    /**
     * @return The vertical offset of the shadow.
     * */
    public float getShadowTranslationY() {
        return shadowTranslationY;
    }
    
    /**
     * @return The height the item has filled.
     * */
    public int getTakenHeight() {
        // Measured height minus one margin; for example, 200 px with a 16 px margin gives 184.
        // getTakenWidth does the same for width.
        return getMeasuredHeight() - defMargin;
    }
    
    /**
     * @return The width the item has filled.
     * */
    public int getTakenWidth() {
        return getMeasuredWidth() - defMargin;
    }
    
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    
        super.onLayout(changed, left, top, right, bottom);
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Only the destination slices whose position depends on a changed dimension are rebuilt. A
        // width change moves the right-hand and horizontally stretched slices, and a height change
        // moves the bottom and vertically stretched ones. On the first layout the old size is 0 by
        // 0, so with a nonzero size both dimensions differ and every slice is built.
        if (w != oldw && h != oldh) {
            /*The size is changed.*/
            topRightRect = new RectF(w - cornerSize, 0, w, cornerSize);
            bottomLeftRect = new RectF(0, h - cornerSize, cornerSize, h);
            bottomRightRect = new RectF(w - cornerSize, h - cornerSize, w, h);
            
            topEdgeRect = new RectF(cornerSize, 0, w - cornerSize, cornerSize);
            leftEdgeRect = new RectF(0, cornerSize, cornerSize, h - cornerSize);
            rightEdgeRect = new RectF(w - cornerSize, cornerSize, w, h - cornerSize);
            bottomEdgeRect = new RectF(cornerSize, h - cornerSize, w - cornerSize, h);
            
            centerRect = new RectF(cornerSize, cornerSize, w - cornerSize, h - cornerSize);
        } else if (w != oldw) {
            topRightRect = new RectF(w - cornerSize, 0, w, cornerSize);
            bottomRightRect = new RectF(w - cornerSize, h - cornerSize, w, h);
            
            topEdgeRect = new RectF(cornerSize, 0, w - cornerSize, cornerSize);
            rightEdgeRect = new RectF(w - cornerSize, cornerSize, w, h - cornerSize);
            bottomEdgeRect = new RectF(cornerSize, h - cornerSize, w - cornerSize, h);
            
            centerRect = new RectF(cornerSize, cornerSize, w - cornerSize, h - cornerSize);
        } else if (h != oldh) {
            bottomLeftRect = new RectF(0, h - cornerSize, cornerSize, h);
            bottomRightRect = new RectF(w - cornerSize, h - cornerSize, w, h);
            
            leftEdgeRect = new RectF(0, cornerSize, cornerSize, h - cornerSize);
            rightEdgeRect = new RectF(w - cornerSize, cornerSize, w, h - cornerSize);
            bottomEdgeRect = new RectF(cornerSize, h - cornerSize, w - cornerSize, h);
            
            centerRect = new RectF(cornerSize, cornerSize, w - cornerSize, h - cornerSize);
        }
    
        // The content rect and clip path are rebuilt on every size change; for example, 300 by 200
        // with a 16 px margin gives 16,16 to 284,184.
        contentRect.set(defMargin, defMargin, w - defMargin, h - defMargin);
    
        clipPath.reset();
        clipPath.addRoundRect(contentRect, cornerRadius, cornerRadius, Path.Direction.CCW);
    
        super.onSizeChanged(w, h, oldw, oldh);
    }
    
    /**
     * Set the color of the card.
     * @param color The new color to set.
     * */
    public void setCardColor(int color) {
        //Ensure the color is not transparent
        cardColor = color | 0xff000000;
        // The shadow paint gets the same color so that the rounded rect in the bitmap matches the
        // centre fill.
        shadowPaint.setColor(cardColor);
        paint.setColor(cardColor);
        // Repaints the rounded rect over the cached bitmap without a shadow layer, so the existing
        // shadow is kept and only the card body changes color. The shadow layer stays cleared
        // until a later rebuild sets it again in dispatchDraw.
        if (shadowBitmap != null) {
            shadowPaint.setShadowLayer(0, 0, 0, 0);
            shadowCanvas.drawRoundRect(new RectF(defMargin, defMargin, bitmapSize - defMargin, bitmapSize - defMargin), cornerRadius, cornerRadius, shadowPaint);
        }
        invalidate();
    }
    
    /**
     * Set the float level which indicates how high does the card float.
     * @param floatLevel The float level to set.
     * */
    public void setFloatLevel(float floatLevel) {
        // Clamp to 0..maxFloatLevel; with a cap of 8, a request of 12 becomes 8. maxFloatLevel is
        // an int, so the cap is in whole pixels.
        if (floatLevel < 0) {
            this.floatLevel = 0;
        } else if (floatLevel > maxFloatLevel) {
            this.floatLevel = maxFloatLevel;
        } else {
            this.floatLevel = floatLevel;
        }
        // The blur radius is baked into the bitmap, so the bitmap is freed and dropped for
        // dispatchDraw to rebuild.
        if (shadowBitmap != null)
            shadowBitmap.recycle();
        shadowBitmap = null;
        invalidate();
    }
    
    /**
     * Set the content view of the item.<br>
     * <b>Note: Only one view can be added to the item, so all needed components should be wrapped by single layout.</b>
     * @param v The view to set.
     * */
    public void setItem(View v) {
        // Passing null removes the current child. A new view replaces any existing child and fills
        // the card.
        if (v == null) {
            if (contentView != null) {
                removeAllViews();
                contentView = null;
            }
        } else {
            if (contentView != null) {
                removeAllViews();
            }
            contentView = v;
            addView(contentView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }
    
    /**
     * @param y Vertical offset of the shadow.
     * */
    public void setShadowTranslationY(float y) {
        if (y < 0) {
            shadowTranslationY = 0;
        } else if (y > 1) {
            shadowTranslationY = 1;
        } else {
            shadowTranslationY = y;
        }
        // The cap shrinks as the offset grows: offset 0 allows the full margin and offset 1 allows
        // half of it, so 16 px becomes 8.
        maxFloatLevel = (int) (defMargin * (1f - shadowTranslationY / 2f));
        // Alpha runs from 140 at offset 0 down to 70 at offset 1.
        int alpha = (int) (70f * (2f - shadowTranslationY));
        shadowColor = Color.argb(alpha, 0, 0, 0);
        
        if (shadowBitmap != null)
            shadowBitmap.recycle();
        shadowBitmap = null;
        invalidate();
    }
    
    /**
     * Opaque dark grey, used when the theme type is not 1.
     */
    private static final int CARD_COLOR_DARK = 0xff333333;
}
