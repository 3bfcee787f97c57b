/*
 * Represents one loaded app inside a stack of app instances held by the guest-token provider's
 * config, and its static helpers pass stack moves (current, root, previous, pop, backup, restore)
 * straight to that config. load shows the loading screen, fetches the app-states feed, then starts
 * the setup feed, first requesting a guest token when none is held. A parsed setup fills
 * constants, display options, the cache manifest, triggers, the app user and auth providers. It
 * then requests the root's session feed and this instance's structure feed, and results and
 * failures reach the AppLoadListener. The app user is static, so all instances share it.
 */
package com.lanmetra.util;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lanmetra.thechurchapp.ApplicationStructure;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.ApiFeedCallback;
import com.lanmetra.thechurchapp.api.AppLoadListener;
import com.lanmetra.thechurchapp.api.AsyncDataUploader;
import com.lanmetra.thechurchapp.api.FeedService;
import com.lanmetra.thechurchapp.auth.AuthManager;
import com.lanmetra.thechurchapp.dataObjects.AppLoadContext;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.dataObjects.ConnectionBarData;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.dataObjects.SessionConstants;
import com.lanmetra.thechurchapp.handlers.app.AppHandler;
import com.lanmetra.thechurchapp.handlers.common.ActionHandlerAdapter;
import com.lanmetra.thechurchapp.handlers.common.NavigationState;
import com.lanmetra.thechurchapp.handlers.user.AppUserHandler;
import com.lanmetra.util.cache.LocalCache;
import com.lanmetra.util.trigger.TriggerKey;
import com.lanmetra.util.trigger.TriggerManager;
import com.lanmetra.widgets.showcase.ShowcaseContentHandler;

import app.structure.IdRes;
import app.structure.StructureParser;

import http.DownloadCallback;
import http.HeaderPair;
import http.HttpConnectionOptions;

import showcase.ShowcaseManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationInstance extends AppHandler {
	private static final String TAG = "ApplicationInstance";
	/**
	 * A zero delay still defers manifest setup to a later turn of the looper instead of running it
	 * inside the setup callback.
	 */
	private static final int DOWNLOAD_MANIFEST_DELAY = 0;
	private static final String KEY_CHAT_URL = "chat_url";
	private static final String KEY_MANIFEST = "cache_manifest";
	private static final String KEY_MANIFEST_URL = "url";
	private static final String KEY_MANIFEST_HASH = "hash";
	private static final String KEY_STRUCTURE_URL = "structure_url";
	private static final String KEY_AUTH_PROVIDERS = "auth_providers";
	private static final String KEY_TRIGGERS = "triggers";
	private static final String KEY_APP_USER = "app_user";
	private static final String KEY_DISPLAYOPTIONS = "displayOptions";
	public static final String KEY_PUSH_TOKEN_URL = "push_token_url";

	/**
	 * Caps guest-token requests per instance; downloadSetupFeed and handleSetupCallError both
	 * compare guestTokenAttemptCount against it.
	 */
	private static final int MAX_GUEST_TOKEN_ATTEMPT_COUNT = 3;

	/**
	 * Filled from the setup feed's constants object and read by getConstant, getStructureUrl,
	 * getSessionUrl and getPushTokenUrl; it is created empty in the constructor, so lookups before
	 * setup return null.
	 */
	protected HashMap<String, String> constants;
	/**
	 * Static, so the last setup that carries app_user replaces the user for every instance.
	 */
	private static AppUserHandler appUser;
	private AuthManager authManager=null;
	/**
	 * Null until a structure feed parses. getStructure stores an empty structure here, after which
	 * hasStructure is true and structure-load failures are no longer reported.
	 */
	private ApplicationStructure structure=null;
	private LocalCache localCache;
	private TriggerManager triggerManager=null;
	public ConnectionBarData connectionBarData=new ConnectionBarData();
	public ShowcaseContentHandler activeShowcaseHandler=null;
	public DisplayOptions displayOptions=new DisplayOptions();
	public SessionConstants sessionConstants=null;

	public String primaryTopBarStyle=null;

	public ApplicationInstance(String appKey) {
		this.appKey = appKey;
		this.constants = new HashMap<String, String>();
		authManager = new AuthManager();
		triggerManager = new TriggerManager();
	}

	/**
	 * Runs only when this instance is the current one, is not the root, and the current instance
	 * has no LOADING navigation item yet; the fetched states are parsed into the current instance
	 * and the loading screen is shown again.
	 */
	private void downloadAppFeed(){
		if(getCurrentInstance()==null) return;
		if(getCurrentInstance()==getRootInstance()) return;
		if(getCurrentInstance().appKey==null || !getCurrentInstance().appKey.equals(this.appKey)) return;
		if(getCurrentInstance().states==null || getCurrentInstance().states.getNavigationItemForState(NavigationState.LOADING)==null){
			HttpConnectionOptions options = new HttpConnectionOptions();
			options.useCache = true;

			// The URL comes from the root's constants, so the root's setup must have run for it to
			// be non-null.
			String url = getRootInstance().getAppStatesUrl(appKey);
			DownloadCallback callback = new DownloadCallback() {

				@Override
				public void onResponse(byte[] response, int statusCode, Map headers, boolean notModified, boolean fromCache) {
					// The current instance is checked again because it may have changed while the
					// download was pending; failures, including onError, are ignored.
					if (!NetworkUtil.isErrorStatus(statusCode) && response != null && ApplicationInstance.this.appKey.equals(getCurrentInstance().appKey)) {
						getCurrentInstance().safeParseJson(new String(response));
						if(TheChurchApp.getCurrentActivity() instanceof MainActivity){
							((MainActivity)TheChurchApp.getCurrentActivity()).showLoadingScreen();
						}
					}
				}

				@Override
				public void onError(Exception e) {

				}
			};

			GuestTokenProvider.createDownloader(callback).download(url, null, options);
		}
	}
	/**
	 * Parses the structure feed into a fresh ApplicationStructure and swaps it in only on success,
	 * then tells the listener the instance changed.
	 */
	private void downloadStructureFeed(final AppLoadListener listener){
		final ApplicationInstance instance = this;

		ApiFeedCallback callback = new ApiFeedCallback() {
			@Override
			public void FeedLoaded(String result, int statusCode, Map responseHeaders, boolean isCache) {
				boolean isSuccess=true;
				Exception error=null;
				ApplicationStructure structure=new ApplicationStructure();
				try{
					// An error answer is a failed load, even when its body parses (an empty one does).
					if(NetworkUtil.isErrorStatus(statusCode)){
						throw new Exception(String.format("Structure feed answered %d", statusCode));
					}
					// XML is parsed into the new object in place; JSON replaces that object with
					// Gson output, using the action handler adapter factory for nested handlers.
					if(StringUtils.isXml(result)){
						StructureParser parser=(StructureParser)structure.getParser();
						if(parser!=null){
							parser.parse(result, structure);
						}
					}
					else{
						structure=structure.createGsonBuilder().registerTypeAdapterFactory(ActionHandlerAdapter.FACTORY).create().fromJson(result, ApplicationStructure.class);
					}
				}
				catch(Exception e){
					isSuccess=false;
					error=e;
				}

				// A failed parse is reported only when no structure was ever loaded. If an earlier
				// structure exists, it is kept and the failed result is dropped.
				if(!isSuccess && instance.structure==null){
					if(error==null){
						error=new Exception("Structure failed to load");
					}
					FeedLoadError(error);
				}
				else if(isSuccess){
					// Shortcut data loads only when feeds are not disabled and the current
					// instance, not necessarily this one, is the base app.
					instance.structure=structure;
					if(FeedService.getDisabledFlag()==false && ApplicationInstance.getCurrentInstance().getIsSubApp()==false){
						AppShortcutManager.getInstance().loadData();
					}
					if(listener !=null){
						listener.onAppInstanceChanged(instance);
					}

				}
			}

			@Override
			public void FeedNotModified(String cacheData, Map responseHeaders) {

			}

			@Override
			public void FeedLoadError(Exception error) {
				if(listener !=null){
					listener.onAppLoadError(instance, AppLoadContext.Structure, error);
				}
			}
		};
		// setup is the label FeedService gets with this request.
		FeedService.getInstance().fetchFeed(getStructureUrl(), "setup", callback);
	}

	public static ApplicationInstance getChatProviderInstance() {
		return GuestTokenProvider.instance.getConfig().getNavigationRoot();
	}

	public static ApplicationInstance getCurrentInstance() {
		return GuestTokenProvider.instance.getConfig().getCurrentInstance();
	}

	public static ApplicationInstance getHomeInstance() {
		return GuestTokenProvider.instance.getConfig().getHomeInstance();
	}

	public static ApplicationInstance getInstance(String appKey) {
		return GuestTokenProvider.instance.getConfig().findOrCreateInstance(appKey);
	}

	public static int getInstanceCount() {
		return GuestTokenProvider.instance.getConfig().getInstanceCount();
	}

	/**
	 * The activity's associated instance wins; the current instance is used only when the activity
	 * has none.
	 */
	public static ApplicationInstance getInstanceForTheming() {
		ApplicationInstance instance = AppUtil.getAssociatedInstance(TheChurchApp.getCurrentActivity());
		
		/* Fall back to the current instance when the activity has none associated. */
		if (instance == null) {
			instance = getCurrentInstance();
		}
		
		if(instance == null) return null;
		
		/* Palettes may not be set up yet. */
		instance.getDisplayOptions().ensureColorPalettes();

		return instance;
	}

	public static ApplicationInstance getPrevInstance() {
		return GuestTokenProvider.instance.getConfig().getPreviousInstance();
	}

	public static ApplicationInstance getRootInstance() {
		return GuestTokenProvider.instance.getConfig().getBaseInstance();
	}

	public static ApplicationInstance getSearchProviderInstance() {
		return GuestTokenProvider.instance.getConfig().getUtilityInstance();
	}

	/**
	 * Ensures the palettes exist before looking up the one named theme.
	 */
	public static ColorPalette getThemePalette() {
		ApplicationInstance instance = getInstanceForTheming();
		instance.displayOptions.ensureColorPalettes();
		return instance.displayOptions.getPalette("theme");
	}

	/**
	 * Auth failures below the cap clear the token and restart setup, which then requests a new
	 * token because none is held. Example: after three token requests the count is 3, so the next
	 * auth failure takes the else branch, clears the token and reports a Setup error. Non-auth
	 * failures go straight to the listener.
	 */
	private void handleSetupCallError(final Context context, int statusCode, Map<String, String> responseHeaders, Exception error, AppLoadListener listener) {
		if (NetworkUtil.isAuthError(statusCode) && guestTokenAttemptCount < MAX_GUEST_TOKEN_ATTEMPT_COUNT) {
			GuestTokenProvider.instance.setToken(null);
			String description=String.format("%s app setup failed. Guest token invalid|expired. Attempting to get a new guest token...", appKey);
			downloadSetupFeed(context, listener);

			if (shouldLogFeedLoadError()) {
				HashMap<String,Object> parameters = getParamsForLogEvent();
				parameters.put("error_description", description);
				AnalyticsTracker.INSTANCE.trackEvent("feed_load_error", parameters);
			}
		} else {
			// The token is cleared here too, so a later load starts without it.
			if (NetworkUtil.isAuthError(statusCode) && guestTokenAttemptCount >= MAX_GUEST_TOKEN_ATTEMPT_COUNT) {
				GuestTokenProvider.instance.setToken(null);

				if (shouldLogFeedLoadError()) {
					HashMap<String,Object> parameters = getParamsForLogEvent();
					parameters.put("error_description", "Auth failed for setup call. Too many token refresh attempts.");
					AnalyticsTracker.INSTANCE.trackEvent("feed_load_error", parameters);
				}
			}

			// listener is called without a null check, so callers of setup must pass one.
			listener.onAppLoadError(this, AppLoadContext.Setup, error);
		}
	}

	public static boolean hasInstanceForKey(String appKey) {
		return GuestTokenProvider.instance.getConfig().hasInstanceForKey(appKey);
	}

	/**
	 * Captures the manifest url and hash plus the cache reference now, so the deferred task uses
	 * these values even if fields change later.
	 */
	private void initializeLocalCache(JSONObject manifestObj) {
		final String url = manifestObj.optString(KEY_MANIFEST_URL, null);
		final String hash = manifestObj.optString(KEY_MANIFEST_HASH, null);
		final LocalCache localCacheRef = getLocalCache();

		//Make sure the current thread has a looper before creating the Handler.
		if(Looper.myLooper() == null) Looper.prepare();
		// Handler() binds to the current thread's looper and throws when there is none, hence the
		// prepare just before.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {

				localCacheRef.initializePendingManifest(url, hash);
			}
		}, DOWNLOAD_MANIFEST_DELAY);
	}

	/**
	 * Clearing first drops keys that a newer setup no longer sends.
	 */
	private void parseConstants(JSONObject json) throws JSONException {
		this.constants.clear();

		Iterator iterator = json.keys();
		while(iterator.hasNext()) {
			String key = (String)iterator.next();
			// getString coerces non-string values, so a JSON number 1 is stored as "1", the form
			// getPushTokenUrl compares with.
			String value = json.getString(key);
			this.constants.put(key, value);
		}
	}

	/**
	 * Parse data from the JSON response
	 *
	 * @param result (String) JSON string in response
	 * @param isCache (boolean) Download comes from internal cache?
	 */
	private void parseJsonData(String result, boolean isCache) throws JSONException {
		// Step order matters: constants go first because getStructureUrl reads them, and any
		// JSONException thrown here reaches handleSetupCallError.
		JSONObject json=new JSONObject(result);
		// getJSONObject throws when constants is absent, so a setup without it fails as a whole.
		JSONObject constants=json.getJSONObject("constants");

		//parse constants
		if(constants!=null && this.constants!=null){
			parseConstants(constants);
		}

		// A setup lacking structure_url counts as a failed setup.
		if(getStructureUrl()==null){
			throw new JSONException("Setup result for appKey \""+appKey+"\" does not contain "+KEY_STRUCTURE_URL);
		}
		if(json.has(KEY_DISPLAYOPTIONS)) {
			JSONObject displayObj = json.getJSONObject(KEY_DISPLAYOPTIONS);
			if(displayObj!=null){
				displayOptions.parseJson(displayObj.toString());
			}
		}

		// Palettes are ensured and validated whether or not the feed sent displayOptions.
		displayOptions.ensureColorPalettes();
		displayOptions.validate();

		// Manifest and triggers load only from a network answer, so a cached setup does not
		// restart cache or trigger setup; app_user and auth providers load in both cases.
		if(json.has(KEY_MANIFEST) && !isCache) {
			JSONObject manifestObj = json.getJSONObject(KEY_MANIFEST);
			if(manifestObj!=null){
				initializeLocalCache(manifestObj);
			}
		}

		if(json.has(KEY_TRIGGERS) && !json.isNull(KEY_TRIGGERS) && !isCache) {
			JSONArray triggerArray = json.getJSONArray(KEY_TRIGGERS);
			if(triggerArray!=null){
				triggerManager.load(triggerArray.toString());
			}
		}
		if(json.has(KEY_APP_USER)) {
			JSONObject userObj = json.getJSONObject(KEY_APP_USER);
			if(userObj!=null){
				appUser=AppUserHandler.createWithJson(userObj.toString());
			}
		}
		if(json.has(KEY_AUTH_PROVIDERS) && !json.isNull(KEY_AUTH_PROVIDERS)) {
			JSONArray authProvidersArray=json.getJSONArray(KEY_AUTH_PROVIDERS);
			if(authProvidersArray!=null){
				authManager.loadProviders(authProvidersArray.toString());
			}
		}
	}
	public static ApplicationInstance popInstance() {
		return GuestTokenProvider.instance.getConfig().removeCurrentInstance();
	}

	public static void popTo(ApplicationInstance appInstance) {
		GuestTokenProvider.instance.getConfig().popToInstance(appInstance);
	}

	public static void removeSavedAppStack() {
		GuestTokenProvider.instance.getConfig().clearBackup();
	}

	public static void restoreSavedAppStack() {
		GuestTokenProvider.instance.getConfig().restoreBackup();
	}

	/**
	 * saveStack, restoreSavedAppStack and removeSavedAppStack act on a single backup in the
	 * config.
	 */
	public static void saveStack() {
		GuestTokenProvider.instance.getConfig().backupStack();
	}

	public static void setCurrentInstance(ApplicationInstance instance) {
		GuestTokenProvider.instance.getConfig().setCurrentInstance(instance);
	}

	public void setTabVisibility(int visibility){
	}

	public boolean canBecomeHome(){
		return false;
	}

	/**
	 * Dismisses a type 2 showcase when the root has no active showcase handler. It fires the chat
	 * trigger when the navigation root has a chat URL and always fires the overflow-menu trigger,
	 * then dispatches pending triggers to the current activity. isContainerApp returns false here,
	 * so that branch runs for this class.
	 */
	public void dispatchTriggers() {
		//a showcase of type 2 is dismissed unless the root app has an active showcase handler
		if(!isContainerApp()){
			if(ShowcaseManager.isShowcaseAvailable() && ShowcaseManager.getActiveShowcase()!=null && ShowcaseManager.getActiveShowcase().getType()==2){
				if(getRootInstance().activeShowcaseHandler==null){
					ShowcaseManager.dismissShowcase();
				}
			}

			if(getChatProviderInstance().isChatEnabled()){
				this.getTriggerManager().fire(TriggerKey.CHAT, IdRes.menuitem_chat);
			}
			this.getTriggerManager().fire(TriggerKey.KEBABMENU, IdRes.overflow_button);
		}
		getTriggerManager().dispatch(TheChurchApp.getCurrentActivity());
	}

	/**
	 * Posts to the root's session URL without caching, carrying the bearer header. On success it
	 * stores session constants and sets up push, default app key and triggers for the current
	 * instance.
	 */
	public void downloadSessionFeed(final AppLoadListener listener){
		HttpConnectionOptions options = new HttpConnectionOptions();
		options.useCache = false;
		options.method = "POST";
		options.headers = this.getCustomHeadersForSetupAndSession();
		final ApplicationInstance instance = this;

		ApiFeedCallback callback = new ApiFeedCallback() {

			@Override
			public void FeedLoaded(String cacheData, int statusCode, Map responseHeaders, boolean notModified) {
				// Answers for an instance that is no longer registered are dropped.
				if(hasInstanceForKey(instance.appKey)==false) return;

				// Reads the field directly, so getLocalCache must already have created the cache;
				// the setup callback does that before calling here.
				instance.localCache.setDelegate(listener);
				Exception ex =null;
				// An error status, a null body and a parse failure all become one exception passed
				// to FeedLoadError.
				if (NetworkUtil.isErrorStatus(statusCode)) {
					ex = new Exception(String.format("Http status %d", statusCode));
				} else if (cacheData == null) {
					ex = new Exception("Feed empty");
				}
				else{
					try {
						instance.sessionConstants=SessionConstants.fromJson(cacheData);

					}
					catch(Exception e){
						ex=e;
					}
				}
				if(ex!=null){
					this.FeedLoadError(ex);
				}
				else{
					// Everything after this acts on the current instance, not on the root this
					// feed was called on.
					final ApplicationInstance instance=getCurrentInstance();


					// Push registration is refreshed only for instances PushUtil already reports
					// as registered.
					if(PushUtil.isRegistered(instance)){
						PushUtil.registerForPush(instance);
					}


					if(!instance.isContainerApp()){
						// A non-active app key becomes the default; the push prompt is saved only
						// when no second app key is set.
						if(FeedService.isActiveAppKey(instance)==false){
							if(StringUtils.isNotEmpty(FeedService.getAppKey2())==false){
								PushUtil.savePendingPrompt(instance);
							}
							FeedService.setDefaultAppKeyFromHandler(instance);
						}
					}
					AppUtil.dispatchTriggersWhenReady();

					AsyncDataUploader.getInstance().uploadDeviceStatusMetrics();

				}
			}

			@Override
			public void FeedNotModified(String cacheData, Map responseHeaders) {
			}

			@Override
			public void FeedLoadError(Exception error) {
				// The error reaches the listener only when the current instance's constants map is
				// null.
				if(getCurrentInstance().constants==null){
					listener.onAppLoadError(instance, AppLoadContext.Session, error);
				}
			}
		};
		FeedService.getInstance().fetchFeedWithOptions(getSessionUrl(), "sessions", callback, options);
	}
	/**
	 * Counts guest-token requests; each call that requests a token increments it once.
	 */
	public int guestTokenAttemptCount = 0;
	/**
	 * With no token and under the cap, a token is requested and this method runs again once the
	 * request completes. Example: starting at 0 with no token, it requests up to three times
	 * (count 1, 2, 3); after that it makes the setup call even when no token was obtained.
	 */
	public void downloadSetupFeed(final Context context, final AppLoadListener listener) {
		if(StringUtils.isNotEmpty(getGuestToken())==false && guestTokenAttemptCount < MAX_GUEST_TOKEN_ATTEMPT_COUNT){
			this.guestTokenAttemptCount++;
			final ApplicationInstance owner = this;
			GuestTokenProvider.instance.requestGuestToken(context, new CompletionHandler() {
				@Override
				public void onComplete() {
					owner.downloadSetupFeed(context, listener);
				}
			});
		}
		else{
			Log.d(TAG, "Making API setup call: " + getSetupUrl());
			// Container apps hide both bars before the setup answer arrives.
			if(isContainerApp()){
				displayOptions.showBottomBar=false;
				displayOptions.showTopBar=false;
			}
			/* Configure HTTP download operation. */
			HttpConnectionOptions options = new HttpConnectionOptions();
			options.useCache = true;
			options.headers = this.getCustomHeadersForSetupAndSession();
			options.secure = true;

			final ApplicationInstance owner = this;

			DownloadCallback callback = new DownloadCallback() {

				@Override
				public void onResponse(byte[] response, int statusCode, Map headers, boolean isCache, boolean isFromCache) {
					// The listener becomes the cache delegate before the outcome is known, so
					// cache events reach it on both the success and error paths.
					owner.getLocalCache().setDelegate(listener);

					if (NetworkUtil.isErrorStatus(statusCode) || response == null) {
						handleSetupCallError(context, statusCode, headers, null, listener);
					} else try {
						String json = new String(response);
						// isCache, the fourth callback argument, is what parseJsonData treats as a
						// cache hit. The fifth argument is not used.
						owner.parseJsonData(json,isCache);

						// The session goes through the root and the structure through this
						// instance; both start only after parseJsonData succeeds.
						getRootInstance().downloadSessionFeed(listener);
						owner.downloadStructureFeed(listener);

					} catch (JSONException e) {
						handleSetupCallError(context, statusCode, headers, e, listener);
					}
				}

				@Override
				public void onError(Exception e) {
					handleSetupCallError(context, -1, null, e, listener);
				}
			};

			GuestTokenProvider.createDownloader(callback).download(getSetupUrl(), null, options);
		}
	}

	public String getAppKey() {
		return appKey;
	}

	/**
	 * Example: template x/{appkey} with key abc gives x/ABC, since the key is upper-cased; an
	 * empty key gives null.
	 */
	public String getAppStatesUrl(String key){
		if(StringUtils.isNotEmpty(key)==false)return null;
		String template=getConstant("app_states_template_url");
		if(StringUtils.isNotEmpty(template)){
			return template.replace("{appkey}", key.toUpperCase());
		}
		return template;
	}

	/**
	 * Created lazily and shared through the static field.
	 */
	public AppUserHandler getAppUser() {
		if(ApplicationInstance.appUser==null){
			ApplicationInstance.appUser=new AppUserHandler();
		}
		return appUser;
	}

	public AuthManager getAuthManager() {
		return authManager;
	}

	public String getChatUrl() {
		return getConstant(KEY_CHAT_URL);
	}

	/**
	 * A stored non-null value wins. When none is stored, only app_version has a built-in fallback;
	 * every other key, and a null key, gives null.
	 */
	public String getConstant(String key) {
		if (key == null) {
			return null;
		} else if (this.constants != null && this.constants.get(key) != null) {
			return this.constants.get(key);
		}
		else{
			if (key.equals("app_version")){
				return "6.12.2";
			}
			return null;
		}
	}

	public HashMap<String, String> getConstants() {
		return this.constants;
	}

	/**
	 * Every instance sends the root's token; with no token the value is Bearer followed by
	 * whatever getToken returns.
	 */
	public List<HeaderPair> getCustomHeadersForSetupAndSession() {
		String authValue = String.format("Bearer %s", getRootInstance().getGuestToken());
		return Arrays.asList(new HeaderPair("Authorization", authValue));
	}

	@Override
	public DisplayOptions getDisplayOptions() {
		return displayOptions;
	}

	public String getGuestToken() {
		return GuestTokenProvider.instance.getToken();
	}

	/**
	 * True when the stack is not empty and this is not its base instance.
	 */
	public boolean getIsSubApp() {
		return GuestTokenProvider.instance.getConfig().getInstanceCount() > 0 && GuestTokenProvider.instance.getConfig().getBaseInstance() != this;
	}

	/**
	 * Created on first use, keyed by this instance's app key.
	 */
	public LocalCache getLocalCache() {
		if (localCache == null) {
			this.localCache = new LocalCache(this.appKey);
		}

		return localCache;
	}

	@Override
	public String getPushTokenUrl() {
		HashMap<String, String> constants=getConstants();

		// The push URL is returned only when feature_notifications is exactly "1".
		if("1".equals(constants.get("feature_notifications"))){
			return constants.get(ApplicationInstance.KEY_PUSH_TOKEN_URL);
		}
		return null;
	}

	public String getSearchUrl() {
		return getConstant("search_url");
	}

	/**
	 * Session data lives on the root, so every instance reports the root's session id.
	 */
	public String getSessionId() {
		return this.getRootInstance().sessionConstants!=null?this.getRootInstance().sessionConstants.getSessionId():null;
	}

	/**
	 * Always read from the root's constants, whichever instance asks.
	 */
	protected String getSessionUrl() {
		return getRootInstance().constants.get("session_url");
	}

	protected String getSetupUrl() {
		return FeedService.getInstance().getSetupUrl(appKey);
	}

	public ApplicationStructure getStructure() {
		if(this.structure == null) {
			this.structure = new ApplicationStructure(); /* just give a dummy for now */
		}
		return this.structure;
	}

	public String getStructureUrl() {
		return getConstants() != null ? getConstants().get(KEY_STRUCTURE_URL) : null;
	}
	/**
	 * Uses the brand palette's primary color when it is a valid hex string; otherwise returns 0, a
	 * fully transparent color.
	 */
	public int getTintColor(){
		ColorPalette palette = displayOptions.getPalette("brand");
		String color = palette != null ? palette.primary : null;
		if (StringUtils.isHexColor(color)) {
			return Color.parseColor(color);
		}
		return 0;
	}
	@Override
	public String getTitle(){
		String title = getConstant("title");

		// Only the root gets a built-in title when the constant is empty; other instances may
		// return null or empty.
		if(StringUtils.isNotEmpty(title)==false && this==getRootInstance()) {
			title = "Example Church";
		}

		return title;
	}

	public TriggerManager getTriggerManager() {
		return triggerManager;
	}

	public boolean hasStructure() {
		return this.structure != null;
	}

	public boolean isChatEnabled() {
		return this.getChatUrl() != null;
	}

	public boolean isContainerApp() {
		return false;
	}

	/**
	 * Compared without regard to case, and false when no default key is set.
	 */
	public boolean isDefaultApp(){
		String defaultApp=FeedService.getAppKey2();
		return this.appKey!=null && StringUtils.isNotEmpty(defaultApp) && this.appKey.equalsIgnoreCase(defaultApp);
	}
	/**
	 * True for a sub-app whose previous instance is absent or is not a container app.
	 */
	@Override
	public boolean isLaunchedFromNetworkApp(){
		return getIsSubApp()
			&& (getPrevInstance()==null || !getPrevInstance().isContainerApp());
	}

	public boolean isSearchEnabled() {
		return getSearchUrl() != null;
	}

	/**
	 * Order matters: the loading screen first, then the app-states fetch, whose guards need this
	 * to be current, then setup.
	 */
	public void load(Context context, AppLoadListener listener) {
		if(TheChurchApp.getCurrentActivity() instanceof MainActivity){
			((MainActivity)TheChurchApp.getCurrentActivity()).showLoadingScreen();
		}
		downloadAppFeed();
		downloadSetupFeed(context, listener);
	}

	/**
	 * With the structure cleared, a later structure-load failure is reported to the listener
	 * again.
	 */
	public void resetStructure() {
		this.structure = null;
	}

	/**
	 * hashLoaded sets expanded and isOpen sets expandable; notifyChange runs once after all four
	 * setters, so observers see a single update.
	 */
	public void showConnectionBar(boolean isVisible, boolean hashLoaded, boolean isOpen, String title){
		connectionBarData.setVisible(isVisible);
		connectionBarData.setExpanded(hashLoaded);
		connectionBarData.setExpandable(isOpen);
		connectionBarData.setText(title);
		connectionBarData.notifyChange();
	}
}
