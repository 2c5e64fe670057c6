package com.zenrenor.support.app;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.zenrenor.support.util.DensityUtils;
import com.zenrenor.support.view.PressView;
import com.zenrenor.support.view.RevealView;
import com.zenrenor.support.widget.CardListItem;
import android.widget.ScrollView;

import java.util.HashMap;
import java.util.Map;

/**
 * A {@link android.widget.PopupWindow} to display items in a menu, with a reveal animation.
 * <p>A typical usage:</p>
 * <pre>
 *     <code>
 *         CardMenuPopup popup = new CardMenuPopup(this);
 *         ...
 *         popup.addItemWithId("Item1", id1);
 *         popup.addItemWithId("Item2", id2);
 *         ...
 *         popup.setOnItemClickListener(listener);
 *         popup.show(anchor);
 *     </code>
 * </pre>
 *
 * @see CardMenuItem
 */
public class CardMenuPopup extends PopupWindow {
	/**
	 * An array of items.
	 */
	public static abstract class ArrayItemSource implements ItemSource {
		public final String[] items;

		private final Context context;
		private final CardMenuPopup popup;

		/**
		 * Subclasses supply getItemId. Each getItem call builds a new CardMenuItem, and
		 * constructing one appends it to the popup's list, so call it once per position, as
		 * setItems does.
		 */
		public ArrayItemSource(Context context, CardMenuPopup popup, String[] items) {
			this.items = items;
			this.context = context;
			this.popup = popup;
		}

		@Override
		public final int getCount() {
			return items.length;
		}

		@Override
		public final CardMenuItem getItem(int position) {
			return new CardMenuItem(context, items[position], popup);
		}
	}

	/**
	 * An interface to represent all items.
	 */
	public interface ItemSource {
		/**
		 * Gets total number of items.
		 *
		 * @return Count.
		 */
		int getCount();

		/**
		 * Gets the item representing at {@code position}.
		 *
		 * @param position Position.
		 * @return Its corresponding {@link CardMenuItem}.
		 */
		CardMenuItem getItem(int position);

		/**
		 * Gets the id of specific item.
		 *
		 * @param position Position.
		 * @return Id.
		 */
		int getItemId(int position);
	}

	/**
	 * Interface definition for callbacks to be invoked when an item in this
	 * CardMenuPopup has been clicked.
	 */
	public interface OnItemClickListener {
		/**
		 * Callback method to be invoked when an item in this CardMenuPopup has
		 * been clicked.
		 *
		 * @param id        The id of the item you clicked.
		 * @param menu      This CardMenuPopup.
		 * @param itemView  The view of this item.
		 */
		void onItemClick(int id, CardMenuPopup menu, CardMenuItem itemView);
	}

	private final BaseActivity activity;

	private float density;

	private int offsetX;

	private int offsetY;

	//圆形显示动画中心点
	private int anchorCenterX;
	private int anchorCenterY;

	private float touchOffsetX;

	private float touchOffsetY;

	private float touchScrollY;

	private boolean shown;
	private boolean selecting;
	private int anchorX;
	private int anchorY;

	/**
	 * Keyed by item text. A second item with the same text replaces the map entry, but both views
	 * stay in itemContainer, so getItemCount can be lower than the child count.
	 */
	private final HashMap<String, CardMenuItem> itemMap = new HashMap<>();

	/**
	 * Set by getListBounds. updateTouchPosition reads it, so the bounds must be fetched first.
	 */
	private Rect listBounds;

	//如果<=0,构造CardMenuItem的时候需要设置大小为一般大小
	private float textSize = -1;

	private RevealView expandView;
	private FrameLayout root;

	private CardListItem card;

	private ScrollView scrollView;

	private LinearLayout itemContainer;

	private CardMenuItem pressedItem;
	private OnItemClickListener itemClickListener;

	private final PressView.OnPressedListener pressListener =
			new PressView.OnPressedListener() {
				@Override
				public void onPressed(View v) {
				}

				@Override
				public void onReleased(View v) {
					// Only CardMenuItem views get this listener, so the cast holds. Items added
					// without an id report View.NO_ID.
					CardMenuItem itemView = (CardMenuItem) v;
					if (itemClickListener != null) itemClickListener.onItemClick(itemView.getId(),
							CardMenuPopup.this, itemView);
				}
			};

	/**
	 * Constructor of CardMenuPopup.
	 *
	 * The context must be a <code>BaseActivity</code>.
	 *
	 * @param context The activity showing this popup.
	 */
	public CardMenuPopup(Context context) {
		super(context);
		// Throws ClassCastException unless the context is a BaseActivity. Its window and string
		// resources are used later.
		activity = (BaseActivity) context;
		setFocusable(true);
		//背景设为透明卡片才能悬在上面...
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		//init views.
		initViews();
	}

	/**
	 * Remove all items.
	 */
	public void clear() {
		itemMap.clear();
		itemContainer.removeAllViews();
	}

	/**
	 * Another lazy way to set item size. Affects existing items and items added later.
	 */
	public void setItemTextSize(float textSize) {
		this.textSize = textSize;
		// Only items reachable through itemMap are updated. Items added later pick up textSize
		// when they are created.
		for (Map.Entry<String, CardMenuItem> item : itemMap.entrySet()) {
			item.getValue().setTextSize(textSize);
		}
	}

	/**
	 * This method records touch dependent variables.
	 *
	 * @param x X on screen.
	 * @param y Y on screen.
	 */
	public void onTouchMove(float x, float y) {
		// Refreshed on every move because scrolling or moving the list changes its screen bounds.
		getListBounds();
		if (listBounds.contains((int) x, (int) y)) {
			//Record the old one.
			CardMenuItem oldPressed = pressedItem;
			//We need this task to finish before finding next one.
			updateTouchPosition(x, y);
			//Find out where the user is pressing.
			int pos = (int) (touchOffsetY / (48 * density) /* item height */);
			if (pos >= 0 && pos < itemContainer.getChildCount()) {
				// Selecting only once an item is pressed, so a touch past the last item leaves
				// dismiss() free to close the popup.
				selecting = true;
				//The searching works between two rounded pos.
				int cmp = compareItemAt(pos);
				if (cmp < 0) {
					//Search up.
					for (int i = pos - 1; i >= 0; i--) {
						if ((cmp = compareItemAt(i)) >= 0) break;
					}
				}
				else if (cmp > 0) {
					//Search down.
					for (int i = pos + 1; i < itemContainer.getChildCount(); i++) {
						if ((cmp = compareItemAt(i)) <= 0) break;
					}
				}
				//Compare recent intercepted to the last one.
				if (oldPressed != pressedItem) {
					pressedItem.setTouchPoint(touchOffsetX, touchScrollY - pressedItem.getY());
					//Release the old one that lost the touch event.
					if (oldPressed != null)
						oldPressed.release(3, false, touchOffsetX, touchScrollY - oldPressed.getY());
				}
				//Take a simple auto scrolling into account.
				if (listBounds.bottom - y < 56 * density)
					scrollView.smoothScrollBy(0, (int) (8 * density));
				else if (y - listBounds.top < 32 * density)
					scrollView.smoothScrollBy(0, -(int) (8 * density));
			}
		}
		else if (pressedItem != null) {
			pressedItem.release(3, false, touchOffsetX, touchScrollY - pressedItem.getY());
			pressedItem = null;
			selecting = false;
		}
	}

	/**
	 * Set min width of the item list.
	 *
	 * @param width In pixels.
	 */
	public void setItemMinWidth(int width) {
		itemContainer.setMinimumWidth(width);
	}

	/**
	 * Set offset against anchor view port point.
	 *
	 * @param x X.
	 * @param y Y.
	 */
	public void setOffset(int x, int y) {
		offsetX = x;
		offsetY = y;
	}

	/**
	 * This method pops-up with a reveal animation.
	 *
	 * @param anchor Anchor view where the menu show above.
	 */
	public void show(final View anchor) {
		// A second show() while already shown does nothing.
		if (shown) return;
		shown = true;
		//重置滚动至顶部
		scrollView.scrollTo(0, 0);
		//优化显示效果 - 显示时透明 - 等动画播放完在改可见性
		card.setAlpha(0);
		//这里将相对于锚点的偏移转换为相对于content
		final int[] loc = new int[2];
		anchor.getLocationInWindow(loc);
		anchorX = loc[0];
		anchorY = loc[1];
		activity.getWindow().getDecorView().getLocationInWindow(loc);
		showAtLocation(anchor, Gravity.TOP | Gravity.START, anchorX + offsetX - loc[0], anchorY + offsetY - loc[1]);
		// Posted so it runs after the popup is laid out. Only then are root's screen position and
		// the card's size known.
		root.post(new Runnable() {
			@Override
			public void run() {
				//获取绝对坐标
				int[] loc = new int[2];
				anchor.getLocationOnScreen(loc);
				anchorX = loc[0];
				anchorY = loc[1];
				//转换为扩散layout的virtual
				root.getLocationOnScreen(loc);
				// Reveal centre in root's coordinates. An anchor at screen (100,400) sized 40x40,
				// with root at (80,300), gives (40,120).
				anchorCenterX = anchorX + (anchor.getWidth() >> 1) - loc[0];
				anchorCenterY = anchorY + (anchor.getHeight() >> 1) - loc[1];
				//开始动画
				expandView = RevealView.createRevealSized(
						activity, card, RevealView.RevealOptions.ofSized(anchorCenterX, anchorCenterY, anchor.getWidth(), anchor.getHeight()),
						card.getWidth(), card.getHeight()
				);
				expandView.setListener(new RevealView.RevealListener() {
					@Override
					public void onStart(RevealView v) {
					}

					@Override
					public void onMid(RevealView v) {
					}

					@Override
					public void onEnd(RevealView v) {
						// The card stays at alpha 0 until the reveal finishes, then takes the
						// reveal view's place.
						root.removeView(v);
						card.setAlpha(1);
						card.destroyDrawingCache();
					}
				});
				root.addView(expandView);
				expandView.startAnimation(false);
			}
		});
	}

	/**
	 * Set all items.
	 *
	 * @param source Source of items.
	 *
	 * @see ItemSource
	 */
	public void setItems(ItemSource source) {
		// clear() must run first, because getItem constructs items and each one appends itself to
		// itemContainer at once.
		clear();
		if (source != null) for (int i = 0; i < source.getCount(); i++) {
			CardMenuItem item = source.getItem(i);
			item.setOnPressedListener(pressListener);
			item.setId(source.getItemId(i));
			if (textSize > 0) item.setTextSize(textSize);
			itemMap.put(item.getText(), item);
		}
	}

	/**
	 * Set a callback listener of click event.
	 *
	 * @param itemClickListener Listener.
	 */
	public void setOnItemClickListener(OnItemClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
	}

	/**
	 * This may be used by <code>{@link CardMenuItem}</code> class internally.
	 *
	 * @param item Item to add.
	 */
	public void addItemView(CardMenuItem item) {
		// Called from CardMenuItem's constructor. This is what puts each item in the list, so
		// addItem and addItemWithId never add the view themselves.
		itemContainer.addView(item);
	}

	/**
	 * Add an item with specific text.
	 *
	 * @param text  Text which represents the button.
	 */
	public void addItem(String text) {
		CardMenuItem item = new CardMenuItem(activity, text, this);
		item.setOnPressedListener(pressListener);
		if (textSize > 0) item.setTextSize(textSize);
		itemMap.put(text, item);
	}

	/**
	 * Add an item with specific text and id.
	 *
	 * @param text  Text which represents the button.
	 * @param id    Id of the item which to be passed tp {@link OnItemClickListener#onItemClick(int, CardMenuPopup, CardMenuItem)}.
	 */
	public void addItemWithId(String text, int id) {
		CardMenuItem item = new CardMenuItem(activity, text, this);
		item.setOnPressedListener(pressListener);
		item.setId(id);
		if (textSize > 0) item.setTextSize(textSize);
		itemMap.put(text, item);
	}

	/**
	 * Set the text of specific item.
	 *
	 * @param oldText Old text.
	 * @param newText New text.
	 */
	public void renameItem(String oldText, String newText) {
		// If newText is already a key, that other item loses its map entry but its view stays in
		// the list.
		if (itemMap.containsKey(oldText)) {
			CardMenuItem item = itemMap.remove(oldText);
			item.setText(newText);
			itemMap.put(newText, item);
		}
	}

	/**
	 * Get count of valid items.
	 *
	 * @return The count.
	 */
	public int getItemCount() {
		return itemMap.size();
	}

	/**
	 * Get the view of specific item.
	 *
	 * @param pos Position.
	 * @return The view.
	 */
	public CardMenuItem getItemView(int pos) {
		// Position is child order in itemContainer, which is construction order, not map order.
		return (CardMenuItem) itemContainer.getChildAt(pos);
	}

	/**
	 * This method will responds an item for select task.
	 *
	 * @param x X on screen.
	 * @param y Y on screen.
	 */
	public void onTouchUp(float x, float y) {
		if (pressedItem != null) {
			// listBounds comes from the last onTouchMove, which must have run for pressedItem to
			// be non-null.
			updateTouchPosition(x, y);
			pressedItem.release(1, true, touchOffsetX, touchScrollY - pressedItem.getY());
			pressedItem = null;
			selecting = false;
		}
	}

	/**
	 * Add an item from resources.
	 *
	 * @param resId Item's text's string resource id.
	 * @param id    Id of the item which to be passed tp {@link OnItemClickListener#onItemClick(int, CardMenuPopup, CardMenuItem)}.
	 */
	public void addItemFromResource(int resId, int id) {
		addItemWithId(activity.getString(resId), id);
	}

	/**
	 * Remove specific item.
	 *
	 * @param text Item's text.
	 */
	public void removeItem(String text) {
		if (itemMap.containsKey(text)) {
			itemContainer.removeView(itemMap.remove(text));
		}
	}

	/**
	 * Marks the item at {@code pos} as pressed and compares the touch position with it.
	 *
	 * @return -1 if the touch is above the item, 1 if below, 0 if inside.
	 */
	public int compareItemAt(int pos) {
		pressedItem = (CardMenuItem) itemContainer.getChildAt(pos);
		return touchScrollY < pressedItem.getY() ? -1 : touchScrollY > pressedItem.getY() + pressedItem.getHeight() ? 1 : 0;
	}

	/**
	 * Find a item.
	 *
	 * @param text Item's text.
	 * @return Item view.
	 */
	public CardMenuItem findItem(String text) {
		return itemMap.get(text);
	}

	/**
	 * Get text of first item.
	 *
	 * @return If found, its text; Or null.
	 */
	public String getFirstItemText() {
		return itemContainer.getChildCount() > 0? ((CardMenuItem) itemContainer.getChildAt(0)).getText(): null;
	}

	/**
	 * Update touch positions.
	 *
	 * @param x X on screen.
	 * @param y Y on screen.
	 */
	public void updateTouchPosition(float x, float y) {
		touchOffsetX = x - listBounds.left;
		touchOffsetY = y - listBounds.top;
		// Adding the scroll offset puts the touch in itemContainer's coordinates, so it compares
		// directly with an item's getY().
		touchScrollY = touchOffsetY + scrollView.getScrollY();
	}

	/**
	 * Get the real and absolute bounds of scroll view that may be changed when scrolling.
	 *
	 * @return Bounds.
	 */
	public Rect getListBounds() {
		int[] loc = new int[2];
		scrollView.getLocationOnScreen(loc);
		listBounds = new Rect(loc[0], loc[1], loc[0] + scrollView.getWidth(), loc[1] + scrollView.getHeight());
		return listBounds;
	}

	/**
	 * Dismiss with a transparent animation.
	 */
	@Override
	public void dismiss() {
		//Exit animation. Also, dismiss AFTER the animation finished.
		if (!shown || selecting) return;
		// Nothing happens while a drag selection is in progress. shown is cleared now, so repeated
		// calls start no second fade.
		shown = false;
		ObjectAnimator animator = ObjectAnimator.ofFloat(root, "alpha", 1f, 0f);
		animator.setDuration(300);
		animator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				//恢复状态
				card.setAlpha(0);
				// Reset so the next show() starts with a hidden card and an opaque root.
				root.setAlpha(1);
				//直接退出窗体
				CardMenuPopup.super.dismiss();
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}
		});
		animator.start();
	}

	public void cancelSelection() {
		if (pressedItem != null) {
			pressedItem.release(3, false, touchOffsetX, touchScrollY - pressedItem.getY());
			pressedItem = null;
			selecting = false;
		}
	}

	/**
	 * Method to init views.
	 */
	private void initViews() {
		density = DensityUtils.getDensity(activity);
		root = new FrameLayout(activity);
		//ItemContainer
		itemContainer = new LinearLayout(activity);
		itemContainer.setOrientation(LinearLayout.VERTICAL);
		card = new CardListItem(activity);
		card.setShadowTranslationY(0.5f);
		card.setFloatLevel(8 * density);
		scrollView = new ScrollView(activity);
		//Init views.
		root.addView(card);
		setContentView(root);
		// 216dp, which is 432 pixels at density 2.
		setWidth((int) (108 * 2 * density));
		card.addView(scrollView);
		scrollView.addView(itemContainer);
		//Init animation stuff.
		//默认不可见优化效果
		card.setAlpha(0);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
	}

}
