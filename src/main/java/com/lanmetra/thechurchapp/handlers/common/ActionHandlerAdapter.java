package com.lanmetra.thechurchapp.handlers.common;

import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.lanmetra.util.ObjectUtil;
import com.lanmetra.util.StringUtils;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads any ContentHandler2 subtype. When the declared type is the abstract base, or the reflected
 * read yields null, it picks the concrete class from the JSON itself. Writing produces no output.
 */
public final class ActionHandlerAdapter extends TypeAdapter<ContentHandler2> {

	/**
	 * Maps a handler class to its base adapter and is never cleared. This is a plain HashMap, so
	 * concurrent reads on several threads are unsynchronized.
	 */
	public static HashMap adapterCache;

	static {
		adapterCache = new HashMap();
	}

	public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
		@SuppressWarnings("unchecked")
		@Override
		public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
			if (!ContentHandler2.class.isAssignableFrom(type.getRawType())) {
				return null;
			}
			else {
				TypeAdapter delegate = gson.getDelegateAdapter(this, type);
				return (TypeAdapter<T>) new ActionHandlerAdapter(gson, type, delegate);
			}
		}
	};

	private final Gson gson;
	private final TypeToken typeToken;
	private final TypeAdapter delegate;


	public ActionHandlerAdapter(Gson gson, TypeToken type, TypeAdapter delegate) {
		this.gson = gson;
		this.typeToken = type;
		this.delegate = delegate;
	}

	@SuppressWarnings("unchecked")
	@Override
	public ContentHandler2 read(JsonReader reader) throws IOException {

		ContentHandler2 result = null;

		if (reader.peek() == JsonToken.NULL) {
			reader.nextNull();
		}
		else {

			// Reading as JsonObject means a non-object value fails here rather than at the
			// isJsonObject check.
			JsonElement tree = (JsonElement) this.gson.getAdapter(JsonObject.class).read(reader);

			JsonObject treeObject = null;

			// only a json object can be read as a handler
			if (tree.isJsonObject()) {

				treeObject = tree.getAsJsonObject();

				// The abstract base type cannot be built reflectively, so it goes to the
				// CreateHandler path below.
				if (this.typeToken.getRawType() != ContentHandler2.class) {

					// delegate is always the type's delegate adapter (generated reflected adapter)
					result = (ContentHandler2) this.delegate.fromJsonTree(treeObject);

				}

			}

			/*
			 * if we did not successfully parse with the reflected adapter,
			 * create the matching handler type and parse into it.
			 */

			if (result == null) {

				// if we have json object representation, try and create a handler
				if (treeObject != null) {
					result = ContentHandler2.CreateHandler(treeObject);
				}

				// if we have a handler
				if (result != null) {

					// capture handler name & uri
					String handlerName = result.getHandlerName();
					// The name and URI set by CreateHandler are kept so the second parse cannot
					// lose them.
					Uri feedUri = result.getFeedUri();

					// parse with a cached base adapter for the handler's class
					@SuppressWarnings("unchecked")
					TypeAdapter<ContentHandler2> targetAdapter = (TypeAdapter<ContentHandler2>) adapterCache.get(result.getClass());

					if (targetAdapter == null) {

						// The base builder lacks the InstanceCreator, so the cached adapter makes a
						// fresh instance; the delegate lookup skips this factory, so it does not
						// recurse back here, while handlers nested in the handler's own fields
						// (a note's actions) are read through this factory.
						GsonBuilder builder = result.createBaseGsonBuilder().registerTypeAdapterFactory(FACTORY);
						Gson targetGson = builder.create();
						targetAdapter = (TypeAdapter<ContentHandler2>) targetGson.getDelegateAdapter(null, TypeToken.get(result.getClass()));
						adapterCache.put(result.getClass(), targetAdapter);

					}

					result = targetAdapter.fromJsonTree(tree);

					if (!ObjectUtil.areEqual(handlerName, result.getHandlerName())) {
						result.setHandlerName(handlerName);
					}

					// Restores the URI only when the reparse lost it.
					if (!StringUtils.isSet(result.feedUri) && StringUtils.isSet(feedUri)) {
						result.setFeedUri(feedUri);
					}

				}
			}
		}

		return result;
	}

	public void writeHandler(JsonWriter out, ContentHandler2 value) {
	}

	@Override
	public void write(JsonWriter out, ContentHandler2 value) {
		writeHandler(out, value);
	}

}
