/*
 * Builds a custom action bar as a vertical LinearLayout under the activity's window, with a title
 * spinner on the left and up to three right-aligned menu items that slide sideways as others
 * appear or vanish. Items live in a SparseArray keyed by id, and relayoutItems turns the visible
 * ones among ids 0 to 2 into leftward offsets in 40dp steps. A spacer view is put into the decor
 * view at index 0 and takes the bar color, and an optional cover row (a label with a switch) sits
 * under the title. The bar paints its own background and a gradient shadow below itself; onMeasure
 * reserves room for the shadow, and onLayout keeps the children inside the content height. The
 * context must be a BaseActivity, since the constructor and several methods cast it.
 */
package com.zenrenor.support.app;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.zenrenor.app.MusiCalculator.R;
import com.zenrenor.support.anim.CircularEaseInOutInterpolator;
import com.zenrenor.support.util.AnimationUtils;
import com.zenrenor.support.util.AnimatorCallback;
import com.zenrenor.support.util.DensityUtils;
import com.zenrenor.support.graphic.CrossPainter;
import com.zenrenor.support.graphic.Painter;
import com.zenrenor.support.view.LabelButton;
import com.zenrenor.support.widget.LoadingCircle;
import com.zenrenor.support.widget.MaterialSpinner;
import com.zenrenor.support.widget.MaterialSwitch;
import com.zenrenor.support.widget.SlidePanel;

public class ActionBar extends LinearLayout{
    /**
     * Menu items by caller-chosen id; only ids 0, 1 and 2 are moved by relayoutItems.
     */
    private final SparseArray<ActionBarMenuItem> menuItems=new SparseArray<>();

    private StatusBarSpacer statusBar;
    /**
     * Created on first use by addToCover and then left in place, so dispatchDraw and onMeasure
     * treat null as "no cover row".
     */
    private FrameLayout coverLayout;
    private FrameLayout titleBar;
    private FrameLayout menuBoard;
    private FrameLayout switchContainer;

    private Paint backgroundPaint;
    private Paint shadowPaint;

    private ActionBarMenuItem homeItem;
    private MaterialSpinner titleSpinner;
    private MaterialSwitch switchView;

    private CardMenuPopup menu;

    private LabelButton titleRow;

    private LoadingCircle progressView;

    private ObjectAnimator slideAnimator;

    private boolean hideOnLayout;

    private float density;
    /**
     * Measured height of the content, without the extra strip added for the shadow; onLayout and
     * dispatchDraw both measure from it.
     */
    private int coverHeight;
    /**
     * Shadow depth in pixels, clamped by setFloatLevel to the range 0 to 8dp.
     */
    private float floatLevel;

    public ActionBar(Context context){
        super(context);
        initViews();
    }

    private void addToCover(View v,ViewGroup.LayoutParams params){
        if (coverLayout==null){
            coverLayout=new FrameLayout(getContext());
            super.addView(coverLayout,new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        coverLayout.addView(v,params);
    }

    /**
     * For each visible item among ids 0 to 2, offset counts the visible items at or before it.
     * Items before id keep their position, the item at id jumps to its slot, and later items slide
     * there over 200ms once the bar has a width. Example with all three visible and id 1: item 1
     * goes to -40dp, item 2 slides to -80dp, and offset ends at 3. The title's right margin then
     * becomes ((3-1)*40+56)dp = 136dp, or 0 when nothing is visible.
     */
    private void relayoutItems(int id){
        int offset=0;
        ActionBarMenuItem item;
        for (int i=0;i<3;i++){
            item=menuItems.get(i);
            if (item!=null&&item.getVisibility()==VISIBLE){
                if (i<id){
                    offset+=1;
                }else if (i==id){
                    item.setTranslationX(offset*-40*density);
                    offset+=1;
                }else if (i>id){
                    final float tx=offset*-40*density;
                    if (getWidth()!=0){
                        ObjectAnimator animator=ObjectAnimator.ofFloat(item,"translationX",item.getTranslationX(),tx);
                        animator.setDuration(200);
                        animator.setInterpolator(new DecelerateInterpolator(2));
                        animator.start();
                    }else item.setTranslationX(tx);
                    offset+=1;
                }
            }
        }
        LayoutParams params=(LayoutParams) titleSpinner.getLayoutParams();
        params.rightMargin=offset>0?(int) (((offset-1)*40+56)*density):0;
        titleSpinner.setLayoutParams(params);
    }

    private void initViews(){
        density= DensityUtils.getDensity(getContext());
        setOrientation(VERTICAL);
        // The cast throws unless the bar is built from a BaseActivity.
        BaseActivity activity=(BaseActivity) getContext();
        ViewGroup decorView=(ViewGroup) activity.getWindow().getDecorView();
        LayoutInflater inflater=activity.getLayoutInflater();
        inflater.inflate(R.layout.action_bar,this);
        // The inflated layout's first child is the title bar that holds the spinner and the menu
        // board.
        titleBar=(FrameLayout) getChildAt(0);
        titleSpinner=(MaterialSpinner) titleBar.findViewById(R.id.title);
        setTitleStr(activity.getTitle().toString());
        titleSpinner.setDownColor(0x30ffffff);
        applyStatusBarStyle();
        menuBoard=(FrameLayout) titleBar.findViewById(R.id.menu_board);
        // The spacer must exist before setActionBarColor, which colors it too.
        statusBar=new StatusBarSpacer(activity);
        decorView.addView(statusBar,0,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        backgroundPaint=new Paint();
        setActionBarColor(activity.getPrimaryColor());
        // The shadow paint must exist before setFloatLevel sets its shader.
        shadowPaint=new Paint();
        shadowPaint.setAntiAlias(true);
        setFloatLevel((int) (6*density));
    }

    private void applyStatusBarStyle(){
        // On KitKat the status bar is made translucent; on Lollipop and later it gets a dark
        // translucent color. In both cases the colored spacer shows through it.
        if (Build.VERSION.SDK_INT==Build.VERSION_CODES.KITKAT){
            ((BaseActivity)getContext()).getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }else if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
            ((BaseActivity)getContext()).getWindow().setStatusBarColor(0x28000000);
        }
    }

    public ActionBarMenuItem getMenuItem(int itemId){
        return menuItems.get(itemId);
    }

    public void showProgress(){
        // The progress view is built once and pinned to the bottom of the title bar; later calls
        // only restart it.
        if (progressView==null){
            progressView=new LoadingCircle(getContext());
            FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity=Gravity.BOTTOM;
            titleBar.addView(progressView,params);
        }
        progressView.start();
    }

    public void addMenuItem(final int itemId, int resId, OnClickListener onClickListener){
        ActionBarMenuItem item=new ActionBarMenuItem(getContext());
        item.setIcon(resId);
        item.setOnClickListener(onClickListener);
        setMenuItem(itemId,item);
    }

    /**
     * When a visible item already holds itemId, it is animated out (150ms) before the new item
     * takes its place. Before the first layout it is swapped at once. Either way the new item is
     * sized to wrap its content and gravity-aligned to the end, so relayoutItems alone sets its
     * horizontal place.
     */
    public void setMenuItem(final int itemId,final ActionBarMenuItem item){
        item.setDownColor(0x30ffffff);
        if (menuItems.get(itemId)!=null&&menuItems.get(itemId).getVisibility()==VISIBLE){
            if (getWidth()!=0) AnimationUtils.animate(menuItems.get(itemId), 1, 0, 150, 0, new DecelerateInterpolator(), new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator){}

                @Override
                public void onAnimationEnd(Animator animator){
                    menuBoard.removeView(menuItems.get(itemId));
                    menuItems.put(itemId,item);
                    menuBoard.addView(item);
                    item.getLayoutParams().height= ViewGroup.LayoutParams.WRAP_CONTENT;
                    item.getLayoutParams().width= ViewGroup.LayoutParams.WRAP_CONTENT;
                    ((FrameLayout.LayoutParams) item.getLayoutParams()).gravity=Gravity.END|Gravity.CENTER_VERTICAL;
                    showMenuItem(itemId,false);
                }

                @Override
                public void onAnimationCancel(Animator animator){}

                @Override
                public void onAnimationRepeat(Animator animator){}
            });
            else {
                menuBoard.removeView(menuItems.get(itemId));
                menuItems.put(itemId,item);
                menuBoard.addView(item);
                item.getLayoutParams().height= ViewGroup.LayoutParams.WRAP_CONTENT;
                item.getLayoutParams().width= ViewGroup.LayoutParams.WRAP_CONTENT;
                ((FrameLayout.LayoutParams) item.getLayoutParams()).gravity=Gravity.END|Gravity.CENTER_VERTICAL;
                showMenuItem(itemId,false);
            }
        }else {
            menuBoard.addView(item);
            item.getLayoutParams().height= ViewGroup.LayoutParams.WRAP_CONTENT;
            item.getLayoutParams().width= ViewGroup.LayoutParams.WRAP_CONTENT;
            ((FrameLayout.LayoutParams) item.getLayoutParams()).gravity=Gravity.END|Gravity.CENTER_VERTICAL;
            menuItems.put(itemId,item);
            showMenuItem(itemId,false);
        }
    }

    /**
     * The item must already be registered under itemId, or the first lookup throws.
     */
    public void showMenuItem(final int itemId, boolean immediate) {
        // hideMenuItem keeps its running hide animation in the tag; it is cancelled before the
        // item is shown again.
        if (menuItems.get(itemId).getTag() != null) ((Animator) menuItems.get(itemId).getTag()).cancel();
        if (menuItems.get(itemId).getVisibility() != VISIBLE) {
            if (!immediate && getWidth() != 0) AnimationUtils.animate(menuItems.get(itemId), 0, 1, 150, 0, new DecelerateInterpolator(), null);
            else AnimationUtils.setScale(menuItems.get(itemId), 1);
            menuItems.get(itemId).setVisibility(VISIBLE);
            // The relayout is posted, so it runs after this call returns rather than during it.
            menuItems.get(itemId).post(new Runnable() {
                @Override
                public void run(){
                    relayoutItems(itemId);
                }
            });
        }
    }

    /**
     * The first call finds the home view from the inflated layout and makes it visible. Each call
     * gives the title a zero left margin and sets the switch row's text padding to 72dp.
     */
    public void setHomeButton(Painter icon, OnClickListener onClickListener){
        if (homeItem==null) {
            homeItem=(ActionBarMenuItem) findViewById(R.id.home);
            homeItem.setVisibility(VISIBLE);
        }
        if (!(getWidth()==0)) AnimationUtils.animate(homeItem,0,1,150,0,new DecelerateInterpolator(),null);
        homeItem.setPainter(icon);
        homeItem.setOnClickListener(onClickListener);
        LinearLayout.LayoutParams params=(LayoutParams) titleSpinner.getLayoutParams();
        params.leftMargin=0;
        titleSpinner.setLayoutParams(params);
        if (titleRow!=null) titleRow.setTextPadding(72*density);
    }

    public void setTitleAdapter(MaterialSpinner.SpinnerAdapter adapter,String selectedTitle, MaterialSpinner.OnItemSelectedListener onItemSelectedListener){
        titleSpinner.setAdapter(adapter);
        titleSpinner.setSelected(selectedTitle);
        titleSpinner.setOnItemSelectedListener(onItemSelectedListener);
    }

    /**
     * The same cross painter serves as the home icon and as the panel's indicator, and the panel
     * gets this bar as its level controller. Tapping home shows a hidden panel and hides a showing
     * one. A null panel changes nothing.
     */
    public void setNavigation(final SlidePanel panel){
        if (panel!=null){
            final CrossPainter navIcon=new CrossPainter(1,Color.WHITE,density);
            panel.setIndicator(navIcon);
            panel.setLevelController(this);
            setHomeButton(navIcon, new OnClickListener() {
                @Override
                public void onClick(View view){
                    if (panel.isShowing()) panel.hide(false,null);
                    else panel.show(false);
                }
            });
        }
    }

    public void setSubtitle(String sub){
        titleSpinner.addItem(sub);
    }

    public void setTitleTexts(String oldText, String newText){
        titleSpinner.replaceItem(oldText, newText);
    }

    /**
     * The switch row is built only on the first call. Later calls reuse it and only replace its
     * text, state and listener. Tapping anywhere on the row toggles the switch.
     */
    public void addSwitch(String text,boolean state, MaterialSwitch.OnSwitchStateChangedListener onSwitchStateChangedListener){
        if (!hasSwitch()){
            switchContainer=new FrameLayout(getContext());
            titleRow=new LabelButton(getContext());
            // The 56dp height is reset by onMeasure to the current title height.
            switchContainer.addView(titleRow,new LayoutParams(LayoutParams.MATCH_PARENT,(int) (56*density)));
            switchView=new MaterialSwitch(getContext());
            FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity=Gravity.END|Gravity.CENTER_VERTICAL;
            params.rightMargin=(int) (16*density);
            // From API 17 the end margin is set as well, so the switch keeps its 16dp gap in
            // right-to-left layouts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) params.setMarginEnd(params.rightMargin);
            switchContainer.addView(switchView,params);
            addToCover(switchContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
            coverLayout.setBackgroundColor(((BaseActivity) getContext()).getPrimaryLightColor());
        }
        switchContainer.setVisibility(VISIBLE);
        titleRow.setDownColor(0x30ffffff);
        titleRow.setText(text);
        titleRow.setTextColor(Color.WHITE);
        titleRow.setTextSize(18);
        titleRow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v){
                switchView.toggle();
            }
        });
        switchView.setSwitch(state);
        switchView.setOnSwitchStateChangedListener(onSwitchStateChangedListener);
    }

    /**
     * Returns whatever the spinner reports as selected once removedTitle is gone.
     */
    public String selectTitle(String removedTitle){
        titleSpinner.removeItem(removedTitle);
        return titleSpinner.getSelectedText();
    }

    public void hideProgress(){
        if (progressView!=null) progressView.stop();
    }

    /**
     * Without animation (immediate, or not yet laid out) the item is hidden and the rest relaid
     * out at once. Otherwise the animation is stored in the tag for showMenuItem to cancel. A
     * cancelled hide still sets GONE but skips the relayout.
     */
    public void hideMenuItem(final int itemId,boolean immediate){
        ActionBarMenuItem item=menuItems.get(itemId);
        if (immediate||getWidth()==0) {
            menuItems.get(itemId).setVisibility(GONE);
            relayoutItems(itemId);
        }else item.setTag(AnimationUtils.animate(item, 1, 0, 150, 0, new DecelerateInterpolator(), new AnimatorCallback(){
            @Override
            public void onStart(Animator animator) {}

            @Override
            public void onEnd(Animator animator) {
                menuItems.get(itemId).setVisibility(GONE);
                relayoutItems(itemId);
            }

            @Override
            public void onCancel(Animator animator) {
                menuItems.get(itemId).setVisibility(GONE);
            }

            @Override
            public void onRepeat(Animator animator) {

            }
        }));
    }

    public void setTitleOption(String title){
        titleSpinner.selectItem(title);
    }

    public void setThemePicture(Drawable p){

    }

    public void setThemePicture(int res){

    }

    public void setThemeView(View view){

    }

    public void setTitleResource(int id){
        setTitleStr(getContext().getString(id));
    }

    /**
     * Replaces the spinner's adapter with a one-entry adapter, so any entries added with
     * setSubtitle are dropped.
     */
    public void setTitleStr(String title){
        MaterialSpinner.SpinnerAdapter adapter=new MaterialSpinner.SpinnerAdapter() {

            @Override
            public int getCount(){
                return 1;
            }

            @Override
            public int getId(int position){
                return 0;
            }

            @Override
            public String getItem(int position){
                return title;
            }
        };
        this.titleSpinner.setAdapter(adapter);
    }

    public boolean hasSwitch(){
        return switchContainer!=null;
    }

    public void showBackButton(){
        setHomeButton(new CrossPainter(-1,Color.WHITE,density), new OnClickListener() {
            @Override
            public void onClick(View view){
                ((BaseActivity)getContext()).onBackPressed();
            }
        });
    }

    @Override
    protected void dispatchDraw(Canvas canvas){
        // With a cover row, cy is the top of that row. The background is painted only above it,
        // and the shadow starts there.
        int cy=coverLayout==null?coverHeight:(coverHeight-coverLayout.getMeasuredHeight());
        canvas.drawRect(0,0,getWidth(),cy,backgroundPaint);
        super.dispatchDraw(canvas);
        canvas.save();
        canvas.translate(0,cy);
        // The gradient spans floatLevel pixels and is squeezed by floatLevel/8dp. Example at
        // density 2 with floatLevel 12: the scale is 0.75, so 9 pixels are drawn. It is drawn
        // after the children, so it lies on top of the cover row.
        canvas.scale(1,floatLevel/8/density,0,0);
        canvas.drawRect(0,0,getWidth(),floatLevel,shadowPaint);
        canvas.restore();
    }

    public int getCoverHeight(){
        return coverHeight;
    }

    public float getFloatLevel(){
        return this.floatLevel;
    }

    public void setFloatLevel(int level){
        // Example: at density 3 the default of 6dp is 18px, within the 24px cap. Negative levels
        // become 0.
        this.floatLevel=Math.min(8*density,Math.max(0,level));
        this.shadowPaint.setShader(new LinearGradient(0,0,0, this.floatLevel,0x48000000,0x00000000, Shader.TileMode.CLAMP));
        invalidate();
    }

    public void setActionBarColor(int clr){
        backgroundPaint.setColor(clr);
        statusBar.setBackgroundColor(clr);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev){
        // Consumes every touch that reaches the bar, so it never passes to views beneath.
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Landscape uses a 48dp title bar with 14sp text; otherwise 56dp with 18sp.
        float titleHeightDp=56;
        float textSizeSp=18;
        if (getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE){
            titleHeightDp=48;
            textSizeSp=14;
        }
        int titleHeight=(int) (density*titleHeightDp);
        titleSpinner.setTextSize(textSizeSp);
        // Heights are set on the first two children of the title bar before measuring, so the
        // change applies in this same pass.
        titleBar.getChildAt(0).getLayoutParams().height=titleHeight;
        titleBar.getChildAt(1).getLayoutParams().height=titleHeight;
        if (titleRow!=null) {
            titleRow.getLayoutParams().height=titleHeight;
            titleRow.setTextSize(textSizeSp);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        coverHeight=getMeasuredHeight();
        // Extra height is added only for the part of the shadow the cover row can't hold. Without
        // a cover, floatLevel is added in full. With a 10px cover and a 12px shadow, 2px is added.
        // A cover at least as tall as the shadow adds nothing.
        if (floatLevel>0) if (coverLayout==null) {
            setMeasuredDimension(getMeasuredWidth(),(int) (getMeasuredHeight()+floatLevel));
        }else if (coverLayout.getMeasuredHeight()<floatLevel) setMeasuredDimension(getMeasuredWidth(),(int) (getMeasuredHeight()+floatLevel-coverLayout.getMeasuredHeight()));

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children are laid out within coverHeight, leaving the extra shadow strip empty.
        super.onLayout(changed, l, t, r, t+coverHeight);
        // Set by slideOut before the first layout, when the height was 0; the bar is then moved
        // off-screen at once.
        if (hideOnLayout) {
            setTranslationY(-getHeight());
            hideOnLayout=false;
        }
    }

    public CardMenuPopup getMenu(){
        return menu;
    }

    public void slideOut(){
        long duration=300;
        if (slideAnimator==null){
            // The first call builds the animator from the current position to one full height up,
            // without seeking.
            slideAnimator=ObjectAnimator.ofFloat(this,"translationY",getTranslationY(),-getHeight());
            slideAnimator.setDuration(duration);
            slideAnimator.setInterpolator(new CircularEaseInOutInterpolator());
        }else {
            if (slideAnimator.isRunning()) slideAnimator.cancel();
            slideAnimator.setFloatValues(getTranslationY(),-getHeight());
            // Starts partway through so the remaining distance keeps its share of the 300ms.
            // Example: height 100 and translation -40 leave 60 to travel, which takes 180ms, so
            // play starts at 120ms.
            // Before the first layout the height is 0; onLayout then hides the bar at once.
            long frontTime=getHeight()==0?0:Math.abs((int)getTranslationY()+getHeight())*duration/getHeight();
            // A translation far below rest gives a share over the full time. Example: height 100
            // and translation +50 give 450ms, so play jumps to 300ms and the bar lands at the end
            // at once.
            if (frontTime>duration) frontTime=duration;else frontTime=duration-frontTime;
            slideAnimator.setCurrentPlayTime(frontTime);
        }
        // With no height yet there is nothing to animate, so hiding waits for onLayout.
        if (getHeight()==0) hideOnLayout=true;
        else slideAnimator.start();
    }

    /**
     * Fills the area under the status bar at the top of the decor view.
     */
    private class StatusBarSpacer extends FrameLayout {
        private final Rect bounds=new Rect();

        public StatusBarSpacer(BaseActivity activity){
            super(activity);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            getWindowVisibleDisplayFrame(bounds);
            if (getMeasuredHeight() == 0) {
                // Only when nothing else sized it is the height taken from the top of the visible
                // frame. A top above 30dp gives 0. Example at density 2: a top of 48px gives 48,
                // and a top of 100px (over 60px) gives 0.
                setMeasuredDimension(getMeasuredWidth(),bounds.top > 30 * density ? 0 : bounds.top);
            }
        }
    }
}
