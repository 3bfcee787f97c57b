package com.lanmetra.thechurchapp.handlers.common;

import android.net.Uri;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.handlers.browser.BrowserContentHandler;
import com.lanmetra.thechurchapp.handlers.table.CarouselContentHandler;
import com.lanmetra.util.StringUtils;
import com.lanmetra.widgets.showcase.ShowcaseContentHandler;

/**
 * A handler of content shown in place rather than on a screen of its own: the items whose JSON
 * "type" is "content" (ContentHandler2.CreateHandler). It tells a listener when its content has
 * been parsed.
 */
public class ContentHandler extends ContentHandler2 {

	/**
	 * Called from onParseCompleted, after the superclass has finished its own completion.
	 */
	public interface OnContentLoadedListener {
		void onContentLoaded(ContentHandler handler);
	}

	@Expose
	public String title = null;

	private OnContentLoadedListener onContentLoadedListener = null;

	/**
	 * Reads "handler" and "url" from a content item; an unknown handler name gives null.
	 */
	public static ContentHandler CreateHandler(JsonObject handlerObject) {
		String handlerName = StringUtils.getString(handlerObject, JSON_KEY_HANDLER);
		String feedUri = StringUtils.getString(handlerObject, JSON_KEY_URL);
		// A missing "url" gives a handler with a null feed URI rather than parsing null.
		return CreateHandler(handlerName, feedUri == null ? null : Uri.parse(feedUri));
	}

	/**
	 * Like NavigationHandler.CreateHandler, the first name contained in handlerName wins.
	 */
	public static ContentHandler CreateHandler(String handlerName, Uri feedUri) {
		ContentHandler handler = null;

		if (handlerName != null) {
			// The order matters: a name containing both "showcase" and "carousel" gets a showcase
			// handler.
			if (handlerName.contains("showcase")) {
				handler = new ShowcaseContentHandler();
			} else if (handlerName.contains("carousel")) {
				handler = new CarouselContentHandler();
			} else if (handlerName.contains("browser")) {
				handler = new BrowserContentHandler();
			}
		}

		// An unknown or null name returns null with nothing set.
		if (handler != null) {
			handler.setHandlerName(handlerName);
			handler.setFeedUri(feedUri);
		}
		return handler;
	}

	public void setOnContentLoadedListener(OnContentLoadedListener listener) {
		this.onContentLoadedListener = listener;
	}

	@Override
	public void clearData() {
		super.clearData();
		this.title = null;
	}

	@Override
	protected void onParseCompleted() {
		// The listener is told only after the superclass completes, so it sees the parsed content.
		super.onParseCompleted();
		if (this.onContentLoadedListener != null) {
			this.onContentLoadedListener.onContentLoaded(this);
		}
	}
}
