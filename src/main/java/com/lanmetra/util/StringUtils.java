package com.lanmetra.util;

import android.net.Uri;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * Null-safe checks on strings, collections and URIs, and the parsing of feed values. The parse
 * methods take the caller's log tag; a value that can't be parsed is logged and gives null (or 0).
 */
public class StringUtils {

    /** Date forms the feeds use, tried in turn. */
    private static final String[] DATE_PATTERNS = {
            "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd"};

    /** True when the string is null or has no characters. */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** True when the string has at least one character (blanks count). */
    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isNotEmpty(Collection<?> c) {
        return c != null && !c.isEmpty();
    }

    public static boolean isNotNullOrEmpty(Map<?, ?> map) {
        return map != null && !map.isEmpty();
    }

    /** True when the string holds at least one character that is not white space. */
    public static boolean hasText(String s) {
        // trim removes only characters up to U+0020, so a string of no-break spaces counts as
        // text.
        return s != null && s.trim().length() > 0;
    }

    /** True when the string is null, empty or only white space. */
    public static boolean isBlank(String s) {
        return !hasText(s);
    }

    /** True when the URI is there and not empty. */
    public static boolean isSet(Uri uri) {
        // The length check also catches a Uri parsed from "".
        return uri != null && !Uri.EMPTY.equals(uri) && uri.toString().length() > 0;
    }

    /** True when the content is an XML document rather than JSON: its first non-blank character is '<'. */
    public static boolean isXml(String content) {
        return content != null && content.trim().startsWith("<");
    }

    /** True when the string is a colour as "#RRGGBB" or "#AARRGGBB". */
    public static boolean isHexColor(String s) {
        // matches covers the whole string, so "#RGB" and surrounding text are rejected.
        return s != null && s.matches("#([0-9a-fA-F]{6}|[0-9a-fA-F]{8})");
    }

    /** The hash of the string, 0 for null. */
    public static int hashOf(String s) {
        return s == null ? 0 : s.hashCode();
    }

    /** The member's string value, or null when the object, the member or its value is missing or not a primitive. */
    public static String getString(JsonObject object, String name) {
        if (object == null || name == null || !object.has(name)) {
            return null;
        }
        JsonElement element = object.get(name);
        // Arrays, objects and JSON null give null; numbers and booleans give their text, 5 gives
        // "5".
        return element != null && element.isJsonPrimitive() ? element.getAsString() : null;
    }

    /** The text trimmed of surrounding white space; null stays null. */
    public static String parseText(String tag, String text) {
        return text == null ? null : text.trim();
    }

    /** The trimmed text, or null when nothing but white space is left. */
    public static String parseOptionalText(String tag, String text) {
        String parsed = parseText(tag, text);
        // "  " trims to "" and gives null.
        return isEmpty(parsed) ? null : parsed;
    }

    /** The trimmed text as a URL, or null when it is empty or malformed. */
    public static URL parseUrl(String tag, String text) {
        String value = parseOptionalText(tag, text);
        if (value == null) {
            return null;
        }
        try {
            return new URL(value);
        } catch (MalformedURLException e) {
            Log.w(tag, "Not a URL: " + value);
            return null;
        }
    }

    /** The trimmed text as a Uri, or null when it is empty. */
    public static Uri parseUri(String tag, String text) {
        String value = parseOptionalText(tag, text);
        // Uri.parse does not validate, so any non-blank text gives a Uri.
        return value == null ? null : Uri.parse(value);
    }

    /** The trimmed text as a double, or 0 when it is empty or not a number. */
    public static double parseDouble(String tag, String text) {
        String value = parseOptionalText(tag, text);
        if (value == null) {
            return 0;
        }
        try {
            // Double.parseDouble also accepts "NaN", "Infinity", "1e3" and a trailing "d" or "f".
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            Log.w(tag, "Not a number: " + value);
            return 0;
        }
    }

    /** The trimmed text as an int, or 0 when it is empty or not a whole number. */
    public static int parseInt(String tag, String text) {
        String value = parseOptionalText(tag, text);
        if (value == null) {
            return 0;
        }
        try {
            // Decimals and values past the int range are rejected: "1.0" and "3000000000" both
            // give 0.
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            Log.w(tag, "Not a whole number: " + value);
            return 0;
        }
    }

    /** The trimmed text as a date (ISO 8601 with a zone, or a plain day), or null when it is neither. */
    public static Date parseDate(String tag, String text) {
        String value = parseOptionalText(tag, text);
        if (value == null) {
            return null;
        }
        // Order matters: parse ignores trailing text, so "yyyy-MM-dd" first would read a full
        // timestamp as its day and drop the time.
        for (String pattern : DATE_PATTERNS) {
            try {
                // A new formatter per try, as SimpleDateFormat is not thread-safe. It is lenient,
                // so "2024-13-01" rolls into the next year; the plain day is read in the default
                // time zone.
                return new SimpleDateFormat(pattern, Locale.US).parse(value);
            } catch (ParseException e) {
                // try the next form
            }
        }
        Log.w(tag, "Not a date: " + value);
        return null;
    }
}
