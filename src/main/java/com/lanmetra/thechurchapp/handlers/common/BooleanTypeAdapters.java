/*
 * Registering FACTORY on a Gson builder sends every Boolean and boolean field through the one
 * BOOLEAN adapter, so the same loose reading applies across a whole feed model.
 */
package com.lanmetra.thechurchapp.handlers.common;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Reads a boolean that a feed may give as true/false, as text ("true", "yes", "1") or as a number
 * (non-zero is true). Writes a JSON boolean.
 */
public final class BooleanTypeAdapters {

    public static final TypeAdapter<Boolean> BOOLEAN = new TypeAdapter<Boolean>() {
        @Override
        public Boolean read(JsonReader in) throws IOException {
            JsonToken token = in.peek();
            if (token == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            if (token == JsonToken.BOOLEAN) {
                return in.nextBoolean();
            }
            if (token == JsonToken.NUMBER) {
                // Numbers are compared as doubles: 0.5 reads true, while 0 and -0.0 read false.
                return in.nextDouble() != 0;
            }
            // Any token not handled above, such as an object or array, makes nextString throw;
            // text is trimmed, so " yes " is true, but "1.0" as text is false, unlike the number
            // 1.0.
            String text = in.nextString().trim();
            return "true".equalsIgnoreCase(text) || "yes".equalsIgnoreCase(text) || "1".equals(text);
        }

        @Override
        public void write(JsonWriter out, Boolean value) throws IOException {
            if (value == null) {
                out.nullValue();
            } else {
                out.value(value.booleanValue());
            }
        }
    };

    public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
        @SuppressWarnings("unchecked")
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            Class<? super T> rawType = type.getRawType();
            // Returning null tells Gson this factory declines the type, so every other type falls
            // through to the next factory.
            return (rawType == Boolean.class || rawType == boolean.class) ? (TypeAdapter<T>) BOOLEAN : null;
        }
    };

    private BooleanTypeAdapters() {
    }
}
