package com.lanmetra.thechurchapp.handlers.chat;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.ReactPlatformBridge;
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandler;

/**
 * The chat React Native screen ("chat"). A chat push notification gives it a module command
 * (e.g. "handle_notification"), which navigating hands to the React Native modules instead.
 */
public class ChatHandler extends ReactNativeHandler
{
	public static final String JSON_VALUE = "chat";

	@Expose
	public JsonObject moduleCommand = null;

	public ChatHandler()
	{
		super();
		// The name is the JSON value "chat".
		handlerName = JSON_VALUE;
	}

	@Override
	public void navigate(Context context, int errorStringId, int intentFlags)
	{
		// The command is never cleared here, so each later navigation sends it again rather than
		// opening the screen.
		if (moduleCommand != null)
		{
			ReactPlatformBridge.Companion.sendModuleCommandJson(moduleCommand);
			return;
		}
		super.navigate(context, errorStringId, intentFlags);
	}

	public void setModuleCommand(JsonObject moduleCommand)
	{
		this.moduleCommand = moduleCommand;
	}
}
