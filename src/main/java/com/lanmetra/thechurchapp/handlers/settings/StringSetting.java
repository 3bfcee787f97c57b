package com.lanmetra.thechurchapp.handlers.settings;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

/**
 * A setting whose value is a text (a text input row).
 */
public class StringSetting extends Setting {

	/**
	 * The user value, else the default; null when neither is set.
	 */
	public String getStringValue() {
		JsonElement element = getValue();
		if (element == null || !element.isJsonPrimitive()) {
			return null;
		}
		return element.getAsString();
	}

	public void setStringValue(String value) {
		// Null clears the user value, so getStringValue falls back to the default.
		this.value = (value != null) ? new JsonPrimitive(value) : null;
	}
}
