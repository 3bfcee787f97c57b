package com.lanmetra.thechurchapp.handlers.browser;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.MailTo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lanmetra.thechurchapp.FullscreenFragmentActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.GestureManager;
import com.lanmetra.thechurchapp.api.JsBridge;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.handlers.common.ContentHandler2;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.util.AnalyticsTracker;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.FileUtil;
import com.lanmetra.util.HeaderUtil;
import com.lanmetra.util.ObjectUtil;
import com.lanmetra.util.NetUtil;
import com.lanmetra.util.NetworkMonitor;
import com.lanmetra.util.NetworkUtil;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.ViewUtils;

import app.structure.IdRes;
import app.structure.LayoutRes;
import app.structure.StringResources;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BrowserFragment extends HandlerFragment implements GestureManager.GestureListener
{
    // The log tag used in this class.
	private static final String TAG = "BrowserFragment";

    // The "blank" url used
	private static final String WEBVIEW_BLANK = "about:blank";

    // The "show browser bar" command extra.
	private static final String SHOW_BROWSER_BAR = "showBrowserBar";
	
	private ValueCallback<Uri> mUploadMessage; 
	private final static int FILECHOOSER_RESULTCODE=1; 

	// The Web View we will use to display the content.
    private WebView webView;

	// The JS bridge attached to the web view.
	protected JsBridge jsManagerCompat = null;
	
	// The gesture manager attached to the web view.
	private GestureManager gestureManager = null;

    // Whether we should hide the navigation bar for this content.
    private boolean hideNavBar = false;

    // Whether we should show the custom browser navigation bar.
	private boolean showBrowserBar = false;

    // Whether clicking on an element with href should open an external browser,
    // delegating to the device to display that link.
	private boolean clickOpensExternalBrowser = false;

    // Whether pressing back should close the activity instead of navigating to the previous page.
	private boolean isInterceptingBack = false;

    // The title set as the page title
	private String pageTitle;

    // In-line content to display
	private String pageContent;

    // Url which was passed in as the page url
	protected String originalUrl;

    // Url of the current page being displayed
	protected String pageUrl;

    /**
     * Pages visited in this browser and the position of the current page among them.
     */
	private ArrayList<String> history = new ArrayList<>();
	private int historyIndex = 0;

    /**
     * Add the url to the list of history pages, pruning back history if the page does not continue
     * or is not concurrent with the forward history.
     * @param url page to add to the history.
     */
	private void addToHistory(String url)
	{
		// Add url to history.
		if (url != null && !url.isEmpty())
		{
            // The first entry always resets the index to 0. Null or empty urls never reach
            // history.
            if (history.isEmpty()) {
                history.add(url);
                historyIndex = 0;
            } else if (historyIndex < 0 || historyIndex >= (history.size() - 1) ||
                  !url.equals(history.get(historyIndex + 1))) {
				// Pruning from cur index to end to avoid clobbering forward history
                // unless the user is repeating a forward page load from a back
                // state, in which case we are at the pruning boundary, and manually
                // advance the index.
				history.subList(historyIndex+1, history.size()).clear();
				// Example: history [A,B,C] at index 0 and a load of D. The clear leaves [A], D is
				// appended and the index becomes 1, so forward entries B and C are dropped.
				history.add(url);
				historyIndex = history.size()-1;
			} else {
                // The url equals the next forward entry, so history is kept and only the index
                // advances. Example: [A,B,C] at index 0 loading B gives index 1, with C still
                // reachable forward.
                historyIndex += 1;
            }
		}
	}

    /**
     * Closes the activity if the page asked to intercept the back button.
     * @return whether the activity was closed.
     */
	private boolean closeIfInterceptingBack() {
		// When a link set interceptBackButton=1, back closes the whole activity instead of walking
		// this fragment's history.
		if (isInterceptingBack) {
			getActivity().finish();
			return true;
		}
		return false;
	}

    /**
     * Create a navigation item for a specfic internal or external browser, injecting any HTTP-style parameters.
     * @param name name of the item to create.
     * @param handler name of the handler to create.
     * @param url url to load.
     * @param parameters map of HTTP key-value pairs representing the URL parameters to inject.
     * @return app item.
     */
	private NavigationItem createNavigationItem(String name, String handler, String url, HashMap<String,String> parameters)
	{
		NavigationItem internalBrowser = new NavigationItem(false);
		internalBrowser.setName(name);
		internalBrowser.setNavigationHandler(NavigationHandler.CreateHandler(handler, url));
		
		// A null map yields an item with only the handler and url.
		if(parameters != null)
		{
			for(Map.Entry<String, String> entry : parameters.entrySet())
			{
				String key = entry.getKey();
				String value = entry.getValue();
				
				internalBrowser.getNavigationHandler().setExtra(key, value);
			}
		}
		return internalBrowser;
	}

	private WebViewClient createWebViewClient() {
		// A weak reference lets the WebView's client outlive the fragment without keeping it
		// alive. Each callback does nothing once the fragment is collected.
		WeakReference<BrowserFragment> browserFragmentWeakReference = new WeakReference<BrowserFragment>(this);
		return new WebViewClient() {
			public void onPageFinished(WebView view, String url) {
				BrowserFragment browserFragment = browserFragmentWeakReference.get();
				if (browserFragment == null) {
					return;
				}

				browserFragment.onPageFinished(view, url);
			}

			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				BrowserFragment browserFragment = browserFragmentWeakReference.get();
				if (browserFragment == null) {
					return;
				}

				browserFragment.onPageStarted(view, url);
			}

			public void onReceivedHttpAuthRequest(WebView view, final HttpAuthHandler handler, final String host, final String realm) {
				BrowserFragment browserFragment = browserFragmentWeakReference.get();
				if (browserFragment == null) {
					return;
				}

				browserFragment.onReceivedHttpAuthRequest(view, handler, host, realm);
			}
			
			public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
				BrowserFragment browserFragment = browserFragmentWeakReference.get();
				if (browserFragment == null) {
					return;
				}

				BrowserFragment.dispatchReceivedError(browserFragment, view, request, errorResponse);
			}
			
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// Any certificate error cancels the load. No path proceeds past it.
				handler.cancel();
			}

			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				BrowserFragment browserFragment = browserFragmentWeakReference.get();
				if (browserFragment == null) {
					return false;
				}

				return browserFragment.shouldOverrideUrlLoading(view, request);
			}
		};
	}

	private View.OnClickListener getActionsOnClickListener() {
		return new View.OnClickListener() {
			public void onClick(View view) {
				BrowserFragment.invokeShowActionsDialog(BrowserFragment.this);
			}
		};
	}

	private View.OnClickListener getBackOnClickListener() {
		return new View.OnClickListener() {
			public void onClick(View view) {
				BrowserFragment.invokeWebViewGoBack(BrowserFragment.this);
				// The toolbar is refreshed even when the load did not start, which leaves the
				// buttons matching the unchanged index.
				refreshToolbar();
			}
		};
	}

    /**
     * Returns a boolean from the HTTP-style parameters in the URL.
     * Note: 0 == false, any other number == true.
     * @param urlString Url String to parse.
     * @param regexExpression Regex expression to match against the Url.
     * @param defaultValue The value to return if the parameter does not exist.
     */
	private boolean getBooleanParameterValue(String urlString, String regexExpression, boolean defaultValue)
    {
		try
        {
			// The default goes through the same parse as a real value, as "1" or "0". The built-in
			// regexes capture only 0 or 1, so the catch is reached only with a caller regex that
			// captures something else.
			String string = getParameterValue(urlString, regexExpression, defaultValue ? "1" : "0");
			return (new Integer(string) != 0);
		}
        catch(NumberFormatException e)
        {
			Log.e(TAG, e.toString());
			return defaultValue;
		}
	}

    /**
     * Returns whether clicks should open an external browser, parsed as an HTTP-style parameter.
     * @param urlString Parameter url that includes the HTTP-style parameters.
     */
	private boolean getClickOpensExternalBrowserParameter(String urlString)
    {
		// The default is the current field value, so leaving the parameter out keeps the previous
		// setting instead of resetting it. The key may appear anywhere after the first character,
		// in any letter case.
		return getBooleanParameterValue(urlString, ".+clickOpensExternalBrowser=([0-1])&*.*", clickOpensExternalBrowser);
	}
	
	private boolean getCloseParameter(String urlString){
		// Unlike the other flags, close always defaults to false, so it never carries over from an
		// earlier link.
		return getBooleanParameterValue(urlString, ".+close=([0-1])&*.*", false);
	}

	private View.OnClickListener getForwardOnClickListener() {
		return new View.OnClickListener() {
			public void onClick(View view) {
				BrowserFragment.invokeWebViewGoForward(BrowserFragment.this);
				refreshToolbar();
			}
		};
	}

    /**
     * Initializes the private fields of this instance, including:
     * - originalUrl (String) = The url we are loading.
     * - pageTitle (String) = The title of the current page
     * - pageContent (String) = Content to show on the page.
     * - showBrowserBar (boolean) = Whether the browser bar is shown.
     */
	private void getHandlerData()
    {
        originalUrl = null;
        BrowserHandler browserHandler = (BrowserHandler)handler;

		if(handler != null){
			if(browserHandler.getContentUri() != null){
				originalUrl = browserHandler.getContentUri().toString();
			}
		}

		// Only remote urls become the archive key, so local files are never cached.
		if (!FileUtil.isLocalFile(originalUrl)) {
			currentCacheUrl = originalUrl;
		}
		
		if(originalUrl == null){
			showError();
		}
		else if(isActivityContextAlive()){
			// Local paths are rewritten to their offline uri before loading.
			if (NetUtil.isLocalPath(originalUrl)) {
				Uri originalUri = NetUtil.toOfflineUri(originalUrl);
				
				originalUrl = originalUri.toString();
			}
	        
			Log.d(TAG, "Original URL: " + originalUrl);

			Intent intent = getActivity().getIntent();
			
			// Make a note of the page title.
			Bundle extras = intent.getExtras();
			if(extras != null){
				pageTitle = extras.getString("title");
				pageContent = extras.getString("content");
			}

			// True when the handler name contains "showBrowserBar" or the handler asks for browser
			// controls. This overwrites any earlier value.
			showBrowserBar = (
				(handler != null && handler.getHandlerName() != null && handler.getHandlerName().contains(SHOW_BROWSER_BAR)) ||
				browserHandler.showBrowserControls);
		}
	}

    /**
     * Takes in an HTTP-style parameter string (a=2&b=3), and returns the associated HashMap. Useful as a
     * funnel for NavigationItem parameters.
     * @param parameters the parameter string.
     */
	private HashMap<String, String> getHashMapFromUrlParameters(String parameters) {
		HashMap<String, String> hashmap = new HashMap<>();
		
		if(StringUtils.isEmpty(parameters)){
			return hashmap;
		}
		
		// A trailing '&' is dropped by split, but "&&" yields an empty pair that is stored under
		// the empty key.
		String[] pairs = parameters.split("&");

		for(int i = 0; i < pairs.length; i++)
		{
			String pair = pairs[i];
			String[] values = pair.split("=");
			// Example: "a=2&b=3" gives {a:2, b:3}, and "flag" gives {flag:""}. Values are not
			// URL-decoded, a later duplicate key replaces an earlier one, and "a=1=2" keeps only
			// "1".
			hashmap.put(values[0], values.length > 1 ? values[1] : "");
		}
		
		return hashmap;
	}

    /**
     * Returns whether we should hide the navigation bar for this web page by specifying a custom app-level parameter in the url.
     * @param urlString the url to load.
     */
	private boolean getHideNavBarParameter(String urlString){
		return getBooleanParameterValue(urlString, ".+hideNavBar=([0-1])&*.*", hideNavBar);
	}

    /**
     * Returns whether the url asks to intercept the back button with the `interceptBackButton` key-value pair.
     * @param urlString the url to load.
     */
	private boolean getIsInterceptingBackParameter(String urlString) {
		return getBooleanParameterValue(urlString, ".+interceptBackButton=([0-1])&*.*", isInterceptingBack);
	}

    /**
     * Returns the link parameter as a URL String parsed from GET parameters.
     * @param urlString the url to load.
     */
	private String getLinkParameter(String urlString){
		// The value runs up to the first '&', so a link containing '&' must be URL-encoded. The
		// about:blank default makes launchLink do nothing when no link is given.
		return getParameterValue(urlString, ".+link=([.[^&]]+)&*.*", WEBVIEW_BLANK);
	}

    /**
     * Returns a click handler for the button to refresh the webview.
     */
	private View.OnClickListener getRefreshOnClickListener() {
		return new View.OnClickListener() {
			public void onClick(View view) {
				BrowserFragment.getWebViewOf(BrowserFragment.this).reload();
			}
		};
	}

    /**
     * Returns whether the `showBrowserBar` parameter is set in the URL as HTTP-style GET parameters.
     * @param urlString Url String to parse.
     */
	private boolean getShowBrowserBarParameter(String urlString){
		return getBooleanParameterValue(urlString, ".+showBrowserBar=([0-1])&*.*", showBrowserBar);
	}
	
	private String getTitleParameter(String urlString){
		String value = getParameterValue(urlString, ".+title=([.[^&]]+)&*.*", "");
		return java.net.URLDecoder.decode(value);
	}

	/**
	 * These static bridges let the anonymous listeners reach private members.
	 */
	static WebView getWebViewOf(BrowserFragment obj) {
		return obj.webView;
	}

	static void setFullscreenCallbackOf(BrowserFragment obj, WebChromeClient.CustomViewCallback callback) {
		obj.fullscreenCallback = callback;
	}

    /**
     * Returns where or not the url was of Lanmetra URI form.
     * @param url url to parse.
     * @return yes or no.
     */
	private boolean isLanmetraURI(String url){
		Matcher matcher = Pattern.compile("lanmetra://(.*)", Pattern.CASE_INSENSITIVE).matcher(url);
		
		if(matcher.matches()){
			return true;
		}
		
		return false;
	}
	
	static void dispatchReceivedError(BrowserFragment obj, WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
		obj.onReceivedError(view, request, errorResponse);
	}

	static void invokeShowActionsDialog(BrowserFragment obj) {
		obj.showActionsDialog();
	}

	static void invokeWebViewGoBack(BrowserFragment obj) {
		obj.webViewGoBack();
	}

    /**
     * Launches the url in an internal or external browser.
     * @param url the url to load.
     */
	private void launchLink(String url)
	{
		// URLDecoder also turns '+' into a space.
		String decoded = java.net.URLDecoder.decode(url);
		
		if(StringUtils.isEmpty(decoded) || decoded.toLowerCase().equals(WEBVIEW_BLANK))
        {
			return;
		}
		
		// Uses the flag as it stands at call time. Internal-browser links set it just before
		// calling this.
		String handler = (clickOpensExternalBrowser) ? "externalBrowser" : "internalBrowser";

		NavigationItem navigationItem = createNavigationItem(handler, handler, decoded, null);
		
		if(isActivityContextAlive()){
			NavigationHandler.loadHandler(TAG, navigationItem.getNavigationHandler(), getActivity());
		}
	}

    /**
     * Launches an external URI using a MIME type.
     * @param url the url to load using a native intent.
     */
	private void launchUsingNativeIntent(String url, String MIMEType){
		if(!isActivityContextAlive()){
			return;
		}
		
		Intent webIntent = new Intent(Intent.ACTION_VIEW);
		final Uri webIntentUri = NetUtil.normalizeUri(Uri.parse(url));
		webIntent.setDataAndType(webIntentUri, MIMEType);
		getActivity().startActivity(webIntent);
	}

    /**
     * Launches a native player for .3gp.
     * @param urlString Url String to parse.
     */
	private boolean launched3GP(String urlString)
	{
		// Case-sensitive and matches anywhere, including the query string. The same holds for the
		// mp3 and mp4 checks.
		if(!urlString.contains(".3gp"))
        {
			return false;
		}

		launchUsingNativeIntent(urlString, "video/3gp");

		return true;
	}

    /**
     * If subclasses provide a callback class for the `Uri`, decode its last path segment
     * from Base64 JSON into that class and let subclasses handle it.
     * @param urlString the url to load as a callback.
     */
	private boolean launchedCallbackUri(String urlString)
	{
		Uri url = Uri.parse(urlString);
		Class<? extends BrowserHandler.CallbackContent> contentClass = getCallbackClass(url);
		
		if(contentClass != null)
		{
			String contentData = url.getLastPathSegment();
			
			// A blank segment leaves the url unhandled, so it falls through to the remaining
			// launchers.
			if(StringUtils.isBlank(contentData)){
				return false;
			}
			
			BrowserHandler.CallbackContent parsedContent = null;
			
			try
			{
				// The last path segment must be URL-safe Base64 of JSON for contentClass. A decode
				// or parse failure passes null to handleCallbackWithContent.
				byte[] data = Base64.decode(contentData, Base64.URL_SAFE);
				String json = new String(data);
				Gson gson = new GsonBuilder().create();
				parsedContent = gson.fromJson(json, contentClass);
			}
			catch (Exception e)
			{
				// Unparseable content is passed on as null.
			}

			return handleCallbackWithContent(parsedContent);
		}
		
		return false;
	}

	/**
	 * Handles an `intent://` url by loading its `browser_fallback_url` in the web view.
	 */
	private boolean launchedChromeIntent(String urlString) {
		// The fallback value stops at the first ';' after browser_fallback_url and is URL-decoded.
		// Without that key the url is not handled here and later launchers still see it.
		Matcher matcher = Pattern.compile("intent://(.+);S.browser_fallback_url=(.+?);(.*)",
				Pattern.CASE_INSENSITIVE).matcher(urlString);

		String fallbackURL = null;

		if (matcher.matches() && matcher.groupCount() >= 2) {
			fallbackURL = java.net.URLDecoder.decode(matcher.group(2));
		}

		String fallbackScheme = fallbackURL != null ? Uri.parse(fallbackURL).getScheme() : null;
		boolean isWebScheme = "http".equalsIgnoreCase(fallbackScheme) || "https".equalsIgnoreCase(fallbackScheme);

		// Only http or https fallbacks are loaded, and not when the view already shows that url.
		if (isWebScheme && !fallbackURL.equals(webView.getUrl())) {
			webView.loadUrl(fallbackURL);
		}

		// Returns true for any fallback, even a non-web one, so the intent url is consumed without
		// loading anything.
		return fallbackURL != null;
	}

	private boolean launchedEmailHandler(String urlString) {
		// Subject, address and body are all required, in that order, and each is URL-decoded.
		String emailHandler = "subsplash://email\\?subject=(.+)&address=(.+@.+\\..+)&body=(.+)";

		Matcher matcher = Pattern.compile(emailHandler, Pattern.CASE_INSENSITIVE).matcher(urlString);

		if(matcher.matches()){
			Intent intent = new Intent(Intent.ACTION_SEND);
      intent.putExtra(Intent.EXTRA_EMAIL, new String[] { java.net.URLDecoder.decode(matcher.group(2)) });
      intent.putExtra(Intent.EXTRA_SUBJECT, java.net.URLDecoder.decode(matcher.group(1)));
      intent.putExtra(Intent.EXTRA_TEXT, java.net.URLDecoder.decode(matcher.group(3)));
      intent.setType("plain/text");

      String chooser_text = getString(StringResources.email_chooser);
			if(isActivityContextAlive()){
				getActivity().startActivity(Intent.createChooser(intent, chooser_text));
			}
			return true;
		}

		return false;
	}

    /**
     * Launches an internal Navigation item associated with user's handler. The syntax is:
     * `lanmetra://(handlerName)?link=(originalUrl)`
     * @param urlString the url to load.
     */
	private boolean launchedHandler(String urlString)
	{
		String handlerScheme = "lanmetra://([a-zA-Z 0-9]+)\\?link=([.[^&]]+)&?(.*)";
		Matcher matcher = Pattern.compile(handlerScheme, Pattern.CASE_INSENSITIVE).matcher(urlString);
		
		if(matcher.matches())
		{
			if(!isActivityContextAlive()){
				// Still reports the url as handled with no live activity, so the WebView does not
				// try to load it.
				return true;
			}
			
			String handler = matcher.group(1);
			String originalUrl = matcher.group(2);
			originalUrl = java.net.URLDecoder.decode(originalUrl);
			
			String modifiers = matcher.group(3);
			
			HashMap<String, String> hashmap = getHashMapFromUrlParameters(modifiers);
	
			NavigationItem navigationItem = createNavigationItem(handler, handler, originalUrl, hashmap);
			NavigationHandler.loadHandler(TAG, navigationItem.getNavigationHandler(), getActivity());
			
			return true;
		}
		
		return false;
	}

    /**
     * Launches the internal browser with internal parameters. The syntax is:
     *  lanmetra://internalBrowser?(PARAMS)
     *
     * Parameters:
     * - close (1)
     * - link (originalUrl)
     * - title
     * - showBrowserBar (1)
     * - hideNavBar (1)
     * - clickOpensExternalBrowser (1)
     * - interceptBackButton (1)
     *
     * @param urlString the url to load.
     */
	private boolean launchedInternalBrowserHandler(String urlString)
	{
		String internalBrowserRexExp = "lanmetra://internalBrowser\\?(.*)";

        // Make sure it matches the pattern.
        Matcher matcher = Pattern.compile(internalBrowserRexExp, Pattern.CASE_INSENSITIVE).matcher(urlString);
        if(matcher.matches())
        {
            if(!isActivityContextAlive())
            {
                return true;
            }
            
            // close is checked before any other parameter, so a closing link applies none of the
            // other settings.
            if(getCloseParameter(urlString)){
            	getActivity().finish();
            	return true;
            }
            
            // Parse and format the url
            String pageUrl = getLinkParameter(urlString);
            
        	hideNavBar = getHideNavBarParameter(urlString);

			boolean shouldShow = !hideNavBar;
			boolean isShowing = ((AppCompatActivity)getActivity()).getSupportActionBar().isShowing();
			
			// The theme and action bar change only when the visibility actually differs.
			if(shouldShow != isShowing){
				Toolbar toolbar = (Toolbar) getActivity().findViewById(IdRes.main_toolbar);

				if(shouldShow){
					getThemeBuilderForTopBar().build();
					((AppCompatActivity)getActivity()).getSupportActionBar().show();
				}else{
					// Hiding the bar also clears the palette and themes the top bar black with
					// white accents.
					getThemeBuilderForTopBar().setPalette(null).setPaletteKey(null).setPrimaryColor(Color.BLACK).setPrimaryAccentColor(Color.WHITE).build();
					((AppCompatActivity)getActivity()).getSupportActionBar().hide();
				}
			}

			// Whether or not we should show the internal browser bar.
			showBrowserBar = getShowBrowserBarParameter(urlString);
	
			clickOpensExternalBrowser = getClickOpensExternalBrowserParameter(urlString);
			isInterceptingBack = getIsInterceptingBackParameter(urlString);
			
			String title = getTitleParameter(urlString);
			
			updateInternalBrowser(title);
        
            // Launched last so the clickOpensExternalBrowser value parsed above picks the browser.
            launchLink(pageUrl);
            
            return true;
        }
	
		return false;
	}

    /**
     * Launches a native player for .mp3.
     * @param urlString Url String to parse.
     */
	private boolean launchedMP3(String urlString){
		
		if(!urlString.contains(".mp3")){
			return false;
		}

		launchUsingNativeIntent(urlString, "audio/mp3");

		return true;
	}

    /**
     * Launches a native player for .mp4.
     * @param urlString Url String to parse.
     */
	private boolean launchedMP4(String urlString)
	{
		if(!urlString.contains(".mp4")){
			return false;
		}

		launchUsingNativeIntent(urlString, "video/mp4");
		
		return true;
	}

	private boolean launchedMailToScheme(String urlString)
	{
		if(!urlString.startsWith("mailto:"))
        {
			return false;
		}

		MailTo mailTo = MailTo.parse(urlString);
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{mailTo.getTo()});
        i.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject());
        i.putExtra(Intent.EXTRA_CC, mailTo.getCc());
        i.putExtra(Intent.EXTRA_TEXT, mailTo.getBody());
        
        Context context = getContext();
        if (context != null)
        {
        	context.startActivity(i);
        	return true;
        }

        return false;
	}

    /**
     * Launches a PDF viewer for the resource.
     * @param urlString Url String to parse.
     */
	private boolean launchedPDFHandler(String urlString)
	{
		if(!NavigationHandler.isPDF(Uri.parse(urlString))){
			return false;
		}

		if(isActivityContextAlive()){
			NavigationHandler.navigate("pdf", urlString, getActivity());
		}
		
		return true;
	}

	/**
	 * Handles SAP links: internal browser links load in this fragment, other handlers navigate.
	 */
	private boolean launchedSapURI(String urlStr) {
		Uri url = Uri.parse(urlStr);

		if(!NetworkUtil.isSapUri(url) && !NetworkUtil.isLanmetraSapUri(url)) {
			return false;
		}

		ContentHandler2 actionItem = ContentHandler2.createSapActionItem(url);
		if(actionItem != null) {
			if(actionItem instanceof BrowserHandler) {
				BrowserHandler browserHandler = (BrowserHandler)actionItem;
				// An internal-style SAP link reuses this fragment: it adopts the new handler,
				// rereads its data and reloads in place instead of opening a new screen.
				if(browserHandler.style == BrowserHandler.BrowserStyle.Internal && browserHandler.contentUri != null) {
					this.handler = browserHandler;
					browserHandler.setFragment(this);

					getHandlerData();

					// Both flags are reset so loadContent treats this as a fresh page rather than
					// one already shown.
					this.initialLoadComplete = false;
					this.webArchiveLoadComplete = false;

					pageUrl = originalUrl;
					if (!FileUtil.isLocalFile(pageUrl)) {
						currentCacheUrl = originalUrl;
					}

					if (loadContent()) {
						addToHistory(originalUrl);
					}

					return true;
				}
			}

			if(actionItem instanceof NavigationHandler) {
				if(isActivityContextAlive()){
					((NavigationHandler)actionItem).navigate(getActivity());
				}

				return true;
			}
		}

		return false;
	}

	private boolean launchedSmsScheme(String url) {
		if (!url.startsWith("sms:")) {
			return false;
		}

		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
		Context context = getContext();
		if (context != null) {
			context.startActivity(intent);
			return true;
		}

		return false;
	}

	private boolean launchedTelScheme(String url) {
		if (!url.startsWith("tel:")) {
			return false;
		}

		// ACTION_DIAL only opens the dialer with the number and does not place the call.
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
		Context context = getContext();
		if (context != null) {
			context.startActivity(intent);
			return true;
		}

		return false;
	}
	
	private boolean launchedTelephoneHandler(String scheme){
		String handler = "subsplash://phone\\?number=[0-9]+";
		Pattern pattern = Pattern.compile(handler, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(scheme);

        if(matcher.matches())
        {
        	if(isActivityContextAlive())
        	{
        		String number = scheme.replace("lanmetra://phone?number=", "");
        		AppUtil.callNumber(getActivity(), number);
        	}
        	
        	return true;
        }
        
    	return false;
	}
	
	private boolean launchedYouTubeUrl(String urlString){
		Pattern pattern = Pattern.compile("vnd.youtube:([^\\?]+)?.*", Pattern.CASE_INSENSITIVE);

		Matcher matcher = pattern.matcher(urlString);

		// hand vnd.youtube urls to the system
		if (matcher.matches()) {
			String channelURL = urlString;

			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(channelURL));
			if(isActivityContextAlive()){
				getActivity().startActivity(i);
			}
			
			return true;
		}

		return false;
	}
	
	private boolean loadContent()
	{
		if (webView == null) {
			return false;
		}

		boolean didLoad = false;

		String archiveUrl = webArchiveDiskCache.getArchivedUrl(currentCacheUrl);
		if (StringUtils.isNotEmpty(pageContent)) {
			didLoad = true;
			// Base64 keeps characters such as '#' and '%' in the HTML from being read as url
			// syntax. getBytes uses the platform charset, which on Android is UTF-8, matching the
			// declared charset.
			String base64Content = String.format("data:text/html;charset=utf-8;base64,%s", Base64.encodeToString(pageContent.getBytes(), Base64.DEFAULT));
			this.webView.loadUrl(base64Content);
			showContent();
		} else if (handler != null && handler.enableCache && !webArchiveLoadComplete && archiveUrl != null) {
			didLoad = true;
			this.webView.loadUrl(archiveUrl);
			showContent();
		} else if (!initialLoadComplete || isErrorActive || needsReloadForAuth || this.webView.getUrl() == null) {
			// Flags are cleared before loading so a new failure can set them again.
			isErrorActive = false;
			needsReloadForAuth = false;
			if (FileUtil.isLocalFile(originalUrl)) {
				didLoad = true;
				this.webView.loadUrl(originalUrl);
			} else if (NetworkMonitor.INSTANCE.isNetworkAvailable()) {
				didLoad = true;
				Log.i(TAG, "Loading url in webView: " + originalUrl);
				Map headers = null;
				if (handler != null) {
					headers = NetworkUtil.buildHeaderMap(handler.getHttpURLConnectionOptions());
				}
				this.webView.loadUrl(originalUrl, headers);
			} else if (handler == null || !handler.enableCache || archiveUrl == null) {
				showError();
			}
		}
		
		// True only when a load was actually issued. Callers use it to decide whether history and
		// historyIndex may move.
		return didLoad;
	}

	static void invokeWebViewGoForward(BrowserFragment obj) {
		obj.webViewGoForward();
	}

	private void onReceivedError(
			final WebView view, WebResourceRequest request, WebResourceResponse response) {
		if (handler == null) {
			return;
		} else if (!request.isForMainFrame()) {
			return;
		}

		int statusCode = response.getStatusCode();
		if (NetworkUtil.isAuthError(statusCode)) {
			setNeedsReloadForAuth();
			Map<String, String> headers = response.getResponseHeaders();
			boolean handleAuthSuccess = handler.handleAuthErrorResponse(headers);
			int responseSize = StringUtils.parseInt(TAG, HeaderUtil.getHeaderValue("Content-Length", headers));
			// The error is suppressed only when the handler accepted the auth response and the
			// body is longer than 5 bytes.
			if (responseSize > 5 && handleAuthSuccess) {
				// the auth error page is now being displayed, don't show an error
				return;
			}

			setErrorActive(ContentHandler2.FailureReason.AUTH_FAILED);
			return;
		}

		boolean hasUsableCache = handler != null && handler.enableCache && webArchiveDiskCache.getArchivedUrl(currentCacheUrl) != null;

		// With an archive on disk the cached page stays visible, so no error is shown.
		if (hasUsableCache) {
			return;
		} else if (handler.isValidatingAuth) {
			setNeedsReloadForAuth();
		} else if (isActivityContextAlive()) {
			if (statusCode == WebViewClient.ERROR_HOST_LOOKUP) {
				setErrorActive(ContentHandler2.FailureReason.NONE);
			} else {
				String reasonPhrase = response.getReasonPhrase();
				Log.e(TAG, String.format(Locale.US, "Loading page: %s failed with error code: %d. %s", request.getUrl().toString(),
						statusCode, reasonPhrase));

				String errorDescription = getActivity().getString(StringResources.error_sorry);

				Toast.makeText(getActivity(), errorDescription + " " + reasonPhrase, Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void removeListeners() {
		if (gestureManager != null) {
			gestureManager.detach();
		}
		gestureManager = null;

		View bottomBar = findViewById(IdRes.browser_bar);
		if(bottomBar == null){
			return;
		}

		ImageButton back = (ImageButton) bottomBar.findViewById(IdRes.browser_back);
		ImageButton forward = (ImageButton) bottomBar.findViewById(IdRes.browser_forward);
		ImageButton refresh = (ImageButton) bottomBar.findViewById(IdRes.browser_refresh);
		ImageButton actions = (ImageButton) bottomBar.findViewById(IdRes.browser_actions);

		if (back != null) {
			back.setOnClickListener(null);
		}
		if (forward != null) {
			forward.setOnClickListener(null);
		}
		if (refresh != null) {
			refresh.setOnClickListener(null);
		}
		if (actions != null) {
			actions.setOnClickListener(null);
		}
	}

    /**
     * Returns the title passed in with the launching intent.
     */
	protected String currentPageTitle() {
		return pageTitle;
	}

	/**
	* Determines if the url was captured by one of the handlers.
	 * If it was, then the view is responsible for showing the content.
	* @param urlString Url that was tapped.
	 * @return true if one of the handlers captured the url.
	**/
	protected boolean didLaunchNatively(String urlString) {
		return(
				this.launchedMP3(urlString) ||
				this.launchedMP4(urlString) ||
				this.launched3GP(urlString) ||
				this.launchedChromeIntent(urlString) ||
				this.launchedTelephoneHandler(urlString) ||
				this.launchedEmailHandler(urlString) ||
				this.launchedPDFHandler(urlString) ||
				this.launchedInternalBrowserHandler(urlString) ||
				this.launchedHandler(urlString) ||
				this.launchedYouTubeUrl(urlString) ||
				this.launchedSapURI(urlString) ||
				this.launchedCallbackUri(urlString) ||
				this.launchedMailToScheme(urlString) ||
				this.launchedSmsScheme(urlString) ||
				this.launchedTelScheme(urlString));
	}

    /**
     * The id of the layout XML we will inflate for this fragment.
     */
	@Override
	public int getLayoutResourceId() {
		return LayoutRes.browser;
	}

    /**
     * Matches for a custom expression against the url. This should be a matcher subgroup expression,
     * where the value is within a single capture group.
     *
     * @param urlString Url String to parse.
     * @param regexExpression Regex expression to match against the Url.
     * @param defaultValue The value to return if the parameter does not exist.
     */
	protected String getParameterValue(String urlString, String regexExpression, String defaultValue){
		Pattern pattern = Pattern.compile(regexExpression, Pattern.CASE_INSENSITIVE);

		Matcher matcher = pattern.matcher(urlString);

		// matches() needs the whole url to match, which is why the parameter regexes start with
		// ".+" and end with ".*". Example: "...?hideNavBar=1&x=2" with ".+hideNavBar=([0-1])&*.*"
		// yields "1". A regex with no capture group always yields the default.
		if(matcher.matches() && matcher.groupCount() > 0){
			return matcher.group(1);
		}

		return defaultValue;
	}

    /**
     * The supported orientation modes for this fragment, depending on the Android version.
     */
	public int getSupportedOrientations() {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
			return 2;
		}
		
		return 4;
	}

    /**
     * Returns the web view component.
     */
	protected WebView getWebView() {
		return webView;
	}

    /**
     * Initialize the window state now that all the components have loaded.
     */
	public void initializeContent() {
		super.initializeContent();
		
		// Handler data is read before the intent modifiers, so a modifier can only switch a flag
		// on.
		getHandlerData();
		
		// Apply modifiers passed in with the intent.
		this.setupModifiers();
		
		// Set up the title and listeners.
		this.updatePageTitle();
		this.setupListeners();

		// Show or hide the browser bar.
		this.updateInternalBrowser();
		
		// History is reset only when a load was issued. An initialization that loads nothing keeps
		// the current list.
		if (loadContent()) {
			history.clear();
			historyIndex = 0;
			addToHistory(originalUrl);
		}
	}

    /**
     * Handle results for file chooser activities.
     */
	public void onActivityResult (int requestCode, int resultCode, Intent intent) {
		if (requestCode == REQUEST_SELECT_FILE) {
			if (this.uploadMessage == null) {
				return;
			}
			// parseResult yields null when the chooser was cancelled. The callback is answered
			// once and then dropped.
			this.uploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
			this.uploadMessage = null;	
		}
	}
	
	public boolean onBackKeyPressed(){
		// If a fullscreen view is showing, hide it.
        if (fullscreenCallback != null)
        {
            // A fullscreen video is closed before any page navigation, so back first leaves
            // fullscreen.
            fullscreenCallback.onCustomViewHidden();
            fullscreenCallback = null;

            return true;
        }
		
		// If the page is asking to close, do so; otherwise allow the user to navigate back.
		if(!closeIfInterceptingBack() && webViewCanGoBack()){
			webViewGoBack();
			
			return true;
		}
		
		// Loading about:blank replaces the page, stopping its audio, video and scripts. Returning
		// false leaves the back press to the host.
		webView.loadUrl(WEBVIEW_BLANK);

		return false;
	}

	@Override
	public void onContentTapped() {
	}

	@Override
	public void onContentTouch(View v, MotionEvent event) {
		refreshToolbar();
	}

	@Override
	public void onContentScrollVertical(boolean down) {
	}

	@Override
	public void onContentScrollFast() {
	}

    /**
     * Creates the view once, coloring the browser bar and setting up the web view.
     */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.i(TAG, "onCreateView()");

		// viewPort is null only on the first call. Later calls return the existing view and keep
		// the same WebView.
		if (viewPort == null) {
			super.onCreateView(inflater, container, savedInstanceState);

			// Falls back to the app's light palette when the bottom-bar theme yields none.
			ColorPalette lightThemePalette = getThemeBuilderForBottomBar().setPalette(null).build();
			if(lightThemePalette == null){
				lightThemePalette = DisplayOptions.getLightThemePalette();
			}

			int primaryColor = lightThemePalette.getPrimaryColor();
			int primaryAccentColor = lightThemePalette.getPrimaryAccentColor();
			int blockColor = lightThemePalette.getBlockColor();

			setBackgroundColor(primaryColor);

			View rootView = getActivity().findViewById(IdRes.fragment_container);
			if (rootView != null) {
				rootView.setBackgroundColor(primaryColor);
			}
			View browserBarView = contentRootView.findViewById(IdRes.browser_bar);
			if (browserBarView != null) {
				browserBarView.setBackgroundColor(primaryColor);
			}
			View bottomBorder = contentRootView.findViewById(IdRes.browser_bar_top_divider);
			if (bottomBorder != null) {
				bottomBorder.setBackgroundColor(blockColor);
			}
			ViewUtils.setTint(contentRootView.findViewById(IdRes.browser_forward), primaryAccentColor);
			ViewUtils.setTint(contentRootView.findViewById(IdRes.browser_back), primaryAccentColor);
			ViewUtils.setTint(contentRootView.findViewById(IdRes.browser_refresh), primaryAccentColor);
			ViewUtils.setTint(contentRootView.findViewById(IdRes.browser_actions), primaryAccentColor);

			setupWebView();
		}
		
		return viewPort;
	}

    /**
     * Destroys the fragment and destroys connections to the javascript manager compat object.
     */
	public void onDestroy()
	{
		super.onDestroy();
		
		// Click listeners and the gesture manager are detached so the views stop referring to this
		// fragment.
		removeListeners();
		
		if(jsManagerCompat != null)
        {
			jsManagerCompat.release();
		}
        
        jsManagerCompat = null;
        // A null webView makes onPause, onResume and loadContent skip their work afterwards.
        webView = null;

		// Cleanup after ourselves
		history.clear();
		historyIndex = 0;
	}

	protected void onPageFinished(WebView view, String url)
    {
		Log.i(TAG, "onPageFinished()");
		
		// The HTML title is used only when no title was passed in and titles are not suppressed.
		// about:blank and titles that parse to a host containing "lanmetra" are skipped.
		if (StringUtils.isBlank(currentPageTitle()) && !suppressWebViewTitle) {
			String pageHTMLTitle = view.getTitle();
			Uri retrievedUri = StringUtils.parseUri(TAG, pageHTMLTitle);
			boolean matchesBlank = ObjectUtil.areEqual(pageHTMLTitle, WEBVIEW_BLANK);
			boolean matchesLanmetraHost = (retrievedUri != null && retrievedUri.getHost() != null && retrievedUri.getHost().contains("lanmetra"));

			if (!matchesBlank && !matchesLanmetraHost) {
				setTitle(pageHTMLTitle);
			}
		}
		
		showContent();
        refreshToolbar();

        view.requestFocus(View.FOCUS_DOWN);
        
		boolean hasUsableCache = handler != null && handler.enableCache && webArchiveDiskCache.getArchivedUrl(currentCacheUrl) != null;
		boolean isNetworkAvailable = NetworkMonitor.INSTANCE.isNetworkAvailable();

		// Loading is two-phase when an archive exists. The first finish belongs to the archived
		// copy: it marks the archive as done and, when online, calls loadContent again for the
		// live page. The next finish takes the else branch, marks the initial load complete and
		// saves a fresh archive.
		if (!webArchiveLoadComplete && hasUsableCache) {
			webArchiveLoadComplete = true;
			if (isNetworkAvailable) {
				// complete the loading of the actual page once the cache has been completely loaded
				loadContent();
			}
		} else {
			initialLoadComplete = true;

			if (handler != null && handler.enableCache && isNetworkAvailable && url != null) {
				// Local files and about:blank are never archived.
				boolean validURLToCache = !FileUtil.isLocalFile(url) && !"about:blank".equalsIgnoreCase(url);
				if (validURLToCache) {
					webArchiveDiskCache.saveArchive(webView, currentCacheUrl);
				}
			}
		}
	}

	protected void onPageStarted(WebView view, String url) {
		updatePageUrl(url);
	}

    /**
     * Notifies the web view of a pause.
     */
	public void onPause(){
		super.onPause();
		
		if(webView != null){
			webView.onPause();
		}
	}
	
	/**
     * Callback for a WebView HTTP auth challenge. Should be further implemented in subclasses
     * to provide custom behavior.
     * @param view        webview
     * @param handler     http auth handler to change
     * @param host        host requesting authentication
     * @param realm       realm which has requested authentication
     */
	protected void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
	}

    /**
     * Notifies the web view of a resume.
     */
	public void onResume(){
		super.onResume();
		
		if(webView != null){
			webView.onResume();
			// Page scripts get a synthetic pageshow event on every resume.
			webView.loadUrl("javascript:dispatchEvent(new Event('pageshow'));");
		}
	}

	protected void refreshToolbar() {
		if (contentRootView == null) return;
		ImageButton backButton = (ImageButton) contentRootView.findViewById(IdRes.browser_back);
		ImageButton forwardButton = (ImageButton) contentRootView.findViewById(IdRes.browser_forward);

		if (backButton != null) {
			backButton.setEnabled(webViewCanGoBack());
		}

		if (forwardButton != null) {
			forwardButton.setEnabled(webViewCanGoForward());
		}
	}

	public void setNeedsReloadForAuth() {
		needsReloadForAuth = true;
	}

	protected void setupListeners(){
		if(!isActivityContextAlive()){
			return;
		}
		
		// Attach the gesture manager to the web view.
		gestureManager = new GestureManager(getActivity(), webView, this);
		
		View bottomBar = findViewById(IdRes.browser_bar);
		if(bottomBar == null){
			return;
		}
		
		ImageButton back = (ImageButton) bottomBar.findViewById(IdRes.browser_back);
		ImageButton forward = (ImageButton) bottomBar.findViewById(IdRes.browser_forward);
		ImageButton refresh = (ImageButton) bottomBar.findViewById(IdRes.browser_refresh);
		ImageButton actions = (ImageButton) bottomBar.findViewById(IdRes.browser_actions);

		refreshToolbar();

		if (back != null) {
			back.setOnClickListener(getBackOnClickListener());
		}
		if (forward != null) {
			forward.setOnClickListener(getForwardOnClickListener());
		}
		if (refresh != null) {
			refresh.setOnClickListener(getRefreshOnClickListener());
		}
		if (actions != null) {
			actions.setOnClickListener(getActionsOnClickListener());
		}
	}

	protected void setupWebView()
	{
		// The WebView is set up only once per fragment. Debugging is switched on only for
		// debuggable builds.
		if (webView != null) {
			return;
		} else if ((TheChurchApp.getAppContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			WebView.setWebContentsDebuggingEnabled(true);
		}

        // Set up the web view if we have content to display.
		webView = (WebView) contentRootView.findViewById(IdRes.browser_webview);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

		// Set up the web client.
		webView.setWebViewClient(createWebViewClient());

		// Same weak-reference rule as the WebViewClient. Fullscreen helpers do nothing once the
		// fragment is gone.
		final WeakReference<BrowserFragment> browserFragmentWeakReference = new WeakReference<BrowserFragment>(this);

        WebChromeClient webChromeClient = new WebChromeClient() {
			private ConstraintLayout getFullscreenContainer() {
				BrowserFragment browserFragment = browserFragmentWeakReference.get();
				View contentRoot = null;

				if (browserFragment != null && browserFragment.contentRootView != null) {
					contentRoot = browserFragment.contentRootView;
				}

				return contentRoot != null ? (ConstraintLayout) contentRoot.findViewById(IdRes.browser_fullscreen_view_holder) : null;
			}
			
			private void storeFullscreenCallback(CustomViewCallback callback) {
				BrowserFragment browserFragment = browserFragmentWeakReference.get();
				if (browserFragment != null) {
					BrowserFragment.setFullscreenCallbackOf(browserFragment, callback);
				}
			}

			private void applyFullscreenLayout(boolean isSmall) {
				BrowserFragment browserFragment = browserFragmentWeakReference.get();
				View contentRoot = null;

				if (browserFragment != null && browserFragment.contentRootView != null) {
					contentRoot = browserFragment.contentRootView;
				}

				Context context = null;
				if (contentRoot != null) {
					context = contentRoot.getContext();
				}
				
				if (context instanceof FullscreenFragmentActivity) {
					FullscreenFragmentActivity fullScreenActivity = (FullscreenFragmentActivity) context;
					fullScreenActivity.setSystemBarsVisible(isSmall);
					fullScreenActivity.setNavigateBackVisible(isSmall);

					ConstraintLayout fragmentWindowLayout = (ConstraintLayout) fullScreenActivity.findViewById(IdRes.fragment_container_window_fitter);
					ConstraintLayout.LayoutParams layoutParams = null;
					if (fragmentWindowLayout != null && fragmentWindowLayout.getLayoutParams() instanceof ConstraintLayout.LayoutParams) {
						layoutParams = (ConstraintLayout.LayoutParams) fragmentWindowLayout.getLayoutParams();
					}

					if (layoutParams != null) {
						// Small layout places the fragment below the toolbar. Fullscreen pins it
						// to the parent top, where -1 unsets a constraint and 0 means the parent.
						if (isSmall) {
							layoutParams.topToBottom = IdRes.toolbar_container;
							layoutParams.topToTop = -1;
						} else {
							layoutParams.topToBottom = -1;
							layoutParams.topToTop = 0;
						}
						fragmentWindowLayout.setLayoutParams(layoutParams);
					}
				}
			}

            public boolean onConsoleMessage(ConsoleMessage consoleMessage)
            {
                if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR)
                {
                    final String errorMessage = consoleMessage.message();

                    AnalyticsTracker.INSTANCE.trackEvent("javascript_error", new HashMap<String, Object>(){{
                        put("error_js_exception", errorMessage);
                        put("context", this.getClass().toString());
                    }});
                    
                    // Returning true marks the error as handled, so it is only tracked and not
                    // also logged by the WebView.
                    return true;
                }

                return super.onConsoleMessage(consoleMessage);
            }

            public void onHideCustomView()
            {
                super.onHideCustomView();

                final ConstraintLayout contentView = this.getFullscreenContainer();

                if (contentView != null) {
                    contentView.removeAllViews();

                    // Show the content view.
                    applyFullscreenLayout(true);

                    // Clear the stored fullscreen callback.
                    storeFullscreenCallback(null);
                }
            }

            public void onShowCustomView(View view, CustomViewCallback callback)
            {
                super.onShowCustomView(view, callback);

                // Hide the content view.
                final ConstraintLayout contentView = getFullscreenContainer();
                
                // Without a holder the callback is not stored, so back cannot close that custom
                // view.
                if (contentView != null)
                {
                    // Remove any views that may not have been cleaned up prior.
                    contentView.removeAllViews();

                    // Hide system things and everything but the fullscreen element.
                    applyFullscreenLayout(false);

                    // Add the custom view to it.
                    ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                    // Centers the custom view in the holder, with every edge constrained to the
                    // parent.
                    params.startToStart = 0;
                    params.endToEnd = 0;
                    params.topToTop = 0;
                    params.bottomToBottom = 0;
                    contentView.addView(view, params);
                    // Store a reference to the fullscreen callback so we can clear the view later.
                    storeFullscreenCallback(callback);
                }
            }
			
			public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) 
			{
				// A pending callback is answered with null before it is replaced, so each callback
				// receives exactly one value.
				if(uploadMessage != null) {
					uploadMessage.onReceiveValue(null);
					uploadMessage = null;
				}

				uploadMessage = filePathCallback;

				Intent intent = fileChooserParams.createIntent();
				try{
					startActivityForResult(intent, REQUEST_SELECT_FILE);
				} 
				catch (ActivityNotFoundException e){
					// Returning false tells the WebView this callback will not be invoked.
					uploadMessage = null;
					return false;
				}
				
				return true;
			}
        };
		
        // Sets the web chrome client for full-screen extension.
        webView.setWebChromeClient(webChromeClient);

        // Get the settings for the web view.
        WebSettings settings = webView.getSettings();

        // Allow use of built in zoom controls.
        settings.setBuiltInZoomControls(true);

        // Set the default text encoding
        settings.setDefaultTextEncodingName("utf-8");

        // Enable DOM storage
        settings.setDomStorageEnabled(true);

        // Configure the webview
        settings.setDisplayZoomControls(false);
        // JsBridge and the pageshow event sent on resume rely on JavaScript being on.
        settings.setJavaScriptEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(true);
        settings.setUseWideViewPort(true);
        // Needed by the local-file branch of loadContent, which loads file urls directly.
        settings.setAllowFileAccess(true);

        webView.requestFocus(View.FOCUS_DOWN);
        
        // Create the javascript handler.
        jsManagerCompat = new JsBridge(this.getWebView(), this.getJSManagerCompatDelegate());
	}

	protected boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
		String urlString = request.getUrl().toString();

        boolean lock = this.didLaunchNatively(urlString) || this.isLanmetraURI(urlString);

		if (!lock && request.isForMainFrame()) {
			updatePageUrl(urlString);

			// only continue to navigate with content cache if isForMainFrame and there's a user gesture
			if (request.hasGesture() && !FileUtil.isLocalFile(urlString)) {
				originalUrl = urlString;
				currentCacheUrl = originalUrl;

				initialLoadComplete = false;
				webArchiveLoadComplete = false;

				if (loadContent()) {
					// History grows only when loadContent actually issued a load.
					addToHistory(originalUrl);
				}
			}
		}

        // Returning true cancels the WebView's own load of this url.
        return lock;
    }

    public void showContent() {
		// While an error is active the error screen stays in place of the content.
		if (!isErrorActive) {
			super.showContent();
		}
	}
	
	public void showLoading() {
		boolean hasUsableCache = handler != null && handler.enableCache && webArchiveDiskCache.getArchivedUrl(currentCacheUrl) != null;
		
		// The spinner shows only when online with no archive, and only on a first load or while
		// recovering from an error.
		if (!hasUsableCache && NetworkMonitor.INSTANCE.isNetworkAvailable() && (!initialLoadComplete || isErrorActive)) {
			super.showLoading();
		}
	}

	protected void updateInternalBrowser() {
		updateInternalBrowser(null);
	}

    public void updatePageTitle()
    {
        // Update the title of the website view.
        String pageTitle = currentPageTitle();
        if(StringUtils.isNotEmpty(pageTitle)){
        	setTitle(pageTitle);
        }
    }

	private void updateInternalBrowser(String title){
		// Show or hide the browser bar.
		View bottomBar = findViewById(IdRes.browser_bar);
		if(bottomBar != null){
			bottomBar.setVisibility((showBrowserBar) ? View.VISIBLE : View.GONE);
		}
	}
    
    private void updatePageUrl(String urlString) {
        // Only act when the url changed.
        if (!ObjectUtil.areEqual(pageUrl, urlString)) {
            // The auth-refresh attempt is re-allowed for every new remote url.
            pageUrl = HeaderUtil.normalize(urlString);

			if (handler != null && !FileUtil.isLocalFile(urlString)) {
				handler.hasAttemptedAuthRefresh = false;
			}
        }
    }
    
    private boolean webViewCanGoBack() {
		boolean canGoBack = false;

		// Both back and forward use this class's history list, not the WebView's back-forward
		// list.
		if (history.size() > 1 && historyIndex > 0) {
			canGoBack = true;
		}

		return canGoBack;
    }

    private boolean webViewCanGoForward() {
		boolean canGoForward = false;

		if (history.size() > 0 && historyIndex < (history.size() - 1)) {
			canGoForward = true;
		}

		return canGoForward;
	}

    /**
     * Loads the previous page from the history.
     */
    private void webViewGoBack() {
		if (history.size() > 1 && historyIndex > 0) {
			originalUrl = history.get(historyIndex-1);
			currentCacheUrl = originalUrl;

			initialLoadComplete = false;
			webArchiveLoadComplete = false;

			// historyIndex moves only when a load started. Offline without an archive, the index
			// stays on the current entry.
			if (loadContent()) {
				historyIndex -= 1;
			}
		}
    }

    private void webViewGoForward() {
		if (history.size() > 1 && historyIndex < (history.size() - 1)) {
			originalUrl = history.get(historyIndex+1);
			currentCacheUrl = originalUrl;

			initialLoadComplete = false;
			webArchiveLoadComplete = false;

			if (loadContent()) {
				historyIndex += 1;
			}
		}
    }
    
    protected Class<? extends BrowserHandler.CallbackContent> getCallbackClass(Uri urlString){
    	return null;
    }
    
    protected JsBridge.JsBridgeHost getJSManagerCompatDelegate(){
    	return null;
    }
    
    protected boolean handleCallbackWithContent(BrowserHandler.CallbackContent content){
    	return false;
    }

	private void setErrorActive(ContentHandler2.FailureReason reason) {
		isErrorActive = true;
		// The WebView's own history is cleared. Navigation uses the history list in this class, so
		// it is unaffected.
		webView.clearHistory();

		ContentHandler2 contentHandler = handler;
		if (contentHandler != null) {
			contentHandler.loadDataFailed(reason);
		}
	}

	private void setupModifiers() {
		if(!isActivityContextAlive()){
			return;
		}

		String modifiers = getActivity().getIntent().getStringExtra("modifier");
		if (modifiers != null && !modifiers.equals("")) {
			// Modifiers are whitespace-separated and case-insensitive. Only hidenavbar and
			// showbrowserbar are recognized and others are ignored.
			String[] parts = modifiers.split("\\s+");

			for (int i = 0; i < parts.length; i++) {
				String modifier = parts[i].toLowerCase();
				if (modifier.equals("hidenavbar")) {
					hideNavBar = true;
				} else if (modifier.equals("showbrowserbar")) {
					showBrowserBar = true;
				}
			}

			updateInternalBrowser();
		}
	}

	/**
	 * Android recreates fragments through this public no-argument constructor.
	 */
	public BrowserFragment() {
		super();
	}

	public BrowserFragment(NavigationHandler anHandler) {
		super(anHandler);
	}

	/**
	 * The request code matched in onActivityResult for the file chooser.
	 */
	public static final int REQUEST_SELECT_FILE = 100;
	public ValueCallback<Uri[]> uploadMessage;

	private void showActionsDialog() {
		// The switch below uses these array positions, so reordering the items means updating the
		// cases.
		final String[] items = { "Open in Browser", "Mail Link to this Page" };

		final WeakReference<BrowserFragment> browserFragmentWeakReference = new WeakReference<BrowserFragment>(this);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Actions");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				BrowserFragment browserFragment = browserFragmentWeakReference.get();
				if (browserFragment == null) {
					return;
				}

				Context context = browserFragment.getActivity();
				switch (item) {
					case 0:
						AppUtil.openUrl(context, BrowserFragment.getWebViewOf(browserFragment).getUrl());
						break;
					case 1:
						String subject = context.getString(StringResources.email_share_subject);
						AppUtil.sendEmail(context, subject, BrowserFragment.getWebViewOf(browserFragment).getUrl());
						break;
					default:
						break;
				}
			}
		}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});

		builder.show();
	}

	private WebArchiveCache webArchiveDiskCache = new WebArchiveCache();
	private WebChromeClient.CustomViewCallback fullscreenCallback = null;
	/**
	 * The key used to look up and save the web archive for the current page.
	 */
	private String currentCacheUrl = null;
	private boolean isErrorActive = false;
	/**
	 * Set once the live page, not an archived copy, has finished loading.
	 */
	protected boolean initialLoadComplete = false;
	private boolean webArchiveLoadComplete = false;
	private boolean needsReloadForAuth = false;
	protected boolean suppressWebViewTitle = false;
}
