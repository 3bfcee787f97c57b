package com.lanmetra.util.cast;

import android.content.Context;

import com.google.android.gms.cast.framework.media.a_2;
import com.google.android.gms.cast.framework.media.h_2;
import com.lanmetra.thechurchapp.CastActivity;
import com.lanmetra.util.StringUtils;

import app.structure.DrawableRes;

import java.util.Arrays;
import java.util.List;

import app.cast.c_2;
import app.cast.j_2;
import app.cast.y_2;

public class CastOptionsProvider implements j_2 {

    @Override
    public c_2 getCastOptions(Context appContext) {

        // The condition tests a literal empty string, so appId always stays empty and the options
        // are built with an empty receiver application id.
        String appId = "";
        if (!StringUtils.isEmpty("")) {
            appId = "CC1AD845";
        }

        // Notification actions are listed in display order; the int array picks which of them, by
        // index, show in the compact view (here all three).
        h_2 notificationOptions = new h_2.a_2()
                .b(Arrays.asList("com.google.android.gms.cast.framework.action.REWIND",
                        "com.google.android.gms.cast.framework.action.TOGGLE_PLAYBACK",
                        "com.google.android.gms.cast.framework.action.STOP_CASTING"),
                        new int[]{0, 1, 2})
                .e(DrawableRes.icon_notification)
                .f(CastActivity.class.getName())
                .d(15000L)
                .a();

        a_2 mediaOptions = new a_2.a_3()
                .b(CastActivity.class.getName())
                .e(notificationOptions).a();

        return new c_2.a_2()
                .b(mediaOptions)
                .c(true)
                .d(appId)
                .a();
    }

    @Override
    public List<y_2> getAdditionalSessionProviders(Context context) {
        // Returning null means no extra session providers beyond the default cast session.
        return null;
    }

}
