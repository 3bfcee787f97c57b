/*
 * Reads and writes enums for Gson. FACTORY builds an EnumAdapter for each enum type Gson asks
 * about. The adapter then matches incoming text, in any case, against each constant's name, its
 * SerializedName value and that annotation's alternates.
 */
package com.lanmetra.thechurchapp.handlers.common;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Reads the handlers' enum fields (topBarStyle, presentationStyle...) by constant name, or by the
 * constant's SerializedName, whatever the case, so "transparent" gives TopBarStyle.TRANSPARENT; an
 * unknown name gives null. Writes the SerializedName when there is one, else the constant name.
 */
public final class GsonAdapters {

    public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
        @SuppressWarnings({"unchecked", "rawtypes"})
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            Class<? super T> rawType = type.getRawType();
            // Non-enum types and Enum itself get null, leaving them to Gson's other adapters.
            if (!Enum.class.isAssignableFrom(rawType) || rawType == Enum.class) {
                return null;
            }
            if (!rawType.isEnum()) {
                // A constant with a body is an anonymous subclass whose class is not an enum, so
                // its superclass, the enum, supplies the constants.
                rawType = rawType.getSuperclass(); // an enum constant with a body
            }
            return (TypeAdapter<T>) new EnumAdapter(rawType);
        }
    };

    private static final class EnumAdapter<E extends Enum<E>> extends TypeAdapter<E> {
        /**
         * Keys are lower-cased with Locale.US. A key shared by two constants maps to the one put
         * last.
         */
        private final Map<String, E> byName = new HashMap<>();
        private final Map<E, String> toName = new HashMap<>();

        EnumAdapter(Class<E> enumClass) {
            for (E constant : enumClass.getEnumConstants()) {
                String name = constant.name();
                try {
                    // The annotation sits on the constant's public field, which is looked up by
                    // the constant's name.
                    SerializedName serialized = enumClass.getField(name).getAnnotation(SerializedName.class);
                    if (serialized != null) {
                        name = serialized.value();
                        for (String alternate : serialized.alternate()) {
                            // Alternates are only accepted when reading and are never written.
                            byName.put(alternate.toLowerCase(Locale.US), constant);
                        }
                    }
                } catch (NoSuchFieldException e) {
                    // every constant is a public field
                }
                byName.put(constant.name().toLowerCase(Locale.US), constant);
                byName.put(name.toLowerCase(Locale.US), constant);
                // Writing uses the SerializedName value as declared, or the constant name when
                // there is none.
                toName.put(constant, name);
            }
        }

        @Override
        public E read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            // The text is trimmed and lower-cased before lookup, so " Transparent " finds
            // TRANSPARENT. A name not in the map gives null.
            return byName.get(in.nextString().trim().toLowerCase(Locale.US));
        }

        @Override
        public void write(JsonWriter out, E value) throws IOException {
            if (value == null) {
                out.nullValue();
            } else {
                out.value(toName.get(value));
            }
        }
    }

    private GsonAdapters() {
    }
}
