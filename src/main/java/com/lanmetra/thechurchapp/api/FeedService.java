/*
 * Loads feed text for ApiFeedCallback users and works out the app keys and URLs those loads need.
 * fetchFeedWithOptions hands the URL to a downloader from GuestTokenProvider, and its response,
 * error and not-modified events go through the static dispatch methods into private handlers that
 * log and then call the callback. loadCachedFeed feeds the same callback from LocalCache instead
 * of the network. Other methods resolve the active app key from preferences, build setup, callback
 * and wrapper URLs from the current ApplicationInstance constants, switch the current instance
 * with a broadcast when the key changes, and turn diagnostic name/value pairs into text or a
 * feedback URL. Shared state is the lazily created singleton, a static timestamp format and the
 * app's SharedPreferences.
 */
package com.lanmetra.thechurchapp.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import com.lanmetra.thechurchapp.ReactPlatformBridge;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.app.AppHandler;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.GuestTokenProvider;
import com.lanmetra.util.HeaderUtil;
import com.lanmetra.util.NetUtil;
import com.lanmetra.util.NetworkUtil;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.cache.LocalCache;

import http.DownloadCallback;
import http.HttpConnectionOptions;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

	public class FeedService { //Service that loads feed data
	//
	// Singleton
	//
	private static FeedService instance;
	/**
	 * Static, so every user shares one formatter; its time zone is only set when the singleton is
	 * first constructed.
	 */
	private static SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

    /**
     * Private, so instances come only from getInstance; it runs once and logs the device fields at
     * that point.
     */
    private FeedService() {
        timestampFormat.setTimeZone(TimeZone.getDefault()); //Set up the timestamp format
        Log.d("ChurchApp", "android.os.Build.DEVICE: " + android.os.Build.DEVICE);
        Log.d("ChurchApp", "android.os.Build.MANUFACTURER: " + Build.MANUFACTURER);
        Log.d("ChurchApp", "android.os.Build.MODEL: " + Build.MODEL);
        Log.d("ChurchApp", "android.os.Build.PRODUCT: " + getProductName());
        Log.d("ChurchApp", "android.os.Build.BRAND: " + Build.BRAND);
        Log.d("ChurchApp", "android.os.Build.DISPLAY: " + Build.DISPLAY);
        Log.d("ChurchApp", "android.os.Build.VERSION.RELEASE: " + Build.VERSION.RELEASE);
    }

	/**
	 * A null handler stores null, which SharedPreferences treats as removing the key, so
	 * getAppKey2 then falls back to its "" default.
	 */
	public static void setDefaultAppKeyFromHandler(AppHandler theHandler) {
        saveDefaultAppKey( (null == theHandler ? null : theHandler.appKey) );
    }

	/**
	 * commit writes synchronously, so the key is stored before this returns.
	 */
	public static void saveDefaultAppKey(String theAppKey) {
		SharedPreferences.Editor preferences = TheChurchApp.getPreferences().edit();
		preferences.putString("defaultAppKey", theAppKey); //Save the app key into preferences
		preferences.commit();
	}

    /**
     * Static entry points the anonymous DownloadCallback in fetchFeedWithOptions uses to reach the
     * private handlers of the given instance.
     */
    static void dispatchFeedLoaded(FeedService instance, String feedHtml, int statusCode, Map headers, ApiFeedCallback callback, boolean isFromCache) {
        instance.onFeedLoaded(feedHtml, statusCode, headers, callback, isFromCache);
    }

    static void dispatchFeedLoadError(FeedService instance, Exception error, String url, String failureCache, ApiFeedCallback callback) {
        instance.onFeedLoadError(error, url, failureCache, callback);
    }

    static void dispatchFeedNotModified(FeedService instance, String feedHtml, Map headers, ApiFeedCallback callback) {
        instance.onFeedNotModified(feedHtml, headers, callback);
    }

	private void onFeedLoaded(String feedHtml, int statusCode, Map headers, ApiFeedCallback callback, boolean isFromCache) {
        Log.d("ChurchApp", "Downloaded feed: \n" + feedHtml);
		callback.FeedLoaded(feedHtml, statusCode, headers, isFromCache);
	}

	private void onFeedLoadError(Exception error, String url, String failureCache, ApiFeedCallback callback) {
        Log.d("ChurchApp", "Failed to download feed: " + url + " ERROR: " + error.toString());
        String message = error.getMessage();
        // Connection, certificate-chain and cleartext failures are also reported through the React
        // bridge as a named error carrying the URL and the current app key; a null message skips
        // this report, and the callback hears about the error in every case.
        if (message != null && (message.contains("Failed to connect") || message.contains("Chain validation failed") || message.contains("Cleartext HTTP traffic"))) {

            Bundle params = new Bundle();
            params.putString("name", "sentry");
            params.putString("error", String.format("SSL error: %s for %s", error.getMessage(), url) );
            params.putString("appKey", ApplicationInstance.getCurrentInstance().appKey);

            ReactPlatformBridge.dispatchCommonModuleCommand(params);
        }

		callback.FeedLoadError(error);
	}

	private void onFeedNotModified(String feedHtml, Map headers, ApiFeedCallback callback) {
		callback.FeedNotModified(feedHtml, headers);
	}

	/**
	 * Pairs are appended in a fixed order; "current app key" is added only when the current
	 * instance key differs from the literal, and push_token_url only when the constants hold it.
	 * The current key must not be null, since equals is called on it.
	 */
	public static void addAppInfo(List<Pair<String, String>> details) { //Add application data

        String appKey = ApplicationInstance.getCurrentInstance().getAppKey();
        details.add( Pair.create("app build version", Build.VERSION.RELEASE) );
        details.add(Pair.create("app release version", "6.12.2"));
        details.add(Pair.create("app key", "YOUR_APP_KEY"));
        if (!appKey.equals("YOUR_APP_KEY") ) { //Add 'current app key' if it's different to 'app key'
            details.add(Pair.create("current app key", appKey));
        }
        details.add(Pair.create("omni deployment description", TheChurchApp.getCodePushDescription()) );
        ApplicationInstance instance = ApplicationInstance.getCurrentInstance();
        HashMap<String, String> constants = instance.getConstants();
        if (constants.containsKey("push_token_url")) {
            details.add(Pair.create("push_token_url", constants.get("push_token_url")) );
        }
	}

    /**
     * Uses form encoding, so spaces become '+'; if the encoding exception is thrown, the input is
     * returned unchanged.
     */
    private String urlEncode(String theStr) {
        try {
            theStr = URLEncoder.encode(theStr, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        return theStr;
    }

    /**
     * Pairs are collected in order: default network headers, app info, analytics pairs, then cache
     * data, as Pair<String, String> in a raw list.
     */
    public static ArrayList buildDiagnosticInfo() { //Collect diagnostics data
        ArrayList<Pair<String, String>> details = new ArrayList<>();
        NetworkUtil.appendDefaultHeaders(details);
        addAppInfo(details);
        TheChurchApp.addAnalyticsPairs(details); //Analytics
        LocalCache.debugAppendCacheData(details); //Add local cache data
        return details;
	}

    /**
     * Each pair becomes "name,value\r"; for example ("app key","X") then ("k","v") gives "app
     * key,X\rk,v\r". The casts assume every element is a Pair of Strings.
     */
    public static String getDiagnosticsText() {
        ArrayList details = FeedService.buildDiagnosticInfo();
        StringBuilder builder = new StringBuilder();
        Iterator i = details.iterator();
        while(i.hasNext()) {
            Pair item = (Pair)i.next();
            builder.append((String)item.first);
            builder.append(',');
            builder.append((String)item.second);
            builder.append('\r');
        }
        return builder.toString();
    }

	/**
	 * Example: with a screenshot key "abc" the result is "abc"; with none, or one equal to the
	 * literal, it is the stored default key, or "" if none was saved.
	 */
	public static String getAppKey2() { //This returns the correct AppKey to use (Screenshot or the default one)
        String key = getScreenshotAppKey();
		if (null == key || key.equals("YOUR_APP_KEY")) { //If there's no screenshot key or it's the default one
			SharedPreferences preferences = TheChurchApp.getPreferences();
			key = preferences.getString("defaultAppKey", ""); //Get the stored app key
		}
		return key;
	}

    /**
     * Slashes are removed and the record separators turned into commas, so "a,b\rc,d\r" becomes
     * "a,b,c,d," before it is URL-encoded into the form field.
     */
    public static String getFeedbackUrl() {
        String content = getDiagnosticsText();
        content = content.replaceAll("/", "");
        content = content.replaceAll("\r", ",");
        content = NetworkUtil.urlEncode(content);

        return String.format("https://forms.example/forms/feedback/def/field139=%s", content);
    }

	public static FeedService getInstance() { //Create and return the singleton
        if (instance == null) {
            instance = new FeedService();
        }
        return instance;
    }

	/**
	 * Returns the asset path only if NetUtil reports it exists; null makes getSetupUrl build the
	 * network URL.
	 */
	private String findOfflineSetupFile() {
		String offlineSetupPath = "";
		String assetPath = String.format("%s/%s", offlineSetupPath, "");

		Log.d("ChurchApp", "Checking to see if offline setup file exists: " + assetPath);
		//Check if the file exists in the assets
        if(NetUtil.assetExists(assetPath)) {
            return assetPath;
        }

		return null;
	}

	/**
	 * Null means no bundled asset by that name, which resolveUrl treats as a signal to use the
	 * network URL.
	 */
	private String findOfflineFile(String name) {
		String offlineSetupPath = "";
		String assetPath = String.format("%s/%s", offlineSetupPath, name);

        //Check if the file exists in the assets
        if(NetUtil.assetExists(assetPath)) {
        	return assetPath;
        }

		return null;
	}

	/**
	 * Spaces become underscores so the name can go into the wrapper URL query unencoded.
	 */
	private String getProductName() {
		String productName = android.os.Build.PRODUCT;
		return productName.replaceAll(" ", "_"); //returns the replaced string
	}

	public static String getScreenshotAppKey() {
		return TheChurchApp.getPreferences().getString("SCREENSHOT_APP_KEY", null);
	}

	/**
	 * Neither value is encoded. Example: uid "a", suiid "b" gives "uid=a&suiid=b"; with a null uid
	 * it gives "suiid=b".
	 */
	private String getAnalyticsParams() { //Returns the app install uid and install id
		String appInstallUid = AppUtil.getAppInstallUid();
		String userInstallId = AppUtil.getUserInstallId();

		return appInstallUid != null ? String.format("uid=%s&suiid=%s", appInstallUid, userInstallId) : String.format("suiid=%s", userInstallId);
	}

	public static Boolean getDisabledFlag() {
        return false;
	}

	/**
	 * The comparison ignores case; false when the handler, its key or the resolved key is null or
	 * blank.
	 */
	public static boolean isActiveAppKey(AppHandler theHandler) { //Returns TRUE if the active app key is the same as the src handler app key
		String appKey = FeedService.getAppKey2();
		boolean areEqual = (null != theHandler && null != theHandler.appKey && StringUtils.hasText(appKey) && theHandler.appKey.equalsIgnoreCase(appKey));
		return areEqual;
	}

	/**
	 * Plain fetches always allow the HTTP cache.
	 */
	public void fetchFeed(String url, String failureCache, final ApiFeedCallback callback) {
		HttpConnectionOptions options = new HttpConnectionOptions();
		options.useCache = true;
		this.fetchFeedWithOptions(url, failureCache, callback, options);
	}

	public void fetchFeedWithOptions(final String url, final String failureCache, final ApiFeedCallback callback, HttpConnectionOptions options) {
		// A null or empty URL never reaches the network; the error is reported synchronously
		// through onFeedLoadError.
		if (null != url && !url.equals("")) {
			// The failure-cache key goes to the downloader as the source key.
			options.sourceKey = failureCache;
			Log.d("ChurchApp", "Making API feed call: " + url);
			//
			ApplicationInstance instance = ApplicationInstance.getCurrentInstance(); //Get app instance
			String symmKey = instance.appKey; //get app key
			final FeedService service = this;
			// Bytes are decoded with the platform default charset, and null bytes give null text;
			// the downloader's useCache flag is passed on as isFromCache.
			GuestTokenProvider.createDownloader(new DownloadCallback() {
				@Override
				public void onResponse(byte[] bytes, int statusCode, Map map, boolean useCache, boolean isRedirected) {
					String text = null;
					if (null != bytes) {
						text = new String(bytes);
					}
					FeedService.dispatchFeedLoaded(service, text, statusCode, map, callback, useCache);
				}

				@Override
				public void onError(Exception e) {
					FeedService.dispatchFeedLoadError(service, e, url, failureCache, callback);
				}

				@Override
				public void onNotModified(byte[] bytes, Map map) {
					String text = null;
					if (null != bytes) {
						text = new String(bytes);
					}
					FeedService.dispatchFeedNotModified(service, text, map, callback);
				}
			}).download(url, null, options);
		} else {
			onFeedLoadError(new Exception("Feed URL cannot be empty!"), url, failureCache, callback);
		}
	}

	/**
	 * A callback_url constant wins; otherwise the URL is built from the resolved key, or from the
	 * current instance key when that resolved key is blank.
	 */
	public String getCallbackUrl() {
		String result = ApplicationInstance.getCurrentInstance().getConstants().get("callback_url");
		if (!StringUtils.hasText(result)) {
			String appKey = getAppKey2();
			String kitAppKey = !StringUtils.hasText(appKey) ? ApplicationInstance.getCurrentInstance().appKey : appKey;
			result = String.format("https://callback.example/callback/%s/", kitAppKey);
		}

		return result;
	}

	/**
	 * A bundled asset takes precedence; without a wrapper_url constant the URL is returned
	 * unchanged. Otherwise the wrapper query carries the encoded destination, product name,
	 * version tag, analytics params, key literals, OS release and encoded handler name.
	 */
	public String resolveUrl(String url, String handlerName) { //Returns the offline file or the wrapped url
		String fileUrl = findOfflineFile(url);
		if (fileUrl == null) {
			String wrapperUrl = ApplicationInstance.getCurrentInstance().getConstants().get("wrapper_url");
			if (wrapperUrl == null) {
				return url;
			} else {
				return String.format("%s?destination=%s&device=%s&v=android_tca_%s&%s&appkey=%s&key=%s_%s&os_v=%s&handler=%s", wrapperUrl, urlEncode(url),
                        getProductName(), "6.12.2", getAnalyticsParams(), "YOUR_APP_KEY", "YOUR_SYMMETRIC_KEY",
                        "YOUR_APP_KEY", Build.VERSION.RELEASE, urlEncode(handlerName));
			}
		} else {
			return fileUrl;
		}
	}

	public String getSettingsUrl() { //Returns the current "settings_url"
		return ApplicationInstance.getCurrentInstance().getConstants().get("settings_url");
	}

	public String getSetupUrl(String appKey) { //Get setup url from KEY or the offline file
		String setUrl = findOfflineSetupFile();
		if (setUrl == null) { //If offline file doesn't exists
			// A system property can replace the URL template; appKey must not be null, since
			// String.replace rejects a null replacement.
			setUrl = System.getProperty("thechurchapp.setup.url", "https://feeds.example/v3/setup/{{app_key}}").replace("{{app_key}}", appKey);
			if (getScreenshotAppKey() != null) {
				// Appended with '?', so this assumes the template has no query string of its own.
				setUrl = String.format("%s?analytics=0", setUrl);
			}
		}

		return setUrl;
	}

	/**
	 * A blank key only logs, so the listener is never called.
	 */
	public void activateApp(Context context, String appKey, AppLoadListener listener) { //Activates and loads the app for the given key
		if (StringUtils.isBlank(appKey)) { //Check the app key exists
			Log.d("ChurchApp", "App Key Missing");
		} else {
			String previousAppKey = ApplicationInstance.getCurrentInstance().appKey; //get previous app key
			ApplicationInstance instance = ApplicationInstance.getInstance(appKey); //Get the ApplicationInstance object
			ApplicationInstance.setCurrentInstance(instance); //Set current app key
			// The broadcast is sent only when there was a previous key, the keys differ and
			// neither is the literal, and it goes out before load starts.
			if (null != previousAppKey && !HeaderUtil.matches(previousAppKey, instance.appKey) &&
					!HeaderUtil.matches(previousAppKey, "YOUR_APP_KEY") &&
					!HeaderUtil.matches(instance.appKey, "YOUR_APP_KEY")) { //If the new app is a different one
				Intent intent = new Intent("ActiveAppKeyChanged");
				intent.putExtra("prevAppKey", previousAppKey);
				LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).sendBroadcast(intent);
			}

			instance.load(context, listener); //Finally call load on the AppInstance
		}
	}

	/**
	 * Hits are delivered as status -1 with null headers and isFromCache false.
	 */
	public void loadCachedFeed(String key, String file, ApiFeedCallback callback) {
		byte[] buffer = null;
		if (null != key) { //If we have a cache key
			buffer = LocalCache.getCachedFile(key); //Load cached file
		}
		if (null != buffer) { //Check if the cached value is loaded
			String feedHtml = new String(buffer);
			onFeedLoaded(feedHtml, -1, null, callback, false);
		} else {
			// The message names "key" when no key was given, and "file" when a key was given but
			// nothing is cached under it.
			String param = key == null ? "key" : "file";
			String message = String.format("Feed cache %s should not be empty!", param);
			Exception ex = new Exception(message);
			callback.FeedLoadError(ex);
		}
	}
}
