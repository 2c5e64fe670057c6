/*
 * Builds a dialog whose only content view is a card holding a title, a scrolling message or a
 * custom view, and up to three buttons. The outer methods only turn resource ids into strings,
 * with id 0 meaning none, and pass them to the inner card; most of them return the dialog so calls
 * can be chained. The card keeps title and body in a vertical list and places the buttons itself:
 * onMeasure decides whether the buttons fit on one row or must be stacked, and onLayout reads that
 * decision. A button click dismisses the dialog unless its listener returns false. The context
 * passed in must be a BaseActivity, because the card casts it to read colors.
 */
package com.zenrenor.support.app;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zenrenor.app.MusiCalculator.R;
import com.zenrenor.support.util.DensityUtils;
import com.zenrenor.support.widget.CardListItem;
import com.zenrenor.support.widget.MaterialButton;

/**
 * Material style dialog
 */
public class MaterialDialog extends Dialog {

    public interface OnButtonClickListener {
        /**
         * Called when button clicked
         *
         * @param buttonView the clicked button view
         * @return true to close dialog
         */
        boolean onButtonClick(View buttonView);
    }

    private boolean autoDismiss = true;
    private final DialogCard card;

    public MaterialDialog(Context context) {
        super(context, R.style.Dialog);
        card = new DialogCard(context);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT
                , FrameLayout.LayoutParams.WRAP_CONTENT);
        // The card gets a 20 dp margin on every side; at density 2 this is 40 px.
        int cs = (int) (20 * DensityUtils.getDensity(context));
        lp.setMargins(cs, cs, cs, cs);
        setContentView(card, lp);
    }

    /**
     * Each button click that closes the dialog comes here; the dialog is made cancelable again
     * before it is dismissed.
     */
    private void dismissDialog() {
        setCancelable(true);
        dismiss();
    }

    public MaterialDialog setMessage(int resId) {
        // A resource id of 0 is taken as no text, which hides the message view.
        card.setMessageText(resId == 0 ? null : getContext().getString(resId));
        return this;
    }

    public MaterialDialog setCustomView(View customView) {
        card.setCustomView(customView);
        return this;
    }

    public MaterialDialog setMessage(String message) {
        card.setMessageText(message);
        return this;
    }

    public MaterialDialog setPositiveButton(String buttonTitle, OnButtonClickListener buttonClickListener, boolean isAccent) {
        card.setPrimaryButton(buttonTitle, buttonClickListener, isAccent);
        return this;
    }

    public void reset() {
        //OnButtonClickListener means nothing if button is gone
        setHeading((String) null);
        // setCustomView(null) below detaches the whole custom area, which by default is the scroll
        // view holding this message text.
        setMessage((String) null);
        setNeutralButton((String) null, null, false);
        setPositiveButton((String) null, null, false);
        setNegativeButton((String) null, null, false);
        setCustomView(null);
    }

    public void setPositiveButton(int resId, OnButtonClickListener buttonClickListener, boolean isAccent) {
        card.setPrimaryButton(resId == 0 ? null : getContext().getString(resId), buttonClickListener, isAccent);
    }

    public View getCustomView() {
        return card.getCustomView();
    }

    public MaterialDialog setHeading(int resId) {
        card.setTitleText(resId == 0 ? null : getContext().getString(resId));
        return this;
    }

    public MaterialDialog setHeading(String title) {
        card.setTitleText(title);
        return this;
    }

    public MaterialDialog setNegativeButton(String buttonTitle, OnButtonClickListener buttonClickListener, boolean isAccent) {
        card.setNegativeButton(buttonTitle, buttonClickListener, isAccent);
        return this;
    }

    public void setNeutralButton(int resId, OnButtonClickListener buttonClickListener, boolean isAccent) {
        card.setNeutralButton(resId == 0 ? null : getContext().getString(resId), buttonClickListener, isAccent);
    }

    public MaterialDialog setCustomLayout(int layoutResId) {
        card.setCustomLayout(layoutResId);
        return this;
    }

    public MaterialDialog setNeutralButton(String buttonTitle, OnButtonClickListener buttonClickListener, boolean isAccent) {
        card.setNeutralButton(buttonTitle, buttonClickListener, isAccent);
        return this;
    }

    public void setNegativeButton(int resId, OnButtonClickListener buttonClickListener, boolean isAccent) {
        card.setNegativeButton(resId == 0 ? null : getContext().getString(resId), buttonClickListener, isAccent);
    }

    @Override
    public <T extends View> T findViewById(int id) {
        // The lookup goes straight to the card, which holds every view this dialog adds.
        return card.findViewById(id);
    }

    /**
     * The vertical list content is the card's first child. Buttons are added to the card itself
     * when first set, so they sit outside the list and onLayout positions them by hand.
     */
    private class DialogCard extends CardListItem {

        private TextView titleView;
        private TextView messageView;
        private MaterialButton primaryButton;
        private MaterialButton neutralButton;
        private MaterialButton negativeButton;
        /**
         * Inside content, child 0 is the title and child 1 is the custom area; setCustomView and
         * setCustomLayout both rely on that index.
         */
        private LinearLayout content;
        /**
         * Set by onMeasure and read by onLayout: true when the visible buttons do not fit on one
         * row.
         */
        private boolean stacked;
        /**
         * The view in slot 1 of content, or null when that slot is empty; initViews sets it to the
         * message scroll view.
         */
        private View customView = null;

        public DialogCard(Context context) {
            super(context);
            initViews();
        }

        /**
         * A null or empty title hides the button and keeps its old click listener. Any title shows
         * it and installs a new listener, so a listener left from an earlier call only matters
         * while the button stays hidden. The click dismisses when no listener was given or when
         * the listener returns true.
         */
        private void styleButton(final MaterialButton button, String title, final OnButtonClickListener buttonClickListener, boolean isAccent) {
            if (title == null || title.length() == 0) button.setVisibility(GONE);
            else {
                button.setText(title);
                button.setVisibility(VISIBLE);
                BaseActivity activity = (BaseActivity) getContext();
                // Colors come from the hosting activity, so getContext() here must be a
                // BaseActivity.
                button.setTextColor(isAccent ? activity.getAccentColor() : activity.getPrimaryTextColor());
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (buttonClickListener == null || buttonClickListener.onButtonClick(button))
                            dismissDialog();
                    }
                });
            }
        }

        private void initViews() {
            setShadowTranslationY(0);
            setFloatLevel(getDefMargin());
            BaseActivity context = (BaseActivity) getContext();
            float d = DensityUtils.getDensity(context);
            content = new LinearLayout(context);
            content.setOrientation(LinearLayout.VERTICAL);
            addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            titleView = new TextView(context);
            titleView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            titleView.setTextColor(context.getAccentColor());
            titleView.setTextSize(24);
            titleView.setVisibility(GONE);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT
                    , LinearLayout.LayoutParams.WRAP_CONTENT);
            // The title gets 24 dp margins with half that below it (cs >> 1); at density 3 that is
            // 72 px and 36 px.
            int cs = (int) (d * 24);
            lp.setMargins(cs, cs, cs, cs >> 1);
            content.addView(titleView, lp);
            ScrollView scrollView = new ScrollView(context);
            messageView = new TextView(context);
            messageView.setTextColor(context.getPrimaryTextColor());
            messageView.setTextSize(18);
            messageView.setVisibility(GONE);
            FrameLayout.LayoutParams messageParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT
                    , FrameLayout.LayoutParams.WRAP_CONTENT);
            messageParams.setMargins(cs, 0, cs, 0);
            scrollView.addView(messageView, messageParams);
            // The message scroll view starts as the custom view, so a custom view set later
            // replaces the message instead of adding to it.
            setCustomView(scrollView);
        }

        public View getCustomView() {
            return customView;
        }

        public void setCustomLayout(int layoutResId) {
            // Whatever fills slot 1 is removed first. When the custom view is null the slot is
            // already empty, so nothing is removed.
            if (customView != null) content.removeViewAt(1);
            if (layoutResId == 0) customView = null;
            else {
                ((BaseActivity) getContext()).getLayoutInflater().inflate(layoutResId, content);
                // Inflating with content as root appends the new root as the last child, which is
                // slot 1 because only the title remains. Unlike setCustomView, it keeps the layout
                // parameters from its XML and does not get weight 1.
                customView = content.getChildAt(content.getChildCount() - 1);
            }
        }

        public void setCustomView(View view) {
            if (customView != null) content.removeViewAt(1);
            customView = view;
            if (customView != null)
                content.addView(customView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        }

        public void setTitleText(String title) {
            if (title == null || title.length() == 0) titleView.setVisibility(GONE);
            else {
                titleView.setText(title);
                titleView.setVisibility(VISIBLE);
            }
        }

        public void setPrimaryButton(String title, OnButtonClickListener onButtonClickListener, boolean isAccent) {
            // The button is created and added to the card on the first call and reused after that;
            // its height is fixed at 40 dp and its width wraps its text up to the card width.
            if (primaryButton == null) {
                primaryButton = new MaterialButton(getContext());
                addView(primaryButton, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT
                                , (int) (40 * DensityUtils.getDensity(getContext())))
                );
                primaryButton.setTextSize(14);
            }
            styleButton(primaryButton, title, onButtonClickListener, isAccent);
        }

        public void setMessageText(String message) {
            if (message == null || message.length() == 0) messageView.setVisibility(GONE);
            else {
                messageView.setText(message);
                messageView.setVisibility(VISIBLE);
            }
        }

        public void setNeutralButton(String title, OnButtonClickListener onButtonClickListener, boolean isAccent) {
            // The neutral button is created on first use, in the same way as the primary button.
            if (neutralButton == null) {
                neutralButton = new MaterialButton(getContext());
                addView(neutralButton, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT
                                , (int) (40 * DensityUtils.getDensity(getContext())))
                );
                neutralButton.setTextSize(14);
            }
            styleButton(neutralButton, title, onButtonClickListener, isAccent);
        }

        public void setNegativeButton(String title, OnButtonClickListener onButtonClickListener, boolean isAccent) {
            // The negative button is created on first use, in the same way as the primary button.
            if (negativeButton == null) {
                negativeButton = new MaterialButton(getContext());
                addView(negativeButton, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT
                                , (int) (40 * DensityUtils.getDensity(getContext())))
                );
                negativeButton.setTextSize(14);
            }
            styleButton(negativeButton, title, onButtonClickListener, isAccent);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // the content area
            content.layout(getPaddingLeft(), getPaddingTop(),
                    getPaddingLeft() + content.getMeasuredWidth(),
                    getPaddingTop() + content.getMeasuredHeight());

            float d = DensityUtils.getDensity(getContext());
            int
                    //button layout in relative to the rightmost
                    er, et,
                    ds = (int) (12 * d),
                    hs = (int) (d * 8);
            // er is the right edge for the next button, 12 dp inside the right padding; et is the
            // top of the next button, 12 dp below the content list.
            er = getWidth() - (getPaddingRight() + ds);
            et = content.getBottom() + ds;
            // Stacked buttons are placed one per row, right-aligned, in the order neutral,
            // negative, primary, with 8 dp between rows. Hidden or never-created buttons take no
            // space.
            if (stacked) {
                if (neutralButton != null && neutralButton.getVisibility() == VISIBLE) {
                    neutralButton.layout(er - neutralButton.getMeasuredWidth(), et, er, et + neutralButton.getMeasuredHeight());
                    et += neutralButton.getHeight() + hs;
                }
                if (negativeButton != null && negativeButton.getVisibility() == VISIBLE) {
                    negativeButton.layout(er - negativeButton.getMeasuredWidth(), et, er, et + negativeButton.getMeasuredHeight());
                    et += negativeButton.getHeight() + hs;
                }
                if (primaryButton != null && primaryButton.getVisibility() == VISIBLE)
                    primaryButton.layout(er - primaryButton.getMeasuredWidth(), et, er, et + primaryButton.getMeasuredHeight());
            } else {
                // On one row the neutral button takes the rightmost place and the primary button
                // goes 8 dp to its left. The negative button is pinned to the left edge, 12 dp
                // inside the left padding.
                if (neutralButton != null && neutralButton.getVisibility() == VISIBLE) {
                    neutralButton.layout(er - neutralButton.getMeasuredWidth(), et, er, et + neutralButton.getMeasuredHeight());
                    er -= hs + neutralButton.getWidth();
                }
                if (primaryButton != null && primaryButton.getVisibility() == VISIBLE) {
                    primaryButton.layout(er - primaryButton.getMeasuredWidth(), et, er, et + primaryButton.getMeasuredHeight());
                }
                if (negativeButton != null && negativeButton.getVisibility() == VISIBLE) {
                    int left = getPaddingLeft() + ds;
                    negativeButton.layout(left, et, left + negativeButton.getMeasuredWidth(), et + negativeButton.getMeasuredHeight());
                }
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            float density = DensityUtils.getDensity(getContext());
            {
                // The card is at most 428 dp wide; at density 2 a 1080 px width spec becomes 856
                // px.
                int maxWidth = (int) (428 * density);
                if (width > maxWidth) width = maxWidth;
            }
            // Buttons are measured against the capped card width.
            int buttonWidthMeasureSpec = MeasureSpec.EXACTLY | width;

            int widthSum = 0, heightSum = 0, buttonCount = 0;

            if (neutralButton != null && neutralButton.getVisibility() == VISIBLE) {
                measureChild(neutralButton, buttonWidthMeasureSpec, heightMeasureSpec);
                widthSum += neutralButton.getMeasuredWidth();
                heightSum += neutralButton.getMeasuredHeight();
                ++buttonCount;
            }
            if (primaryButton != null && primaryButton.getVisibility() == VISIBLE) {
                measureChild(primaryButton, buttonWidthMeasureSpec, heightMeasureSpec);
                widthSum += primaryButton.getMeasuredWidth();
                heightSum += primaryButton.getMeasuredHeight();
                ++buttonCount;
            }
            if (negativeButton != null && negativeButton.getVisibility() == VISIBLE) {
                measureChild(negativeButton, buttonWidthMeasureSpec, heightMeasureSpec);
                widthSum += negativeButton.getMeasuredWidth();
                heightSum += negativeButton.getMeasuredHeight();
                ++buttonCount;
            }
            // With no visible buttons the card uses its superclass measurement and stacked keeps
            // its last value. buttonCount - 1 << 3 parses as (buttonCount - 1) << 3, which is 8 dp
            // for each gap between buttons.
            if (buttonCount != 0) {
                int horMargin = (int) ((buttonCount - 1 << 3) * density);
                int verMargin = (int) (24 * density);
                // The buttons stack when their widths plus the gaps plus 24 dp exceed the card
                // width. At density 2, widths 200, 180 and 220 add up to 600, plus 48 and 32 gives
                // 680, which is within 856, so they stay on one row.
                stacked = widthSum + verMargin + horMargin > MeasureSpec.getSize(buttonWidthMeasureSpec);
                // When stacked, the reserved height is the sum of the button heights plus both
                // margins; on one row it is the average button height plus 24 dp.
                if (stacked) heightSum += horMargin + verMargin;
                else heightSum = heightSum / buttonCount + verMargin;
                // The list keeps the parent's height mode, and the button area is taken off the
                // size: an 1800 px limit minus 128 px leaves 1672 px for the title and body.
                measureChild(content, buttonWidthMeasureSpec,
                        MeasureSpec.getMode(heightMeasureSpec) | (MeasureSpec.getSize(heightMeasureSpec) - heightSum));
                setMeasuredDimension(
                        getPaddingLeft() + getPaddingRight() + content.getMeasuredWidth(),
                        getPaddingTop() + getPaddingBottom() + content.getMeasuredHeight() + heightSum
                );
            } else super.onMeasure(buttonWidthMeasureSpec, heightMeasureSpec);
        }
    }
}
