package com.lanmetra.thechurchapp.dataObjects;

import android.net.Uri;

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
    public HashMap<String, String> params = new HashMap<String, String>();

    public String getName() {
        return title;
    }

    public void putParam(String key, String value) {
        params.put(key, value);
    }
}
