/*
 * Builds one settings row: an inflated title/subtitle layout, a PressView placed underneath it at
 * child index 0 to take touches, and, for TYPE_SWITCH, a MaterialSwitch at the end. A switch row
 * routes clicks through the switch: a press toggles the switch, its state-changed callback stores
 * the new state, and only then is the caller's click listener run with the PressView. A list row
 * hands the caller's click listener straight to the PressView. The type and initial switch state
 * must be set before initViews runs, because it reads both.
 */
package com.zenrenor.support.app;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zenrenor.app.MusiCalculator.R;
import com.zenrenor.support.view.PressView;
import com.zenrenor.support.widget.MaterialSwitch;

public class ListItem extends FrameLayout
{
    private TextView titleView;
    private TextView subTitleView;
    private PressView pressView;
    private MaterialSwitch switchView;
    /**
     * Any type passed to a constructor other than TYPE_SWITCH leaves this at TYPE_LIST.
     */
    private int type = TYPE_LIST;
    public static final int TYPE_LIST = 0;
    public static final int TYPE_SWITCH = 1;
    private int itemId;
    private View.OnClickListener clickListener;
    /**
     * Mirrors the switch for switch rows; stays false for list rows, which is what click callbacks
     * then report.
     */
    private boolean switchState;
    /**
     * Alpha to restore on re-enable; only saved while the row is still enabled.
     */
    private float enabledAlpha;

    public ListItem(Context context, int type, int title, int subTitle, boolean switchState)
    {
        super(context);
        if (type == TYPE_SWITCH)
        {
            this.type = TYPE_SWITCH;
            this.switchState = switchState;
        }
        initViews();
        setTitle(title);
        setSubTitle(subTitle);
    }

    public ListItem(Context context, int type, String title, String subTitle, boolean switchState)
    {
        super(context);
        if (type == TYPE_SWITCH)
        {
            this.type = TYPE_SWITCH;
            this.switchState = switchState;
        }
        initViews();
        setTitle(title);
        setSubTitle(subTitle);
    }

    private void initViews()
    {
        // The context must be a BaseActivity, for its inflater and theme text colours; any other
        // context fails this cast.
        final BaseActivity context = (BaseActivity) getContext();
        context.getLayoutInflater().inflate(R.layout.simple_list_item_2, this);
        // Taken before the PressView is inserted at index 0, which pushes this content to index 1.
        final View content = getChildAt(0);
        titleView = (TextView) content.findViewById(R.id.text1);
        subTitleView = (TextView) content.findViewById(R.id.text2);
        titleView.setTextColor(context.getPrimaryTextColor());
        subTitleView.setTextColor(context.getSecondaryTextColor());

        pressView = new PressView(getContext());
        addView(pressView, 0);

        if (type == TYPE_SWITCH)
        {
            final LayoutParams contentParams = (LayoutParams) content.getLayoutParams();
            // Reserves 56dp on the right so text never runs under the switch; at density 2 this is
            // 112 px, and the switch's own 8dp margin is 16 px.
            contentParams.rightMargin = (int) (56 * pressView.density);

            switchView = new MaterialSwitch(getContext());
            final LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER_VERTICAL | Gravity.END;
            lp.rightMargin = (int) (8 * pressView.density);
            switchView.setSwitch(switchState);
            switchView.setOnSwitchStateChangedListener(new MaterialSwitch.OnSwitchStateChangedListener()
            {
                @Override
                public void onSwitchStateChanged(MaterialSwitch switchView, boolean switchState)
                {
                    ListItem.this.switchState = switchState;
                    // Passing the PressView keeps the callback shape the same as for list rows,
                    // where the PressView is the clicked view and its parent is this row.
                    if (clickListener != null) clickListener.onClick(pressView);
                }
            });
            pressView.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Toggling fires the state-changed listener above, so a tap updates
                    // switchState before the caller hears of it.
                    switchView.toggle();
                }
            });
            addView(switchView, lp);
        }
    }

    @Override
    public void setOnLongClickListener(OnLongClickListener l)
    {
        // Forwarded because the PressView, not this row, receives the touches.
        pressView.setOnLongClickListener(l);
    }

    public void setOnPressedListener(PressView.OnPressedListener onPressedListener)
    {
        pressView.setOnPressedListener(onPressedListener);
    }

    public void setSubTitle(int subTitle)
    {
        // A resource id of 0 means no subtitle: the view is cleared and removed from layout.
        if (subTitle != 0)
        {
            subTitleView.setText(subTitle);
            subTitleView.setVisibility(VISIBLE);
        } else
        {
            subTitleView.setText(null);
            subTitleView.setVisibility(View.GONE);
        }
    }

    public String getSubTitle()
    {
        // Once cleared with null the TextView holds empty text, so this returns "" rather than
        // null.
        return subTitleView.getText().toString();
    }

    public void setSubTitle(String subTitle)
    {
        if (subTitle != null && subTitle.length() > 0)
        {
            subTitleView.setText(subTitle);
            subTitleView.setVisibility(VISIBLE);
        } else
        {
            subTitleView.setText(null);
            subTitleView.setVisibility(View.GONE);
        }
    }

    public void setTitle(int title)
    {
        if (title != 0)
        {
            titleView.setText(title);
            titleView.setVisibility(VISIBLE);
        } else
        {
            titleView.setText(null);
            titleView.setVisibility(View.GONE);
        }
    }

    public String getTitle()
    {
        return titleView.getText().toString();
    }

    public void setTitle(String title)
    {
        if (title != null && title.length() > 0)
        {
            titleView.setText(title);
            titleView.setVisibility(VISIBLE);
        } else
        {
            titleView.setText(null);
            titleView.setVisibility(GONE);
        }
    }

    @Override
    public void setOnClickListener(OnClickListener l)
    {
        // Switch rows keep the listener for the switch callback instead, so a tap reaches it only
        // after the switch has toggled.
        if (type == TYPE_LIST) pressView.setOnClickListener(l);
        else clickListener = l;
    }

    public int getDownColor()
    {
        return pressView.getDownColor();
    }

    public void setDownColor(int downColor)
    {
        pressView.setDownColor(downColor);
    }

    public int getItemId()
    {
        return itemId;
    }

    public void setItemId(int itemId)
    {
        this.itemId = itemId;
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        // Saving only while enabled keeps repeated disabling from storing the dimmed 0.5: alpha 1,
        // disable, disable again, then enable restores 1.
        if (isEnabled()) enabledAlpha = getAlpha();
        super.setEnabled(enabled);
        if (enabled) setAlpha(enabledAlpha);
        else setAlpha(0.5f);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        // While disabled this returns true, so the PressView and switch get no touch events.
        return !isEnabled() || super.onInterceptTouchEvent(ev);
    }

    @Override
    protected boolean dispatchHoverEvent(MotionEvent event)
    {
        // While disabled no hover event is passed down.
        return isEnabled() && super.dispatchHoverEvent(event);
    }

    public boolean getSwitchState()
    {
        return switchState;
    }

    public void setSwitchState(boolean switchState)
    {
        // Ignored on list rows, which have no switch view.
        if (type == TYPE_SWITCH)
        {
            this.switchState = switchState;
            switchView.setSwitch(switchState);
        }
    }
}
