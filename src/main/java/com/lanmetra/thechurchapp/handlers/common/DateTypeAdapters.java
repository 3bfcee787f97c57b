/*
 * Gson adapters for Date. DATE reads JSON null as null, a number as epoch milliseconds, and text
 * through StringUtils.parseDate. It writes ISO 8601 with a zone offset. FACTORY hands out DATE
 * only when the requested raw type is Date itself.
 */
package com.lanmetra.thechurchapp.handlers.common;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.lanmetra.util.StringUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads a Date from a feed's date text (the forms StringUtils.parseDate knows) or from epoch
 * milliseconds, and writes it as ISO 8601 with a zone. A date that can't be read gives null.
 */
public final class DateTypeAdapters {

    private static final String TAG = "DateTypeAdapters";

    public static final TypeAdapter<Date> DATE = new TypeAdapter<Date>() {
        @Override
        public Date read(JsonReader in) throws IOException {
            JsonToken token = in.peek();
            // nextNull consumes the null token so the reader moves past it before returning.
            if (token == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            if (token == JsonToken.NUMBER) {
                // A number is taken as milliseconds since the epoch, so 0 becomes midnight UTC at
                // the epoch.
                return new Date(in.nextLong());
            }
            // Any other token is read as text, and parseDate gives null for text it cannot read.
            return StringUtils.parseDate(TAG, in.nextString());
        }

        @Override
        public void write(JsonWriter out, Date value) throws IOException {
            if (value == null) {
                out.nullValue();
            } else {
                // A new formatter is made on each call, so none is shared between threads. It uses
                // the default time zone, and Z writes the offset as +hhmm, for example -0500.
                out.value(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(value));
            }
        }
    };

    public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
        @SuppressWarnings("unchecked")
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            // The match is exact, so a subclass of Date gets null here and Gson picks another
            // adapter for it.
            return type.getRawType() == Date.class ? (TypeAdapter<T>) DATE : null;
        }
    };

    private DateTypeAdapters() {
    }
}
