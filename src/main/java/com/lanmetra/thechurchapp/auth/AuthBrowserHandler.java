/*
 * Navigation handler for the login browser: it sets its type, name and light theme, opens in
 * AuthActivity, creates one AuthBrowserFragment on demand and reuses it, and always reports itself
 * authorized.
 */
package com.lanmetra.thechurchapp.auth;

import android.net.Uri;

import com.lanmetra.thechurchapp.handlers.browser.BrowserHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;

import http.HttpConnectionOptions;

public class AuthBrowserHandler extends BrowserHandler {

	//
	// Construction
	//

	public AuthBrowserHandler() {
		super();
		type = HandlerType.AuthBrowser;
		handlerName = "authBrowser";
		theme = "light";
		setExtraWithRootAppAssociation();
	}

	//
	// Methods
	//

	@Override
	public HttpConnectionOptions getHttpURLConnectionOptions(Uri uri) {
		HttpConnectionOptions options = new HttpConnectionOptions();
		// Fresh options each call; the cache flag stays on only if enableCache is also true.
		options.useCache &= enableCache;
		return options;
	}

	@Override
	public Class<?> getTargetActivityClass() {
		return AuthActivity.class;
	}

	@Override
	public HandlerFragment getFragment() {
		if (fragment == null) {
			fragment = new AuthBrowserFragment(this);
		}
		
		return fragment;
	}
	
	@Override
	public boolean isAuthorized() {
		return true;
	}
}
