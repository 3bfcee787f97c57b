package com.lanmetra.thechurchapp.handlers.feedback;

import android.net.Uri;

import com.lanmetra.thechurchapp.api.FeedService;
import com.lanmetra.thechurchapp.handlers.browser.BrowserHandler;

/**
 * The feedback form ("feedback"): a web page at the feedback URL, which carries the device
 * diagnostics, unless the item names a page of its own.
 */
public class FeedbackHandler extends BrowserHandler
{
	public FeedbackHandler()
	{
		super();
	}

	@Override
	public Uri getContentUri()
	{
		Uri uri = super.getContentUri();
		// A page set on the item wins. The feedback URL is used only when the superclass gives
		// null.
		return uri != null ? uri : Uri.parse(FeedService.getFeedbackUrl());
	}
}
