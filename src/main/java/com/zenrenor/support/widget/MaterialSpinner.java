/*
 * A single-line selector that shows the selected text next to a down arrow and opens a
 * CardMenuPopup of choices. Items come from setAdapter or from the add, remove and replace
 * methods, and the view is touchable only while more than one item exists. A tap opens the popup
 * through the click listener. Holding for 250ms, or dragging out of the view, opens it
 * mid-gesture; later moves and the release then go to the popup in screen coordinates, so one drag
 * can pick an item. Picking an item in the popup goes through selectItem, which notifies the
 * listener and remeasures the text.
 */
package com.zenrenor.support.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.zenrenor.app.MusiCalculator.R;
import com.zenrenor.support.app.BaseActivity;
import com.zenrenor.support.app.CardMenuItem;
import com.zenrenor.support.app.CardMenuPopup;
import com.zenrenor.support.util.DensityUtils;
import com.zenrenor.support.view.PressView;

public class MaterialSpinner extends PressView {
    private CardMenuPopup popup;

    private OnItemSelectedListener itemSelectedListener;

    private String selectedText;

    private BaseActivity host;

    private final Path arrowPath = new Path();
    private Paint paint;

    private int textHeight, textWidth;
    private int textColor;

    private boolean measureDirty = true;
    private float textSize;
    /**
     * When false, onTouchEvent skips all popup handling and only the base touch handling runs.
     */
    private boolean canHover = true;
    /**
     * Set once the popup opened during the current gesture; the click listener reads and clears it
     * so the release after a long press does not open the popup a second time.
     */
    private boolean longPressed;
    /**
     * Drawing rect from the last layout that changed, in view coordinates; ACTION_MOVE tests getX
     * and getY against it.
     */
    private final Rect bounds = new Rect();

    /**
     * Posted 250ms after ACTION_DOWN, or run at once when a drag leaves bounds; removing it before
     * it fires keeps the popup from being shown twice.
     */
    private final Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            popup.show(MaterialSpinner.this);
            longPressed = true;
        }
    };

    public MaterialSpinner(Context context) {
        super(context);
        selectedText = "";
        // init must come first, because it creates host, popup and paint, which the setters
        // use.
        init();
        setTextSize(16f);
        setTextColor(host.getPrimaryTextColor());
    }

    public MaterialSpinner(Context context, AttributeSet attr) {
        super(context, attr);
        selectedText = "";
        init();
        TypedArray array = context.obtainStyledAttributes(attr, R.styleable.wjy50);
        // A missing attribute yields -1 and falls back to 16sp.
        float textSize = array.getDimension(R.styleable.wjy50_wjy50_textSize, -1f);
        if (textSize < 0) {
            setTextSize(16f);
        } else {
            // The attribute is in pixels; setTextSize takes sp.
            setTextSize(textSize / DensityUtils.getScaledDensity(getContext()));
        }
        setTextColor(array.getColor(R.styleable.wjy50_wjy50_textColor, host.getPrimaryTextColor()));
        array.recycle();
    }

    public MaterialSpinner(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        selectedText = "";
        init();
        TypedArray array = context.obtainStyledAttributes(attr, R.styleable.wjy50);
        float textSize = array.getDimension(R.styleable.wjy50_wjy50_textSize, -1f);
        if (textSize < 0) {
            setTextSize(16f);
        } else {
            setTextSize(textSize / DensityUtils.getScaledDensity(getContext()));
        }
        setTextColor(array.getColor(R.styleable.wjy50_wjy50_textColor, host.getPrimaryTextColor()));
        array.recycle();
    }

    private void init() {
        host = (BaseActivity) getContext();
        popup = new CardMenuPopup(getContext());
        popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setOnItemClickListener(new CardMenuPopup.OnItemClickListener() {
            @Override
            public void onItemClick(int position, CardMenuPopup parent, CardMenuItem item) {
                selectItem(item.getText());
            }
        });
        // Both popup offsets are the same negative value, -16 pixels at density 2.
        int offset = (int) (-8f * density);
        popup.setOffset(offset, offset);
        paint = new Paint();
        paint.setAntiAlias(true);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // After a long press the popup is already shown, so this click only clears the
                // flag; otherwise a pending long press is dropped and the popup opens now.
                if (longPressed) {
                    longPressed = false;
                } else {
                    removeCallbacks(longPressRunnable);
                    popup.show(MaterialSpinner.this);
                }
            }
        });
    }

    public void selectItem(String item) {
        // Nothing happens for the current text or for text with no popup item; the listener runs
        // before selectedText changes, so getSelectedText inside it still returns the previous
        // value.
        if (!selectedText.equals(item)) {
            CardMenuItem cardMenuItem = popup.findItem(item);
            if (cardMenuItem == null) return;
            if (itemSelectedListener != null) itemSelectedListener.onItemSelected(item, cardMenuItem);
            selectedText = item;
            measureDirty = true;
            invalidate();
            requestLayout();
        }
    }

    public void replaceItem(String oldText, String newText) {
        // Renaming keeps the selection on the same item and does not notify the listener.
        popup.renameItem(oldText, newText);
        if (selectedText.equals(oldText)) {
            selectedText = newText;
            measureDirty = true;
            requestLayout();
        }
    }

    public void removeItem(String text) {
        popup.removeItem(text);
        // Removing the selected item moves the selection to the first remaining item through
        // selectItem, which notifies the listener, or clears the text when no item remains.
        if (text.equals(selectedText)) {
            if (popup.getItemCount() == 0) {
                selectedText = "";
                measureDirty = true;
                requestLayout();
            } else {
                selectItem(popup.getFirstItemText());
            }
        }
        // With one item or none there is nothing to choose, so touches are turned off; addItem
        // turns them back on once a second item exists.
        if (popup.getItemCount() <= 1) {
            setTouchable(false);
        }
    }

    public void addItem(String text) {
        popup.addItem(text);
        if (popup.getItemCount() > 1) {
            setTouchable(true);
        }
        measureDirty = true;
        requestLayout();
    }

    public OnItemSelectedListener getOnItemSelectedListener() {
        return itemSelectedListener;
    }

    public String getSelectedText() {
        return selectedText;
    }

    public int getTextColor() {
        return textColor;
    }

    public float getTextSize() {
        return this.textSize;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Text starts 16dp from the left and its baseline is (height + textHeight) / 2, which
        // centers it vertically; the arrow appears only while there is a choice to make.
        if (selectedText != null)
            canvas.drawText(selectedText, 16 * density, getHeight() + textHeight >> 1, paint);
        if (popup.getItemCount() > 1) {
            canvas.drawPath(arrowPath, paint);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // bounds is refreshed only when position or size changed.
        if (changed) getDrawingRect(bounds);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Sizes from the previous pass, compared below to decide whether the arrow path must be
        // rebuilt.
        int oldH = getMeasuredHeight();
        int oldW = getMeasuredWidth();
        if (measureDirty) {
            if (selectedText == null || selectedText.length() == 0) {
                textWidth = textHeight = 0;
            } else {
                textWidth = (int) paint.measureText(selectedText);
                textHeight = (int) -(paint.ascent() + paint.descent());
            }
            measureDirty = false;
        }

        int wMode = MeasureSpec.getMode(widthMeasureSpec);
        int hMode = MeasureSpec.getMode(heightMeasureSpec);
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);

        // The non-exact width leaves 16dp before the text and 48dp after it for the arrow; popup
        // items get a minimum width of the view width minus 32dp.
        int pW = wMode == MeasureSpec.EXACTLY ? w : (int) (textWidth + 64 * density);
        int pH = hMode == MeasureSpec.EXACTLY ? h : (int) (48 * density);
        if (popup.getItemCount() > 1) {
            setMeasuredDimension(pW, pH);
            popup.setItemMinWidth(pW - (int) (32 * density));
        } else {
            setMeasuredDimension(pW, pH);
        }

        // rebuild the drop-down arrow only when the size changed
        if (oldH != pH || oldW != pW) {
            arrowPath.reset();
            // Down-pointing triangle 10dp wide and 5dp tall around the vertical middle: at density
            // 2, pW 200 and pH 96 the top corners are (156, 43) and (176, 43) and the tip is (166,
            // 53).
            arrowPath.moveTo(pW - 22 * density, (pH >> 1) - 2.5f * density);
            arrowPath.lineTo(pW - 12 * density, (pH >> 1) - 2.5f * density);
            arrowPath.lineTo(pW - 17 * density, (pH >> 1) + 2.5f * density);
            arrowPath.close();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // An untouchable or disabled view consumes nothing, so with one item or none no click or
        // popup happens.
        if (!isTouchable() || !isEnabled()) return false;
        if (canHover) {
            float x, y;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A new gesture starts with no popup opened by it.
                    longPressed = false;
                    postDelayed(longPressRunnable, 250);
                    break;
                case MotionEvent.ACTION_UP:
                    // getRawX and getRawY are screen coordinates, so getListBounds must be in
                    // screen coordinates as well. A release outside the list dismisses the popup.
                    // longPressed stays set for the click listener, which runs after this release.
                    if (longPressed) {
                        x = event.getRawX();
                        y = event.getRawY();
                        if (!popup.getListBounds().contains((int) x, (int) y)) {
                            popup.dismiss();
                        } else {
                            popup.onTouchUp(x, y);
                        }
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Once the popup is open, moves go to it in screen coordinates; before that, a
                    // drag leaving the view cancels the wait and opens the popup at once.
                    if (longPressed){
                        x = event.getRawX();
                        y = event.getRawY();
                        popup.onTouchMove(x, y);
                    } else {
                        x = event.getX();
                        y = event.getY();
                        if (!bounds.contains((int) x, (int) y)) {
                            removeCallbacks(longPressRunnable);
                            longPressRunnable.run();
                        }
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    // A cancelled gesture drops any pending open and calls cancelSelection on the
                    // popup; longPressed keeps its value.
                    removeCallbacks(longPressRunnable);
                    popup.cancelSelection();
                    break;
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Receives the chosen text and its popup item, before selectedText takes the new value.
     */
    public interface OnItemSelectedListener {
        void onItemSelected(String text, CardMenuItem item);
    }

    /**
     * Read by setAdapter only: getCount for the number of items, getItem for each text and getId
     * for the id stored on each popup item.
     */
    public interface SpinnerAdapter {
        String getItem(int position);

        int getCount();

        int getId(int position);
    }

    public void setAdapter(final SpinnerAdapter adapter) {
        // Rebuilds the items and selects the first without notifying the listener; with several
        // items the ids come from the adapter through the getItemId override, with one item the id
        // is set on that item directly, and with none the popup is emptied and the text cleared.
        measureDirty = true;
        if (adapter.getCount() > 1) {
            String[] items = new String[adapter.getCount()];
            for (int i = 0; i < items.length; ++i)
                items[i] = adapter.getItem(i);
            popup.setItems(new CardMenuPopup.ArrayItemSource(getContext(), popup, items) {
                @Override
                public int getItemId(int position) {
                    return adapter.getId(position);
                }
            });
            selectedText = popup.getFirstItemText();
            setTouchable(true);
        } else if (adapter.getCount() == 1){
            selectedText = adapter.getItem(0);
            popup.clear();
            popup.addItem(selectedText);
            popup.findItem(selectedText).setId(adapter.getId(0));
            setTouchable(false);
        } else {
            popup.clear();
            selectedText = "";
            setTouchable(false);
        }

        requestLayout();
    }

    public void setCanHover(boolean canHover) {
        this.canHover = canHover;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.itemSelectedListener = listener;
    }

    public void setSelected(int position) {
        // Takes the text of the popup's item view at position and passes it to
        // setSelected(String).
        setSelected(popup.getItemView(position).getText());
    }

    public void setSelected(String text) {
        // Unlike selectItem, this neither checks that the text is a popup item nor notifies the
        // listener; it only changes the shown text.
        if (!text.equals(selectedText)) {
            selectedText = text;
            measureDirty = true;
            requestLayout();
        }
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        paint.setColor(this.textColor);
        invalidate();
    }

    public void setTextSize(float sp) {
        // textSize keeps the sp value for getTextSize and the popup, while the paint gets pixels:
        // 16sp at a scaled density of 1.5 is 24px.
        this.textSize = sp;
        paint.setTextSize(textSize * DensityUtils.getScaledDensity(getContext()));
        popup.setItemTextSize(textSize);
        measureDirty = true;
        invalidate();
        requestLayout();
    }
}
