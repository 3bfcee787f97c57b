package com.lanmetra.util;

import android.util.Log;

/**
 * Debug logging under a tag: statically as {@code Logger.log(tag, message)}, or as an instance
 * holding its tag.
 */
public class Logger {
    private final String tag;

    public Logger(String tag) {
        this.tag = tag;
    }

    public static void log(String tag, String message) {
        // Log.d throws on a null message; valueOf logs "null" instead.
        Log.d(tag, String.valueOf(message));
    }
}
