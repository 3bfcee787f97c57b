package com.lanmetra.thechurchapp.handlers.browser;

import com.lanmetra.thechurchapp.handlers.common.HandlerType;

/**
 * A web page shown in the app ("internalBrowser"); forceExternal turns it into an external one.
 */
public class InternalBrowserHandler extends BrowserHandler
{
	public InternalBrowserHandler()
	{
		super();
		// style stays Internal as BrowserHandler sets it.
		this.type = HandlerType.InternalBrowser;
	}
}
