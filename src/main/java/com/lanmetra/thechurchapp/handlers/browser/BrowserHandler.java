package com.lanmetra.thechurchapp.handlers.browser;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

/**
 * A web page ("browser"): the page is contentUrl, else the handler's own URL. BrowserFragment
 * shows it in the app; a handler of type ExternalBrowser (see forceExternal) opens it in the
 * system browser instead. When both a content URL and a feed URL are given, the feed describes the
 * page (subclasses parse it); otherwise there is no feed to load and the page is the data.
 */
public class BrowserHandler extends NavigationHandler
{
	public enum BrowserStyle
	{
		Internal,
		External
	}

	/**
	 * What a page sends back through a callback URI as Base64 JSON; subclasses add the fields.
	 */
	public static class CallbackContent
	{
	}

	@Expose @SerializedName(JSON_KEY_CONTENTURL)
	public Uri contentUri = null;
	@Expose
	public boolean showBrowserControls = false;

	/**
	 * Not exposed; the subclasses fix it in their constructors.
	 */
	public BrowserStyle style = BrowserStyle.Internal;

	protected HandlerFragment fragment = null;

	public BrowserHandler()
	{
		super();
	}

	public Uri getContentUri()
	{
		// Falls back to the feed URL, so a page given only as the handler's URL still opens. Null
		// when neither is set.
		return contentUri != null ? contentUri : getFeedUri();
	}

	@Override
	public HandlerFragment getFragment()
	{
		if (fragment == null)
		{
			// Made once and reused until resetFragment drops it.
			fragment = new BrowserFragment(this);
		}
		return fragment;
	}

	@Override
	public Intent getIntent(Context context)
	{
		// Either the type or the style alone sends the page to the system browser. No intent when
		// there is no page.
		if (type == HandlerType.ExternalBrowser || style == BrowserStyle.External)
		{
			Uri uri = getContentUri();
			return uri != null ? new Intent(Intent.ACTION_VIEW, uri) : null;
		}
		return super.getIntent(context);
	}

	@Override
	public boolean loadData()
	{
		// A feed URL without contentUri is the page itself, not a feed, so it is not fetched.
		if (contentUri != null && (getFeedUri() != null || feedCacheKey != null))
		{
			return super.loadData();
		}

		// the page itself is the content: nothing to fetch
		dataState = DataState2.DOWNLOAD_COMPLETE;
		// Runs the parse callback at once, so whatever waits on the data still goes on.
		onParseCompleted();
		return true;
	}

	@Override
	public void resetFragment()
	{
		fragment = null;
	}

	public void setFragment(BrowserFragment fragment)
	{
		this.fragment = fragment;
	}

	@Override
	public void readFromParcel(Parcel in)
	{
		super.readFromParcel(in);
		// Same order as writeToParcel: superclass first, then the URI as text (null allowed), then
		// the flag as 1 or 0. style is not parcelled; it keeps what the constructor set.
		String content = in.readString();
		contentUri = content != null ? Uri.parse(content) : null;
		showBrowserControls = in.readInt() == 1;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		super.writeToParcel(out, flags);
		out.writeString(contentUri != null ? contentUri.toString() : null);
		out.writeInt(showBrowserControls ? 1 : 0);
	}
}
