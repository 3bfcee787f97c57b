/*
 * Background React Native JS task service: it runs the "TrackMediaProgress" task with the intent's
 * extras converted to a map, a 5000 ms timeout, and permission to run while the app is in the
 * foreground. With no extras it returns no task config.
 */
package com.lanmetra.thechurchapp.media;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.HeadlessJsTaskService;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;

public class TrackMediaProgress extends HeadlessJsTaskService {

    @Override
    protected HeadlessJsTaskConfig getTaskConfig(final Intent intent) {
        final Bundle extras = intent.getExtras();
        if (extras != null) {
            final WritableMap userInfo = Arguments.fromBundle(extras);
            return new HeadlessJsTaskConfig("TrackMediaProgress", userInfo, 5000, true);
        }
        return null;
    }
}
