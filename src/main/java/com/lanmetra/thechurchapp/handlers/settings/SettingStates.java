package com.lanmetra.thechurchapp.handlers.settings;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

/**
 * The states of a settings screen as uploaded to its update URL: the app key and the rows with
 * their settings' values, in the settings feed's own form ({"appkey", "items": [{title, subtitle,
 * style, sapPropertyKey, setting | settings}]}), so the answer reads back as the feed. The master
 * push switch is kept on the device (Setting.saveValue) and is left out.
 */
public class SettingStates {

	private final List<SettingsRow> rows;
	private final String appKey;

	public SettingStates(List<SettingsRow> rows, String appKey) {
		this.rows = rows;
		this.appKey = appKey;
	}

	public String toJson() {
		// Only @Expose fields are written, and settings go through SettingTypeAdapters so each is
		// written as its own subclass.
		Gson gson = new GsonBuilder()
				.excludeFieldsWithoutExposeAnnotation()
				.registerTypeAdapterFactory(SettingTypeAdapters.FACTORY)
				.create();
		JsonObject states = new JsonObject();
		states.addProperty("appkey", appKey);
		JsonArray items = new JsonArray();
		if (rows != null) {
			for (SettingsRow row : rows) {
				// The master switch's whole row is skipped, title and other settings included.
				if (row.setting != null && row.setting.featureType == Setting.FeatureType.MASTER) {
					continue;
				}
				JsonObject item = new JsonObject();
				item.addProperty("title", row.getName());
				item.addProperty("subtitle", row.getAlternative());
				// Written through Gson so the style uses its serialized name, e.g. "switch".
				item.add("style", gson.toJsonTree(row.style));
				item.addProperty("sapPropertyKey", row.sapPropertyKey);
				if (row.setting != null) {
					item.add("setting", stateOf(gson, row.setting));
				}
				if (row.settings != null) {
					JsonArray settings = new JsonArray();
					for (Setting setting : row.settings) {
						settings.add(stateOf(gson, setting));
					}
					item.add("settings", settings);
				}
				items.add(item);
			}
		}
		states.add("items", items);
		return gson.toJson(states);
	}

	/**
	 * A setting with its effective value (the user value, else the default) as "value".
	 */
	private static JsonElement stateOf(Gson gson, Setting setting) {
		JsonElement state = gson.toJsonTree(setting, Setting.class);
		// A written value is kept; otherwise the effective value is added. A setting with neither
		// gets no "value".
		if (setting != null && state.isJsonObject() && !state.getAsJsonObject().has("value") && setting.getValue() != null) {
			state.getAsJsonObject().add("value", setting.getValue());
		}
		return state;
	}
}
