/*
 * Supplies a tab screen: getFragment builds one fragment on its first call and returns that same
 * one until resetFragment drops it, while each getParser call gives a new parser.
 */
package com.lanmetra.thechurchapp.handlers.subtabs;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A screen of tabs ("subtabs"), each tab a navigation item from the subtabs feed (SubtabsParser),
 * shown by SubtabsFragment.
 */
public class SubtabsHandler extends NavigationHandler
{
	/**
	 * Exposed to Gson; starts as an empty list rather than null.
	 */
	@Expose
	public List<NavigationItem> tabs = new ArrayList<NavigationItem>();

	protected HandlerFragment fragment = null;

	public SubtabsHandler()
	{
		super();
	}

	@Override
	public HandlerFragment getFragment()
	{
		if (fragment == null)
		{
			fragment = new SubtabsFragment(this);
		}
		return fragment;
	}

	@Override
	public ContentParser getParser()
	{
		return new SubtabsParser();
	}

	@Override
	public void resetFragment()
	{
		// The next getFragment call then builds a new fragment.
		fragment = null;
	}
}
