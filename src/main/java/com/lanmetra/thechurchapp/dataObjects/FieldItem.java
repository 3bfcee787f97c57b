package com.lanmetra.thechurchapp.dataObjects;

import android.net.Uri;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

import java.util.HashMap;

/**
 * One labelled row of a detail screen (a location's phone, website, service times...): title is
 * the label, subtitle the value, and handlerName with uri and params say where a tap leads.
 */
public class FieldItem {
    public String handlerName;
    public String title;
    public String subtitle;
    public Uri uri;
    /**
     * Starts empty, never null. putParam with a key already present replaces its value.
     */
    public HashMap<String, String> params = new HashMap<String, String>();

    public String getName() {
        return title;
    }

    /**
     * The handler a tap opens: handlerName on uri, with the params as extras; null without a
     * handler name (or for one no handler has).
     */
    public NavigationHandler getNavigationHandler() {
        NavigationHandler handler = NavigationHandler.CreateHandler(handlerName, uri);
        // Params become extras only when a handler was made.
        if (handler != null) {
            for (java.util.Map.Entry<String, String> param : params.entrySet()) {
                handler.setExtra(param.getKey(), param.getValue());
            }
        }
        return handler;
    }

    public void putParam(String key, String value) {
        params.put(key, value);
    }
}
