/*
 * Returns an adapter only for the exact AuthProvider type. That adapter reads each provider as a
 * JSON tree and picks the Google or the plain adapter by its "auth_handler", and writes each
 * provider with the adapter for its runtime class.
 */
package com.lanmetra.thechurchapp.auth;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Gson factory for the setup feed's auth providers: a provider whose "auth_handler" is "google"
 * is read as a GoogleAuthProvider, every other one as a plain AuthProvider.
 */
public class AuthTypeAdapters {
    public static final String AUTH_HANDLER_GOOGLE = "google";

    public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
        @Override
        @SuppressWarnings("unchecked")
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            // Null makes Gson try its other factories, so every other type keeps its usual
            // adapter.
            if (type.getRawType() != AuthProvider.class) {
                return null;
            }
            // The delegate adapter skips this factory, so the plain reader does not call back into
            // this one and loop.
            final TypeAdapter<AuthProvider> plain = gson.getDelegateAdapter(this, TypeToken.get(AuthProvider.class));
            final TypeAdapter<GoogleAuthProvider> google = gson.getAdapter(GoogleAuthProvider.class);
            final TypeAdapter<JsonElement> elements = gson.getAdapter(JsonElement.class);
            return (TypeAdapter<T>) new TypeAdapter<AuthProvider>() {
                @Override
                public void write(JsonWriter out, AuthProvider value) throws IOException {
                    // Choosing by runtime class keeps a GoogleAuthProvider's own fields in the
                    // output.
                    if (value instanceof GoogleAuthProvider) {
                        google.write(out, (GoogleAuthProvider) value);
                    } else {
                        plain.write(out, value);
                    }
                }

                @Override
                public AuthProvider read(JsonReader in) throws IOException {
                    // The whole object is read first so that "auth_handler" can be checked
                    // wherever it appears among the keys.
                    JsonElement tree = elements.read(in);
                    if (tree != null && tree.isJsonObject()) {
                        JsonElement handler = tree.getAsJsonObject().get("auth_handler");
                        if (handler != null && handler.isJsonPrimitive()
                                && AUTH_HANDLER_GOOGLE.equalsIgnoreCase(handler.getAsString())) {
                            return google.fromJsonTree(tree);
                        }
                    }
                    return plain.fromJsonTree(tree);
                }
            };
        }
    };
}
