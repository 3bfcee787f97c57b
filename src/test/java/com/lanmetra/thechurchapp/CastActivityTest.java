/*
 * Builds CastActivity with Robolectric and checks which screen it starts and that it finishes
 * itself. TheChurchApp.launchLog is shared static state, so each test clears it first. The
 * task-root case then reads its last entry for the queued handler. The running-app case expects it
 * to stay empty, because the handler travels in the intent instead.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistHandler;
import com.lanmetra.thechurchapp.media.MediaActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The cast notification's target opens the pending handler: through the splash screen when it is the task root, else in the running app. */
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

    @Test
    public void opensPendingHandlerInRunningApp() {
        TheChurchApp.launchLog.clear();
        ActivityController<CastActivity> controller = Robolectric.buildActivity(CastActivity.class);
        // the app is already running: another activity is below this one in the task
        shadowOf(controller.get()).setIsTaskRoot(false);
        // The task-root flag is set on the controller's activity before create(), and the results
        // are checked straight after create with no later lifecycle step.
        CastActivity activity = controller.create().get();

        assertTrue(TheChurchApp.launchLog.isEmpty());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getParcelableExtra(NavigationHandler.KEY_HANDLER_PARCEL) instanceof PlaylistHandler);
        // Masking with the two flags checks that both are set, while leaving the intent free to
        // carry any other flags.
        int flags = Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT;
        assertEquals(flags, started.getFlags() & flags);
        assertTrue(activity.isFinishing());
    }
}
