/*
 * Supplies the Cast framework with its configuration: a media notification and an expanded
 * controller that both open CastActivity, reconnection turned on, and a receiver application id.
 * getCastOptions builds the notification options, wraps them in media options, and wraps those in
 * the returned CastOptions, so the three builders must run in that order.
 */
package com.lanmetra.util.cast;

import android.content.Context;

import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.NotificationOptions;
import com.lanmetra.thechurchapp.CastActivity;
import com.lanmetra.util.StringUtils;

import app.structure.DrawableRes;

import java.util.Arrays;
import java.util.List;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;

public class CastOptionsProvider implements OptionsProvider {

    @Override
    public CastOptions getCastOptions(Context appContext) {

        // With no receiver application id of its own, the app casts to the default media receiver.
        String appId = "";
        // StringUtils.isEmpty decides whether the fixed receiver id on the next line replaces the
        // local value.
        if (StringUtils.isEmpty(appId)) {
            appId = "CC1AD845";
        }

        // The int array picks, by index into the three actions, which appear in the compact
        // notification view: rewind, play/pause and stop casting. The skip step makes rewind jump
        // by 15000 ms, that is 15 seconds.
        NotificationOptions notificationOptions = new NotificationOptions.Builder()
                .setActions(Arrays.asList("com.google.android.gms.cast.framework.action.REWIND",
                        "com.google.android.gms.cast.framework.action.TOGGLE_PLAYBACK",
                        "com.google.android.gms.cast.framework.action.STOP_CASTING"),
                        new int[]{0, 1, 2})
                .setSmallIconDrawableResId(DrawableRes.icon_notification)
                .setTargetActivityClassName(CastActivity.class.getName())
                .setSkipStepMs(15000L)
                .build();

        CastMediaOptions mediaOptions = new CastMediaOptions.Builder()
                .setExpandedControllerActivityClassName(CastActivity.class.getName())
                .setNotificationOptions(notificationOptions).build();

        // With reconnection enabled, the framework may resume a session that was interrupted.
        return new CastOptions.Builder()
                .setCastMediaOptions(mediaOptions)
                .setEnableReconnectionService(true)
                .setReceiverApplicationId(appId)
                .build();
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        // Null supplies no session providers beyond the framework's own Cast provider.
        return null;
    }

}
