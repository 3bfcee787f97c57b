/*
 * Holds a parsed feed's title and items and clears them between loads. It supplies RssParser as
 * its parser and keeps one lazily made RssFragment until resetFragment drops it.
 */
package com.lanmetra.thechurchapp.handlers.rss;

import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * An RSS or Atom feed ("rss", "atom"): its title and items, shown by RssFragment.
 */
public class RssHandler extends NavigationHandler
{
	public String title;
	/**
	 * Starts as an empty list, and clearData replaces it with a new empty list rather than null.
	 */
	public List<RssItem> messages = new ArrayList<RssItem>();

	protected HandlerFragment fragment = null;

	public RssHandler()
	{
		super();
	}

	@Override
	public void clearData()
	{
		super.clearData();
		this.title = null;
		this.messages = new ArrayList<RssItem>();
	}

	@Override
	public ContentParser getParser()
	{
		// A new parser is made on each call.
		return new RssParser();
	}

	@Override
	public HandlerFragment getFragment()
	{
		if (this.fragment == null)
		{
			this.fragment = new RssFragment(this);
		}
		return this.fragment;
	}

	@Override
	public void resetFragment()
	{
		this.fragment = null;
	}
}
