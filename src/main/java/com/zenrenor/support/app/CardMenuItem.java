package com.zenrenor.support.app;

import android.content.Context;
import android.view.View;

import com.zenrenor.support.view.LabelButton;
import com.zenrenor.support.view.PressView;

/**
 * Item class for <code>{@link CardMenuPopup}</code>.
 *
 * This workflow derives <code>{@link LabelButton}</code>.
 */
public class CardMenuItem extends LabelButton {

	private final CardMenuPopup popup;

	/**
	 * Construct an item.
	 *
	 * @param context   Context.
	 * @param text      The text on display.
	 * @param popup     The popup which holds this item view.
	 */
	public CardMenuItem(Context context, String text, CardMenuPopup popup) {
		super(context);
		setText(text);
		// popup must be assigned before attachToPopup(), because attachToPopup adds this view to it.
		this.popup = popup;
		attachToPopup();
	}

	/**
	 * Add this item to container and clear event listeners.
	 */
	private void attachToPopup() {
		popup.addItemView(this);
		setOnClickListener(null);//用不上呀
		setOnPressedListener(null); //在PopupWindow上自己传递有事件
	}

	/**
	 * You do not need this.
	 *
	 * @param l Ignored.
	 */
	@Override
	public void setOnLongClickListener(View.OnLongClickListener l) {
		//ignored
	}

	@Override
	public void setOnPressedListener(final PressView.OnPressedListener listener) {
		// The wrapper dismisses the popup after every release, even when listener is null. So
		// attachToPopup's null listener still leaves dismissal in place.
		super.setOnPressedListener(new PressView.OnPressedListener() {
			@Override
			public void onPressed(View v) {
				if (listener != null) listener.onPressed(v);
			}

			@Override
			public void onReleased(View v) {
				if (listener != null) listener.onReleased(v);
				popup.dismiss();
			}
		});
	}
}
