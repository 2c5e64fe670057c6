/*
 * Builds the settings screen as a ListMenu whose items carry integer ids, and each id indexes a
 * handler in a listeners array. One dispatch listener resets the shared settingsDialog and then
 * runs the handler for the clicked id. Handlers write preferences through
 * MainApplication.instance, and some of them set flags (restartNeeded, reloadCount,
 * keyMappingChanged, replacesChanged). onBackPressed turns those flags into result extras or into
 * a save. A slide-out navigation panel narrows the list to one section by matching its header
 * title. The key-mapping and auto-replace dialogs use the two inner adapters, and
 * showKeyPitchDialog edits the key-mapping adapter's map.
 */
package com.zenrenor.app.MusiCalculator;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrenor.app.MusiCalculator.util.WaveGenerator;
import com.zenrenor.app.MusiCalculator.widget.SingleFocusRecyclerView;
import com.zenrenor.support.adapter.StringAdapter;
import com.zenrenor.support.app.ActionBarMenuItem2;
import com.zenrenor.support.app.CardMenuItem;
import com.zenrenor.support.app.CardMenuPopup;
import com.zenrenor.support.app.ListItem;
import com.zenrenor.support.app.ListMenu;
import com.zenrenor.support.app.MaterialDialog;
import com.zenrenor.support.app.MaterialMenu;
import com.zenrenor.support.util.DensityUtils;
import com.zenrenor.support.view.LabelButton;
import com.zenrenor.support.view.SectionHeader;
import com.zenrenor.support.widget.MaterialButton;
import com.zenrenor.support.widget.MaterialEditText;
import com.zenrenor.support.widget.SlidePanel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

public class SettingsActivity extends LaunchActivity
{
	private MaterialMenu navigationMenu;
	/**
	 * One dialog is shared by every handler, so each handler must set its heading, content and
	 * buttons again after the reset() in the dispatch listener.
	 */
	private MaterialDialog settingsDialog;
	/**
	 * Set by handlers for display scale, theme, keep-color, merge options and locale.
	 * onBackPressed reports it as the "needRestart" extra.
	 */
	private boolean restartNeeded;
	private boolean replacesChanged = false;
	/**
	 * Incremented on every toggle of the multi-sound switch. Only its parity matters:
	 * onBackPressed reports needReload when it is odd, so an even count reports false. For
	 * example, 3 toggles give 3 % 2 = 1, which reports true.
	 */
	private int reloadCount = 0;
	/**
	 * Set when key mappings are saved or reset, and reported as the "keyMappingChanged" extra.
	 */
	private boolean keyMappingChanged = false;
	/**
	 * Each popup is built on the first click of its row and reused on later clicks.
	 */
	private CardMenuPopup darkThemePopup, waveShapePopup, fadingSpeedPopup, localePopup;
	private MaterialButton minusOneButton, addOneButton;
	private SeekBar seekBar;
	private ListView replaceList;
	private ListView keyMappingList;
	private TextView speedText;
	private String[] waveForms, fadingSpeeds, fadingSpeedDescs;
	/**
	 * 0 while every section is visible and 1 while the navigation panel has filtered the list to
	 * one section. onBackPressed uses it to choose between leaving and un-filtering.
	 */
	private int menuPage;
	/**
	 * seekLayout is the single seek-bar layout shared by the play-speed, sound-length and
	 * drawer-lock dialogs. displayScaleView belongs to the display-scale dialog only.
	 */
	private View seekLayout, displayScaleView;
	/**
	 * Lists every WaveGenerator pitch. Its click listener is replaced on each showKeyPitchDialog
	 * call.
	 */
	private StringAdapter keyAdapter;
	private SingleFocusRecyclerView keyPitchList;
	/**
	 * Created on the first showKeyPitchDialog call and reused after that.
	 */
	private MaterialDialog keyPitchDialog;

	@Override
	protected void onAppReady(Bundle savedInstanceState)
	{
		// The listeners array must exist before the list items are added, because each add call
		// passes an id that later indexes into it.
		super.onAppReady(savedInstanceState);

		final ListMenu listMenu = new ListMenu(this);
		settingsDialog = new MaterialDialog(this);
		waveForms = getResources().getStringArray(R.array.wave_form_array);
		fadingSpeeds = getResources().getStringArray(R.array.fading_speed_array);
		fadingSpeedDescs = getResources().getStringArray(R.array.fading_speed_desc_array);

		// Position i holds the handler for the list item added with id i. For example, id 5 is
		// play speed and id 21 is drawer lock. Index 19 is null, so a click on the UUID row only
		// resets the dialog.
		final ListMenu.OnItemClickListener[] listeners = {
				new ListMenu.OnItemClickListener()
				{
					@Override
					public void onItemClick(ListMenu parent, final ListItem item, final boolean checked)
					{
						settingsDialog.setHeading(R.string.settings_display_scale);
						// The layout is inflated into the dialog only on the first open. Later
						// opens reattach the cached view, because the dispatch listener has reset
						// the dialog.
						if (displayScaleView == null)
						{
							settingsDialog.setCustomLayout(R.layout.dialog_text_size_seek_bar);
							displayScaleView = settingsDialog.findViewById(R.id.seek_scroll);
						} else settingsDialog.setCustomView(displayScaleView);
						final TextView displayText = (TextView) displayScaleView.findViewById(R.id.display_text);
						// Preview sizes use base sizes of 48 and 18, multiplied by the stored
						// scale.
						displayText.setTextSize(48 * MainApplication.instance.displayScale);
						final TextView keyText = (TextView) displayScaleView.findViewById(R.id.key_text);
						keyText.setTextSize(18 * MainApplication.instance.keyScale);
						final SeekBar displaySeekBar = (SeekBar) displayScaleView.findViewById(R.id.display_seek_bar);
						final SeekBar keySeekBar = (SeekBar) displayScaleView.findViewById(R.id.key_seek_bar);
						// Progress 0..19 maps to a scale of (progress + 1) / 10, which is
						// 0.1..2.0. A stored scale of 1.0 becomes (int)(10) - 1 = 9, and 9 maps
						// back to 1.0.
						displaySeekBar.setMax(19);
						keySeekBar.setMax(19);
						displaySeekBar.setProgress(((int) (MainApplication.instance.displayScale*10))-1);
						keySeekBar.setProgress(((int) (MainApplication.instance.keyScale*10))-1);
						displaySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
						{
							@Override
							public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
							{
								// Only the preview changes while dragging. Nothing is stored until
								// Finish.
								displayText.setTextSize(48 * ((progress+1) / 10f));
							}

							@Override
							public void onStartTrackingTouch(SeekBar seekBar)
							{
							}

							@Override
							public void onStopTrackingTouch(SeekBar seekBar)
							{
							}
						});
						keySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
						{
							@Override
							public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
							{
								keyText.setTextSize(18 * ((progress+1) / 10f));
							}

							@Override
							public void onStartTrackingTouch(SeekBar seekBar)
							{
							}

							@Override
							public void onStopTrackingTouch(SeekBar seekBar)
							{
							}
						});
						settingsDialog.setNeutralButton(R.string.operation_finish, new MaterialDialog.OnButtonClickListener()
						{
							@Override
							public boolean onButtonClick(View v)
							{
								// Finish reads both bars and stores the two scales together, then
								// rebuilds the subtitle from the values just stored.
								MainApplication.instance.setScales((displaySeekBar.getProgress()+1)/10f, (keySeekBar.getProgress()+1)/10f);
								item.setSubTitle(String.format(getString(R.string.settings_display_scale_detail), MainApplication.instance.displayScale, MainApplication.instance.keyScale));
								// restartNeeded is returned to the caller as "needRestart".
								restartNeeded = true;
								return true;
							}
						}, true);
						// Cancel has no listener, so the scales stay as they were.
						settingsDialog.setPositiveButton(R.string.operation_cancel, null, false);
						settingsDialog.setNegativeButton(R.string.operation_reset, new MaterialDialog.OnButtonClickListener()
						{
							@Override
							public boolean onButtonClick(View v)
							{
								// Reset stores 1.0 for both scales without reading the bars.
								MainApplication.instance.setScales(1f, 1f);
								item.setSubTitle(String.format(getString(R.string.settings_display_scale_detail), MainApplication.instance.displayScale, MainApplication.instance.keyScale));
								restartNeeded = true;
								return true;
							}
						}, false);
						settingsDialog.show();
					}
				},
				new ListMenu.OnItemClickListener()
				{
					@Override
					public void onItemClick(ListMenu parent, final ListItem item, boolean checked)
					{
						// The popup is built once, so its listener keeps the item captured on the
						// first click and updates that row's subtitle on every later choice.
						if (darkThemePopup == null)
						{
							darkThemePopup = new CardMenuPopup(SettingsActivity.this);
							darkThemePopup.setOnItemClickListener(new CardMenuPopup.OnItemClickListener()
							{
								@Override
								public void onItemClick(int position, CardMenuPopup popup, CardMenuItem menuItem)
								{
									// Popup position maps to theme base: 0 gives 1 (night mode
									// off), 1 gives -1 (on) and 2 gives 2 (auto). The switch over
									// getThemeBase further down reads back the same mapping.
									switch (position)
									{
										case 0:
											MainApplication.instance.setThemeBase(1);
											item.setSubTitle(getString(R.string.settings_dark_theme_detail, getString(R.string.settings_night_mode_off)));
											break;
										case 1:
											MainApplication.instance.setThemeBase(-1);
											item.setSubTitle(getString(R.string.settings_dark_theme_detail, getString(R.string.settings_night_mode_on)));
											break;
										case 2:
											MainApplication.instance.setThemeBase(2);
											item.setSubTitle(getString(R.string.settings_dark_theme_detail, getString(R.string.settings_night_mode_auto)));
									}
									restartNeeded = true;
								}
							});
							// getItemId returns the position, so ids follow the order of the
							// dark_mode_array entries.
							darkThemePopup.setItems(new CardMenuPopup.ArrayItemSource(SettingsActivity.this, darkThemePopup, getResources().getStringArray(R.array.dark_mode_array))
							{
								@Override
								public int getItemId(int position)
								{
									return position;
								}
							});
						}
						darkThemePopup.show(item);
					}
				},
				new ListMenu.OnItemClickListener()
				{
					@Override
					public void onItemClick(ListMenu parent, ListItem item, boolean checked)
					{
						// Writes the switch state straight through and asks for a restart. No
						// dialog is involved.
						MainApplication.instance.setKeepColor(checked);
						restartNeeded = true;
					}
				},
				new ListMenu.OnItemClickListener()
				{
					@Override
					public void onItemClick(ListMenu parent, final ListItem item, boolean checked)
					{
						settingsDialog.setHeading(R.string.settings_auto_replace);
						// The ListView is created once, but it gets a fresh ReplaceAdapter on
						// every open, so the snapshot of keys reflects additions and deletions
						// made since the last open.
						if (replaceList == null)
						{
							replaceList = new ListView(SettingsActivity.this);
						}
						replaceList.setAdapter(new ReplaceAdapter());
						settingsDialog.setCustomView(replaceList);
						settingsDialog.setNeutralButton(R.string.operation_new, new MaterialDialog.OnButtonClickListener()
						{
							@Override
							public boolean onButtonClick(View v)
							{
								// A separate dialog is used so that the shared settingsDialog
								// stays on the replacement list underneath.
								final MaterialDialog editDialog = new MaterialDialog(SettingsActivity.this);
								editDialog.setHeading(R.string.save_as_auto_replace);
								editDialog.setCustomLayout(R.layout.dialog_replace_text);
								final MaterialEditText originText = (MaterialEditText) editDialog.findViewById(R.id.origin_text);
								final MaterialEditText newText = (MaterialEditText) editDialog.findViewById(R.id.new_text);
								editDialog.setPositiveButton(R.string.operation_cancel, null, false);
								editDialog.setNeutralButton(R.string.operation_save, new MaterialDialog.OnButtonClickListener()
								{
									@Override
									public boolean onButtonClick(View v)
									{
										// Checks run in order. An identical origin/replacement
										// pair already stored shows "exists". An empty origin is
										// rejected. Otherwise put() adds the pair, or overwrites
										// the replacement of an existing origin, and
										// replacesChanged makes onBackPressed persist the map.
										if (MainApplication.instance.loadReplacements().containsKey(originText.getText().toString()) && MainApplication.instance.loadReplacements().get(originText.getText().toString()).equals(newText.getText().toString()))
										{
											MainApplication.instance.showToast(R.string.preset_exists, Toast.LENGTH_SHORT);
										} else if (originText.length() == 0)
										{
											MainApplication.instance.showToast(R.string.err_origin_text_cant_be_empty, Toast.LENGTH_LONG);
										} else
										{
											MainApplication.instance.loadReplacements().put(originText.getText().toString(), newText.getText().toString());
											MainApplication.instance.showToast(R.string.save_as_auto_replace_success, Toast.LENGTH_LONG);
											replacesChanged = true;
										}
										return true;
									}
								}, true);
								editDialog.show();
								return true;
							}
						}, true);
						settingsDialog.setPositiveButton(R.string.operation_cancel, null, true);
						settingsDialog.setNegativeButton(R.string.operation_reset, new MaterialDialog.OnButtonClickListener()
						{
							@Override
							public boolean onButtonClick(View v)
							{
								// Resets the replacements through MainApplication.
								MainApplication.instance.resetReplacements();
								return true;
							}
						}, true);
						settingsDialog.show();
					}
				},
				new ListMenu.OnItemClickListener()
				{
					@Override
					public void onItemClick(ListMenu parent, ListItem item, boolean checked)
					{
						// Besides storing the flag, the toggle is counted in reloadCount, whose
						// parity decides needReload.
						MainApplication.instance.setAllowMultiSounds(checked);
						reloadCount++;
					}
				},
				new ListMenu.OnItemClickListener()
				{
					@Override
					public void onItemClick(ListMenu parent, final ListItem item, final boolean checked)
					{
						settingsDialog.setHeading(R.string.settings_play_speed);
						if (seekLayout == null)
						{
							createSeekLayout();
						} else settingsDialog.setCustomView(seekLayout);
						// Max must be set before progress, because the shared bar keeps the max of
						// whichever dialog used it last and clamps progress to it. Progress 0..190
						// maps to 50 + 5 * progress, which is 50..1000 ms.
						seekBar.setMax(190);
						// For example, a stored speed of 237 gives (237 - 50) / 5 = 37. The label
						// shows 237 / 5 * 5 = 235ms, and Finish would store 50 + 185 = 235.
						seekBar.setProgress((MainApplication.instance.playSpeed-50)/5);
						speedText.setText(String.format(Locale.getDefault(), "%dms", MainApplication.instance.playSpeed/5*5));
						// Setting a listener replaces the one left by the previous seek dialog, so
						// only this dialog's label format runs.
						seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
						{
							@Override
							public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
							{
								speedText.setText(String.format(Locale.getDefault(), "%dms", 50 + progress*5));
							}
							@Override
							public void onStartTrackingTouch(SeekBar seekBar)
							{
							}
							@Override
							public void onStopTrackingTouch(SeekBar seekBar)
							{
							}
						});
						settingsDialog.setNeutralButton(R.string.operation_finish, new MaterialDialog.OnButtonClickListener()
						{
							@Override
							public boolean onButtonClick(View v)
							{
								// The stored speed is always a multiple of 5 between 50 and 1000.
								MainApplication.instance.setPlaySpeed(50 + (seekBar.getProgress() * 5));
								item.setSubTitle(String.format(getString(R.string.settings_play_speed_detail), MainApplication.instance.playSpeed));
								return true;
							}
						}, true);
						settingsDialog.setPositiveButton(R.string.operation_cancel, null, false);
						settingsDialog.show();
					}
				},
				new ListMenu.OnItemClickListener()
				{
					@Override
					public void onItemClick(ListMenu parent, ListItem item, boolean checked)
					{
						// Written straight through with no restart or reload flag.
						MainApplication.instance.setAutoFillSpeed(checked);
					}
				},
				new ListMenu.OnItemClickListener()
				{
					@Override
					public void onItemClick(ListMenu parent, final ListItem item, final boolean checked)
					{
						settingsDialog.setHeading(R.string.settings_sound_length);
						if (seekLayout == null)
						{
							createSeekLayout();
						} else settingsDialog.setCustomView(seekLayout);
						// Progress 0..15 maps to a rate of (5 + progress) / 10, which is 0.5..2.0.
						// A rate of 1.2 gives 12 - 5 = 7, and 7 maps back to 1.2.
						seekBar.setMax(15);
						seekBar.setProgress((int)(MainApplication.instance.soundRate*10)-5);
						speedText.setText(String.format(Locale.getDefault(), "%.1f×", MainApplication.instance.soundRate));
						seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
						{
							@Override
							public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
							{
								speedText.setText(String.format(Locale.getDefault(), "%.1f×", (5+progress)/10f));
							}
							@Override
							public void onStartTrackingTouch(SeekBar seekBar)
							{
							}
							@Override
							public void onStopTrackingTouch(SeekBar seekBar)
							{
							}
						});
						settingsDialog.setNeutralButton(R.string.operation_finish, new MaterialDialog.OnButtonClickListener()
						{
							@Override
							public boolean onButtonClick(View v)
							{
								// Saves the rate derived from the bar. Cancel leaves the stored
								// rate untouched.
								MainApplication.instance.setSoundRate((5+seekBar.getProgress())/10f);
								item.setSubTitle(String.format(getString(R.string.settings_sound_length_detail), MainApplication.instance.soundRate));
								return true;
							}
						}, true);
						settingsDialog.setPositiveButton(R.string.operation_cancel, null, false);
						settingsDialog.show();
					}
				},
				new ListMenu.OnItemClickListener()
				{
					@Override
					public void onItemClick(ListMenu parent, ListItem item, boolean checked)
					{
						MainApplication.instance.setPlayAtPoint(checked);
						// The remember-start-point row can only be edited while play-at-point is
						// on. The same getItem(10) call sets its initial state after the switches
						// are added.
						parent.getItem(10).setEnabled(checked);
					}
				},
				new ListMenu.OnItemClickListener()
				{
					@Override
					public void onItemClick(ListMenu parent, ListItem item, boolean checked)
					{
						MainApplication.instance.setPlayControllable(checked);
					}
				},
				new ListMenu.OnItemClickListener()
				{
					@Override
					public void onItemClick(ListMenu parent, ListItem item, boolean checked)
					{
						MainApplication.instance.setRememberStartPoint(checked);
					}
				},
				new ListMenu.OnItemClickListener()
				{
					@Override
					public void onItemClick(ListMenu parent, ListItem item, boolean checked)
					{
						MainApplication.instance.setKeepScreenOn(checked);
					}
				},
				new ListMenu.OnItemClickListener()
				{
					@Override
					public void onItemClick(ListMenu parent, final ListItem item, boolean checked)
					{
						// Built once, the same way as the theme popup, so the listener keeps the
						// first clicked item.
						if (waveShapePopup == null)
						{
							waveShapePopup = new CardMenuPopup(SettingsActivity.this);
							waveShapePopup.setOnItemClickListener(new CardMenuPopup.OnItemClickListener()
							{
								@Override
								public void onItemClick(int position, CardMenuPopup popup, CardMenuItem menuItem)
								{
									// The popup position doubles as the wave-form index. It
									// selects the label from waveForms, and the initial subtitle
									// is looked up the same way.
									item.setSubTitle(getString(R.string.settings_wave_shape_details, waveForms[position]));
									MainApplication.instance.setWaveForm(position);
								}
							});
							waveShapePopup.setItems(new CardMenuPopup.ArrayItemSource(SettingsActivity.this, waveShapePopup, waveForms) {
								@Override
								public int getItemId(int position)
								{
									return position;
								}
							});
						}
						waveShapePopup.show(item);
					}
				},
				new ListMenu.OnItemClickListener()
				{
					@Override
					public void onItemClick(ListMenu parent, final ListItem item, boolean checked)
					{
						if (fadingSpeedPopup == null)
						{
							fadingSpeedPopup = new CardMenuPopup(SettingsActivity.this);
							fadingSpeedPopup.setOnItemClickListener(new CardMenuPopup.OnItemClickListener() {
								@Override
								public void onItemClick(int position, CardMenuPopup popup, CardMenuItem menuItem)
								{
									// The position indexes both the description array shown here
									// and the fading-speed value stored, so fadingSpeeds and
									// fadingSpeedDescs must stay aligned.
									item.setSubTitle(fadingSpeedDescs[position]);
									MainApplication.instance.setWaveFadingSpeed(position);
								}
							});
							fadingSpeedPopup.setItems(new CardMenuPopup.ArrayItemSource(SettingsActivity.this, fadingSpeedPopup, fadingSpeeds) {
								@Override
								public int getItemId(int position)
								{
									return position;
								}
							});
						}
						fadingSpeedPopup.show(item);
					}
				},
				new ListMenu.OnItemClickListener()
				{
					@Override
					public void onItemClick(ListMenu parent, ListItem item, boolean checked)
					{
						// The heading comes from the row's own title instead of a fixed string.
						settingsDialog.setHeading(item.getTitle());
						if (keyMappingList == null)
						{
							keyMappingList = new ListView(SettingsActivity.this);
						}
						// A fresh adapter reloads the stored mapping on every open, so edits from
						// a previous open that was cancelled are discarded.
						keyMappingList.setAdapter(new KeyMappingAdapter());
						settingsDialog.setCustomView(keyMappingList);
						settingsDialog.setNeutralButton(R.string.operation_save, new MaterialDialog.OnButtonClickListener()
						{
							@Override
							public boolean onButtonClick(View v)
							{
								KeyMappingAdapter adapter = (KeyMappingAdapter) keyMappingList.getAdapter();
								// Save hands the adapter's edited map to MainApplication and then
								// persists it. Pitches picked in showKeyPitchDialog only reach
								// storage through this path.
								MainApplication.instance.setKeyMapping(adapter.values);
								MainApplication.instance.saveKeyMapping();
								keyMappingChanged = true;
								return true;
							}
						}, true);
						settingsDialog.setPositiveButton(R.string.operation_cancel, null, false);
						settingsDialog.setNegativeButton(R.string.operation_reset, new MaterialDialog.OnButtonClickListener()
						{
							@Override
							public boolean onButtonClick(View v)
							{
								// Reset deletes the stored mapping instead of writing defaults,
								// and it still marks the mapping as changed.
								MainApplication.instance.deleteKeyMapping();
								keyMappingChanged = true;
								return true;
							}
						}, false);
						settingsDialog.show();
					}
				},
				new ListMenu.OnItemClickListener()
				{
					@Override
					public void onItemClick(ListMenu parent, ListItem item, boolean checked)
					{
						MainApplication.instance.setMergeSpace(checked);
						restartNeeded = true;
					}
				},
				new ListMenu.OnItemClickListener()
				{
					@Override
					public void onItemClick(ListMenu parent, ListItem item, boolean checked)
					{
						MainApplication.instance.setMergeLineFeed(checked);
						restartNeeded = true;
					}
				},
				new ListMenu.OnItemClickListener()
				{
					@Override
					public void onItemClick(ListMenu parent, ListItem item, boolean checked)
					{
						MainApplication.instance.setVibrateOnLongClick(checked);
					}
				},
				new ListMenu.OnItemClickListener()
				{
					@Override
					public void onItemClick(ListMenu parent, final ListItem item, boolean checked)
					{
						if (localePopup == null)
						{
							localePopup = new CardMenuPopup(SettingsActivity.this);
							// Unlike the other popups, the items are set before the listener.
							localePopup.setItems(new CardMenuPopup.ArrayItemSource(SettingsActivity.this, localePopup, getResources().getStringArray(R.array.locales))
							{
								@Override
								public int getItemId(int position)
								{
									return position;
								}
							});
							localePopup.setOnItemClickListener(new CardMenuPopup.OnItemClickListener()
							{
								@Override
								public void onItemClick(int position, CardMenuPopup popup, CardMenuItem menuItem)
								{
									// The locale is applied to the application's resources right
									// away. restartNeeded requests a restart so that open
									// screens pick it up.
									MainApplication.instance.setLocaleIndex(position);
									MainApplication.instance.applyLocale(MainApplication.instance.getResources(), MainApplication.instance.getResources().getConfiguration());
									restartNeeded = true;
								}
							});
						}
						localePopup.show(item);
					}
				},
				null,
				new ListMenu.OnItemClickListener()
				{
					@Override
					public void onItemClick(ListMenu parent, ListItem item, boolean checked)
					{
						MainApplication.instance.setAllowGlissando(checked);
					}
				},
				new ListMenu.OnItemClickListener()
				{
					@Override
					public void onItemClick(ListMenu parent, final ListItem item, boolean checked)
					{
						// Third user of the shared seek layout. Progress 0..20 maps to 0.0..2.0
						// seconds, stored as progress * 100 ms.
						settingsDialog.setHeading(R.string.settings_drawer_lock_duration);
						if (seekLayout == null)
						{
							createSeekLayout();
						} else settingsDialog.setCustomView(seekLayout);
						// The max is set before setProgress so that a smaller max left by another
						// dialog cannot clamp the stored value.
						seekBar.setMax(20);
						seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
						{
							@Override
							public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
							{
								speedText.setText(String.format(Locale.getDefault(), "%.1fs", progress/10f));
							}

							@Override
							public void onStartTrackingTouch(SeekBar seekBar)
							{
							}

							@Override
							public void onStopTrackingTouch(SeekBar seekBar)
							{
							}
						});
						// For example, a stored 1500 ms gives progress 15 and the label "1.5s".
						// The label is also set explicitly, because setProgress does not call the
						// listener when the value is unchanged.
						seekBar.setProgress(MainApplication.instance.getDrawerLockTime()/100);
						speedText.setText(String.format(Locale.getDefault(), "%.1fs", seekBar.getProgress()/10f));
						settingsDialog.setNeutralButton(R.string.operation_finish, new MaterialDialog.OnButtonClickListener()
						{
							@Override
							public boolean onButtonClick(View v)
							{
								int progress = seekBar.getProgress();
								MainApplication.instance.setDrawerLockTime(progress*100);
								// progress / 10f gives the same seconds value as the
								// getDrawerLockTime() / 1000f used for the initial subtitle.
								item.setSubTitle(getString(R.string.settings_drawer_lock_duration_desc, progress/10f));
								return true;
							}
						}, true);
						settingsDialog.setPositiveButton(R.string.operation_cancel, null, false);
						settingsDialog.show();
					}
				},
				new ListMenu.OnItemClickListener()
				{
					@Override
					public void onItemClick(ListMenu parent, ListItem item, boolean checked)
					{
						MainApplication.instance.setCalculatorByDefault(checked);
					}
				},
				new ListMenu.OnItemClickListener()
				{
					@Override
					public void onItemClick(ListMenu parent, ListItem item, boolean checked)
					{
						MainApplication.instance.setCalculatorSilent(checked);
					}
				}
		};

		listMenu.setOnItemClickListener(new ListMenu.OnItemClickListener()
		{
			@Override
			public void onItemClick(ListMenu parent, ListItem item, boolean checked)
			{
				// reset() runs before every handler, and a null slot skips the handler entirely.
				settingsDialog.reset();
				if (listeners[item.getItemId()] != null)
					listeners[item.getItemId()].onItemClick(parent, item, checked);
			}
		});
		// display section
		listMenu.addHeaderRes(R.string.display);
		// The last argument of each add call is the id that selects a slot in listeners.
		listMenu.addTextItem(getString(R.string.settings_display_scale), String.format(getString(R.string.settings_display_scale_detail), MainApplication.instance.displayScale, MainApplication.instance.keyScale), 0);
		// If getThemeBase returns a value other than 1, -1 or 2, no theme row is added at all.
		switch (MainApplication.instance.getThemeBase())
		{
			case 1:
				listMenu.addTextItem(getString(R.string.settings_dark_theme), getString(R.string.settings_dark_theme_detail, getString(R.string.settings_night_mode_off)), 1);
				break;
			case -1:
				listMenu.addTextItem(getString(R.string.settings_dark_theme), getString(R.string.settings_dark_theme_detail, getString(R.string.settings_night_mode_on)), 1);
				break;
			case 2:
				listMenu.addTextItem(getString(R.string.settings_dark_theme), getString(R.string.settings_dark_theme_detail, getString(R.string.settings_night_mode_auto)), 1);
				break;
		}
		// The keep-color row appears only when "color_group" has been stored as zero or more. A
		// missing key reads as -1 and hides the row.
		if (MainApplication.instance.getPrefs().getInt("color_group", -1) >= 0)
			listMenu.addSwitchItem(R.string.settings_keep_color_primary, R.string.settings_keep_color_primary_desc, MainApplication.instance.isKeepColor(), 2);
		// Music book and editor section
		listMenu.addHeaderRes(R.string.music_book_and_editor);
		listMenu.addItem(R.string.settings_auto_replace, R.string.settings_auto_replace_detail, 3);
		listMenu.addSwitchItem(R.string.settings_merge_space, R.string.settings_merge_space_desc, MainApplication.instance.isMergeSpace(), 15);
		listMenu.addSwitchItem(R.string.settings_merge_line_feed, R.string.settings_merge_line_feed_desc, MainApplication.instance.isMergeLineFeed(), 16);
		listMenu.addSwitchItem(R.string.settings_vibrate_on_long_click, R.string.settings_vibrate_on_long_click_desc, MainApplication.instance.isVibrateOnLongClick(), 17);
		// play and auto play section
		listMenu.addHeaderRes(R.string.play_and_auto_play);
		// The stored time is in milliseconds and is shown in seconds.
		listMenu.addTextItem(getString(R.string.settings_drawer_lock_duration), getString(R.string.settings_drawer_lock_duration_desc, MainApplication.instance.getDrawerLockTime()/1000f), 21);
		listMenu.addSwitchItem(R.string.settings_allow_multi_sounds, R.string.settings_allow_multi_sounds_desc, MainApplication.instance.isAllowMultiSounds(), 4);
		listMenu.addSwitchItem(R.string.settings_glissando, R.string.settings_glissando_desc, MainApplication.instance.isAllowGlissando(), 20);
		listMenu.addTextItem(getString(R.string.settings_play_speed), String.format(getString(R.string.settings_play_speed_detail), MainApplication.instance.playSpeed), 5);
		listMenu.addSwitchItem(R.string.settings_auto_fill_speed, R.string.settings_auto_fill_speed_on, MainApplication.instance.isAutoFillSpeed(), 6);
		listMenu.addTextItem(getString(R.string.settings_sound_length), String.format(getString(R.string.settings_sound_length_detail), MainApplication.instance.soundRate), 7);
		listMenu.addSwitchItem(R.string.settings_play_at_point, R.string.settings_play_at_point_on, MainApplication.instance.isPlayAtPoint(), 8);
		listMenu.addSwitchItem(R.string.settings_remember_start_point, R.string.settings_remember_start_point_detail, MainApplication.instance.isRememberStartPoint(), 10);
		// This has to run after the id-10 switch is added, so the row starts disabled whenever
		// play-at-point is off.
		listMenu.getItem(10).setEnabled(MainApplication.instance.isPlayAtPoint());
		listMenu.addSwitchItem(R.string.settings_play_control, R.string.settings_play_control_detail, MainApplication.instance.isPlayControllable(), 9);
		listMenu.addSwitchItem(R.string.settings_keep_screen_on, R.string.settings_keep_screen_on_detail, MainApplication.instance.isKeepScreenOn(), 11);
		// wave generator section
		listMenu.addHeaderRes(R.string.settings_wave_generator);
		// The stored wave-form and fading-speed values are used directly as array indices into the
		// resource arrays.
		listMenu.addTextItem(getString(R.string.settings_wave_shape), getString(R.string.settings_wave_shape_details, waveForms[MainApplication.instance.getWaveForm()]), 12);
		listMenu.addTextItem(getString(R.string.settings_waves_fading_time), fadingSpeedDescs[MainApplication.instance.getWaveFadingSpeed()], 13);
		listMenu.addItem(R.string.settings_waves_key_mapping, R.string.settings_waves_key_mapping_details, 14);
		// calculator section
		listMenu.addHeaderRes(R.string.calculator);
		listMenu.addSwitchItem(R.string.settings_calculator_by_default, R.string.settings_calculator_by_default_desc, MainApplication.instance.isCalculatorByDefault(), 22);
		listMenu.addSwitchItem(R.string.settings_silent_calculator, R.string.settings_silent_calculator_desc, MainApplication.instance.isCalculatorSilent(), 23);

		setContentView(listMenu);

		// The panel layout supplies the MaterialMenu that acts as section navigation.
		SlidePanel panel = SlidePanel.create(this, 1, R.layout.dl_settings);
		navigationMenu = (MaterialMenu) panel.getLayout().findViewById(R.id.navigation_menu);
		// Theme type 1 uses a white panel; any other type uses dark grey.
		panel.setBackgroundColor(getThemeType() == 1 ? Color.WHITE : 0xFF333333);
		// The navigation texts come from the same string resources as the section headers. The
		// filtering below relies on that, because it matches header titles against item text.
		ActionBarMenuItem2 settingsItem = new ActionBarMenuItem2(this, R.mipmap.ic_settings_grey600, R.string.settings_home, 0);
		ActionBarMenuItem2 displayItem = new ActionBarMenuItem2(this, R.mipmap.ic_phone_android_grey600, R.string.display, 1);
		ActionBarMenuItem2 musicEditorItem = new ActionBarMenuItem2(this, R.mipmap.ic_queue_music_grey600, R.string.music_book_and_editor, 2);
		ActionBarMenuItem2 playItem = new ActionBarMenuItem2(this, R.mipmap.ic_play_arrow_grey600, R.string.play_and_auto_play, 3);
		ActionBarMenuItem2 waveItem = new ActionBarMenuItem2(this, R.mipmap.ic_calculator_grey600, R.string.settings_wave_generator, 4);
		// calculatorItem and the experimental item both use id 5. Filtering matches by text, and
		// only id 0 is treated specially, as "show all".
		ActionBarMenuItem2 calculatorItem = new ActionBarMenuItem2(this, R.mipmap.ic_calculator_grey600, R.string.calculator, 5);
		// Navigation icons are tinted only in theme type -1.
		if (getThemeType() == -1) navigationMenu.setIconTint(true, getPrimaryTextColor());
		navigationMenu.addItem(settingsItem);
		navigationMenu.addItem(displayItem);
		navigationMenu.addItem(musicEditorItem);
		navigationMenu.addItem(playItem);
		navigationMenu.addItem(waveItem);
		navigationMenu.addItem(calculatorItem);
		// The experimental section is appended after the calculator section, so it is the last
		// section of the list.
		if (MainApplication.instance.isExperimentalEnabled())
		{
			listMenu.addHeaderRes(R.string.experimental_settings);
			listMenu.addItem(R.string.settings_locale, R.string.settings_locale_desc, 18);
			// The UUID row has id 19, which maps to a null listener, so it is display-only.
			listMenu.addTextItem("UUID", MainApplication.instance.loadUuid().toString(), 19);
			ActionBarMenuItem2 experimentalItem = new ActionBarMenuItem2(this, R.mipmap.ic_error_grey600, R.string.experimental_settings, 5);
			navigationMenu.addItem(experimentalItem);
		}
		// Starts on the unfiltered page, which matches menuPage = 0.
		navigationMenu.setItemSelected(0);
		navigationMenu.setDrawerController(panel);
		menuPage = 0;
		navigationMenu.setOnMenuItemSelectedListener(new MaterialMenu.OnMenuItemSelectedListener()
		{
			@Override
			public boolean onItemSelected(MaterialMenu parent, ActionBarMenuItem2 item)
			{
				// Selecting id 0 makes every row visible again. Any other item shows one section
				// only.
				int count = listMenu.getItemCount();
				if (item.getItemId() == 0)
				{
					for (int i = 0; i < count; i++)
					{
						listMenu.getItemView(i).setVisibility(View.VISIBLE);
					}
					menuPage = 0;
				} else
				{
					// show only the section whose header title matches the selected item
					boolean inGroup = false;
					// inGroup carries the last header's match forward, so each row follows the
					// visibility of the header above it. For example, choosing Display shows the
					// display header and its rows and hides everything else.
					for (int i = 0; i < count; i++)
					{
						if (listMenu.getItemView(i) instanceof SectionHeader)
						{
							if (((SectionHeader) listMenu.getItemView(i)).getTitle().equals(item.getText()))
							{
								listMenu.getItemView(i).setVisibility(View.VISIBLE);
								inGroup = true;
							} else
							{
								listMenu.getItemView(i).setVisibility(View.GONE);
								inGroup = false;
							}
						} else listMenu.getItemView(i).setVisibility(inGroup ? View.VISIBLE : View.GONE);
					}
					menuPage = 1;
				}
				return true;
			}
		});
		getMaterialActionBar().setNavigation(panel);
	}

	/**
	 * Inflates the shared seek layout into settingsDialog and caches its views, so this runs only
	 * on the first of the three seek dialogs. The callers pass seekLayout to setCustomView after
	 * that.
	 */
	private void createSeekLayout()
	{
		settingsDialog.setCustomLayout(R.layout.dialog_play_speed_seek_bar);
		seekLayout = settingsDialog.findViewById(R.id.seek_layout);
		speedText = (TextView) seekLayout.findViewById(R.id.speed_text);
		seekBar = (SeekBar) seekLayout.findViewById(R.id.speed_seek_bar);
		minusOneButton = (MaterialButton) seekLayout.findViewById(R.id.btn_minus_one);
		addOneButton = (MaterialButton) seekLayout.findViewById(R.id.btn_add_one);
		minusOneButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Steps one unit down or up. SeekBar clamps progress to 0..max, and the change
				// goes through whichever listener the current dialog installed.
				seekBar.setProgress(seekBar.getProgress() - 1);
			}
		});
		addOneButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				seekBar.setProgress(seekBar.getProgress()+1);
			}
		});
	}

	@Override
	public void onBackPressed()
	{
		if (menuPage == 0)
		{
			getIntent().putExtra("needRestart", restartNeeded);
			// An odd number of multi-sound toggles means the setting differs from its value on
			// entry.
			getIntent().putExtra("needReload", reloadCount % 2 != 0);
			getIntent().putExtra("keyMappingChanged", keyMappingChanged);
			setResult(RESULT_CANCELED, getIntent());
			// The replacements are persisted only when an add or delete happened in this session.
			if (replacesChanged) MainApplication.instance.saveReplacements();
			super.onBackPressed();
		} else
		{
			navigationMenu.selectItem(0);
			menuPage = 0;
		}
	}

	/**
	 * Opens a pitch picker for one key. The dialog and list are built once. The click listener is
	 * replaced on each call so that it captures the current key and values map.
	 */
	private void showKeyPitchDialog(final String key, final HashMap<String, String> values) {
		if (keyPitchDialog == null) {
			keyPitchDialog = new MaterialDialog(this);
		}
		keyPitchDialog.setHeading(getString(R.string.settings_set_key_pitch_for, key));
		if (keyPitchList == null) {
			keyPitchList = new SingleFocusRecyclerView(this);
			keyPitchList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
			keyPitchList.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
			ArrayList<String> pitchList = new ArrayList<>(WaveGenerator.PITCHES.length);
			Collections.addAll(pitchList, WaveGenerator.PITCHES);
			// The list is filled from WaveGenerator.PITCHES. The adapter also gets 28 scaled by
			// the screen density.
			keyAdapter = new StringAdapter(pitchList, 28 * DensityUtils.getDensity(this));
			keyPitchList.setAdapter(keyAdapter);
			keyPitchDialog.setCustomView(keyPitchList);
		}

		keyAdapter.setListener(new StringAdapter.OnItemClickListener()
		{
			@Override
			public void onItemClick(int position, LabelButton view)
			{
				// Writes only to the adapter's in-memory map and redraws the key list. Nothing is
				// stored until Save in the key-mapping dialog.
				values.put(key, view.getText());
				((KeyMappingAdapter) keyMappingList.getAdapter()).notifyDataSetChanged();
				keyPitchDialog.dismiss();
			}
		});
		keyPitchDialog.show();
	}

	/**
	 * Lists the auto-replace pairs as a snapshot of the keys taken at construction. Clicking a row
	 * asks whether to delete that pair.
	 */
	private class ReplaceAdapter extends BaseAdapter
	{
		private final String[] keys;

		private View.OnClickListener clickListener;

		private ReplaceAdapter()
		{
			if (clickListener == null) clickListener = new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					final LabelButton button = (LabelButton) v;
					final MaterialDialog confirmDialog = new MaterialDialog(SettingsActivity.this);
					confirmDialog.setHeading(R.string.operation_delete);
					// The confirmation quotes the whole row text, which includes both sides of the
					// pair.
					confirmDialog.setMessage(String.format(getString(R.string.confirm_delete), button.getText()));
					confirmDialog.setNeutralButton(R.string.operation_delete, new MaterialDialog.OnButtonClickListener()
					{
						@Override
						public boolean onButtonClick(View v)
						{
							// Removes the entry by the raw key in the tag, not by the displayed
							// text. settingsDialog is then dismissed, so the list is rebuilt on
							// the next open.
							MainApplication.instance.loadReplacements().remove(button.getTag().toString());
							replacesChanged = true;
							settingsDialog.dismiss();
							return true;
						}
					}, true);
					confirmDialog.setPositiveButton(R.string.operation_cancel, null, true);
					confirmDialog.show();
				}
			};
			// The array is sized from the map and then filled from its key set, so the row order
			// is the map's iteration order.
			keys = new String[MainApplication.instance.loadReplacements().size()];
			MainApplication.instance.loadReplacements().keySet().toArray(keys);
		}

		@Override
		public int getCount()
		{
			return keys.length;
		}

		@Override
		public Object getItem(int position)
		{
			return keys[position];
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			LabelButton button;
			if (convertView == null)
			{
				button = new LabelButton(SettingsActivity.this);
				button.setOnClickListener(clickListener);
				button.setTextPadding(28 * button.density);
			} else
			{
				button = (LabelButton) convertView;
			}
			button.setTag(keys[position]);
			// The replacement is read from the live map, so a deleted key shows null until the
			// list is rebuilt.
			button.setText("\"" + keys[position] + "\" -> \"" + MainApplication.instance.loadReplacements().get(keys[position]) + "\"");
			return button;
		}
	}

	/**
	 * Holds an editable copy of the key mapping for every key in MainApplication.keys. Clicking a
	 * row opens the pitch picker for that key.
	 */
	private class KeyMappingAdapter extends BaseAdapter
	{
		private final View.OnClickListener clickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// values is read when the click happens, so the field declared below is already
				// set by then.
				showKeyPitchDialog((String) v.getTag(), values);
			}
		};

		private final HashMap<String, String> values = new HashMap<>();

		private KeyMappingAdapter()
		{
			// Every key gets an entry, and keys without a stored mapping get null.
			for (String key : MainApplication.keys)
			{
				values.put(key, MainApplication.instance.loadKeyMapping().get(key));
			}
		}

		@Override
		public int getCount()
		{
			return MainApplication.keys.length;
		}

		@Override
		public Object getItem(int position)
		{
			return MainApplication.keys[position];
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			LabelButton button;
			if (convertView == null)
			{
				button = new LabelButton(SettingsActivity.this);
				button.setOnClickListener(clickListener);
				button.setTextPadding(28 * button.density);
			} else
			{
				button = (LabelButton) convertView;
			}
			button.setTag(MainApplication.keys[position]);
			String value = values.get(MainApplication.keys[position]);
			// Rows read "key = pitch", and a null pitch is shown as an empty string.
			button.setText(String.format(Locale.getDefault(), "%s = %s", MainApplication.keys[position], value == null ? "" : value));
			return button;
		}
	}
}
