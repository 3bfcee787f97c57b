package com.lanmetra.thechurchapp.handlers.notification;

import android.content.Context;
import android.content.pm.ShortcutInfo;

import androidx.annotation.RequiresApi;

/**
 * Makes the platform builder of a launcher shortcut with the given id.
 */
public class ShortcutBuilderFactory {

    private ShortcutBuilderFactory() {
    }

    /**
     * Needs API 25 or later; call ShortcutCompat.prepare first, which throws below that.
     */
    @RequiresApi(25)
    public static ShortcutInfo.Builder create(Context context, String id) {
        return new ShortcutInfo.Builder(context, id);
    }
}
