/*
 * Provides a side drawer that slides in from the left of an activity over its content, dimming the
 * area to its right. create() attaches a full-size overlay whose inner PanelContent holds the
 * caller's layout in a ScrollView. The panel's translationX runs from minus its width (hidden) to
 * 0 (fully shown). Touches near the left edge or on the panel are intercepted and move the panel
 * directly, and on release show() or hide() animates it the rest of the way with one shared
 * animator. Every path that moves the panel updates the mask alpha, the optional indicator and the
 * optional action bar level from the same fraction.
 */
package com.zenrenor.support.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.zenrenor.support.app.ActionBar;
import com.zenrenor.support.graphic.CrossPainter;
import com.zenrenor.support.util.AnimatorCallback;
import com.zenrenor.support.util.DensityUtils;

public class SlidePanel extends FrameLayout
{
	private PanelContent content;
	private CrossPainter indicator;

	/**
	 * Dims the region right of the panel; its alpha is maxAlpha times the shown fraction, 0 when
	 * hidden and 120 when fully open.
	 */
	private final Paint maskPaint;
	/**
	 * Non-null once a layout is set; after inflating a resource it holds the ScrollView itself,
	 * since inflate with a parent returns that parent.
	 */
	private View layout;
	private ActionBar levelController;
	private Paint shadowPaint;
	/**
	 * Shared by show() and hide(); its update listener is attached once when first built and
	 * survives later listener swaps, which remove only Animator listeners.
	 */
	private ValueAnimator animator;
	/**
	 * True only when a controller at float level 0 was set in mode 1; the level then follows the
	 * shown fraction, scaled to 0 through touchSlop.
	 */
	private boolean adjustFloatLevel;

	private float density;

	/**
	 * Width of the left strip that starts an edge drag; setCanDragToShow and setCanShow flip its
	 * sign, and a negative value disables edge drags because no touch at or right of the left edge
	 * has x at or below it.
	 */
	private float edgeSize;
	private float touchSlop;

	/**
	 * Drag origin, holding the finger x and panel x from when tracking last restarted; the panel
	 * follows startTranslationX + currentX - downX.
	 */
	private float downX;
	private float currentX;
	private float startTranslationX;
	/**
	 * Movement of the last single move step, whose sign decides on release whether the panel opens
	 * or closes.
	 */
	private float moveDelta;
	private float largestMove;

	/**
	 * Index of the pointer whose x is tracked, updated as fingers go down and up.
	 */
	private int pointerIndex;

	private boolean canDragToShow = true; // 使能拖动唤出
	private boolean canShow = true; // 使能唤出
	private int mode; // 显示模式
	private boolean touchConsumed = false; // 事件是否已被侧滑窗口消费
	private boolean animating;
	/**
	 * Mask alpha at full show, out of 255.
	 */
	private final int maxAlpha = 120;

	/**
	 * Private so that callers go through create(), which sets the mode before attaching; the mode
	 * picks the parent view.
	 */
	private SlidePanel(Context context)
	{
		super(context);
		maskPaint = new Paint();
		init();
	}

	public static SlidePanel create(Context context, int mode, int layoutResID)
	{
		SlidePanel slidePanel = new SlidePanel(context);
		slidePanel.setMode(mode);
		slidePanel.setLayout(layoutResID);
		// Mode 0 attaches to the decor view, any other mode to the activity content; the context
		// must be an Activity.
		slidePanel.attachToWindow();
		return slidePanel;
	}

	private void init()
	{
		density = DensityUtils.getDensity(getContext());
		edgeSize = 16 * density;
		touchSlop = 8 * density;

		content = new PanelContent(getContext());
		addView(content);

		maskPaint.setColor(Color.TRANSPARENT);
		// Made visible by the runnable that setLayout posts.
		setVisibility(INVISIBLE);

		// From Lollipop the shadow comes from elevation and this outline; older versions get a
		// 6-density gradient drawn in dispatchDraw, so shadowPaint stays null on newer ones.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
		{
			content.setOutlineProvider(new ViewOutlineProvider()
			{
				@Override
				public void getOutline(View view, Outline outline)
				{
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
					{
						outline.setAlpha(1.5f*view.getAlpha());
						outline.setRect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
					}
				}
			});
			content.setTranslationZ(8 * density);
		}
		else
		{
			LinearGradient shadowGradient = new LinearGradient(0, 0, 6*density, 0, 0x40000000, 0, Shader.TileMode.CLAMP);
			shadowPaint = new Paint();
			shadowPaint.setAntiAlias(true);
			shadowPaint.setShader(shadowGradient);
		}
	}

	private void attachToWindow()
	{
		if (mode!=0)
			((Activity) getContext()).addContentView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		else
		{
			ViewGroup decorView = (ViewGroup) ((Activity) getContext()).getWindow().getDecorView();
			decorView.addView(this);
		}
	}

	public void setLevelController(ActionBar levelController)
	{
		this.levelController = levelController;
		// Computed once here, so the mode must already be set, as create() ensures.
		if (this.levelController!=null)
			adjustFloatLevel = this.levelController.getFloatLevel()==0&&mode==1;
	}

	// 显式弹出
	public void show(boolean quick)
	{
		// Returns without effect when no layout is set, the panel is already fully open at x 0, or
		// showing is disabled.
		if (!hasLayout()||content.getX()==0||!canShow) return;
		content.setFocusable(true);
		content.setFocusableInTouchMode(true);
		if (animator==null)
		{
			// Animates from wherever the panel is now, so a show after a partial drag covers only
			// the remaining distance.
			animator = ValueAnimator.ofFloat(content.getTranslationX(), 0);
			animator.setInterpolator(new DecelerateInterpolator(2.5f));
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
			{
				@Override
				public void onAnimationUpdate(ValueAnimator animation)
				{
					content.setTranslationX((float) animation.getAnimatedValue());
					// Fraction of the panel on screen: with width 300 and translation -120, 1 +
					// (-120/300) = 0.6, giving mask alpha 72.
					float fraction = 1 + (float) animation.getAnimatedValue() / content.getWidth();
					if (indicator!=null)
						indicator.setProgress(indicator.getDirection()==1?fraction:1-fraction);
					maskPaint.setAlpha((int) (maxAlpha *fraction));
					if (adjustFloatLevel)
						levelController.setFloatLevel((int) (fraction*touchSlop));
					invalidate();
				}
			});
		}
		else
		{
			// Cancelling fires the old listener's cancel callback before it is removed, and the
			// values restart from the current translation.
			if (animator.isRunning()) animator.cancel();
			animator.setFloatValues(content.getTranslationX(), 0);
			animator.setCurrentPlayTime(0);
		}
		// Only Animator listeners are replaced; the update listener stays, which is fine because
		// both versions of it are identical.
		animator.removeAllListeners();
		animator.addListener(new AnimatorCallback()
		{
			@Override
			public void onStart(Animator animation)
			{
				// Focus is taken so the back key reaches dispatchKeyEvent while the panel is open.
				content.requestFocus();
				animating = true;
			}

			@Override
			public void onEnd(Animator animation)
			{
				content.requestFocus();
				animating = false;
			}

			@Override
			public void onCancel(Animator animation)
			{
				animating = false;
			}

			@Override
			public void onRepeat(Animator animation){}
		});
		if (quick)
			animator.setDuration(300);
		else
			animator.setDuration(400);
		animator.start();
	}

	/**
	 * 是否使能拖动唤出
	 *
	 * @return 使能拖动唤出则返回true
	 */
	public boolean isCanDragToShow()
	{
		return canDragToShow;
	}

	// 显式关闭
	public boolean hide(boolean quick, final Runnable callback)
	{
		// Returns false when nothing can close, which lets dispatchKeyEvent pass the back key on.
		if (!hasLayout()||!isShowing()) return false;
		if (animator==null)
		{
			animator = ValueAnimator.ofFloat(content.getTranslationX(), -content.getWidth());
			animator.setInterpolator(new DecelerateInterpolator(2.5f));
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
			{
				@Override
				public void onAnimationUpdate(ValueAnimator animation)
				{
					content.setTranslationX((float) animation.getAnimatedValue());
					float fraction = 1 + (float) animation.getAnimatedValue() / content.getWidth();
					if (indicator!=null)
						indicator.setProgress(indicator.getDirection()==1?fraction:1-fraction);
					maskPaint.setAlpha((int) (maxAlpha *fraction));
					if (adjustFloatLevel)
						levelController.setFloatLevel((int) (fraction*touchSlop));
					invalidate();
				}
			});
		}
		else
		{
			if (animator.isRunning()) animator.cancel();
			animator.setFloatValues(content.getTranslationX(), -content.getWidth());
			animator.setCurrentPlayTime(0);
		}
		animator.removeAllListeners();
		animator.addListener(new AnimatorCallback()
		{
			@Override
			public void onStart(Animator animation)
			{
				animating = true;
			}

			@Override
			public void onEnd(Animator animation)
			{
				// Focusability is dropped only after the panel has fully left, then the caller's
				// callback runs.
				content.setFocusable(false);
				content.setFocusableInTouchMode(false);
				animating = false;
				if (callback!=null) callback.run();
			}

			@Override
			public void onCancel(Animator animation)
			{
				animating = false;
			}

			@Override
			public void onRepeat(Animator animation){}
		});
		if (quick)
			animator.setDuration(300);
		else
			animator.setDuration(400);
		animator.start();
		return true;
	}

	// 是否已从侧方弹出
	public boolean isShowing()
	{
		// True while any part of the panel is on screen, not only when it is fully open.
		return content.getX()>-content.getWidth();
	}

	public boolean hasLayout()
	{
		return layout!=null;
	}

	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		// Screen x of the panel's right edge; the mask covers everything right of it.
		float shadowOffset = content.getRight()+content.getTranslationX();
		if (maskPaint.getAlpha()!=0)
			canvas.drawRect(shadowOffset, 0, getWidth(), getHeight(), maskPaint);
		// Children are drawn only while part of the panel is on screen.
		if (shadowOffset>0)
		{
			if (shadowPaint!=null)
			{
				canvas.save();
				canvas.translate(shadowOffset, 0);
				canvas.drawRect(0, 0, 6*density, content.getBottom(), shadowPaint);
				canvas.restore();
			}
			super.dispatchDraw(canvas);
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// && binds tighter than ||, so a released back key hides an open panel and is consumed;
		// otherwise hide returns false and the event goes to the children.
		return event.getKeyCode()==KeyEvent.KEYCODE_BACK
				&&event.getAction()==KeyEvent.ACTION_UP
				&&hide(false, null)
				||super.dispatchKeyEvent(event);
	}

	public CrossPainter getIndicator()
	{
		return indicator;
	}

	public View getLayout()
	{
		return layout;
	}

	public int getMode()
	{
		return mode;
	}

	@Override
	public boolean onHoverEvent(MotionEvent motionEvent)
	{
		// Hover and trackball events are consumed while the panel shows, so views beneath it do
		// not get them.
		return isShowing()||super.onHoverEvent(motionEvent);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		if (ev.getAction()==MotionEvent.ACTION_DOWN)
		{
			pointerIndex = 0;
			currentX = downX = ev.getX(pointerIndex);
			startTranslationX = content.getX();
			moveDelta = largestMove = 0;
			touchConsumed = false;
		}
		else if (touchConsumed)
		{
			return false;
		}
		// Fully open and touched right of the panel: intercepted so onTouchEvent can treat a tap
		// there as a request to close.
		if (content.getX()==0&&canShow&&downX>content.getX()+content.getWidth())
			return true;
		else if (startTranslationX>-content.getWidth()&&downX<content.getX()+content.getWidth())
		{
			if (animating)
			{
				// Touching a moving panel stops it where it is and hands the drag to onTouchEvent.
				animator.cancel();
				return true;
			}
			else if (ev.getAction()!=MotionEvent.ACTION_DOWN)
			{
				float distance = Math.abs(ev.getX(pointerIndex)-downX);
				// Past touchSlop the gesture becomes a drag; the origin is reset to this point so
				// the panel does not jump by the slop distance.
				if (distance>touchSlop)
				{
					currentX = downX = ev.getX(pointerIndex);
					startTranslationX = content.getX();
					moveDelta = largestMove = 0;
					return true;
				}
				else
					currentX = ev.getX(pointerIndex);
			}
		}
		else if (ev.getAction()==MotionEvent.ACTION_DOWN&&canShow&&downX<=edgeSize)
			return true;
		touchConsumed = false;
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (!canShow) return false;
		if (event.getAction()==MotionEvent.ACTION_DOWN)
		{
			if (!isShowing())
			{
				// A closed panel reacts only to touches in the edge strip.
				if (event.getX(pointerIndex)>edgeSize) return false;
			}
			else if (content.getX()!=0)
			{
				// A partly open panel reacts only to touches on it; a fully open one takes touches
				// anywhere, so a tap outside can close it.
				if (event.getX(pointerIndex)>content.getWidth()+content.getX()) return false;
			}
		}
		if ((event.getAction()&MotionEvent.ACTION_MASK)==MotionEvent.ACTION_POINTER_DOWN)
		{
			// A new finger takes over tracking, and the origin restarts at the panel's current
			// position so it does not jump.
			pointerIndex = event.getActionIndex();
			currentX = downX = event.getX(pointerIndex);
			startTranslationX = content.getX();
		}
		else if ((event.getAction()&MotionEvent.ACTION_MASK)==MotionEvent.ACTION_POINTER_UP)
		{
			// When the lifted pointer has the last index, tracking moves to the one before it.
			if (event.getActionIndex()==event.getPointerCount()-1)
			{
				pointerIndex = event.getPointerCount()-2;
				currentX = downX = event.getX(pointerIndex);
			}
			else
			{
				// 抬起的不是最后一个手指时，最后一个手指的索引会减一
				pointerIndex = event.getPointerCount()-1;
				// Example: with three pointers and index 0 lifted, x is read at index 2 and
				// tracking continues at index 1, that pointer's index once the lifted one is
				// removed.
				currentX = downX = event.getX(pointerIndex--);
			}
			startTranslationX = content.getX();
		}
		// Pointer down and up values match no case here and fall through to the final return.
		switch (event.getAction())
		{
			case MotionEvent.ACTION_MOVE:
				moveDelta = event.getX(pointerIndex)-currentX;
				// largestMove is the largest single-step movement. Under 1dp, the gesture is treated
				// as a tap.
				if (largestMove<Math.abs(moveDelta)) largestMove = Math.abs(moveDelta);
				currentX = event.getX(pointerIndex);
				// Example: start -300, width 300, downX 10 and currentX 400 give 90; it is clamped
				// to 0 and the origin moves here, so moving back to 390 opens the panel to -10 at
				// once instead of after retracing 90 pixels.
				float viewX = startTranslationX+currentX-downX;
				if (viewX>0)
				{
					downX = currentX;
					startTranslationX = viewX = 0;
				}
				else if (viewX<-content.getWidth())
				{
					downX = currentX;
					startTranslationX = viewX = -content.getWidth();
				}
				else
					viewX = startTranslationX+currentX-downX;
				float fraction = 1 + viewX / content.getWidth();
				maskPaint.setAlpha((int) (maxAlpha *fraction));
				if (content.getX()!=viewX)
					content.setX(viewX);
				if (indicator!=null)
					indicator.setProgress(indicator.getDirection()==1?fraction:1-fraction);
				if (adjustFloatLevel)
					levelController.setFloatLevel((int) (fraction*touchSlop));
				invalidate();
				return true;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				// A partly open panel settles by the last step's direction: a tap right of it
				// closes it, a final step to the right opens it, and anything else closes it
				// quickly.
				if (content.getX()!=0)
				{
					if (isShowing())
					{
						// A largestMove under one density unit counts as a tap.
						if (largestMove<density&&currentX>content.getWidth()+content.getX())
							hide(false, null);
						else if (moveDelta>0)
							show(true);
						else
							hide(true, null);
					}
					return true;
				}
				// Fully open: only a tap right of the panel closes it, and the case then falls
				// through to return true.
				if (largestMove<density&&currentX>content.getWidth()+content.getX()) hide(false, null);
			case MotionEvent.ACTION_DOWN:
				return true;
		}
		return true;
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event)
	{
		return isShowing()||super.onTrackballEvent(event);
	}

	@Override
	public void setBackground(Drawable background)
	{
		// Backgrounds go to the sliding panel instead of the full-size overlay behind the mask.
		content.setBackground(background);
	}

	@Override
	public void setBackgroundColor(int color)
	{
		content.setBackgroundColor(color);
	}

	@Override
	public void setBackgroundDrawable(Drawable d)
	{
		content.setBackgroundDrawable(d);
	}

	@Override
	public void setBackgroundResource(int resid)
	{
		content.setBackgroundResource(resid);
	}

	/**
	 * 设置是否使能拖动唤出
	 *
	 * @param enable 使能拖动唤出则为true
	 */
	public void setCanDragToShow(boolean enable)
	{
		canDragToShow = enable;
		// Flips edgeSize's sign to match enable while keeping its magnitude, so it can be
		// restored.
		if (edgeSize<0&&enable||edgeSize>0&&!enable)
			edgeSize *= -1;
	}

	public void setCanShow(boolean enable)
	{
		canShow = enable;
		// Re-enabling restores edge drags only if they were enabled before; disabling always makes
		// edgeSize negative.
		if (canShow)
			setCanDragToShow(isCanDragToShow());
		else if (edgeSize>0)
			edgeSize *= -1;
	}

	public void setIndicator(CrossPainter indicator)
	{
		this.indicator = indicator;
	}

	public void setLayout(int layoutResID)
	{
		// inflateContent assigns layout through the outer field.
		content.inflateContent(layoutResID);
		post(new Runnable()
		{
			@Override
			public void run()
			{
				setVisibility(VISIBLE);
			}
		});
	}

	public void setLayout(View layout)
	{
		this.layout = layout;
		content.setContentView(this.layout);
		post(new Runnable()
		{
			@Override
			public void run()
			{
				setVisibility(VISIBLE);
			}
		});
	}

	public void setMode(int mode)
	{
		this.mode = mode;
	}

	/**
	 * Sliding panel body; its own translation is the panel position that the outer class reads and
	 * writes.
	 */
	private class PanelContent extends FrameLayout
	{
		private final ScrollView scrollView;

		public PanelContent(Context context)
		{
			super(context);
			scrollView = new ScrollView(context);
			addView(scrollView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
		public void inflateContent(int layoutResID)
		{
			scrollView.removeAllViews();
			layout = LayoutInflater.from(getContext()).inflate(layoutResID, scrollView);
		}
		public void setContentView(View view)
		{
			scrollView.removeAllViews();
			scrollView.addView(view);
		}

		private final Rect bounds = new Rect();

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			int specMode = MeasureSpec.EXACTLY;
			// Widths are capped at 360 density units, and 56 are left free to the right.
			int maxWidth = (int) (360 * density);
			int specHeight;
			if (mode==0)
			{
				getWindowVisibleDisplayFrame(bounds);
				// OR-ing specMode with a size forms an exact measure spec; when the visible
				// frame's top exceeds 30 density units the frame's height is used, otherwise the
				// height from the window top to the frame's bottom.
				specHeight = specMode|((bounds.top>30*density)?bounds.height():bounds.bottom);
				// Mode 0 sizes from the visible window frame instead of the parent's spec.
				widthMeasureSpec = bounds.width()-(int) (56 * density);
			}
			else
			{
				widthMeasureSpec = MeasureSpec.getSize(widthMeasureSpec);
				widthMeasureSpec -= (int) (56 * density);
				specHeight = heightMeasureSpec;
			}
			// 宽度不超过360dp
			if (widthMeasureSpec>maxWidth) widthMeasureSpec = maxWidth;
			// On the first measure, or after a translation to the right, the panel is placed fully
			// off-screen at minus its width.
			if (getMeasuredWidth()==0||getTranslationX()>0)
				setTranslationX(-widthMeasureSpec);
			else if (getTranslationX()!=0)
				setTranslationX(getTranslationX()-widthMeasureSpec+getMeasuredWidth());
			super.onMeasure(specMode|widthMeasureSpec, specHeight);
		}
	}
}
