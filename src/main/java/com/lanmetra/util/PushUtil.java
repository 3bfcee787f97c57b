/*
 * Coordinates push notification registration for an app and, when it is a container, for the root
 * app. maybePromptForPush and showPendingPushPrompt decide whether to prompt or to register.
 * registerForPush marks the app in a per-app-key registry, checks notification permission, fetches
 * the Firebase token in the background, stores it and posts it to each app's push token URL. The
 * registry is a JSON map of app key to Boolean in the no-backup preferences, reloaded before each
 * read or write. A missing entry means no decision yet, and false means prompted but not enabled.
 * registrationError and endpointError hold the last failure messages, and outcomes go out as local
 * pushRegEvent broadcasts.
 */
package com.lanmetra.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.reflect.TypeToken;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.app.AppHandler;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

@SuppressLint("StaticFieldLeak")
public abstract class PushUtil 
{	
	public static String registrationError = null;
	public static String endpointError = null;
	public static String eventTypeExtra = "eventType";
	
	public enum PushEventType
	{
		PERMISSION_CHANGE,
		PLATFORM_ENDPOINT_SUCCESS
	}
	
	/**
	 * In-memory copy of the registry. loadRegistry replaces it only when stored JSON exists, so
	 * with nothing stored it keeps its current contents.
	 */
	private static HashMap appKeyRegistry = new HashMap();
	
	public static void savePendingPrompt(final AppHandler appHandler)
	{
		if (appHandler != null && appHandler.supportsPushNotifications())
		{
			SharedPreferences prefs = TheChurchApp.getPreferences();
			SharedPreferences.Editor editor = prefs.edit();
			
			// Only one pending app key is kept; a later call overwrites it, and
			// showPendingPushPrompt consumes it.
			editor.putString("pending_appkey_for_push_notifications_prompt", appHandler.appKey);
			
			editor.commit();		
		}
	}
	
	private static void postPushToken(final AppHandler appHandler, final String deviceToken)
	{
		if (appHandler != null && appHandler.getPushTokenUrl() != null)
		{
			// The query carries the device token and the user install id.
			final String url = String.format("%s?token=%s&suiid=%s", appHandler.getPushTokenUrl(), deviceToken, AppUtil.getUserInstallId());
			
			http.DownloadCallback callback = new http.DownloadCallback()
			{
				@Override
				public void onResponse(byte[] data, int statusCode, Map headers, boolean didRefreshToken, boolean errored)
				{
					// A status of 400 or above is reported as an endpoint failure, and anything
					// else is checked below.
					if (NetworkUtil.isErrorStatus(statusCode))
					{
						reportEndpointError(url, data, statusCode, null);
					}
					else
					{
						TableHandler tableHandler = new TableHandler();
						// Success needs exactly status 200 and a body that parses as JSON. Any
						// other non-error status, or an unparseable body, reports nothing and
						// leaves endpointError as it was.
						boolean success = (statusCode == 200 && data != null && tableHandler.safeParseJson(new String(data)));
						if (success)
						{
							//All successful. We're all good.
							endpointError = null;

							Intent intent = new Intent("pushRegEvent");
							intent.putExtra(eventTypeExtra, PushEventType.PLATFORM_ENDPOINT_SUCCESS);
							// Listeners on pushRegEvent tell the kind of event apart by the
							// eventType extra.
							androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).sendBroadcast(intent);

							//Any items sent back in the response should be injected into the nav
							//items via the standard handling.
							tableHandler.dispatchNavigationItems();
						}
					}
				}
				
				@Override
				public void onError(Exception e)
				{
					reportEndpointError(url, null, 0, e);
				}
			};
			
			GuestTokenProvider.createDownloader(callback).download(url);
		}
	}

	public static String getDeviceToken()
	{
        return TheChurchApp.getPreferences().getString("PushDeviceToken", null);
	}

	public static Boolean getRegistrationStatus(final AppHandler appHandler)
	{
		if (appHandler != null && appHandler.appKey != null)
		{
			loadRegistry();
			// Returns null when the app key has no entry, which maybePromptForPush treats as never
			// asked.
			return (Boolean) appKeyRegistry.get(appHandler.appKey);
		}
		
		return null;
	}
	
	private static GsonBuilder createRegistryGsonBuilder()
	{
		// The InstanceCreator gives Gson a HashMap to fill whenever it creates the registry type.
		return new GsonBuilder().registerTypeAdapter(getRegistryType(), new InstanceCreator<HashMap<String, Boolean>>()
		{
			@Override
	        public HashMap<String, Boolean> createInstance(Type type)
	        {
	            return new HashMap<>();
	        }
	    });
	}
	
	private static Type getRegistryType()
	{
		// The anonymous TypeToken subclass captures the generic type, so Gson yields a HashMap
		// with Boolean values.
		return new TypeToken<HashMap<String, Boolean>>(){}.getType();
	}

	// Track endpoint errors with analytics
	public static void reportEndpointError(final String url, byte[] data, final int code, Exception e)
	{
		// endpointError gets a short message, while the analytics description falls back from the
		// exception message to the response body to the bare code. For example, status 500 with
		// body "down" gives endpointError "Request failed with status code: 500" and description
		// "down". onError passes code 0.
		endpointError = e != null ? e.getLocalizedMessage() : String.format(Locale.US, "Request failed with status code: %d", code);
		String description = e != null ? e.getLocalizedMessage() : null;
		if (description == null) description = data != null ? new String(data) : null;
		if (description == null) description = String.format(Locale.US, "%d", code);
		final String desc = description;
		HashMap<String, Object> params = new HashMap<String, Object>()
		{
			{
				put("error_code", code);
				put("error_description", desc);
				put("url", url);
			}
		};
		AnalyticsTracker.INSTANCE.trackEvent("platform_endpoints_error", params);
	}

	public static boolean isRegistered(final AppHandler appHandler)
	{
		final Boolean flag = getRegistrationStatus(appHandler);
		return (flag != null ? flag.booleanValue() : false);
	}

	public static boolean areAnyPushEnabled()
	{
		//Check if push is enabled for any of the installed apps, and
		//system notifications are enabled on this device.

		boolean registeredForNotifications = false;
		loadRegistry();
		for (Object anAppKeyRegistry : appKeyRegistry.entrySet())
		{
			Map.Entry pair = (Map.Entry) anAppKeyRegistry;
			// Unboxes each stored Boolean, and one true entry is enough.
			if ((boolean)pair.getValue()) { registeredForNotifications = true; break; }
		}

		return registeredForNotifications && isSystemNotificationEnabled();
	}

	public static boolean isSystemNotificationEnabled()
	{
		Context context = TheChurchApp.getAppContext();
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Covers the user turning notifications off in system settings, which the registry does
		// not record.
		return notificationManager.areNotificationsEnabled();
	}
	
	private static void loadRegistry()
	{
		// Migrate a registry kept in the regular preferences
	    // over to the no-backup preferences.
	    SharedPreferences backupPrefs = TheChurchApp.getNoBackupPreferences();
	    SharedPreferences prefs = TheChurchApp.getPreferences();
	    // Copies the registry from the regular preferences into the no-backup ones and deletes the
	    // old key, so later calls find it only in the no-backup store.
	    if (prefs.contains("pushNotificationAppKeyRegistry"))
	    {
	        String migratedPref = prefs.getString("pushNotificationAppKeyRegistry", null);
	        backupPrefs.edit().putString("pushNotificationAppKeyRegistry", migratedPref).commit();
	        prefs.edit().remove("pushNotificationAppKeyRegistry").commit();
	    }

		String json = backupPrefs.getString("pushNotificationAppKeyRegistry", null);
		if (json == null) return;
		
		GsonBuilder builder = createRegistryGsonBuilder();
		Gson gson = builder.create();
		
		appKeyRegistry = gson.fromJson(json, getRegistryType());
	}

	public static void openNotificationSettings()
    {
        Intent intent;
        // From Android O the intent opens this app's own notification page; older versions get the
        // general settings screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, TheChurchApp.getAppContext().getPackageName());
        } else {
            intent = new Intent(Settings.ACTION_SETTINGS);
        }

        TheChurchApp.getCurrentActivity().startActivity(intent);
    }
	
	public static void registerForPush(final AppHandler appHandler)
	{
		if (appHandler == null || !appHandler.supportsPushNotifications()) return;

		//Mark this app as push enabled.
		setRegistrationFlag(appHandler, true);

		// The flag is already true here, so when permission is missing the app stays marked as
		// registered. A later registerForPush call, for example from maybePromptForPush seeing the
		// true flag, then fetches the token.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			if (!TheChurchApp.hasPermission(Manifest.permission.POST_NOTIFICATIONS))
			{
				// Returns after requesting, so no token is fetched in this call.
				TheChurchApp.requestPermissionIfNeeded(Manifest.permission.POST_NOTIFICATIONS);
				return;
			}
		}

		new AsyncTask<Void, Void, Void>() 
		{
	        @Override
	        protected Void doInBackground(Void... params)
	        {
    			try
    			{
    				Log.d("PushUtil", "Trying to register for push notifications");
					FirebaseMessaging firebaseMessaging = TheChurchApp.getFirebaseMessaging();
					if (firebaseMessaging != null) {
						// getToken completes asynchronously, so the listener, not doInBackground,
						// stores the token and posts it.
						firebaseMessaging.getToken().addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener() {
							@Override
							public void onComplete(com.google.android.gms.tasks.Task task)
							{
								if (!task.isSuccessful()) {
									registrationError = "Fetching FCM registration token failed: " + task.getException().toString();
									Log.d("PushUtil", registrationError);
								}
								else {
									String deviceToken = (String) task.getResult();
									if (deviceToken != null) {
										Log.d("PushUtil", "Got token");
										SharedPreferences prefs = TheChurchApp.getPreferences();
										SharedPreferences.Editor editor = prefs.edit();
										// Saved under PushDeviceToken, which getDeviceToken reads
										// and clearDeviceToken removes.
										editor.putString("PushDeviceToken", deviceToken);
										editor.commit();
										registrationError = null;
										sendTokenToHandlers(appHandler, deviceToken);
									} else {
										registrationError = "Unable to register for push notifications: Device token unavailable";
										Log.e("PushUtil", registrationError);
									}
								}
							}
						});
					} else {
						registrationError = "Failed to register for push notifications: Unable to initialize FCM";
						Log.e("PushUtil", registrationError);
					}
				}
				catch (Exception e)
				{
					registrationError = "Failed to register for push notifications: " + e.getMessage();
					Log.e("PushUtil", registrationError);
				}
	            return null;
	        }
	    }.execute();
	}

	public static void sendTokenToHandlers(final AppHandler appHandler, String deviceToken)
	{
		//Container apps also send the token for the root app.
		postPushToken(appHandler, deviceToken);
		// The root app also gets the token when it is a container and is a different object from
		// the given app, so one token reaches both endpoints.
		if (ApplicationInstance.getRootInstance().isContainerApp() && appHandler != ApplicationInstance.getRootInstance())
		{
			postPushToken(ApplicationInstance.getRootInstance(), deviceToken);
		}
	}

	public static void removeRegistration(final AppHandler appHandler)
	{
		if (appHandler != null && appHandler.appKey != null)
		{
			// Reloaded first so the removal applies to the stored map rather than to a stale copy.
			loadRegistry();
			appKeyRegistry.remove(appHandler.appKey);
			saveRegistry();
		}
	}

	public static void clearDeviceToken()
	{
		SharedPreferences.Editor editor = TheChurchApp.getPreferences().edit();
		editor.remove("PushDeviceToken");
		editor.apply();
	}
	
	private static void saveRegistry()
	{
		GsonBuilder builder = createRegistryGsonBuilder();
		Gson gson = builder.create();		
		String json = gson.toJson(appKeyRegistry, getRegistryType());

		SharedPreferences prefs = TheChurchApp.getNoBackupPreferences();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("pushNotificationAppKeyRegistry", json);
		editor.commit();
	}
	
	public static void showPendingPushPrompt()
	{
		SharedPreferences prefs = TheChurchApp.getPreferences();
		String pendingAppKeyForPush = prefs.getString("pending_appkey_for_push_notifications_prompt", null);
		AppHandler curInstance = ApplicationInstance.getCurrentInstance();
		// Each of these early returns leaves any pending key stored, so a later call can still
		// show the prompt once that app is current and no showcase is active.
		if (pendingAppKeyForPush == null) return;
		if (!curInstance.supportsPushNotifications()) return;
		if (!pendingAppKeyForPush.equals(curInstance.appKey)) return;
		if (ApplicationInstance.getRootInstance().activeShowcaseHandler != null) return;
		
		SharedPreferences.Editor editor = prefs.edit();
		// Removed before prompting, so the pending prompt is shown at most once.
		editor.remove("pending_appkey_for_push_notifications_prompt");
		editor.commit();
		
		maybePromptForPush(curInstance);
	}
	
	public static void maybePromptForPush(final AppHandler appHandler)
	{
		if (ApplicationInstance.getRootInstance().activeShowcaseHandler != null) return;
		if (appHandler == null || !appHandler.supportsPushNotifications()) return;

		// registerForPush marks the app as registered itself, so an app with no state recorded
		// yet reaches the prompt.
		if (isRegistered(appHandler))
		{
			registerForPush(appHandler);
		}
		else if (getRegistrationStatus(appHandler) == null)
		{
			//No state recorded yet, so mark the state before prompting
			//for permission.
			setRegistrationFlag(appHandler, false);
			// Writing false first means later calls find a non-null status and don't prompt again.
			// When the stored flag is already false, this method does nothing.
			appHandler.dispatchPromptForPushNotification();
		}
	}

	public static void onPermissionChanged(final AppHandler appHandler)
	{
		// Remove the Firebase registration, the push token and the registry entry for the app.
		PushUtil.unregisterFromFirebase();
		// The token is cleared from preferences right away, while the Firebase deletion runs in
		// the background.
		PushUtil.clearDeviceToken();
		PushUtil.removeRegistration(appHandler);

		// Notify listeners of the permission change.
		Intent intent = new Intent("pushRegEvent");
		intent.putExtra(PushUtil.eventTypeExtra, PushEventType.PERMISSION_CHANGE);
		androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).sendBroadcast(intent);
	}

	@SuppressLint("StaticFieldLeak")
	public static void unregisterFromFirebase()
	{
		new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... params)
			{
				try
				{
					Log.d("PushUtil", "Trying to unregister push notifications");
					FirebaseMessaging firebaseMessaging = TheChurchApp.getFirebaseMessaging();
					if (firebaseMessaging != null) {
						// deleteToken runs on the background thread, and any failure is only
						// logged.
						firebaseMessaging.deleteToken();
					}
				}
				catch (Exception e)
				{
					Log.e("PushUtil", "Failed to unregister for push notifications: " + e.getMessage());
				}
				return null;
			}
		}.execute();
	}
	
	private static void setRegistrationFlag(final AppHandler appHandler, boolean flag)
	{
		if (appHandler != null && appHandler.appKey != null)
		{
			// Follows a load, change, save order: reloading first keeps entries stored by other
			// calls from being lost when the whole map is written back.
			loadRegistry();
			appKeyRegistry.put(appHandler.appKey, new Boolean(flag));
			saveRegistry();
		}
	}
}
