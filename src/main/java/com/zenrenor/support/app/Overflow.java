/*
 * Opens a CardMenuPopup from an action-bar item painted by a DotsPainter, either on a plain click
 * or by pressing and holding. A press posts longPressTask, which opens the menu after 250 ms, or
 * at once if the finger leaves the item's bounds. It also sets menuShownByHold, so the moves and
 * the release that follow are sent to the menu as raw screen points. The click listener installed
 * by setMenu reads and clears that flag, so a release that ends a hold does not open the menu a
 * second time. Without a menu, the item behaves like its superclass.
 */
package com.zenrenor.support.app;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zenrenor.support.graphic.DotsPainter;

/**
 * Overflow opens a card view menu when clicked or touched and hovered for more than a moment
 */
public class Overflow extends ActionBarMenuItem {

    /**
     * Bounds in local coordinates, refreshed on each changed layout, used to tell when the finger
     * leaves the item.
     */
    private final Rect hitRect = new Rect();
    private CardMenuPopup menu;
    private boolean menuShownByHold;
    private boolean canHover = true;
    private final Runnable longPressTask = new Runnable() {
        @Override
        public void run() {
            menu.show(Overflow.this);
            menuShownByHold = true;
        }
    };

    public Overflow(Context context) {
        super(context);
        setPainter(new DotsPainter(((BaseActivity) context).getPrimaryTextColor(), density));
    }

    public Overflow(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPainter(new DotsPainter(((BaseActivity) context).getPrimaryTextColor(), density));
    }

    public Overflow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setPainter(new DotsPainter(((BaseActivity) context).getPrimaryTextColor(), density));
    }

    private Overflow(Context context, CardMenuPopup cardMenuPopup) {
        super(context);
        setPainter(new DotsPainter(((BaseActivity) context).getPrimaryTextColor(), density));
        setMenu(cardMenuPopup);
    }

    public CardMenuPopup getMenu() {
        return menu;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (changed) getDrawingRect(hitRect);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (menu == null) return super.onTouchEvent(event);
        // When the item is not touchable, is disabled or cannot hover, the menu logic is skipped
        // but the superclass still handles the event.
        if (isTouchable() && isEnabled() && canHover) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Holding for 250ms opens the menu without waiting for a click. A new gesture
                    // starts with no menu opened by it.
                    menuShownByHold = false;
                    postDelayed(longPressTask, 250);
                    break;
                case MotionEvent.ACTION_UP:
                    // Releasing after the menu opened picks the entry under the raw screen point,
                    // or dismisses the menu when the point is outside its list. menuShownByHold stays
                    // set for the click listener, which runs after this release.
                    if (menuShownByHold) {
                        float x = event.getRawX(), y = event.getRawY();
                        if (!menu.getListBounds().contains((int) x, (int) y)) {
                            menu.dismiss();
                        } else menu.onTouchUp(x, y);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (!menuShownByHold) {
                        // Leaving the item before the 250 ms are up opens the menu at once, after
                        // the pending delayed run is dropped so it cannot open the menu again.
                        if (!hitRect.contains((int) event.getX(), (int) event.getY())) {
                            removeCallbacks(longPressTask);
                            longPressTask.run();
                        }
                    } else {
                        float x = event.getRawX(), y = event.getRawY();
                        menu.onTouchMove(x, y);
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    // A cancelled gesture drops any pending open and clears the popup's current
                    // selection.
                    removeCallbacks(longPressTask);
                    menu.cancelSelection();
                    break;
            }
        }
        // The superclass handling is what later fires the click listener added in setMenu.
        return super.onTouchEvent(event);
    }

    public void setCanHover(boolean canHover) {
        this.canHover = canHover;
    }

    public void setMenu(CardMenuPopup m) {
        // The click listener is only added when the first non-null menu is set. Later calls just
        // replace menu, which the listener reads at click time.
        if (menu == null && m != null) setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click that ends a hold only clears the flag; otherwise a pending hold task is
                // dropped and the menu opens.
                if (menuShownByHold) menuShownByHold = false;
                else {
                    removeCallbacks(longPressTask);
                    menu.show(Overflow.this);
                }
            }
        });
        menu = m;
    }
}
