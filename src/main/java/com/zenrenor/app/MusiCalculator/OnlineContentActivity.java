/*
 * Offers a fixed list of online options and handles a tap by its index: open a web page, fetch and
 * install sound packs, check for an app update, or open MessageActivity. For sound packs, a
 * background thread fetches a name-to-URL map, drops names already installed or unsafe as file
 * names, and then builds a checkbox dialog on the UI thread. Ticking a box marks a pack by
 * prefixing its URL with '$' in that same map, and installSoundPacks downloads and unzips the
 * marked packs one at a time. Any successful install sets restartNeeded, which onBackPressed
 * returns to the caller as the "needRestart" extra.
 */
package com.zenrenor.app.MusiCalculator;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrenor.app.MusiCalculator.OnlineApi.WebService;
import com.zenrenor.app.MusiCalculator.widget.DownloadDialog;
import com.zenrenor.app.MusiCalculator.widget.SingleFocusRecyclerView;
import com.zenrenor.support.adapter.StringAdapter;
import com.zenrenor.support.app.MaterialDialog;
import com.zenrenor.support.io.ZipUtils;
import com.zenrenor.support.util.DensityUtils;
import com.zenrenor.support.view.LabelButton;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class OnlineContentActivity extends LaunchActivity {
	/**
	 * Display density read in onAppReady; it converts the 24dp padding of the pack dialog to
	 * pixels.
	 */
	float density;
	/**
	 * Set once any pack unzips successfully and never cleared, so one install is enough for a
	 * restart to be requested on back.
	 */
	boolean restartNeeded;
	/**
	 * Used as a set of installed pack names (values are always null); it stays null until the
	 * sound-pack option is first chosen.
	 */
	HashMap<String, Object> installedPacks;
	/**
	 * Shared by options 1 and 2; each tap replaces it, and the worker threads' UI runnables update
	 * whatever dialog the field holds when they run.
	 */
	MaterialDialog dialog;

	@Override
	public boolean hasActionBar() {
		return false;
	}

	/**
	 * Resolves both paths canonically, so a name containing separators or ".." that would leave
	 * the folder gives false: "piano.zip" passes, "x/piano.zip" and "../piano.zip" do not; an
	 * IOException also gives false.
	 */
	private static boolean isDirectChild(File folder, String fileName) {
		try {
			File base = folder.getCanonicalFile();
			File target = new File(base, fileName).getCanonicalFile();
			return base.equals(target.getParentFile());
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Downloads and installs, one after another, every pack whose URL starts with '$'.
	 *
	 * @param map String name => String 内容
	 */
	private void installSoundPacks(HashMap<String, String> map) {
		// The iterator is final and shared with the listener below, so each finished download
		// resumes the scan from the entry after it.
		final Iterator<Map.Entry<String, String>> iterator = map.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, String> entry = iterator.next();
			final String assetName = entry.getKey();
			final String url = entry.getValue();
			// Only the first '$' entry is started here; the break stops the loop, and the listener
			// chains the rest.
			if (url.charAt(0) == '$') {
				new DownloadDialog(OnlineContentActivity.this, new DownloadDialog.DownloadListener() {
					@Override
					public void onComplete(DownloadDialog dialog, String savedFile) {
						// The download is saved as the pack name plus ".zip", so cutting at the
						// last dot turns "piano.zip" back into "piano".
						int dotIndex = savedFile.lastIndexOf('.');
						final String name = savedFile.substring(0, dotIndex);
						MainApplication.instance.showToastText(getString(R.string.installing_sound_pack, name), Toast.LENGTH_SHORT);
						File file = new File(Environment.getExternalStorageDirectory() + "/" + savedFile);
						// Unzips into the "default" sound-pack folder; on success the name is
						// recorded so it is not offered again and the temporary zip is deleted,
						// while on failure the zip is left in place.
						if (ZipUtils.unzip(file, MainApplication.instance.getStorage().getSoundPack("default").getAbsolutePath())) {
							installedPacks.put(name, null);
							restartNeeded = true;
							if (!file.delete()) System.err.println("Failed to delete temp file");
							MainApplication.instance.showToast(R.string.install_finish, Toast.LENGTH_SHORT);
						} else MainApplication.instance.showToast(R.string.install_fail, Toast.LENGTH_SHORT);
						// Finds the next '$' entry and starts a new DownloadDialog that reuses
						// this same listener, so downloads run strictly one after another and the
						// chain ends when none remain.
						while (iterator.hasNext()) {
							Map.Entry<String, String> nextEntry = iterator.next();
							String nextName = nextEntry.getKey();
							String nextUrl = nextEntry.getValue();
							if (nextUrl.charAt(0) == '$') {
								(new DownloadDialog(OnlineContentActivity.this, this)).download(nextUrl.substring(1), Environment.getExternalStorageDirectory().getAbsolutePath(), nextName + ".zip");
								break;
							}
						}
					}
				}).download(map.get(assetName).substring(1), Environment.getExternalStorageDirectory().getAbsolutePath(), assetName + ".zip");
				break;
			}
		}
	}

	/**
	 * Rebuilds the set from the subfolders of the "default" sound-pack folder; plain files are
	 * ignored.
	 */
	final void loadInstalledPacks() {
		installedPacks = new HashMap<String, Object>();
		try {
			for (File f : MainApplication.instance.getStorage().listSoundPacks("default"))
				if (f.isDirectory()) installedPacks.put(f.getName(), null);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onAppReady(Bundle savedInstanceState) {
		super.onAppReady(savedInstanceState);
		setContentView(R.layout.messages_layout);
		density = DensityUtils.getDensity(OnlineContentActivity.this);
		getMaterialActionBar().showBackButton();
		SingleFocusRecyclerView recyclerView = (SingleFocusRecyclerView) findViewById(R.id.second_recycler_view);
		recyclerView.setLayoutManager(new LinearLayoutManager(OnlineContentActivity.this, LinearLayoutManager.VERTICAL, false));
		recyclerView.addItemDecoration(new DividerItemDecoration(OnlineContentActivity.this, DividerItemDecoration.VERTICAL));
		// The order of this string array must match the switch cases 0 to 3 below.
		String[] optionArray = getResources().getStringArray(R.array.online_contents);
		ArrayList<String> options = new ArrayList<String>(optionArray.length);
		Collections.addAll(options, optionArray);
		StringAdapter adapter = new StringAdapter(options);
		recyclerView.setAdapter(adapter);
		adapter.setListener(new StringAdapter.OnItemClickListener() {
			Intent intent;

			@Override
			public void onItemClick(int index, LabelButton labelButton) {
				switch (index) {
					case 0:
						intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("https://tieba.baidu.com/mo/q/?kw=计算器音乐"));
						try {
							startActivity(intent);
						} catch (Exception e) {
							e.printStackTrace();
							MainApplication.instance.showToast(R.string.err_unable_to_open_browser, Toast.LENGTH_LONG);
						}
						break;
					case 1:
						// Loaded lazily and only once, then kept up to date by installSoundPacks.
						if (installedPacks == null) loadInstalledPacks();
						dialog = new MaterialDialog(OnlineContentActivity.this);
						dialog.setHeading(R.string.available_sound_packs);
						dialog.setMessage(R.string.loading);
						// Not cancelable until the worker posts an outcome that gives the dialog a
						// button.
						dialog.setCancelable(false);
						dialog.show();
						(new Thread(new Runnable() {
							public void run() {
								try {
									// Runs on the worker thread; every dialog change is posted
									// through runOnUiThread.
									final HashMap<String, String> map = WebService.getSoundPacks();
									if (map == null) {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												dialog.setMessage(R.string.load_fail);
												dialog.setNeutralButton(R.string.operation_cancel, null, false);
											}
										});
									} else if (map.size() == 0) {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												dialog.setMessage(R.string.no_available_sound_pack);
												dialog.setNeutralButton(R.string.operation_ok, null, true);
											}
										});
									} else {
										// A pack is listed only if it is not installed and
										// "<name>.zip" would sit directly in external storage,
										// where it is downloaded; "drums" passes, "../drums" is
										// dropped.
										final ArrayList<String> list = new ArrayList<String>(map.size());
										for (final String name : map.keySet())
											if (!installedPacks.containsKey(name) && isDirectChild(Environment.getExternalStorageDirectory(), name + ".zip"))
												list.add(name);
										// When every pack was filtered out, the dialog shows the
										// same message as an empty server list.
										if (list.isEmpty()) {
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													dialog.setMessage(R.string.no_available_sound_pack);
													dialog.setNeutralButton(R.string.operation_ok, null, true);
												}
											});
										} else {
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													// With density 2.0, this gives 48 pixels of side
													// padding.
													int pd = (int) (24 * density);
													ScrollView scrollView = new ScrollView(OnlineContentActivity.this);
													LinearLayout linearLayout = new LinearLayout(OnlineContentActivity.this);
													linearLayout.setOrientation(LinearLayout.VERTICAL);
													linearLayout.setPadding(pd, 0, pd, 0);
													TextView tv = new TextView(OnlineContentActivity.this);
													tv.setText(R.string.select_a_new_sound_pack);
													tv.setTextSize(18);
													tv.setTextColor(getPrimaryTextColor());
													linearLayout.addView(tv, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
													// A leading '$' on a pack's URL marks it as selected for download
													CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
														@Override
														public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
															// The check on the first character keeps ticking
															// idempotent, so a URL never gets a second "$" and
															// unticking removes exactly one.
															String name = compoundButton.getText().toString();
															String url = map.get(name);
															if (isChecked && url.charAt(0) != '$')
																map.put(name, "$" + url);
															else if (!isChecked && url.charAt(0) == '$')
																map.put(name, url.substring(1));
														}
													};
													for (String s : list) {
														CheckBox checkBox = new CheckBox(OnlineContentActivity.this);
														checkBox.setText(s);
														// Boxes start unticked, so only packs the user ticks
														// are marked before Download.
														checkBox.setChecked(false);
														checkBox.setOnCheckedChangeListener(listener);
														linearLayout.addView(checkBox, new ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
													}
													scrollView.addView(linearLayout);
													dialog.setCustomView(scrollView);
													// The LinearLayout has layout params only after
													// being added to the ScrollView, so this must follow
													// addView.
													linearLayout.getLayoutParams().height = WRAP_CONTENT;
													dialog.setPositiveButton(R.string.operation_cancel, null, false);
													dialog.setNegativeButton(R.string.operation_download_all, new MaterialDialog.OnButtonClickListener() {
														@Override
														public boolean onButtonClick(View view) {
															// Marks every listed pack before starting the chain;
															// installed packs are not in the list, so they are
															// never downloaded.
															for (String s : list) {
																String url = map.get(s);
																if (url.charAt(0) != '$') map.put(s, "$" + map.get(s));
															}
															installSoundPacks(map);
															return true;
														}
													}, true);
													dialog.setNeutralButton(R.string.operation_download, new MaterialDialog.OnButtonClickListener() {
														@Override
														public boolean onButtonClick(View view) {
															// Downloads only the ticked packs; with nothing
															// ticked, installSoundPacks finds no '$' entry and
															// starts nothing.
															installSoundPacks(map);
															return true;
														}
													}, true);
												}
											});
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											// Any exception, including a network failure, makes
											// the dialog cancelable again and shows the load
											// failure.
											dialog.setCancelable(true);
											dialog.setPositiveButton(R.string.operation_cancel, null, false);
											dialog.setMessage(R.string.load_fail);
										}
									});
								}
							}
						})).start();
						break;
					case 2:
						dialog = new MaterialDialog(OnlineContentActivity.this);
						dialog.setHeading(R.string.check_update);
						dialog.setMessage(R.string.loading);
						dialog.setCancelable(false);
						dialog.show();
						(new Thread(new Runnable() {
							// These fields carry the worker's result to the UI runnables posted
							// below.
							boolean failed;
							String message;
							int versionCode;
							String downloadUrl;

							@Override
							public void run() {
								try {
									WebService.UpdateInfo updateInfo = WebService.getUpdateInfo();
									if (updateInfo == null) failed = true;
									else {
										message = getString(R.string.new_version_found, updateInfo.notes);
										// The version string must parse as an integer; a parse
										// failure lands in the catch and counts as failed. An
										// update is offered only when it is strictly greater, e.g.
										// 12 against a resource of 11, not 11 against 11.
										versionCode = Integer.parseInt(updateInfo.version);
										if (versionCode > getResources().getInteger(R.integer.release_date))
											downloadUrl = updateInfo.url;
									}
								} catch (Exception e) {
									e.printStackTrace();
									failed = true;
								}
								// Three outcomes: failure, a newer version (downloadUrl set), or
								// up to date (downloadUrl left null).
								if (failed) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											dialog.setMessage(R.string.load_fail);
											dialog.setPositiveButton(R.string.operation_cancel, null, false);
										}
									});
								} else if (downloadUrl != null) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											dialog.setMessage(message);
											dialog.setPositiveButton(R.string.operation_cancel, null, false);
											// The saved file name is the version code prepended to
											// the URL's last path segment, e.g. 12 and
											// ".../app.apk" give "12app.apk".
											dialog.setNeutralButton(R.string.operation_update, new MaterialDialog.OnButtonClickListener() {
												@Override
												public boolean onButtonClick(View view) {
													(new DownloadDialog(OnlineContentActivity.this, new DownloadDialog.DownloadListener() {
														@Override
														public void onComplete(DownloadDialog downloadDialog, String savedFile) {
															// Rebuilt from external storage plus the saved name,
															// matching the folder passed to download.
															File file = new File(Environment.getExternalStorageDirectory() + "/" + savedFile);
															intent = new Intent(Intent.ACTION_VIEW);
															intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
															// From Android N on, file URIs cannot be exposed to
															// other apps, so the installer gets a FileProvider
															// content URI with a read grant; older versions use
															// the plain file URI.
															if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
																Uri apkUri = FileProvider.getUriForFile(OnlineContentActivity.this, "com.example.app.MusiCalculator.fileProvider", file);
																intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
																intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
																intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
															} else
																intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
															startActivity(intent);
															MainApplication.instance.setDeleteFile(file.getAbsolutePath());
														}
													})).download(downloadUrl, Environment.getExternalStorageDirectory().getAbsolutePath(), versionCode + downloadUrl.substring(downloadUrl.lastIndexOf('/') + 1));
													return true;
												}
											}, true);
										}
									});
								} else {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											dialog.setMessage(R.string.your_app_is_up_to_date);
											dialog.setNeutralButton(R.string.operation_ok, null, true);
										}
									});
								}
							}
						})).start();
						break;
					case 3:
						// Option 3 opens MessageActivity with no extras.
						intent = new Intent(OnlineContentActivity.this, MessageActivity.class);
						startActivity(intent);
						break;
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		// The launching intent is returned as the result with RESULT_CANCELED. The extra is set
		// before super, which finishes the activity, so the caller learns whether packs were
		// installed.
		getIntent().putExtra("needRestart", restartNeeded);
		setResult(RESULT_CANCELED, getIntent());
		super.onBackPressed();
	}
}
