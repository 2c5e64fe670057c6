/*
 * Scroll container that redraws a linked MusicBookEditor whenever its scroll offset changes;
 * setEditor links the two both ways, handing the editor this view too.
 */
package com.zenrenor.app.MusiCalculator.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class EditorScrollView extends ScrollView {
	private MusicBookEditor editor;
	
	public EditorScrollView(Context context){
		super(context);
	}
	
	public EditorScrollView(Context context,AttributeSet attrs){
		super(context,attrs);
	}
	
	public EditorScrollView(Context context,AttributeSet attrs,int defStyleAttr){
		super(context,attrs,defStyleAttr);
	}
	
	@Override
	protected void finalize()throws Throwable{
		super.finalize();
		editor=null;
	}
	
	@Override
	protected void onScrollChanged(int l,int t,int oldl,int oldt){
		super.onScrollChanged(l,t,oldl,oldt);
		// Before setEditor runs there is no editor, so scrolling then redraws nothing.
		if (editor!=null)editor.invalidate();
	}
	
	public void setEditor(MusicBookEditor editor){
		this.editor=editor;
		editor.setEditorScrollView(this);
	}
}
