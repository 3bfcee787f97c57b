package client;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * Small helpers of the Cast copies: JSON text to an object (null when absent or not JSON), a
 * locale's language tag, and null-safe equality.
 */
public final class CastUtils {
    private CastUtils() {
    }

    public static JSONObject parseJson(String json) {
        if (json == null) {
            return null;
        }
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            return null;
        }
    }

    public static String languageTag(Locale locale) {
        // locale must not be null. For example, Locale.US gives "en-US".
        return locale.toLanguageTag();
    }

    public static boolean isEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
