package com.lanmetra.thechurchapp.dataObjects;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;

import java.util.Map;

/**
 * The session feed's reply, {"constants": {"session_id": "..."}}, laid out like the setup feed's
 * constants.
 */
public class SessionConstants {
    private static final String KEY_SESSION_ID = "session_id";

    @Expose
    public Map<String, String> constants;

    /**
     * Throws on malformed JSON.
     */
    public static SessionConstants fromJson(String json) {
        return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(json, SessionConstants.class);
    }

    public String getSessionId() {
        // Null when the reply had no constants object or no session_id key.
        return constants != null ? constants.get(KEY_SESSION_ID) : null;
    }
}
