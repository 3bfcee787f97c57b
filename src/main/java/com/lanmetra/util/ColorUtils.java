package com.lanmetra.util;

import android.content.res.ColorStateList;
import android.graphics.Color;

/**
 * Colours of the app's palettes: parsing the feeds' hex strings, alpha and lightness, and the
 * contrast check that decides whether light content (text, icons) stays readable on a colour.
 */
public class ColorUtils {

    /**
     * Contrast ratio two colours need to count as contrasting: 3:1, the least WCAG asks of icons,
     * controls and large text against their background.
     */
    private static final double MIN_CONTRAST = 3.0;

    /**
     * The colour of a hex string such as "#RRGGBB" or "#AARRGGBB" (the '#' may be left out), or 0
     * (transparent) when the string is missing or not a colour.
     */
    public static int parseColor(String hex) {
        if (hex == null || hex.trim().isEmpty()) {
            return 0;
        }
        String value = hex.trim();
        try {
            // Color.parseColor needs the '#', so one is added when it is left out.
            return Color.parseColor(value.startsWith("#") ? value : "#" + value);
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    /** The colour of a hex string made fully opaque. */
    public static int withoutAlpha(String hex) {
        // A missing or invalid string gives opaque black, since parseColor's 0 carries no colour.
        return parseColor(hex) | 0xFF000000;
    }

    /** The colour as "#AARRGGBB", the form parseColor reads back. */
    public static String toHexColor(int color) {
        // Negative ints print as their unsigned hex, e.g. opaque red gives "#FFFF0000".
        return String.format("#%08X", color);
    }

    /** The colour with its alpha set to the given fraction (0 transparent, 1 opaque). */
    public static int withAlpha(int color, float alpha) {
        // Clamped to 0..1 first. E.g. 0.5 gives round(127.5) = 128, alpha 0x80.
        int a = Math.round(Math.max(0f, Math.min(1f, alpha)) * 255);
        return (color & 0x00FFFFFF) | (a << 24);
    }

    /** The colour moved the given fraction of the way towards white, keeping its alpha. */
    public static int lighten(int color, float amount) {
        // E.g. red 100 with amount 0.5 becomes 100 + round(77.5) = 178.
        int r = Color.red(color) + Math.round((255 - Color.red(color)) * amount);
        int g = Color.green(color) + Math.round((255 - Color.green(color)) * amount);
        int b = Color.blue(color) + Math.round((255 - Color.blue(color)) * amount);
        return Color.argb(Color.alpha(color), r, g, b);
    }

    /**
     * True when the two colours, taken as opaque, have a contrast ratio of at least 3:1; e.g. a
     * dark brand colour against white is, a pale one is not.
     */
    public static boolean isContrasting(int color, int other) {
        // Alpha is forced to opaque, so a translucent colour is judged by its RGB alone.
        double l1 = androidx.core.graphics.ColorUtils.calculateLuminance(color | 0xFF000000);
        double l2 = androidx.core.graphics.ColorUtils.calculateLuminance(other | 0xFF000000);
        return (Math.max(l1, l2) + 0.05) / (Math.min(l1, l2) + 0.05) >= MIN_CONTRAST;
    }

    /** White when white contrasts with the colour, black otherwise. */
    public static int getContrastingColor(int color) {
        // Only white is tested; black is the fallback whether or not it contrasts.
        return isContrasting(color, Color.WHITE) ? Color.WHITE : Color.BLACK;
    }

    public static ColorStateList getColorStateList(int color) {
        return ColorStateList.valueOf(color);
    }
}
