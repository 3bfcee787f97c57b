package com.lanmetra.thechurchapp.handlers.browser;

import com.lanmetra.thechurchapp.handlers.common.HandlerType;

/**
 * A web page opened in the system browser ("externalBrowser").
 */
public class ExternalBrowserHandler extends BrowserHandler
{
	public ExternalBrowserHandler()
	{
		super();
		// Type and style are both set; either one alone makes getIntent open the system browser.
		this.type = HandlerType.ExternalBrowser;
		this.style = BrowserStyle.External;
	}
}
