package com.lanmetra.thechurchapp.handlers.settings;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

/**
 * A setting whose value is true or false (a switch row; the master push switch).
 */
public class BooleanSetting extends Setting {

	/**
	 * For Gson; the default stays unset.
	 */
	public BooleanSetting() {
	}

	public BooleanSetting(boolean defaultValue) {
		this.defaultValue = new JsonPrimitive(defaultValue);
	}

	/**
	 * The user value, else the default; false when neither is a boolean.
	 */
	public boolean getBooleanValue() {
		JsonElement element = getValue();
		if (element == null || !element.isJsonPrimitive()) {
			return false;
		}
		JsonPrimitive primitive = element.getAsJsonPrimitive();
		// Text is parsed: "true" in any case gives true; other text, or a number, gives false.
		return primitive.isBoolean() ? primitive.getAsBoolean() : Boolean.parseBoolean(primitive.getAsString());
	}

	public void setBooleanValue(boolean value) {
		this.value = new JsonPrimitive(value);
	}
}
