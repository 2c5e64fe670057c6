/*
 * Lays out an ActionBar cover across the top of the padded area and a content frame below it,
 * while the content methods replace or add to the frame's children. onMeasure stores the cover
 * height that onLayout then uses as the content offset, so layout depends on measuring first. In
 * full-screen mode that offset is zero, so the content starts at the top padding and the cover,
 * added later and drawn on top, overlaps it. setCover must run before the first measure, since
 * both passes read the cover.
 */
package com.zenrenor.support.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A layout holding a header (usually ActionBar) and a content frame
 */
public class ContentLayout extends ViewGroup {
    private final FrameLayout contentFrame;
    private ActionBar cover;
    private int coverHeight;
    private boolean fullScreen;

    public ContentLayout(Context context) {
        super(context);
        setFitsSystemWindows(true);
        contentFrame = new FrameLayout(context);
        addView(contentFrame);
    }

    public void replaceContent(View view, LayoutParams lp) {
        contentFrame.removeAllViews();
        contentFrame.addView(view, lp);
    }

    public void setCover(ActionBar cover, boolean fullScreen) {
        // The previous cover is removed first; a view that already has this parent cannot be
        // added again.
        if (this.cover != null) removeView(this.cover);
        this.fullScreen = fullScreen;
        this.cover = cover;
        addView(cover);
    }

    public void addContent(View view, LayoutParams lp) {
        contentFrame.addView(view, lp);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // coverHeight comes from the last onMeasure, so this offset is only current after a
        // measure pass.
        int top = coverHeight + getPaddingTop();
        //content view below the cover
        contentFrame.layout(0, top, contentFrame.getMeasuredWidth(), top + contentFrame.getMeasuredHeight());

        //cover at the top
        cover.layout(0, getPaddingTop(), cover.getMeasuredWidth(), cover.getMeasuredHeight() + getPaddingTop());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        // Width is forced to this view's full width and height is only capped by it; OR-ing mode
        // and size gives the same spec as MeasureSpec.makeMeasureSpec for sizes in range.
        cover.measure(MeasureSpec.EXACTLY | width,
                MeasureSpec.AT_MOST | height);
        coverHeight = fullScreen ? 0 : cover.getCoverHeight();
        // Content gets exactly what is left: height 1000, top padding 24 and cover height 112 give
        // 864. Bottom padding is not subtracted.
        int contentHeight = (getMeasuredHeight() - (coverHeight + getPaddingTop()))
                | MeasureSpec.EXACTLY;
        contentFrame.measure(MeasureSpec.EXACTLY | width, contentHeight);
    }

    public void setContentView(int layoutResID) {
        contentFrame.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutResID, contentFrame);
    }

    public void setContentView(View view) {
        contentFrame.removeAllViews();
        contentFrame.addView(view);
    }
}
