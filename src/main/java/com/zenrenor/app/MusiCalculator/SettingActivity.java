/*
 * Shows the app's settings as a categorized list and, on back, returns the restart flag to the
 * caller and saves settings when asked. onCreate fills the list from the application's current
 * values. Each item gets an int id as its last argument, and clicks go to an ItemClickListener
 * built with this activity.
 */
package com.zenrenor.app.MusiCalculator;

import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

public class SettingActivity extends BaseActivity{
	
	com.zenrenor.support.app.SettingList settingList;
	boolean saveOnExit=false,needRestart;
	com.zenrenor.support.app.MessageDialog dialog;
	
	View.OnClickListener clickListener;
	
	View titleView,emptyView,progressView;
	ListView listView;
	
	@Override
	public void onBackPressed(){
		// The extra is written onto the launching intent, which is then passed back as the result
		// data, so the caller can read needRestart even though the result code is RESULT_CANCELED.
		getIntent().putExtra("needRestart",needRestart);
		setResult(RESULT_CANCELED,getIntent());
		// Settings are saved only if saveOnExit was set to true after onCreate; it starts out
		// false.
		if(saveOnExit)app.saveSettings();
		super.onBackPressed();
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app=(MainApplication)getApplication();
		
		getTitleBar().showBackButton();
		
		final com.zenrenor.support.app.SettingListView setting=new com.zenrenor.support.app.SettingListView(this);
		dialog=new com.zenrenor.support.app.MessageDialog(this);
		
		setting.setOnItemClickListener(new ItemClickListener(this));
		
		setting.addCategory(R.string.display);
		// The detail text shows the current scale and then the default one, filled into the format
		// string in that order.
		setting.addItem(getString(R.string.setting_display_scale),String.format(getString(R.string.setting_display_scale_detail),app.displayScale,app.defaultScale),0);
		setting.addItem(R.string.setting_dark_theme,R.string.setting_dark_theme_detail,10);
		// The keep-primary-colour switch appears only when a colour group has been stored, that is
		// when the "color_group" preference is 0 or above; with no stored value the default of -1
		// hides it.
		if(app.getPreferences().getInt("color_group",-1)>=0){
			setting.addSwitchItem(R.string.setting_keep_color_primary,R.string.setting_keep_color_primary_detail,app.isKeepColorPrimary(),9);
		}
		
		setting.addCategory(R.string.music_book);
		setting.addItem(R.string.setting_auto_replace,R.string.setting_auto_replace_detail,11);
		
		setting.addCategory(R.string.play_and_auto_play);
		setting.addItem(getString(R.string.setting_play_speed),String.format(getString(R.string.setting_play_speed_detail),app.playSpeed),1);
		setting.addSwitchItem(R.string.setting_auto_fill_speed,R.string.setting_auto_fill_speed_detail,app.isAutoFillSpeed(),7);
		setting.addItem(getString(R.string.setting_sound_length),String.format(getString(R.string.setting_sound_length_detail),app.soundLength),2);
		setting.addSwitchItem(R.string.setting_play_at_point,R.string.setting_play_at_point_detail,app.isPlayAtPoint(),5);
		setting.addSwitchItem(R.string.setting_reset_after_reverse,R.string.setting_reset_after_reverse_detail,app.isResetAfterReverse(),13);
		setting.addSwitchItem(R.string.setting_keep_screen_on,R.string.setting_keep_screen_on_detail,app.isKeepScreenOn(),12);
		
		setting.addCategory(R.string.setting_download_settings);
		// The detail line names the external storage directory, inserted through the format
		// string.
		setting.addSwitchItem(getString(R.string.setting_delete_after_use),String.format(getString(R.string.setting_delete_after_use_detail),Environment.getExternalStorageDirectory()),app.isDeleteAfterUse(),3);
		
		setContentView(setting);
    }
	
}
