/*
 * Browser fragment for logging in through a web page. Between onCreate and onDestroy it listens
 * for local "authProviderEvent" broadcasts; any event marks the login as not cancelled, and a
 * FINISHED event closes the activity. Each finished page has its query parameters parsed as
 * Credentials, and a non-empty token completes the login through the AuthManager. If the fragment
 * is destroyed before any event arrives, a selected provider for the handler is finished with
 * false. HTTP auth challenges from the provider's host are answered with its Base64 credentials.
 */
package com.lanmetra.thechurchapp.auth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Base64;
import android.webkit.HttpAuthHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.browser.BrowserFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.GuestTokenProvider;
import com.lanmetra.util.NetworkUtil;
import com.lanmetra.util.StringUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class AuthBrowserFragment extends BrowserFragment {

	//
	// Constants
	//
	
	private static final String KEY_IS_AUTH_CANCELED_ONDESTROY = "isCanceledOnDestroy";

	//
	// Members
	//
	
	private boolean isAuthCanceledOnDestroy = true;
    /**
     * Any event type clears the cancel flag, not only FINISHED; only FINISHED closes the activity.
     */
    private BroadcastReceiver PROVIDER_RECEIVER = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AuthBrowserFragment.this.isAuthCanceledOnDestroy = false;

            AuthProvider.EventType eventType = (AuthProvider.EventType)intent.getSerializableExtra("eventType");
            if (eventType == AuthProvider.EventType.FINISHED && getActivity() != null) {
                getActivity().finish();
            }
        }
    };

	//
	// Methods
	//

	private void registerProviderReceiver() {
		LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).registerReceiver(PROVIDER_RECEIVER, new IntentFilter("authProviderEvent"));
	}

	private void unregisterProviderReceiver() {
		LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).unregisterReceiver(PROVIDER_RECEIVER);
	}

	//
	// Fragment Overrides
	//

	public AuthBrowserFragment(NavigationHandler handler) {
		super(handler);
	}

	// Required empty constructor
	public AuthBrowserFragment() {}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Restoring the flag keeps a recreated fragment from cancelling a login whose event
		// already arrived.
		if (savedInstanceState != null) {
			isAuthCanceledOnDestroy = savedInstanceState.getBoolean(KEY_IS_AUTH_CANCELED_ONDESTROY);
		}

		registerProviderReceiver();
	}

	@Override	
	public void onDestroy() {
		unregisterProviderReceiver();

		// The handler is null when the fragment was made with the empty constructor, so nothing is
		// cancelled then.
		if (isAuthCanceledOnDestroy && handler != null) {
			AuthManager authManager = GuestTokenProvider.instance.getConfig().getAuthenticatedInstance().getAuthManager();
			AuthProvider provider = authManager.findProvider(handler.authProviderId);
			if (provider != null && provider.selected) {
				provider.finish(false);
			}
		}

		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putBoolean(KEY_IS_AUTH_CANCELED_ONDESTROY, isAuthCanceledOnDestroy);
		super.onSaveInstanceState(savedInstanceState);
	}

	//
	// WebViewClient callbacks
	//

    @Override
	protected void onPageFinished(WebView webView, String url) {
        showContent();

        // If the page's query parameters carry a token, complete the login
        String json = NetworkUtil.queryParamsToJson(url);

        Credentials creds = new Credentials();
        // Both a successful parse and a non-blank token are required; the handler is assumed
        // non-null here.
        if (creds.tryParse(json) && StringUtils.hasText(creds.sapToken)) {
            AuthManager authManager = GuestTokenProvider.instance.getConfig().getAuthenticatedInstance().getAuthManager();
            authManager.completeLogin(handler.authProviderId, creds, "browser_login", handler.source);			
        }


		initialLoadComplete = true;
	}
	
	@Override
	protected void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
		AuthManager authManager = GuestTokenProvider.instance.getConfig().getAuthenticatedInstance().getAuthManager();
		AuthProvider provider = authManager.findProvider(this.handler.authProviderId);
		// The handler parameter hides the field, so this.handler supplies the provider id; any
		// other host, or no provider, cancels the challenge.
		if (provider != null && host.equals(provider.basicAuthHost)) {
			// Base64 decoding
			String userAndPass = new String(Base64.decode(provider.basicAuthCreds, Base64.URL_SAFE));
			// Splitting at the first colon lets the password contain colons: "user:pa:ss" gives
			// user "user" and pass "pa:ss". Credentials with no colon fall through to cancel.
			int index = userAndPass.indexOf(':');
			if (index >= 0) {
				String user = userAndPass.substring(0, index); 
				String pass = userAndPass.substring(index + 1);
				
				handler.proceed(user, pass);
				return;
			}
		}
		
	    handler.cancel();
	}

	@Override
	protected void setupWebView() {
		super.setupWebView();

		// Disable saving of form data & turn off the cache
		WebSettings settings = getWebView().getSettings();
		settings.setSaveFormData(false);
		// Every login page is fetched fresh rather than from the WebView cache.
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);	
	}
}
