package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lanmetra.thechurchapp.handlers.playlist.PlaylistHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The cast notification's target opens the pending handler through the splash screen when it is the task root. */
@RunWith(RobolectricTestRunner.class)
public class CastActivityTest {
    @Test
    public void queuesPendingHandlerAndStartsSplashWhenTaskRoot() {
        TheChurchApp.launchLog.clear();
        CastActivity activity = Robolectric.buildActivity(CastActivity.class).create().get();

        assertTrue(TheChurchApp.launchLog.get(TheChurchApp.launchLog.size() - 1) instanceof PlaylistHandler);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
