/*
 * Feed-backed handlers are built from JSON, loaded, parsed and re-authenticated here. The static
 * factories pick a content or navigation subclass from a JSON object, from a JSON array string, or
 * from a base64 deep-link path segment, then fill that instance with Gson. loadData asks
 * FeedService for the feed by cache key or URL and passes the handler as the callback. FeedLoaded
 * parses the reply into the handler itself and moves dataState through DataState2. Auth failures
 * read server headers, may start a provider login, and listen for a local broadcast that restarts
 * loading.
 */
package com.lanmetra.thechurchapp.handlers.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.util.Base64;
import android.util.Log;

import androidx.databinding.BaseObservable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.ReactPlatformBridge;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.ApiFeedCallback;
import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.api.FeedService;
import com.lanmetra.thechurchapp.auth.AuthProvider;
import com.lanmetra.util.AnalyticsTracker;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.GuestTokenProvider;
import com.lanmetra.util.HeaderUtil;
import com.lanmetra.util.ObjectUtil;
import com.lanmetra.util.NetUtil;
import com.lanmetra.util.NetworkUtil;
import com.lanmetra.util.StringUtils;
import http.HttpConnectionOptions;
import app.share.ShareActionTypeAdapter;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Subclasses customise behaviour by overriding the hooks that are no-ops or fixed values here:
 * getParser, clearData, onParseCompleted, loadDataFailed, shouldLogFeedLoadError,
 * usesNativeAuthListeners and authLoginPromptAllowed.
 */
public abstract class ContentHandler2
	extends BaseObservable
	implements ApiFeedCallback {

	// region Types

	public enum DataState2 {
		NOT_LOADED,
		DOWNLOADING,
		DOWNLOAD_COMPLETE,
		DOWNLOAD_FAILED,
		INVALIDATED,
		REFRESHING,
	}

	/**
	 * Passed to loadDataFailed, whose base version ignores it and only sets DOWNLOAD_FAILED.
	 */
	public enum FailureReason {
		AUTH_FAILED,
		DISABLED,
		EMPTY,
		NONE
	}

	// endregion

	// region Constants

	public static final String TAG = "ActionHandler";

	/**
	 * An error status whose body is null or at most 5 characters fails without parsing. For
	 * example, "{}" (2 chars) fails at once, while a 40-char error JSON body goes on to be parsed.
	 */
	public static final int MIN_RESPONSE_CONTENT_LENGTH = 5;

	public static final String JSON_KEY_HANDLER   = "handler";
	public static final String JSON_KEY_ID        = "id";
	public static final String JSON_KEY_URL       = "url";
	public static final String JSON_KEY_CONTENTURL = "contentUrl";
	/**
	 * The "type" value picks the subclass factory: only "content" selects ContentHandler.
	 */
	private static final String JSON_KEY_TYPE = "type";

	private static final String JSON_VALUE_CONTENT = "content";

	// endregion

	// region Fields

	@Expose @SerializedName(JSON_KEY_URL)
	protected Uri feedUri = null;

	/**
	 * The same receiver instance is used to register and unregister, so it must stay a field and
	 * not be recreated.
	 */
	private BroadcastReceiver AUTH_PROVIDER_RECEIVER = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onReceiveAuthEvent(intent);
		}
	};

	// endregion

	// region Properties

	@Expose
	public JsonElement initData;

	@Expose @SerializedName(JSON_KEY_ID)
	public String identifier;

	@Expose
	public String command = null;

	/**
	 * ANDed into HttpConnectionOptions.useCache, so false turns caching off but true cannot turn
	 * it on.
	 */
	@Expose
	public boolean enableCache = true;  // default to true

	@Expose
	public String authProviderId;

	@Expose
	public List<String> authProviderIds;

	@Expose
	public String source;

	@Expose @SerializedName(JSON_KEY_HANDLER)
	protected String handlerName = null;

	/**
	 * When set, loadData asks FeedService for the cached feed under this key and ignores the URL.
	 */
	@Expose @SerializedName("assetKey")
	public String feedCacheKey = null;

	@Expose
	public HashMap<String, String> headers = null;

	public DataState2 dataState = DataState2.NOT_LOADED;

	@Expose
	public JsonElement errors = null;

	/**
	 * Retry flags advanced by authenticateWithFilteredLoginProviderIds so that each handler tries
	 * a silent refresh first, then an interactive login, then stops.
	 */
	public boolean hasAttemptedAuthLogin = false;
	public boolean hasAttemptedAuthRefresh = false;
	public boolean isValidatingAuth = false;


	/**
	 * A missing or unknown "type" falls through to NavigationHandler, so only "content" gives a
	 * ContentHandler.
	 */
	public static ContentHandler2 CreateHandler(JsonObject handlerObject) {
		if (handlerObject == null) {
			return null;
		}

		// bifurcate the type of handler (NavigationHandler vs. ContentHandler)
		String itemType = StringUtils.getString(handlerObject, JSON_KEY_TYPE);
		if (JSON_VALUE_CONTENT.equals(itemType)) {
			return ContentHandler.CreateHandler(handlerObject);
		}
		else {
			return NavigationHandler.CreateHandler(handlerObject);
		}
	}

	/**
	 * Only a NavigationHandler is returned. Content handlers, decode failures and parse failures
	 * all give null, and the two failure kinds are reported to the React bridge as a "sentry"
	 * command.
	 */
	public static ContentHandler2 createSapActionItem(Uri sapUri) {
		ContentHandler2 actionItem = null;

		// sanity checks
		if (!NetworkUtil.isSapUri(sapUri) && !NetworkUtil.isLanmetraSapUri(sapUri)) {
			return null;
		}

		List<String> pathSegments = sapUri.getPathSegments();
		String encodedAction = null;

		// Only the first path segment carries the action; later segments are ignored.
		if (pathSegments != null && pathSegments.size() > 0) {
			encodedAction = pathSegments.get(0);

			try {
				// Decoded with the URL-safe alphabet and turned into a String with the platform
				// default charset.
				encodedAction = new String(Base64.decode(encodedAction, Base64.URL_SAFE));
			}
			catch (Exception e) {
				String message = String.format("error: %s when attempting to parse encoded action for deep link: %s", e.getMessage(), sapUri);

				Bundle input = new Bundle();
				input.putString("name", "sentry");
				input.putString("error", message);
				input.putString("appKey", ApplicationInstance.getCurrentInstance().appKey);

				ReactPlatformBridge.dispatchCommonModuleCommand(input);
				encodedAction = null;
			}
		}

		if (StringUtils.isNotEmpty(encodedAction)) {

			// we need to wrap the returned action in an array so we can takeback the correct type of handler
			encodedAction = String.format("[%s]", encodedAction);

			try {
				actionItem = CreateHandler(encodedAction);
			}
			catch (Exception e) {
				String message = String.format("error: %s when attempting to create handler for deep link: %s", e.getMessage(), sapUri);

				Bundle input = new Bundle();
				input.putString("name", "sentry");
				input.putString("error", message);
				input.putString("appKey", ApplicationInstance.getCurrentInstance().appKey);

				ReactPlatformBridge.dispatchCommonModuleCommand(input);
			}

			if (actionItem != null && actionItem instanceof NavigationHandler) {
				return actionItem;
			}
		}

		return null;
	}

	/**
	 * Takes the first array element that yields a handler, then reads that same object again
	 * through the handler's own builder. Its InstanceCreator returns the existing handler, so the
	 * fields are filled in place. If the input is not an array, or an element is not an object,
	 * the exception is swallowed and null or the handler made so far is returned.
	 */
	public static ContentHandler2 CreateHandler(String itemJson) {
		ContentHandler2 handler = null;
		try {
			JsonArray jsonArray = new JsonParser().parse(itemJson).getAsJsonArray();
			int i = 0;
			JsonObject handlerObject = null;
			while (i < jsonArray.size() && (handler == null)) {
				handlerObject = jsonArray.get(i).getAsJsonObject();
				handler = CreateHandler(handlerObject);
				i++;
			}
			if (handler != null) {
				String name = handler.getHandlerName();
				GsonBuilder builder = handler.createGsonBuilder();
				// Registered so that ContentHandler2-typed fields inside this handler go through
				// ActionHandlerAdapter.
				Gson gson = builder.registerTypeAdapterFactory(ActionHandlerAdapter.FACTORY).create();
				// the instance creator fills the existing handler in place
				gson.fromJson(handlerObject, handler.getClass());
				// Restores the name held before the reparse, replacing whatever the "handler" key
				// wrote, and trims it through setHandlerName.
				handler.setHandlerName(name);
			}
		}
		catch (Exception e) {
			// malformed json yields whatever handler was created so far
		}
		return handler;
	}

	// endregion

	// region Override Methods

	@Override
	public void FeedLoaded(String content, int statusCode, Map<String, String> headers, boolean fromCache) {

		// Auth handling runs first and does not end processing; the body is still checked and
		// maybe parsed below.
		if (NetworkUtil.isAuthError(statusCode)) {
			this.handleAuthErrorResponse(headers);
		}

		if (NetworkUtil.isErrorStatus(statusCode) && this.shouldLogFeedLoadError()) {
			HashMap<String, Object> params = this.getParamsForLogEvent();
			params.put("error_description", content != null ? content : "");
			params.put("status_code", statusCode);
			AnalyticsTracker.INSTANCE.trackEvent("feed_load_error", params);
		}

		// Reason is AUTH_FAILED only for auth statuses and NONE otherwise. During a refresh, a
		// non-auth failure keeps the cached data and an auth failure still fails.
		if (NetworkUtil.isErrorStatus(statusCode) && (content == null || content.length() <= MIN_RESPONSE_CONTENT_LENGTH)) {

			FailureReason reason = FailureReason.NONE;

			if (NetworkUtil.isAuthError(statusCode)) {
				reason = FailureReason.AUTH_FAILED;
			}

			if (this.dataState == DataState2.REFRESHING && reason != FailureReason.AUTH_FAILED) {
				// set the state to complete so the user can continue with their cached data
				this.dataState = DataState2.DOWNLOAD_COMPLETE;
			}
			else {
				this.loadDataFailed(reason);
			}

			return;
		}

		boolean success = false;
		Exception ex = null;

		try {
			// XML is parsed only when a subclass returns a parser. With the base getParser,
			// success stays false and FeedLoadError receives a bare Exception.
			if (com.lanmetra.util.StringUtils.isXml(content)) {
				ContentParser parser = this.getParser();
				if (parser != null) {
					this.clearData();
					parser.parse(content, this);
					success = true;
				}
			} else {
				this.clearData();
				success = this.parseJson(content);
			}
		}
		catch (Exception ex2) {
			ex = ex2;
		}

		if (success) {
			// Cached content is marked REFRESHING rather than complete; hasData treats both states
			// as having data.
			this.dataState = fromCache ? DataState2.REFRESHING : DataState2.DOWNLOAD_COMPLETE;
			this.onParseCompleted();
		}
		else {
			if (ex == null) {
				ex = new Exception();
			}
			this.FeedLoadError(ex);
		}

		// Notifies data-binding observers. The short-error path above returns before reaching
		// this.
		this.notifyChange();
	}

	@Override
	public void FeedNotModified(String content, Map<String, String> headers) {
		// A not-modified reply keeps whatever was already parsed and only marks it complete.
		this.dataState = DataState2.DOWNLOAD_COMPLETE;
	}

	@Override
	public void FeedLoadError(Exception ex) {

		if (ex != null) {
			ex.printStackTrace();
			Log.e(TAG, "Feed Load Error: " + ex.toString());
		}

		if (this.shouldLogFeedLoadError()) {
			HashMap<String, Object> params = this.getParamsForLogEvent();
			params.put("error_description", ex != null ? ex.getLocalizedMessage() : "");
			AnalyticsTracker.INSTANCE.trackEvent("feed_load_error", params);
		}

		// Same fallback as in FeedLoaded: a failed refresh keeps the cached data usable.
		if (this.dataState == DataState2.REFRESHING) {
			// set the state to complete so the user can continue with their cached data
			this.dataState = DataState2.DOWNLOAD_COMPLETE;
		}
		else {
			this.loadDataFailed(FailureReason.NONE);
		}

	}

	// endregion

	// region Public Methods

	public ContentParser getParser() {
		return null;
	}

	public void destroy() {
		// derived classes may override this to clean up their resources
	}

	/**
	 * Fills this instance in place through the instance creator. It always returns true; malformed
	 * JSON surfaces as an exception, which FeedLoaded and safeParseJson catch.
	 */
	public boolean parseJson(String jsonString) {
		GsonBuilder builder = this.createGsonBuilder();
		builder.registerTypeAdapterFactory(ActionHandlerAdapter.FACTORY);
		Gson gson = builder.create();
		gson.fromJson(jsonString, this.getClass());
		return true;
	}

	public String toJson() {
		GsonBuilder builder = this.createGsonBuilder();
		Gson gson = builder.create();
		return gson.toJson(this);
	}

	public boolean loadData() {
		// With only a cache key, a null URL string is passed on and the key branch of
		// loadData(String) handles it.
		if (this.feedUri == null && this.feedCacheKey == null) {
			this.dataState = DataState2.DOWNLOAD_FAILED;
			return false;
		}
		String feedSource = (this.feedUri != null) ? this.feedUri.toString() : null;
		return this.loadData(feedSource);
	}

	public void setHandlerName(String name) {
		// trim whitespace
		this.handlerName = (name != null) ? name.trim() : name;
	}

	public String getHandlerName() {
		return this.handlerName;
	}

	public void setFeedUri(Uri value) {
		this.feedUri = value;
	}

	public Uri getFeedUri() {
		return this.feedUri;
	}

	public void clearData() {
		this.errors = null;
	}

	/**
	 * The base version ignores reason. Overrides decide what a failure means to the UI.
	 */
	public void loadDataFailed(FailureReason reason) {
		this.dataState = DataState2.DOWNLOAD_FAILED;
	}

	public boolean hasData() {
		return (this.dataState == DataState2.DOWNLOAD_COMPLETE || this.dataState == DataState2.REFRESHING);
	}

	protected void onParseCompleted() {

	}

	/**
	 * Override this method to specify that ContentHandler2 can log a feed_load_error event to analytics.
	 */
	protected boolean shouldLogFeedLoadError() {
		return false;
	}

	/**
	 * Anonymous HashMap subclass filled in an instance initializer; null name or URL become "".
	 * Callers add error_description and status_code after it returns.
	 */
	protected HashMap<String, Object> getParamsForLogEvent() {
		return new HashMap<String,Object>() {{
			String handlerNameValue = handlerName;
			put("event_type", handlerNameValue == null ? "" : handlerNameValue);
			put("url", getFeedSource() != null ? getFeedSource() : "");
			put("has_internet_connection", NetUtil.isNetworkConnected());
		}};
	}

	/**
	 * Returns true both when a request starts and when one is already running or done, so callers
	 * cannot tell the two apart. To force a new fetch, first set NOT_LOADED or INVALIDATED, as
	 * onAuthRefreshSucceeded does.
	 */
	protected boolean loadData(String urlString) {
		// sanity checks
		if (urlString == null && this.feedCacheKey == null) {
			this.dataState = DataState2.DOWNLOAD_FAILED;
			return false;
		}

		if (this.dataState == DataState2.DOWNLOADING || this.dataState == DataState2.DOWNLOAD_COMPLETE || this.dataState == DataState2.REFRESHING) {
			return true;
		}

		// Must be read before the state is overwritten with DOWNLOADING on the next line.
		boolean forceRefresh = (this.dataState == DataState2.INVALIDATED);
		this.dataState = DataState2.DOWNLOADING;
		FeedService feedSvc = FeedService.getInstance();

		/*
		 * if we have a feed cache key use that to load our data, otherwise use the URI.
		 */
		if (this.feedCacheKey != null) {
			feedSvc.loadCachedFeed(this.feedCacheKey, this.getHandlerName(), this);
		}
		else {
			HttpConnectionOptions connectionOptions = this.getHttpURLConnectionOptions();
			connectionOptions.forceRefresh = forceRefresh;
			// This handler is the callback, so FeedLoaded, FeedNotModified or FeedLoadError
			// receive the result.
			feedSvc.fetchFeedWithOptions(urlString, this.getHandlerName(), this, connectionOptions);
		}

		return true;
	}

	public String getRequestSource() {
		return (this.getRequestUri() != null) ? this.getRequestUri().toString() : "";
	}

	public String getFeedSource() {
		return (this.getFeedUri() != null) ? this.getFeedUri().toString() : "";
	}

	public boolean usesNativeAuthListeners() {
		return true;
	}

	/**
	 * Reads in writeToParcel's order from authProviderId onward. The handler name and URI strings
	 * written first are not read here, so the parcel position must already be past them.
	 */
	public void readFromParcel(Parcel in) {
		this.authProviderId = in.readString();
		List<String> authProviderIds = new ArrayList<>();
		in.readStringList(authProviderIds);
		// An empty list is stored as null.
		this.authProviderIds = authProviderIds.size() > 0 ? authProviderIds : null;
		this.feedCacheKey = in.readString();
		// valueOf throws on an unknown name. writeToParcel always writes a valid name because it
		// falls back to NOT_LOADED.
		this.dataState = DataState2.valueOf(DataState2.class, in.readString());
		this.source = in.readString();
		this.enableCache = in.readInt() == 1;
		this.isValidatingAuth = in.readInt() == 1;
		this.hasAttemptedAuthLogin = in.readInt() == 1;
		this.hasAttemptedAuthRefresh = in.readInt() == 1;
	}

	public void writeToParcel(Parcel out, int flags) {

		String requestUri = (this.feedUri != null) ? this.feedUri.toString() : null;
		out.writeString(this.handlerName);
		out.writeString(requestUri);

		out.writeString(this.authProviderId);
		out.writeStringList(this.authProviderIds);
		out.writeString(this.feedCacheKey);
		out.writeString((this.dataState != null ? this.dataState : DataState2.NOT_LOADED).name());
		out.writeString(this.source);
		out.writeInt(this.enableCache ? 1 : 0);
		out.writeInt(this.isValidatingAuth ? 1 : 0);
		out.writeInt(this.hasAttemptedAuthLogin ? 1 : 0);
		out.writeInt(this.hasAttemptedAuthRefresh ? 1 : 0);

	}

	public int describeContents() {
		return 0;
	}

	public boolean shouldPopToMainTabsBeforeDeepLink() {
		return true;
	}

	public boolean authLoginPromptAllowed() {
		return true;
	}

	/**
	 * Returns true without logging in when there is no provider id or a login was already tried,
	 * and false when the provider is unknown. Otherwise the flags step through a sequence. With a
	 * cached token, the first call sets login=false and refresh=true and keeps forceDialog. The
	 * second call sets login=true, which forces the dialog when prompts are allowed. A third call
	 * returns true at once.
	 */
	public boolean authenticateWithFilteredLoginProviderIds(List<String> loginProviderIds, boolean forceDialog) {
		boolean success = false;

		if (!StringUtils.isNotEmpty(this.authProviderId)) {
			success = true;
		}
		else if (this.hasAttemptedAuthLogin) {
			success = true;
		}
		else {

			AuthProvider provider = GuestTokenProvider.instance.getConfig().getAuthenticatedInstance().getAuthManager().findProvider(this.authProviderId);
			if (provider == null) {
				success = false;
			}
			else {
				boolean hasCachedToken = StringUtils.isNotEmpty(GuestTokenProvider.instance.getConfig().getCurrentInstance().getAppUser().getSapToken());
				// Login counts as attempted once a refresh was already tried or there is no cached
				// token to refresh.
				this.hasAttemptedAuthLogin = this.hasAttemptedAuthRefresh || !hasCachedToken;
				this.hasAttemptedAuthRefresh = true;
				this.isValidatingAuth = true;
				forceDialog = forceDialog || (this.hasAttemptedAuthLogin && this.authLoginPromptAllowed()); // if we're going to attempt auth login change force dialog to be true
				success = provider.startLogin(null, loginProviderIds, forceDialog, this.source, GuestTokenProvider.instance.getConfig().getCurrentInstance());
			}

		}
		return success;
	}

	/**
	 * Clears only the login flag; hasAttemptedAuthRefresh stays set, so the next attempt goes
	 * straight to a login with a dialog.
	 */
	public void resetAuthRetryState() {
		this.hasAttemptedAuthLogin = false;
	}

	public boolean safeParseJson(String json) {
		boolean parseSuccessful;
		try {
			this.parseJson(json);
			parseSuccessful = true;
		}
		catch (Exception ex) {
			Log.d(TAG, "Unable to parse json: " + ex.getLocalizedMessage());
			parseSuccessful = false;
		}
		return parseSuccessful;
	}

	public GsonBuilder createBaseGsonBuilder() {
		GsonBuilder builder = new GsonBuilder();
		builder.excludeFieldsWithoutExposeAnnotation();
		builder.registerTypeAdapterFactory(DateTypeAdapters.FACTORY);
		builder.registerTypeAdapterFactory(GsonAdapters.FACTORY);
		builder.registerTypeAdapterFactory(BooleanTypeAdapters.FACTORY);
		builder.registerTypeAdapterFactory(UriTypeAdapter.FACTORY);
		builder.registerTypeAdapterFactory(UrlTypeAdapter.FACTORY);
		builder.registerTypeAdapterFactory(ShareActionTypeAdapter.FACTORY);
		return builder;
	}

	/**
	 * The creator is registered for this exact runtime class and hands back this object, which
	 * makes fromJson populate the handler in place.
	 */
	public GsonBuilder createGsonBuilder() {
		final ContentHandler2 self = this;
		GsonBuilder builder = this.createBaseGsonBuilder();

		// deserialize into this instance rather than a new one
		builder.registerTypeAdapter(this.getClass(), new InstanceCreator() {
			@Override
			public ContentHandler2 createInstance(Type type) {
				return self;
			}
		});
		return builder;
	}

	/**
	 * An overload taking ContentHandler2, so it runs only when the argument's static type is
	 * ContentHandler2. The URI is compared through getRequestSource, so a null URI equals an empty
	 * one.
	 */
	public boolean equals(ContentHandler2 other) {

		if (other == null || !this.getClass().equals(other.getClass())) {
			return false;
		}

		if (this.enableCache != other.enableCache) {
			return false;
		}

		if (!ObjectUtil.areEqual(this.authProviderId, other.authProviderId)) {
			return false;
		}

		if (!ObjectUtil.areEqual(this.command, other.command)) {
			return false;
		}

		if (!ObjectUtil.areEqual(this.identifier, other.identifier)) {
			return false;
		}

		if (!ObjectUtil.areEqual(this.feedCacheKey, other.feedCacheKey)) {
			return false;
		}

		if (!ObjectUtil.areEqual(this.getHandlerName(), other.getHandlerName())) {
			return false;
		}

		if (!ObjectUtil.areEqual(this.getRequestSource(), other.getRequestSource())) {
			return false;
		}

		if (!ObjectUtil.areEqual(this.feedCacheKey, other.feedCacheKey)) {
			return false;
		}

		return true;
	}

	public HttpConnectionOptions getHttpURLConnectionOptions() {
		return this.getHttpURLConnectionOptions(this.getRequestUri());
	}

	/**
	 * A sap_auth_provider_id header replaces the provider id. With no provider id at all the
	 * method returns true. Otherwise sap_login_provider_ids is split on commas without trimming,
	 * so "a, b" gives "a" and " b".
	 */
	public boolean handleAuthErrorResponse(Map<String, String> headers) {

		boolean encounteredError = false;
		boolean allowsLogin = false;

		// check to see if there is an auth provider header in the errors response
		String newAuthProviderId = HeaderUtil.getHeaderValue("sap_auth_provider_id", headers);

		if (StringUtils.isNotEmpty(newAuthProviderId)) {

			// check to see if we already have a provider id, register receiver if not.
			boolean hadAuthProviderId = StringUtils.isNotEmpty(this.authProviderId);
			// update the provider id
			this.authProviderId = newAuthProviderId;
			// Registers the receiver only when the first provider id arrives, so repeated auth
			// errors do not register it twice.
			if (!hadAuthProviderId) {
				this.registerAuthReceiver();
			}
		}

		if (!StringUtils.isNotEmpty(this.authProviderId)) {
			allowsLogin = true;
		}
		else {

			// check to see if we have a login provider ids list from the server
			List<String> loginProviderIds = null;
			String loginProviderIdsString = HeaderUtil.getHeaderValue("sap_login_provider_ids", headers);

			if (StringUtils.isNotEmpty(loginProviderIdsString)) {
				loginProviderIds = Arrays.asList(loginProviderIdsString.split(","));
			}

			// parse headers for the error details
			HashMap<String, String> errorDetails = HeaderUtil.parseAuthHeader(HeaderUtil.getHeaderValue("WWW-Authenticate", headers));

			// An invalid_token error in WWW-Authenticate clears the provider's stored state before
			// login is attempted.
			if ("invalid_token".equals(errorDetails.get("error"))) {
				AuthProvider provider = GuestTokenProvider.instance.getConfig().getAuthenticatedInstance().getAuthManager().findProvider(this.authProviderId);
				if (provider != null) {
					provider.clear();
				}
			}

			allowsLogin = this.authenticateWithFilteredLoginProviderIds(loginProviderIds, false); // invalid token received from request, authenticate.

		}

		return allowsLogin;
	}

	public boolean isAuthorized() {
		return GuestTokenProvider.instance.getConfig().getAuthenticatedInstance().getAuthManager().isLoggedIn(this.authProviderId);
	}

	// endregion

	// region Protected Methods

	protected void registerAuthReceiver() {
		// Both registration and unregistration need a provider id and native listeners, so a
		// subclass that returns false from usesNativeAuthListeners never receives auth events.
		if (StringUtils.isNotEmpty(this.authProviderId) && this.usesNativeAuthListeners()) {
			LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).registerReceiver(this.AUTH_PROVIDER_RECEIVER, new IntentFilter("authProviderEvent"));
		}
	}

	protected void unregisterAuthReceiver() {
		if (StringUtils.isNotEmpty(this.authProviderId) && this.usesNativeAuthListeners()) {
			LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).unregisterReceiver(this.AUTH_PROVIDER_RECEIVER);
		}
	}

	protected void onAuthRefreshSucceeded(boolean renew) {
		// Resetting to NOT_LOADED lets the loadData call below get past its state guard and fetch
		// again.
		if (renew || this.dataState == DataState2.DOWNLOAD_COMPLETE || this.dataState == DataState2.REFRESHING) {
			// if we're going to do a retry OR we have data already set data state to not loaded and load data
			this.dataState = DataState2.NOT_LOADED;
		}
		else {
			// otherwise, this is an INVALID action
			this.loadDataFailed(FailureReason.AUTH_FAILED);
		}
		this.loadData();
	}

	/**
	 * Events are matched to this handler's provider by comparing its hashCode with the "hash_code"
	 * extra, which defaults to -1; events for other providers return NONE. Only FINISHED changes
	 * state, and every other event type is returned unchanged.
	 */
	protected AuthProvider.EventType onReceiveAuthEvent(Intent intent) {
		AuthProvider authProvider = GuestTokenProvider.instance.getConfig().getAuthenticatedInstance().getAuthManager().findProvider(this.authProviderId);
		int targetAuthHashCode = intent.getIntExtra("hash_code", -1);

		if (authProvider == null || authProvider.hashCode() != targetAuthHashCode) {
			return AuthProvider.EventType.NONE;
		}
		else {
			AuthProvider.EventType eventType = (AuthProvider.EventType) intent.getSerializableExtra("eventType");

			switch (eventType) {
				case FINISHED:
					this.isValidatingAuth = false;
					boolean succeeded = intent.getBooleanExtra("success", false);
					if (succeeded) {
						this.onAuthRefreshSucceeded(true);
					}
					else {
						this.onAuthRefreshSucceeded(false);
						if (this.shouldLogFeedLoadError()) {
							HashMap<String, Object> params = this.getParamsForLogEvent();
							params.put("error_description", "Failed to refresh auth credentials for request");
							AnalyticsTracker.INSTANCE.trackEvent("feed_load_error", params);
						}
					}
					break;
			}

			return eventType;
		}
	}

	protected Uri getRequestUri() {
		return this.feedUri;
	}

	public HttpConnectionOptions getHttpURLConnectionOptions(Uri uri) {
		HttpConnectionOptions options = new HttpConnectionOptions();
		// Starts from the options' own default and can only be narrowed by enableCache.
		options.useCache = options.useCache && this.enableCache;

		AuthProvider authProvider = GuestTokenProvider.instance.getConfig().getAuthenticatedInstance().getAuthManager().findProvider(authProviderId);
		// Provider headers are added only for URIs the provider allows, and a provider with no
		// headers also turns caching off.
		if (authProvider != null && authProvider.isAllowedUri(uri)) {
			options.headers = authProvider.getHeaders();  // add authorization or signature headers from auth provider
			// disable cache when the auth provider supplies no headers
			if (authProvider.getHeaders() == null) {
				options.useCache = false;
			}
		}

		// add the authorization header for requests allowed by the default provider, except simpleauth ones

		authProvider = GuestTokenProvider.instance.getConfig().getBaseInstance().getAuthManager().findDefaultProvider();

		boolean allowedUri = false;
		if (authProvider != null && authProvider.isAllowedUri(uri)) {
			allowedUri = true;
		}

		// The default provider's header needs a non-null authProviderId, a URI that provider
		// allows, and no "simpleauth" in the URI; a null URI passes the last check.
		if (this.authProviderId != null && allowedUri && (uri == null || !uri.toString().contains("simpleauth"))) {
			options.headers = TheChurchApp.addAuthorizationHeader(options.headers);
		}

		return options;
	}

	// endregion

}
