/*
 * Gson adapter between android Uri and JSON strings. FACTORY serves any type assignable to Uri.
 * Reading turns a JSON null into null and passes any other value through StringUtils.parseUri.
 * Writing emits the Uri's toString or a JSON null.
 */
package com.lanmetra.thechurchapp.handlers.common;

import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.lanmetra.util.StringUtils;

import java.io.IOException;

public final class UriTypeAdapter extends TypeAdapter<Uri> {

	public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
		@SuppressWarnings("unchecked")
		@Override
		public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
			if (!Uri.class.isAssignableFrom(type.getRawType())) {
				return null;
			}
			else {
				return (TypeAdapter<T>) new UriTypeAdapter(gson, type);
			}
		}
	};

	private final Gson gson;
	private final TypeToken typeToken;


	public UriTypeAdapter(Gson gson, TypeToken type) {
		this.gson = gson;
		this.typeToken = type;
	}

	@Override
	public Uri read(JsonReader reader) throws IOException {
		Uri uri;
		// The null token must be consumed with nextNull, or the reader stays on it and the next
		// read fails.
		if (reader.peek() == JsonToken.NULL) {
			reader.nextNull();
			uri = null;
		}
		else {
			// JsonReader.nextString also accepts number tokens and returns them as text; objects
			// and arrays throw here.
			String uriString = reader.nextString();
			uri = StringUtils.parseUri("UrlTypeAdapter", uriString);
		}
		return uri;
	}

	public void writeUri(JsonWriter out, Uri value) throws IOException {
		if (value != null) {
			out.value(value.toString());
		}
		else {
			out.nullValue();
		}
	}

	@Override
	public void write(JsonWriter out, Uri value) throws IOException {
		this.writeUri(out, value);
	}

}
