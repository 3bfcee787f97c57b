/*
 * Gives the media list screen one lazily created fragment, which is kept until resetFragment
 * clears it.
 */
package com.lanmetra.thechurchapp.handlers.mediaList;

import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandler;

/**
 * The "mediaList" React Native screen, shown by MediaListFragment.
 */
public class MediaListHandler extends ReactNativeHandler
{
	private HandlerFragment fragment = null;

	public MediaListHandler()
	{
		super();
	}

	@Override
	public HandlerFragment getFragment()
	{
		if (fragment == null)
		{
			fragment = new MediaListFragment(this);
		}
		return fragment;
	}

	@Override
	public void resetFragment()
	{
		// Clearing the field makes the next getFragment call build a new MediaListFragment.
		fragment = null;
	}
}
