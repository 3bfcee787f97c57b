package com.lanmetra.thechurchapp.handlers.settings;

import android.content.SharedPreferences;

import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.JsonElement;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.TheChurchApp;

import java.lang.reflect.Type;

/**
 * Represents a single setting.
 *
 */
public class Setting {

	public enum FeatureType {
		@SerializedName("none")
		NONE,

		@SerializedName("appUser")
		APP_USER,

		@SerializedName("master")
		MASTER,

		@SerializedName("notifications_channel")
		NOTIFICATIONS_CHANNEL,

		@SerializedName("unknown")
		UNKNOWN;
	}

	@Expose
	@SerializedName("sapid")
	public String sapId;

	@Expose
	@SerializedName("feature")
	public FeatureType featureType;

	@Expose
	@SerializedName("appkey")
	public String appKey;

	/**
	 * Read from JSON but never written by toJson, so saved values hold only the user value.
	 */
	@Expose(serialize = false)
	protected JsonElement defaultValue;

	@Expose
	public JsonElement value;

	/**
	 * May override to customize the GSON builder.
	 * Called by {@link #createGsonBuilder()}
	 */
	public GsonBuilder createBaseGsonBuilder() {
		return new GsonBuilder()
			.excludeFieldsWithoutExposeAnnotation()
			.serializeNulls();
	}

	/**
	 * May override to tell GSON to use this instance when creating new objects
	 */
	public GsonBuilder createGsonBuilder() {
		final Setting self = this;
		// GSON fills this instance instead of a new one, so fromJson updates this object in place
		// and returns it.
		return createBaseGsonBuilder().registerTypeAdapter(getClass(), new InstanceCreator<Setting>() {
			@Override
			public Setting createInstance(Type type) {
				return self;
			}
		});
	}

	/**
	 * This implementation uses GSON to populate this Setting from JSON.
	 *
	 * May override, but then should call {@link #createGsonBuilder()}
	 */
	public Setting fromJson(String json) {
		return createGsonBuilder().create().fromJson(json, getClass());
	}

	public String toJson() {
		return createGsonBuilder().create().toJson(this);
	}

	/**
	 * Builds the key used to look up this setting, or null if it is not saved.
	 */
	private String getSettingKey() {
		String key = null;
		// Only MASTER settings have a key; all other feature types are never saved or restored.
		if (featureType == FeatureType.MASTER) {
			key = String.format("setting_%s", featureType.name());
			if (appKey != null)
				key = String.format("%s_%s", key, appKey);
		}

		return key;
	}

	/**
	 * Hydrates self from the value previously saved in prefs (if any)
	 *
	 * May override to customize. First call super.
	 */
	public void applySavedValue() {
		SharedPreferences prefs = TheChurchApp.getNoBackupPreferences();
		SharedPreferences oldPrefs = TheChurchApp.getPreferences();

		// migrate from old prefs
		if (getSettingKey() != null && oldPrefs.contains(getSettingKey())) {
			String settingJson = oldPrefs.getString(getSettingKey(), null);
			prefs.edit().putString(getSettingKey(), settingJson).commit();
			oldPrefs.edit().remove(getSettingKey()).commit();
		}

		if (getSettingKey() != null && prefs.contains(getSettingKey())) {
			String settingJson = prefs.getString(getSettingKey(), null);
			// Parsing fills this same instance through the instance creator; only value is then
			// copied back explicitly.
			Setting newSetting = createGsonBuilder().create().fromJson(settingJson, getClass());
			value = newSetting.value;
		}
	}

	/**
	 * Indicates whether the user value of this setting may be saved to persistent storage.
	 *
	 * May override to customize. First call super.
	 *
	 * @return true/false
	 */
	public boolean canSaveValue() {
		return getSettingKey() != null;
	}

	/**
	 * Saves the user value of this setting to persistent storage.
	 *
	 * May override to customize. First call super.
	 */
	public void saveValue() {
		if (getSettingKey() == null)
			return;

		SharedPreferences.Editor editor = TheChurchApp.getNoBackupPreferences().edit();
		editor.putString(getSettingKey(), toJson());
		editor.commit();
	}

	/**
	 * Get the effective value of this setting. This is either the user value, or if not set, the app default value.
	 *
	 * May override to customize, but most useful methods call this to determine which value to use.
	 */
	protected JsonElement getValue() {
		// A null user value falls back to the app default.
		return value == null ? defaultValue : value;
	}

}
