/*
 * Shows a list of message titles and opens a message in a dialog when its row is tapped. The list
 * starts empty. A background thread merges the messages the application has stored with the unread
 * ones it fetches, saves the result and hands it to the UI thread. The UI thread then fills two
 * parallel lists and refreshes the adapter. Opening a message records its id as read before the
 * dialog appears.
 */
package com.zenrenor.app.MusiCalculator;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.Toast;

import com.zenrenor.app.MusiCalculator.OnlineApi.WebService;
import com.zenrenor.app.MusiCalculator.widget.SingleFocusRecyclerView;
import com.zenrenor.support.adapter.StringAdapter;
import com.zenrenor.support.app.MaterialDialog;
import com.zenrenor.support.view.LabelButton;

import java.util.ArrayList;
import java.util.HashMap;

public class MessageActivity extends LaunchActivity {
	/**
	 * Parallel to titles: entry i here is the message whose title is entry i there, so a row
	 * position indexes both. Both lists are only changed on the UI thread.
	 */
	private final ArrayList<WebService.Message2> messages = new ArrayList<>();
	private final ArrayList<String> titles = new ArrayList<>();

	@Override
	protected void onAppReady(Bundle savedInstanceState) {
		super.onAppReady(savedInstanceState);
		setContentView(R.layout.messages_layout);
		getMaterialActionBar().showBackButton();
		MainApplication.instance.cancelNotifications();
		SingleFocusRecyclerView recyclerView = (SingleFocusRecyclerView) findViewById(R.id.second_recycler_view);
		recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
		recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
		final StringAdapter adapter = new StringAdapter(titles);
		recyclerView.setAdapter(adapter);
		adapter.setListener(new StringAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(int position, LabelButton view) {
				showMessage(messages.get(position));
			}
		});
		// Loading and saving run off the UI thread. Until the load is done the lists are empty, so
		// there are no rows to tap.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Saved messages first, then the unread ones from the server that are not saved yet.
				ArrayList<WebService.Message2> all = MainApplication.instance.loadMessages();
				if (all == null) all = new ArrayList<>();
				HashMap<String, String> ids = new HashMap<>();
				// The map is used as a set of saved ids, and only its keys matter. An unread
				// message whose id is already saved is dropped, and the saved copy is kept.
				for (WebService.Message2 m : all) ids.put(m.getMessageId(), null);
				for (WebService.Message2 m : MainApplication.instance.getUnreadMessages())
					if (!ids.containsKey(m.getMessageId())) all.add(m);
				// The merged list is written back even when nothing new arrived, so the next open
				// finds every fetched message among the saved ones.
				MainApplication.instance.saveMessages(all);
				final ArrayList<WebService.Message2> loaded = all;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Rows are appended in saved-then-new order, which is the order the two
						// lists must share.
						for (WebService.Message2 m : loaded) {
							messages.add(m);
							titles.add(m.getTitle());
						}
						adapter.notifyDataSetChanged();
					}
				});
			}
		}).start();
	}

	private void showMessage(final WebService.Message2 message) {
		HashMap<String, String> readIds = MainApplication.instance.getReadIds();
		// The id is stored as read before the dialog is built, so the message counts as read even
		// if the dialog is closed at once.
		readIds.put(message.getMessageId(), null);
		MainApplication.instance.saveReadIds(readIds);
		MaterialDialog dialog = new MaterialDialog(this);
		dialog.setHeading(message.getTitle());
		// With publisher P, no time and body B, the text is P, a blank line, then B. With time T
		// it is P, T, a blank line, then B. A missing body leaves the tail empty.
		dialog.setMessage(message.getPublisher() + "\n" + (message.getTime() == null ? "" : message.getTime() + "\n") + "\n" + (message.getBody() == null ? "" : message.getBody()));
		if (message.getLink() != null)
			dialog.setPositiveButton(getString(R.string.open_link), new MaterialDialog.OnButtonClickListener() {
				@Override
				public boolean onButtonClick(View v) {
					// If no activity can be started for the link, the user gets a toast instead of
					// a crash.
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(message.getLink())));
					} catch (Exception e) {
						e.printStackTrace();
						MainApplication.instance.showToast(R.string.err_unable_to_open_browser, Toast.LENGTH_LONG);
					}
					return true;
				}
			}, true);
		dialog.show();
	}
}
