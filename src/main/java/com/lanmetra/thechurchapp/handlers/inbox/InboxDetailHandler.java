package com.lanmetra.thechurchapp.handlers.inbox;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.detail.DetailHandler;

import java.util.Date;

/**
 * One inbox message ("inboxDetail"): the detail fields with the message's date, shown by
 * InboxDetailFragment.
 */
public class InboxDetailHandler extends DetailHandler
{
	@Expose
	public Date date;

	public InboxDetailHandler()
	{
		super();
	}

	@Override
	public void clearData()
	{
		super.clearData();
		this.date = null;
	}

	@Override
	public boolean loadData()
	{
		// an inline message (no feed URL) is already loaded
		if (this.feedUri == null && this.feedCacheKey == null)
		{
			// No download runs, so fields set inline are shown as they are. With a URL or a cache
			// key the normal load runs instead.
			this.dataState = DataState2.DOWNLOAD_COMPLETE;
			return true;
		}
		return super.loadData();
	}

	@Override
	public HandlerFragment getFragment()
	{
		if (this.fragment == null)
		{
			this.fragment = new InboxDetailFragment(this);
		}
		return this.fragment;
	}

	@Override
	public void resetFragment()
	{
		this.fragment = null;
	}
}
