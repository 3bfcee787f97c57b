package com.lanmetra.util;

import android.webkit.URLUtil;

/** Checks on URL strings. */
public class UrlUtil {

    /** True when the string is an http or https URL that can be fetched. */
    public static boolean isUsable(String url) {
        // Both checks see the trimmed string, but the caller's string keeps its white space.
        return url != null && URLUtil.isNetworkUrl(url.trim()) && URLUtil.isValidUrl(url.trim());
    }
}
