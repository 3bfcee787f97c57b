/*
 * Checks that a permission requested while no activity is showing gets asked for once an activity
 * comes up, and that a grant broadcasts a push registration event only for the notification
 * permission. The helper listens for "pushRegEvent" on a local receiver and backgrounds the app
 * before it requests the permission. It then builds a BaseActivity, answers its request with all
 * grants and drains the main looper before it returns what the receiver collected. Before each
 * test the media playback service is made unbindable.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TheChurchAppPermissionTest {

    /** Defers the permission (no activity yet), resumes an activity, grants what it asked: the push events broadcast. */
    private List<Intent> deferAndGrant(String permission, String... expectedRequested) {
        // Filled by this call's receiver only, one entry per "pushRegEvent" broadcast it sees.
        final List<Intent> pushEvents = new ArrayList<>();
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                pushEvents.add(intent);
            }
        }, new IntentFilter("pushRegEvent"));

        // The request has to come before the activity is built, because the assertions below read
        // the request that the new activity issues.
        TheChurchApp.onAppBackgrounded();
        TheChurchApp.requestPermissionIfNeeded(permission);
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The activity must ask for exactly the expected permissions, in order; for fine location
        // the test expects coarse location to be asked alongside it.
        assertArrayEquals(expectedRequested, request.requestedPermissions);
        // One result per requested permission, all PERMISSION_GRANTED, so the arrays passed back
        // have matching lengths.
        int[] granted = new int[expectedRequested.length];
        java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        // LocalBroadcastManager delivers through the main looper, so idling it here makes any
        // broadcast from the grant land in the list before it is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return pushEvents;
    }

    @org.junit.Before
    public void noMediaService() {
        // Robolectric would hand MediaPlayback a null binder for its playback service
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new android.content.ComponentName(org.robolectric.RuntimeEnvironment.getApplication(),
                        com.lanmetra.thechurchapp.media.MediaPlaybackService.class));
    }

    @Test
    public void deferredNotificationGrantGoesToPushRegistrationAndLocationGrantDoesNot() {
        // Each call builds a new list, so the second count ignores the notification event from the
        // first; zero means the location grant sent no push registration event.
        assertEquals(1, deferAndGrant("android.permission.POST_NOTIFICATIONS",
                "android.permission.POST_NOTIFICATIONS").size());
        assertEquals(0, deferAndGrant("android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION").size());
    }
}
