/*
 * Routes all of an activity's content into a ContentLayout and places an ActionBar over it as a
 * cover, shown or not according to hasActionBar. Every setContentView, addContentView and
 * findViewById goes through that frame, so none works before onCreate has made it. The color
 * getters read app resources, and getThemeType picks the light or dark set of text colors.
 */
package com.zenrenor.support.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.zenrenor.app.MusiCalculator.R;

public abstract class BaseActivity extends Activity {
    private ContentLayout contentFrame;
    private ActionBar actionBar;

    @Override
    public void addContentView(android.view.View view,ViewGroup.LayoutParams params){
        contentFrame.addContent(view, params);
    }

    @Override
    public<T extends View> T findViewById(int id){
        return contentFrame.findViewById(id);
    }

    public int getPrimaryColor(){
        return getResources().getColor(R.color.wjy50_color_primary);
    }

    public int getPrimaryLightColor(){
        return getResources().getColor(R.color.wjy50_color_primary_light);
    }

    public int getAccentColor(){
        return getResources().getColor(R.color.wjy50_color_accent);
    }

    public int getThemeType(){
        // Always 1 here, which selects the non-dark text colors; subclasses can override it to
        // switch.
        return 1;
    }

    public abstract boolean hasActionBar();

    @SuppressWarnings("unused")
    public void onPreCreate(){

    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        // onPreCreate runs before the platform's onCreate, so subclasses can act before anything
        // is set up.
        onPreCreate();
        super.onCreate(savedInstanceState);
        contentFrame=new ContentLayout(this);
        super.setContentView(contentFrame);
        // The bar is made after the frame is the window's content, since its constructor reads the
        // decor view and the theme colors.
        actionBar=new ActionBar(this);
        contentFrame.setCover(actionBar,hasActionBar());
    }

    public ActionBar getMaterialActionBar(){
        return actionBar;
    }

    public int getPrimaryTextColor(){
        return getResources().getColor(getThemeType()==1?R.color.wjy50_color_text_primary:R.color.wjy50_color_text_primary_dark);
    }

    public int getSecondaryTextColor(){
        return getResources().getColor(getThemeType()==1? R.color.wjy50_color_text_secondary:R.color.wjy50_color_text_secondary_dark);
    }

    @Override
    public void setContentView(int id){
        contentFrame.setContentView(id);
    }

    @Override
    public void setContentView(View view){
        contentFrame.setContentView(view);
    }

    @Override
    public void setContentView(View view,ViewGroup.LayoutParams params){
        contentFrame.replaceContent(view, params);
    }
}
