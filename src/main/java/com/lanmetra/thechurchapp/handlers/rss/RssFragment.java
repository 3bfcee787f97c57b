/*
 * Fills the table with the RssHandler's parsed messages and opens a tapped item in the internal
 * browser. One RssItemAdapter is reused across refreshes, except on tablets, where it is rebuilt
 * each time. The history preferences file named by StringResources.rss_history links the two
 * classes: a click writes a read flag there, which the adapter reads to hide that row's unread
 * marker. For that reason the click saves the flag before it asks the adapter to redraw.
 */
package com.lanmetra.thechurchapp.handlers.rss;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;

import app.structure.LayoutRes;
import app.structure.StringResources;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.table.TableFragment;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.DeviceUtils;
import com.lanmetra.util.StringUtils;

import java.util.List;

/**
 * Shows a list of RSS feed items in a table view.
 *
 */
public class RssFragment extends TableFragment {
	private static final String TAG = "RssFragment";

	private RssItemAdapter adapter;

	@Override
	public int getRowLayoutResourceId() {
		return LayoutRes.rss_row;
	}

	@Override
	public void initializeContent() {
		RssHandler h = (RssHandler) handler;
		List<RssItem> messages = h.messages;
		// An empty message list shows the error state and returns early, leaving any earlier
		// adapter and title as they were.
		if (messages.size() == 0) {
			showError();
			return;
		}

		// on tablets the adapter is always rebuilt from scratch
		if (DeviceUtils.isTablet(getActivity())) {
			adapter = null;
		}

		// A kept adapter gets the new header and items in place; a new one is built on first load,
		// after onDestroy, or on a tablet.
		if (adapter != null) {
			adapter.setHeader(h.header);
			adapter.setItems(messages);
		} else {
			adapter = new RssItemAdapter(getActivity(), this, getRowLayoutResourceId(), messages, h.header);
		}

		setRecyclerViewAdapter(adapter);
		setTitle(StringUtils.isNotEmpty(h.title) ? h.title : "");

		showContent();
	}

	@Override
	public void onClick(View v) {
		RssItem item = (RssItem) v.getTag();
		// The flag is keyed by the item's link, or its title when it has no link. commit writes at
		// once, so the notifyDataSetChanged call below redraws the row as read.
		SharedPreferences prefs = getActivity().getSharedPreferences(getString(StringResources.rss_history), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(item.getHistoryKey(), true);
		editor.commit();
		adapter.notifyDataSetChanged();
		// If no intent is created, the code logs and shows a generic error toast, and the item
		// stays marked read.
		Intent intent = NavigationHandler.CreateHandler("internalBrowser", item.getLink()).getIntent(getActivity());
		if (intent != null) {
			intent.putExtra("title", item.getTitle());
			intent.putExtra("content", item.getHtml());
			startActivity(intent);
		} else {
			Log.e(TAG, "Could not create intent for rss item");
			AppUtil.showToast(getActivity(), getString(StringResources.error_generic));
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dropping the adapter makes initializeContent build a new one if the fragment is shown
		// again.
		adapter = null;
	}

	// /////////////////////////////////
	// Constructors
	// /////////////////////////////////

	public RssFragment() {
		// required
	}

	@SuppressLint("ValidFragment")
	public RssFragment(RssHandler handler) {
		super(handler);
	}
}
