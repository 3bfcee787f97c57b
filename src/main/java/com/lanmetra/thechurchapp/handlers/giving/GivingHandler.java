/*
 * Opens a React Native screen through a GivingFragment. It is created when getFragment first finds
 * none and is reused until resetFragment clears it.
 */
package com.lanmetra.thechurchapp.handlers.giving;

import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandler;

/**
 * The "giving" React Native screen, shown by GivingFragment.
 */
public class GivingHandler extends ReactNativeHandler
{
	private HandlerFragment fragment = null;

	public GivingHandler()
	{
		super();
	}

	@Override
	public HandlerFragment getFragment()
	{
		if (fragment == null)
		{
			fragment = new GivingFragment(this);
		}
		return fragment;
	}

	@Override
	public void resetFragment()
	{
		// Dropping it makes getFragment create a fresh one.
		fragment = null;
	}
}
