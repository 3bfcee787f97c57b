/*
 * Binds each RssItem row. The base adapter binds first, then this class sets the title, a summary
 * of up to 250 characters, a date label and an unread marker. The marker reads the same history
 * preferences that RssFragment writes on click, keyed by getHistoryKey.
 */
package com.lanmetra.thechurchapp.handlers.rss;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.structure.IdRes;
import app.structure.StringResources;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.BaseArrayAdapter;
import com.lanmetra.thechurchapp.dataObjects.Header;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Manages RSS item rows in the rss table.
 *
 */
public class RssItemAdapter extends BaseArrayAdapter {

	public RssItemAdapter(Context context, View.OnClickListener itemClickListener, int viewResourceId, List items, Header header) {
		super(context, itemClickListener, viewResourceId, items, header);
	}

	@Override
	protected void bindItemView(int position, View rowView, Object object) {
		RssItem item = (RssItem) object;
		bindRssItem(position, rowView, item);
	}

	protected void bindRssItem(int position, View rowView, RssItem item) {
		super.bindItemView(position, rowView, item);

		TextView titleText = (TextView) rowView.findViewById(IdRes.item_title);
		TextView summaryText = (TextView) rowView.findViewById(IdRes.item_summary);
		TextView dateText = (TextView) rowView.findViewById(IdRes.item_date);
		ImageView viewedFlag = (ImageView) rowView.findViewById(IdRes.item_viewed_flag);

		titleText.setText(item.getTitle());
		summaryText.setText(item.getSummary());

		// The thresholds are now minus 24 and 48 hours, not calendar midnights. With the time now
		// at 10:00, an item from 11:00 the day before is later than "yesterday" and shows "Today",
		// while one from 09:00 that day shows "Yesterday".
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_YEAR, -1); // yesterday
		Date yesterday = cal.getTime();
		cal.add(Calendar.DAY_OF_YEAR, -1); // 2 days ago
		Date twoDaysAgo = cal.getTime();

		if (item.getDate() != null && item.getDate().compareTo(yesterday) > 0)
			dateText.setText("Today");
		else if (item.getDate() != null && item.getDate().compareTo(twoDaysAgo) > 0)
			dateText.setText("Yesterday");
		else if (item.getDate() != null) {
			// Older items show month and day only, for example "March 5". A null date sets no text
			// here.
			SimpleDateFormat format = new SimpleDateFormat("MMMM d");
			dateText.setText(format.format(item.getDate()));
		}

		SharedPreferences prefs = getContext().getSharedPreferences(TheChurchApp.getAppContext().getString(StringResources.rss_history), Context.MODE_PRIVATE);
		boolean read = prefs.getBoolean(item.getHistoryKey(), false);
		// Rows with no saved flag show the marker. INVISIBLE, unlike GONE, keeps the marker's
		// space in the layout.
		if (read)
			viewedFlag.setVisibility(View.INVISIBLE);
		else
			viewedFlag.setVisibility(View.VISIBLE);
	}
}
