package com.lanmetra.thechurchapp.handlers.app;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationState;
import com.lanmetra.thechurchapp.handlers.detail.DetailHandler;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.PushUtil;
import com.lanmetra.util.StringUtils;

import java.util.HashMap;
import java.util.Locale;

/**
 * An app of the network, named by its key ("app"). Navigating to it opens that app's main screen.
 * ApplicationInstance, the loaded app, extends it.
 */
public class AppHandler extends NavigationHandler
{
	/**
	 * The items the app shows in its states (e.g. "loading"), by the state's name in lower case.
	 */
	public static class AppStates extends HashMap<String, DetailHandler>
	{
		public DetailHandler getNavigationItemForState(NavigationState state)
		{
			// Lower-cased with Locale.US, so the key is the same on every device locale. A null
			// state gives null.
			return state != null ? get(state.name().toLowerCase(Locale.US)) : null;
		}
	}

	@Expose
	public String appKey = null;
	@Expose
	public AppStates states = null;

	private String pushTokenUrl = null;

	public AppHandler()
	{
		super();
	}

	public AppHandler(String appKey)
	{
		super();
		this.appKey = appKey;
	}

	/**
	 * The push prompt is the system's permission request, made when registering.
	 */
	public void dispatchPromptForPushNotification()
	{
		PushUtil.registerForPush(this);
	}

	/**
	 * Only a loaded app (ApplicationInstance) has display options.
	 */
	public DisplayOptions getDisplayOptions()
	{
		return null;
	}

	public String getPushTokenUrl()
	{
		return pushTokenUrl;
	}

	public boolean isLaunchedFromNetworkApp()
	{
		return false;
	}

	/**
	 * Opens the app's main screen; without a key, shows the error.
	 */
	@Override
	public void navigate(Context context, int errorStringId, int intentFlags)
	{
		// Without a key there is no screen to open, so the text of errorStringId is shown instead.
		if (StringUtils.isNotEmpty(appKey))
		{
			MainActivity.start(appKey, context, intentFlags);
		}
		else
		{
			AppUtil.showToast(context, context.getString(errorStringId));
		}
	}

	public void setPushTokenUrl(String pushTokenUrl)
	{
		this.pushTokenUrl = pushTokenUrl;
	}

	public boolean supportsPushNotifications()
	{
		// Supported only once a token URL is set. Setting null turns it off again.
		return getPushTokenUrl() != null;
	}
}
