/*
 * Shows a bitmap cropped to a centred square and drawn as a circle through a BitmapShader, and
 * fades between images. setImage crops the new image, keeps the old image and shader as the
 * previous pair, and flags the shader for rebuilding. onDraw then scales the crop to the view size
 * and paints the previous circle, at the complement of the paint's alpha, under the current one. A
 * 300 ms animation steps that alpha from 0 to 255, and its end recycles the image it displaced.
 */
package com.zenrenor.support.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.zenrenor.app.MusiCalculator.R;
import com.zenrenor.support.util.DensityUtils;

/**
 * An image view which clips images circularly
 *
 */
public class CircleImageView extends View {
    private BitmapShader shader, previousShader;
    private Bitmap currentImage, previousImage;
    private float density;

    /**
     * Set by setImage and cleared in onDraw, where the view size needed for scaling is known, so
     * an image set in a constructor is scaled once the view has a size.
     */
    private boolean needsShaderUpdate;

    private Paint paint;

    public CircleImageView(Context context) {
        super(context);
        init();
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.wjy50);
        // Reads the image attribute; 0 means no resource was given, so no image is
        // set.
        int imageId = typedArray.getResourceId(R.styleable.wjy50_wjy50_image, 0);
        if (imageId != 0) {
            setImage(imageId);
        }
        typedArray.recycle();
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.wjy50);
        int imageId = typedArray.getResourceId(R.styleable.wjy50_wjy50_image, 0);
        if (imageId != 0) {
            setImage(imageId);
        }
        typedArray.recycle();
    }

    private void init() {
        density = DensityUtils.getDensity(getContext());
        paint = new Paint();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // Unless a dimension is exact, the view takes the current image's size, or 40
        // density-independent pixels when there is no image, which is 80 pixels at density 2.
        setMeasuredDimension(widthMode == MeasureSpec.EXACTLY? widthSize: currentImage == null? (int) (density * 40): currentImage.getWidth(),
                heightMode == MeasureSpec.EXACTLY? heightSize: currentImage == null? (int) (density * 40): currentImage.getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn at zero size, which also keeps createScaledBitmap from receiving a zero
        // dimension.
        if (getHeight() == 0 || getWidth() == 0) return;
        if (needsShaderUpdate) {
            currentImage = Bitmap.createScaledBitmap(currentImage, getWidth(), getHeight(), true);
            needsShaderUpdate = false;
            shader = new BitmapShader(currentImage, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        }
        if (previousImage != null) {
            paint.setShader(previousShader);
            // XOR with 0xff turns an alpha in 0..255 into 255 minus it, so 76 becomes 179 and the
            // old image fades out as the new one fades in; the second XOR restores the value.
            paint.setAlpha(paint.getAlpha() ^ 0xff);
            canvas.drawCircle(getWidth() >> 1, getHeight() >> 1, Math.min(getWidth(), getHeight()) >> 1, paint);
            paint.setAlpha(paint.getAlpha() ^ 0xff);
        }
        if (currentImage != null) {
            paint.setShader(shader);
            canvas.drawCircle(getWidth() >> 1, getHeight() >> 1, Math.min(getWidth(), getHeight()) >> 1, paint);
        }
        super.onDraw(canvas);
    }

    /**
     * Set the image using resource id
     *
     * @param imageId id of the resource
     */
    public void setImage(int imageId) {
        Bitmap image = BitmapFactory.decodeResource(getContext().getResources(), imageId);
        setImage(image);
        // setImage keeps only a cropped or copied bitmap, so the decoded one can be recycled right
        // away.
        image.recycle();
    }

    /**
     * Set the image using Bitmap
     *
     * @param image {@link Bitmap}
     */
    public void setImage(Bitmap image) {
        // For the first image there is nothing to fade out, and only the new circle fades in.
        if (currentImage != null) {
            previousImage = currentImage;
            previousShader = shader;
        }
        // Wider images lose equal strips from left and right, and taller ones from top and bottom,
        // so a 300x200 image becomes the 200x200 region starting at x = 50. A square image is
        // copied, so the stored bitmap is separate from the caller's.
        if (image.getWidth() > image.getHeight())
            currentImage = Bitmap.createBitmap(image, image.getWidth() - image.getHeight() >> 1, 0, image.getHeight(), image.getHeight());
        else if (image.getWidth() < image.getHeight())
            currentImage = Bitmap.createBitmap(image, 0, image.getHeight() - image.getWidth() >> 1, image.getWidth(), image.getWidth());
        else currentImage = image.copy(Bitmap.Config.ARGB_8888, true);
        needsShaderUpdate = true;
        final Bitmap outgoing = previousImage;
        ValueAnimator animator = ValueAnimator.ofInt(0, 255);
        animator.setDuration(300);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // The same alpha drives both circles in onDraw: the current one at this value and
                // the previous one at its complement.
                paint.setAlpha((Integer) valueAnimator.getAnimatedValue());
                invalidate();
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {}

            @Override
            public void onAnimationEnd(Animator animator) {
                // The image this fade moved out is recycled only after the fade, because onDraw
                // keeps painting it until then. A later setImage may have made another image the
                // previous one, which stays for its own fade.
                if (outgoing != null) {
                    outgoing.recycle();
                    if (previousImage == outgoing) {
                        previousImage = null;
                        previousShader = null;
                    }
                }
                invalidate();
            }

            @Override
            public void onAnimationCancel(Animator animator) {}

            @Override
            public void onAnimationRepeat(Animator animator) {}
        });
        animator.start();
        // Requests a draw so onDraw scales the new crop and rebuilds the shader.
        invalidate();
    }
}
