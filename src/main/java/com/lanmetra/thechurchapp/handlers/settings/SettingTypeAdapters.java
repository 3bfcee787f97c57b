/*
 * Registers a Gson factory that takes over Setting-typed fields. Reading buffers the JSON object,
 * picks the subclass from its value or default value, and hands the tree to Gson's normal adapter
 * for that class. Writing goes to the normal adapter of the object's runtime class.
 */
package com.lanmetra.thechurchapp.handlers.settings;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Reads a Setting field as the subclass its value calls for: a boolean value (or default value)
 * gives a BooleanSetting, a text one a StringSetting, anything else a plain Setting. Writes each
 * setting as its own class.
 */
public final class SettingTypeAdapters {

	public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
		@SuppressWarnings("unchecked")
		@Override
		public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
			// Only the exact Setting type is claimed, so a field declared as BooleanSetting or
			// StringSetting gets Gson's own adapter.
			if (type.getRawType() != Setting.class) {
				return null;
			}
			return (TypeAdapter<T>) new SettingAdapter(gson, this);
		}
	};

	private SettingTypeAdapters() {
	}

	private static final class SettingAdapter extends TypeAdapter<Setting> {
		private final Gson gson;
		private final TypeAdapterFactory skipPast;

		SettingAdapter(Gson gson, TypeAdapterFactory skipPast) {
			this.gson = gson;
			this.skipPast = skipPast;
		}

		private TypeAdapter<? extends Setting> delegate(Class<? extends Setting> settingClass) {
			// getDelegateAdapter skips this factory and any registered before it, so asking for
			// Setting.class itself does not come back here.
			return gson.getDelegateAdapter(skipPast, TypeToken.get(settingClass));
		}

		@Override
		public void write(JsonWriter out, Setting setting) throws IOException {
			if (setting == null) {
				out.nullValue();
				return;
			}
			@SuppressWarnings("unchecked")
			TypeAdapter<Setting> adapter = (TypeAdapter<Setting>) delegate(setting.getClass());
			adapter.write(out, setting);
		}

		@Override
		public Setting read(JsonReader in) throws IOException {
			JsonElement tree = gson.getAdapter(JsonElement.class).read(in);
			if (tree == null || !tree.isJsonObject()) {
				return null;
			}
			JsonObject object = tree.getAsJsonObject();
			// A null "value" falls through to "defaultValue": {"value": null, "defaultValue":
			// true} reads as a BooleanSetting, {"value": "abc"} as a StringSetting, and {"value":
			// 3} or an object with neither key as a plain Setting.
			JsonElement sample = object.has("value") && !object.get("value").isJsonNull() ? object.get("value") : object.get("defaultValue");
			Class<? extends Setting> settingClass = Setting.class;
			if (sample != null && sample.isJsonPrimitive()) {
				JsonPrimitive primitive = sample.getAsJsonPrimitive();
				settingClass = primitive.isBoolean() ? BooleanSetting.class : (primitive.isString() ? StringSetting.class : Setting.class);
			}
			return delegate(settingClass).fromJsonTree(object);
		}
	}
}
