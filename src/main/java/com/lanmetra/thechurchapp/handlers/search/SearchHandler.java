/*
 * Gives the search screen one lazily created fragment, which is kept until resetFragment clears
 * it.
 */
package com.lanmetra.thechurchapp.handlers.search;

import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandler;

/**
 * The "search" React Native screen, shown by SearchFragment.
 */
public class SearchHandler extends ReactNativeHandler
{
	private HandlerFragment fragment = null;

	public SearchHandler()
	{
		super();
	}

	@Override
	public HandlerFragment getFragment()
	{
		if (fragment == null)
		{
			fragment = new SearchFragment(this);
		}
		return fragment;
	}

	@Override
	public void resetFragment()
	{
		// Clearing the field makes the next getFragment call build a new SearchFragment.
		fragment = null;
	}
}
