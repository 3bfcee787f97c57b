/*
 * Opens a React Native screen through a GroupsFragment. It is created lazily by getFragment and
 * reused on later calls until resetFragment clears it.
 */
package com.lanmetra.thechurchapp.handlers.groups;

import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandler;

/**
 * The "groups" React Native screen, shown by GroupsFragment.
 */
public class GroupsHandler extends ReactNativeHandler
{
	private HandlerFragment fragment = null;

	public GroupsHandler()
	{
		super();
	}

	@Override
	public HandlerFragment getFragment()
	{
		if (fragment == null)
		{
			fragment = new GroupsFragment(this);
		}
		return fragment;
	}

	@Override
	public void resetFragment()
	{
		// Clearing it makes the next getFragment call build a new one.
		fragment = null;
	}
}
