package com.lanmetra.util;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reading HTTP headers, comparing names and keys, and the text forms of dates, times and
 * playback speeds shown to the user.
 */
public class HeaderUtil {

    /** One name="value" or name=token pair of an authentication header. */
    private static final Pattern AUTH_PARAM = Pattern.compile("([\\w-]+)\\s*=\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^\\s,]*))");

    /** True when both are null or they are equal ignoring case, as header values and names are. */
    public static boolean matches(String a, String b) {
        // equalsIgnoreCase(null) is false, so null matches only null.
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    /**
     * The value of the named header, the name matched ignoring case, or null when it is missing.
     * Takes headers as single values (a WebView's) or lists of values (HttpURLConnection's), of
     * which the first is returned.
     */
    public static String getHeaderValue(String name, Map<String, ?> headers) {
        if (name == null || headers == null) {
            return null;
        }
        // A linear scan, since header maps may spell names in any case; HttpURLConnection's null
        // key for the status line never matches.
        for (Map.Entry<String, ?> entry : headers.entrySet()) {
            if (name.equalsIgnoreCase(entry.getKey())) {
                Object value = entry.getValue();
                if (value instanceof List) {
                    List<?> values = (List<?>) value;
                    // An empty list is treated as a missing header.
                    return values.isEmpty() || values.get(0) == null ? null : values.get(0).toString();
                }
                return value == null ? null : value.toString();
            }
        }
        return null;
    }

    /**
     * The parameters of an authentication header such as
     * {@code Bearer realm="app", error="invalid_token"}: realm -> app, error -> invalid_token.
     * Empty, never null, when there is no header.
     */
    public static HashMap<String, String> parseAuthHeader(String header) {
        HashMap<String, String> params = new HashMap<>();
        if (header == null) {
            return params;
        }
        Matcher m = AUTH_PARAM.matcher(header);
        // The scheme ("Bearer") has no "=" and is skipped; a name given twice keeps its last
        // value.
        while (m.find()) {
            // Quoted values are unescaped, realm="a\"b" gives a"b; an unquoted token ends at white
            // space or a comma.
            String value = m.group(2) != null ? m.group(2).replaceAll("\\\\(.)", "$1") : m.group(3);
            params.put(m.group(1), value);
        }
        return params;
    }

    /** The URL with an http scheme changed to https; other URLs, and null, unchanged. */
    public static String toSecureUrl(String url) {
        if (url != null && url.regionMatches(true, 0, "http://", 0, 7)) {
            return "https://" + url.substring(7);
        }
        return url;
    }

    /** The URL without surrounding white space; null stays null. */
    public static String normalize(String url) {
        return url == null ? null : url.trim();
    }

    /** A short, stable key for the text: the hex MD5 of its UTF-8 bytes. */
    public static String hashKey(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            // Signum 1 keeps the number positive, and %032x keeps leading zeros, so the key is
            // always 32 hex digits.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // This key has another form than the MD5 one, so the same text gets one key only while
            // MD5 is available.
            return Integer.toHexString(text.hashCode());
        }
    }

    /** The date as text, "Mar 7, 2024" when abbreviated, "March 7, 2024" otherwise; null for no date. */
    public static String formatDate(Date date, boolean abbreviated) {
        if (date == null) {
            return null;
        }
        // Follows the default locale; the examples above are US English output.
        return DateFormat.getDateInstance(abbreviated ? DateFormat.MEDIUM : DateFormat.LONG).format(date);
    }

    /**
     * A playback position in milliseconds as a clock, "m:ss" or "h:mm:ss"; a remaining time
     * (elapsed false) gets a leading "-". A negative time, as while loading, gives "--:--".
     */
    public static String formatTime(int msec, boolean elapsed) {
        if (msec < 0) {
            return "--:--";
        }
        // Whole seconds, rounded down: 65000 gives "1:05", or "-1:05" when not elapsed; 3725000
        // gives "1:02:05".
        return (elapsed ? "" : "-") + clock(msec / 1000);
    }

    /**
     * A duration in milliseconds: as a clock ("m:ss", "h:mm:ss") while it is shorter than
     * clockMinutes minutes, in whole minutes ("75 min") from then on.
     */
    public static String formatMsec(long msec, int clockMinutes) {
        // Negative durations count as 0. With clockMinutes 60, 3599000 gives "59:59" and 3600000
        // gives "60 min".
        long seconds = Math.max(0, msec) / 1000;
        if (seconds / 60 < clockMinutes) {
            return clock(seconds);
        }
        return String.format(Locale.getDefault(), "%d min", seconds / 60);
    }

    /** A remaining time in seconds, e.g. "1 h 5 min", "5 min", "40 s"; spelt out ("5 minutes") unless abbreviated. */
    public static String formatTimeRemaining(int seconds, boolean abbreviated) {
        int s = Math.max(0, seconds);
        if (s < 60) {
            return s + (abbreviated ? " s" : (s == 1 ? " second" : " seconds"));
        }
        int hours = s / 3600;
        // 3900 s gives 1 h 5 min; leftover seconds are dropped once s reaches 60, so 90 gives "1
        // min".
        int minutes = (s % 3600) / 60;
        String min = minutes + (abbreviated ? " min" : (minutes == 1 ? " minute" : " minutes"));
        if (hours == 0) {
            return min;
        }
        String h = hours + (abbreviated ? " h" : (hours == 1 ? " hour" : " hours"));
        // A whole hour drops the minutes: 3600 gives "1 h" or "1 hour".
        return minutes == 0 ? h : h + " " + min;
    }

    /** A playback speed as "1x", "0.5x", "1.25x": at most two decimals, without trailing zeros. */
    public static String formatValue(float speed) {
        // Locale.US keeps the '.' the pattern strips: 1.0 gives "1.00" then "1", 0.5 gives "0.5",
        // 1.25 stays.
        String number = String.format(Locale.US, "%.2f", speed).replaceAll("\\.?0+$", "");
        return number + "x";
    }

    private static String clock(long totalSeconds) {
        long h = totalSeconds / 3600;
        long m = (totalSeconds % 3600) / 60;
        long s = totalSeconds % 60;
        // Hours are shown only when there are any, and then minutes get two digits: 3605 gives
        // "1:00:05".
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s) : String.format(Locale.US, "%d:%02d", m, s);
    }
}
