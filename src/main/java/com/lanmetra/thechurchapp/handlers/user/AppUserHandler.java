/*
 * Builds a navigation handler from JSON and runs one of three commands: authenticate, log out, or
 * retry an auth action. Logging out broadcasts a local "logout" intent, clears cookies and data,
 * zeroes the badge count, shows a toast and navigates home. Retrying posts the code to the
 * provider's token URL and, when started from MainActivity, registers a receiver that replays the
 * saved handler once that provider reports success. The token is cached in a field backed by
 * SharedPreferences. The handler is parcelled, and readFromParcel must read fields in the same
 * order writeToParcel writes them.
 */
package com.lanmetra.thechurchapp.handlers.user;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.auth.AuthManager;
import com.lanmetra.thechurchapp.auth.AuthProvider;
import com.lanmetra.thechurchapp.handlers.common.ContentHandler2;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.settings.Setting;
import com.lanmetra.thechurchapp.handlers.settings.SettingTypeAdapters;
import com.lanmetra.util.GuestTokenProvider;
import com.lanmetra.util.StringUtils;
import com.lanmetra.widgets.topBar.BadgeManager;

import com.lanmetra.thechurchapp.R;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * <pre>
 * [{
 *   "code" : "...",
 *   "command": "retryAuthAction",
 *   "authProviderId": "..."
 * }
 * 
 * Event Types:
 * 
 * Sent when the app logs out:
 * 	logout
 */
public class AppUserHandler extends NavigationHandler
{
	/**
	 * Intent action of the local broadcast sent by the log-out command.
	 */
	public static final String EVENT_LOGOUT = "logout";
	public static final String EVENT_TAG = "AppUserHandlerEvent";
	
	public static final Parcelable.Creator<NavigationHandler> CREATOR = new ParcelCreator();
	
	private static final String COMMAND_RETRYAUTHACTION = "retryAuthAction";
	public static final String COMMAND_AUTHENTICATE = "authenticate";
	private static final String COMMAND_LOGOUT = "logOut";
	
	private String sapToken;
	
	@Expose
	public List<Setting> settings;
	
	@Expose public String code;
	
	@Expose
	private List<String> filteredLoginAuthProviderIds = null;

	@Expose(serialize = false)
	private String updateUrl;

	public static AppUserHandler createWithJson(String json)
	{
		// A throwaway instance is built only to get the Gson builder with the settings type
		// adapter factory registered.
		Gson gson = new AppUserHandler().createBaseGsonBuilder().create();
		return gson.fromJson(json, AppUserHandler.class);
	}
	
	@Override
	public GsonBuilder createBaseGsonBuilder()
	{
		// Registering SettingTypeAdapters here lets the exposed settings list go through Gson in
		// both createWithJson and parcelling.
		return super.createBaseGsonBuilder().registerTypeAdapterFactory(SettingTypeAdapters.FACTORY);
	}
	
	/**
	 * @return the sapToken
	 */
	public String getSapToken()
	{
		// fall back to the value stored in SharedPreferences
		if(StringUtils.isEmpty(sapToken))
		{
			// The token is read lazily and cached in the field; if the key is absent the field
			// stays empty and preferences are checked again on the next call.
			final SharedPreferences preferences = TheChurchApp.getPreferences();
			final String tokenKey = "sap_token";
			if(preferences.contains(tokenKey))
			{
				sapToken = preferences.getString(tokenKey, null);
			}
		}
		return sapToken;
	}

	@Override
	public void navigate(Context context, int requestCode, int resultCode)
	{
		// Authenticate does nothing unless an auth provider id is set, and it never falls through
		// to the other commands.
		if(COMMAND_AUTHENTICATE.equals(command))
		{
			if(StringUtils.isNotEmpty(this.authProviderId))
				authenticateWithFilteredLoginProviderIds(filteredLoginAuthProviderIds, true);

			return;
		}
		else if(COMMAND_LOGOUT.equals(command))
		{
			final Intent logoutIntent = new Intent(EVENT_LOGOUT);

			try
			{
				// Any exception in this lookup chain is swallowed, so logout still runs, only
				// without the accessToken extra.
				logoutIntent.putExtra("accessToken", GuestTokenProvider.instance.getConfig().getBaseInstance().getAuthManager().findDefaultProvider().getAuthorization());
			}
			catch(Exception e)
			{
			}

			// The access token is read before this clear, so the broadcast carries the value from
			// before logout.
			GuestTokenProvider.instance.getConfig().clearCookiesAndData();
			LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).sendBroadcast(logoutIntent);
			BadgeManager.setUnreadCount(0);
			Toast.makeText(TheChurchApp.getCurrentActivity(), R.string.logged_out, Toast.LENGTH_SHORT).show();

			NavigationHandler.navigate("home", (String) null, TheChurchApp.getAppContext());
			return;
		}
		else if (COMMAND_RETRYAUTHACTION.equals(command))
		{
			if(this.authProviderId != null)
			{
				AuthProvider provider = GuestTokenProvider.instance.getConfig().getCurrentInstance().getAuthManager().findProvider(this.authProviderId);
				if(provider != null)
				{
					// A replay is arranged only from MainActivity with a saved handler JSON; the
					// receiver listens for "authProviderEvent".
					if (context instanceof MainActivity && StringUtils.isNotEmpty(AuthManager.lastHandlerJson))
					{
						// set the reference to what we need to retry when the login comes back successful,
						AuthManager.lastSavedValue = AuthManager.lastHandlerJson;

						// register a receiver to respond to the finished message.
						LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).registerReceiver(RETRY_AUTH_ACTION_RECEIVER, new IntentFilter("authProviderEvent"));
					}

					// pendingProviderId is set only when none is pending, so an earlier pending
					// provider is kept.
					if (!StringUtils.isNotEmpty(GuestTokenProvider.instance.getConfig().getCurrentInstance().getAuthManager().pendingProviderId))
						GuestTokenProvider.instance.getConfig().getCurrentInstance().getAuthManager().pendingProviderId = this.authProviderId;
					
					// The code goes out as a form body, e.g. code "abc" gives "code=abc".
					provider.postToTokenUrl(String.format("code=%s", this.code), this.source);
				}
			}
		}
	}
	
	private BroadcastReceiver RETRY_AUTH_ACTION_RECEIVER = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			AuthProvider provider = GuestTokenProvider.instance.getConfig().getCurrentInstance().getAuthManager().findProvider(authProviderId);
			// A missing hash_code defaults to -1; events from any other provider instance fail the
			// hashCode match and are ignored.
			int hashCode = intent.getIntExtra("hash_code", -1);
			
			if (provider != null && provider.hashCode() == hashCode)
			{
				AuthProvider.EventType eventType = (AuthProvider.EventType)intent.getSerializableExtra("eventType");
				if (eventType == AuthProvider.EventType.FINISHED)
				{
					// remove this receiver once we've processed it once
					LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).unregisterReceiver(RETRY_AUTH_ACTION_RECEIVER);
					
					// The receiver is unregistered on any FINISHED event for this provider, and
					// lastSavedValue is cleared whether or not login succeeded.
					boolean success = intent.getBooleanExtra("success", false);
					if (success)
					{
						ContentHandler2 handler = null;
						
						try
						{
							// The saved JSON is wrapped in brackets to form a one-element array; a
							// parse failure leaves handler null, so nothing is navigated.
							handler = ContentHandler2.CreateHandler(String.format("[%s]", AuthManager.lastSavedValue));
						}
						catch (Exception e)
						{
						}
						
						if (handler != null && handler instanceof NavigationHandler)
						{
							NavigationHandler navHandler = (NavigationHandler)handler;
							navHandler.navigate(context);
						}
					}
					
					AuthManager.lastSavedValue = null;
				}
			}
		}
	};
	
	@Override
	public void readFromParcel(Parcel source)
	{
		super.readFromParcel(source);

		// Reads mirror writeToParcel: command, provider id list, settings JSON, then update URL.
		command = source.readString();
		
		List<String> filteredAuthProviderIds = new ArrayList<String>();
		source.readStringList(filteredAuthProviderIds);
		// An empty list comes back as null, so a null and an empty list both restore as null.
		this.filteredLoginAuthProviderIds = filteredAuthProviderIds.size() > 0 ? filteredAuthProviderIds : null;
		
		String settingsJson = source.readString();
		this.settings = createGsonBuilder().create().fromJson(settingsJson, new TypeToken<List<Setting>>(){}.getType());

		updateUrl = source.readString();
	}

	/**
	 * @param sapToken the sapToken to set
	 */
	public void setSapToken(String sapToken)
	{
		this.sapToken = sapToken;
		
		// persist the token, or clear it out of SharedPreferences when empty
		final SharedPreferences.Editor preferences = TheChurchApp.getPreferences().edit();
		final String tokenKey = "sap_token";
		// An empty token removes the key so getSapToken finds nothing stored; commit writes
		// synchronously.
		if(StringUtils.isNotEmpty(this.sapToken))
			preferences.putString(tokenKey, this.sapToken);
		else
			preferences.remove(tokenKey);
		preferences.commit();
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		super.writeToParcel(dest, flags);
		
		dest.writeString(command);
		dest.writeStringList(this.filteredLoginAuthProviderIds);
		dest.writeString(createGsonBuilder().create().toJson(this.settings));
		dest.writeString(this.updateUrl);
	}
}
