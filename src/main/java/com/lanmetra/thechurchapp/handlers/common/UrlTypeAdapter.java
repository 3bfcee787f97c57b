/*
 * Converts java.net.URL values to and from JSON strings for Gson. The static FACTORY returns an
 * adapter only for types assignable to URL and returns null for every other type, so Gson goes on
 * to its other factories. The adapter writes a URL's string form, or JSON null for a null URL. It
 * reads a string through StringUtils.parseUrl and turns a JSON null into a null URL.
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
import java.net.URL;

/**
 * Extends the raw TypeAdapter, so the Object-typed write below is the override Gson calls, and
 * read's URL return type satisfies the erased Object signature.
 */
public final class UrlTypeAdapter extends TypeAdapter
{
    public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory()
    {
        @SuppressWarnings("unchecked")
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type)
        {
            Class<? super T> rawType = type.getRawType();
            if (!URL.class.isAssignableFrom(rawType))
            {
                return null;
            }
            return (TypeAdapter<T>)new UrlTypeAdapter(gson, type);
        }
    };
    
    private final TypeToken             typeToken;
    private final Gson                  gson;
    
    public UrlTypeAdapter(Gson gson, TypeToken type)
    {
        this.gson = gson;
        this.typeToken = type;
    }
    
    public void write(JsonWriter out, Object value) throws IOException
    {
        // The cast routes the value to the URL overload; a non-URL value throws ClassCastException
        // here.
        write(out, (URL)value);
    }
    
    public URL read(JsonReader in) throws IOException
    {
        if (in.peek() == JsonToken.NULL)
        {
            // The null token must be consumed so the reader moves past it before null is returned.
            in.nextNull();
            return null;
        }
        
        String url = in.nextString();
        return StringUtils.parseUrl("UrlTypeAdapter", url);
    }
    
    public void write(JsonWriter out, URL value) throws IOException
    {
        if (value != null)
        {
            out.value(value.toString());
        }
        else
        {
            out.nullValue();
        }
    }
}
