/*
 * Checks the CastOptions that CastOptionsProvider builds for the Robolectric application context.
 * It expects the default media receiver ID, CastActivity as both the expanded controller and the
 * notification's target, three notification actions in a fixed order, and no additional session
 * providers.
 */
package com.lanmetra.util.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.media.MediaIntentReceiver;
import com.google.android.gms.cast.framework.media.NotificationOptions;
import com.lanmetra.thechurchapp.CastActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The options the Cast framework reads from the manifest's provider. */
@RunWith(RobolectricTestRunner.class)
public class CastOptionsProviderTest {
    @Test
    public void givesReceiverIdControllerTargetAndNotificationActions() {
        Context context = RuntimeEnvironment.getApplication();
        CastOptionsProvider provider = new CastOptionsProvider();
        CastOptions options = provider.getCastOptions(context);

        assertEquals(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID, options.getReceiverApplicationId());
        // The options hold the controller activity as a class name string, so it is compared with
        // getName rather than with the Class object.
        assertEquals(CastActivity.class.getName(), options.getCastMediaOptions().getExpandedControllerActivityClassName());
        NotificationOptions notification = options.getCastMediaOptions().getNotificationOptions();
        // List equality compares by position, so the rewind, toggle-playback and stop-casting
        // actions must come in exactly this order.
        assertEquals(Arrays.asList(MediaIntentReceiver.ACTION_REWIND, MediaIntentReceiver.ACTION_TOGGLE_PLAYBACK,
                MediaIntentReceiver.ACTION_STOP_CASTING), notification.getActions());
        assertEquals(CastActivity.class.getName(), notification.getTargetActivityClassName());
        // A null result is expected here, not an empty list.
        assertNull(provider.getAdditionalSessionProviders(context));
    }
}
