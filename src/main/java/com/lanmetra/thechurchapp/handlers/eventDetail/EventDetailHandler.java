/*
 * Opens a React Native screen through one EventDetailFragment per handler. The fragment is made on
 * the first getFragment call and kept until resetFragment drops it.
 */
package com.lanmetra.thechurchapp.handlers.eventDetail;

import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandler;

/**
 * The "eventDetail" React Native screen, shown by EventDetailFragment.
 */
public class EventDetailHandler extends ReactNativeHandler
{
	private HandlerFragment fragment = null;

	public EventDetailHandler()
	{
		super();
	}

	@Override
	public HandlerFragment getFragment()
	{
		if (fragment == null)
		{
			fragment = new EventDetailFragment(this);
		}
		return fragment;
	}

	@Override
	public void resetFragment()
	{
		// The next getFragment call builds a new fragment.
		fragment = null;
	}
}
