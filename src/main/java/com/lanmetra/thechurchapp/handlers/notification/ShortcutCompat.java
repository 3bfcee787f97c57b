package com.lanmetra.thechurchapp.handlers.notification;

import android.os.Build;

/**
 * Checks, before a launcher shortcut is built, that the platform has the shortcut API
 * (ShortcutInfo and ShortcutManager exist from API 25, Android 7.1).
 */
public class ShortcutCompat {

    private ShortcutCompat() {
    }

    /**
     * Throws below API 25, where no platform shortcut can be built.
     */
    public static void prepare() {
        // N_MR1 is API 25; the message gives the device's level, e.g. "this is 24".
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            throw new UnsupportedOperationException("App shortcuts need API 25, this is " + Build.VERSION.SDK_INT);
        }
    }
}
