/*
 * Holds the token fields a provider login returns and converts them between JSON, a map and HTTP
 * headers. tryParse fills this same object rather than a new one, so parsing several JSON strings
 * in turn merges them field by field. toJson writes fields by their serialized names and leaves
 * nulls out, and getHeaders turns each written field into a header named after its JSON key.
 */
package com.lanmetra.thechurchapp.auth;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import http.HeaderPair;

public class Credentials {
    @SerializedName("access_token")
    @Expose
    public String accessToken;

    @SerializedName("Authorization")
    @Expose
    public String authorization;

    @SerializedName("authproviderid")
    @Expose
    public String authProviderId;

    @SerializedName("sap_token")
    @Expose
    public String sapToken;

    @SerializedName("token_type")
    @Expose
    public String tokenType;

    /**
     * Returns false for malformed JSON, and for empty input, where Gson yields null. Fields absent
     * from the JSON keep their values.
     */
    public boolean tryParse(String json) {
        final Credentials self = this;
        try {
            return new GsonBuilder()
                    .registerTypeAdapter(getClass(), new InstanceCreator<Credentials>() {
                        @Override
                        public Credentials createInstance(Type type) {
                            return self;
                        }
                    })
                    .create().fromJson(json, getClass()) != null;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Example: authorization Bearer abc and sap_token t give the headers Authorization: Bearer abc
     * and sap_token: t. Null fields produce no header.
     */
    public List getHeaders() {
        final List headers = new ArrayList();
        final Map map = toMap();
        if (map != null) {
            for (Object key : map.keySet()) {
                headers.add(new HeaderPair((String) key, (String) map.get(key)));
            }
        }
        return headers;
    }

    public Map toMap() {
        final String json = toJson();
        final Type type = new TypeToken<HashMap<String, String>>(){}.getType();
        return new Gson().fromJson(json, type);
    }

    public String toJson() {
        return new GsonBuilder().create().toJson(this);
    }
}
