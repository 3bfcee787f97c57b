/*
 * Compares org.json values structurally, recursing into objects and arrays; jsonEquals is only an
 * entry point that passes two objects into the general comparison.
 */
package json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/** Comparing JSON values by content. */
public class JsonUtils {

    /**
     * True when both objects are null, or hold the same keys with equivalent values: nested
     * objects and arrays compare by content, arrays in order, other values with equals.
     */
    public static boolean jsonEquals(JSONObject a, JSONObject b) {
        return valuesEqual(a, b);
    }

    private static boolean valuesEqual(Object a, Object b) {
        // Two nulls are equal; one null never matches anything.
        if (a == null || b == null) {
            return a == b;
        }
        try {
            if (a instanceof JSONObject && b instanceof JSONObject) {
                JSONObject x = (JSONObject) a;
                JSONObject y = (JSONObject) b;
                // With equal sizes, each key of x being found in y with an equal value proves both
                // hold the same key set.
                if (x.length() != y.length()) {
                    return false;
                }
                Iterator<String> keys = x.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // get returns JSONObject.NULL for a JSON null, which equals itself, so null
                    // members still compare true.
                    if (!y.has(key) || !valuesEqual(x.get(key), y.get(key))) {
                        return false;
                    }
                }
                return true;
            }
            if (a instanceof JSONArray && b instanceof JSONArray) {
                JSONArray x = (JSONArray) a;
                JSONArray y = (JSONArray) b;
                if (x.length() != y.length()) {
                    return false;
                }
                for (int i = 0; i < x.length(); i++) {
                    if (!valuesEqual(x.get(i), y.get(i))) {
                        return false;
                    }
                }
                return true;
            }
        } catch (JSONException e) {
            // Only get can throw here; a failed lookup counts as unequal rather than propagating.
            return false;
        }
        // Mixed kinds, such as an object against an array, land here too; numbers use equals, so 1
        // and 1.0 differ.
        return a.equals(b);
    }
}
