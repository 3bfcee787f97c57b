/*
 * Checks MediaPlaybackService in two ways. First, a served feed plays until Started, and the
 * service start the player requested is delivered by hand. Its foreground notification and
 * play/pause action are then driven through broadcasts. Second, the browser callbacks onGetRoot
 * and onLoadChildren are called directly, once for an allowed caller package and once for an
 * unlisted one. ServedMedia.bindableService wires the binder before the player binds. runUntil
 * leaves ExoPlayer stepped, so playback stays where each assert reads it.
 */
package com.lanmetra.thechurchapp.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.view.KeyEvent;

import androidx.media.MediaBrowserServiceCompat;
import androidx.media.SentResult;
import androidx.media.compatconstants.MediaConstants;

import com.facebook.react.ReactApplication;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.PlayerState;

import contentserver.ContentServer;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/** The playback service: its foreground notification and media buttons, and the car media browser. */
@RunWith(RobolectricTestRunner.class)
public class MediaServiceTest {

    @Test
    public void serviceRunsInTheForegroundWhilePlayingAndAnswersMediaButtons() throws Exception {
        // start(0) lets the server take a free port, and base() gives its address for the feed
        // URL.
        ContentServer server = ServedMedia.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            ServiceController<MediaPlaybackService> controller = ServedMedia.bindableService();
            MediaPlayback playback = MediaPlayback.getInstance();
            NavigationHandler.CreateHandler("audio", Uri.parse(server.base() + "/feeds/playlist.xml")).loadData();
            // After Started, runUntil leaves ExoPlayer's playback looper paused, so the item does
            // not run to its end while the notification is checked.
            assertTrue(ServedMedia.runUntil(playback, PlayerState.Started));
            assertTrue(playback.isPlaying());

            // The player asked for the service in the foreground; the system delivers the start.
            Intent start = shadowOf(app).getNextStartedService();
            assertEquals(MediaPlaybackService.class.getName(), start.getComponent().getClassName());
            // Robolectric records start requests instead of running them, so the recorded intent
            // is passed to onStartCommand with flags 0 and start id 1.
            controller.withIntent(start).startCommand(0, 1);
            MediaPlaybackService service = controller.get();
            Notification notification = shadowOf(service).getLastForegroundNotification();
            assertNotNull(notification);
            assertFalse(shadowOf(service).isForegroundStopped());
            // Channel sapMediaPlayer, the served item's title Silence and three actions are
            // expected; the action at index 1 is used as play/pause below.
            assertEquals("sapMediaPlayer", notification.getChannelId());
            assertEquals("Silence", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            assertEquals(3, notification.actions.length);

            // Its play/pause button is a media button for MediaIntentReceiver. Pressed (a headset's
            // button goes the same way), it pauses and the service leaves the foreground; pressed
            // again, playback resumes.
            Intent button = shadowOf(notification.actions[1].actionIntent).getSavedIntent();
            // The PendingIntent's saved intent must be a MEDIA_BUTTON broadcast addressed to
            // MediaIntentReceiver.
            assertEquals(Intent.ACTION_MEDIA_BUTTON, button.getAction());
            assertEquals(MediaIntentReceiver.class.getName(), button.getComponent().getClassName());
            // A copy of that intent with a PLAY_PAUSE key-down event added; only the down event is
            // sent.
            Intent playPause = new Intent(button).putExtra(Intent.EXTRA_KEY_EVENT,
                    new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
            app.sendBroadcast(playPause);
            // The broadcast reaches the receiver only when the main looper runs, so the state is
            // read after idling.
            ShadowLooper.idleMainLooper();
            assertFalse(playback.isPlaying());
            assertEquals(PlayerState.Paused, playback.getPlaybackStateValue());
            // Pausing takes the service out of the foreground, which the shadow records as
            // stopped.
            assertTrue(shadowOf(service).isForegroundStopped());
            // The same intent toggles back, from Paused to Started.
            app.sendBroadcast(playPause);
            ShadowLooper.idleMainLooper();
            assertTrue(playback.isPlaying());
            assertEquals(PlayerState.Started, playback.getPlaybackStateValue());
        } finally {
            server.stop();
        }
    }

    @Test
    public void carBrowserGetsItsRootAndChildrenAndStrangersTheUnknownRoot() {
        // bindableService wires the binder and also calls create, so the callbacks below run on a
        // created service.
        ServiceController<MediaPlaybackService> controller = ServedMedia.bindableService();
        MediaPlaybackService service = controller.get();

        // Android Auto (allowed by res/xml/allowed_media_browser_callers.xml) gets its own root, searchable.
        MediaBrowserServiceCompat.BrowserRoot root = service.onGetRoot("com.google.android.projection.gearhead", Process.myUid() + 1, null);
        // The uid passed is one other than this process's own. The allowed package gets the root
        // id __ROOT_ANDROID_AUTO__ with search flagged on.
        assertEquals("__ROOT_ANDROID_AUTO__", root.getRootId());
        assertTrue(root.getExtras().getBoolean(MediaConstants.BROWSER_SERVICE_EXTRAS_KEY_SEARCH_SUPPORTED));

        // Children are asked of JS (headless task) and answered from what JS has given the provider.
        MediaBrowserCompat.MediaItem sermon = new MediaBrowserCompat.MediaItem(
                new MediaDescriptionCompat.Builder().setMediaId("sermon-1").setTitle("Hope").build(),
                MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
        // Puts one playable item straight into the provider's children map under the root id, so
        // onLoadChildren can answer without JS running.
        service.getRootProvider().getChildren().put(root.getRootId(), Collections.singletonList(sermon));
        // SentResult captures what onLoadChildren sends, which is read back from its sent field.
        SentResult<List<MediaBrowserCompat.MediaItem>> children = new SentResult<>();
        service.onLoadChildren(root.getRootId(), children);
        assertEquals(Collections.singletonList(sermon), children.sent);
        List<HeadlessJsTaskConfig> tasks = ((ReactApplication) service.getApplication()).getReactNativeHost()
                .getReactInstanceManager().getCurrentReactContext().getHeadlessTasks();
        // The newest headless task is taken from the end of the list; it must be a fetch_children
        // request for the same root id.
        HeadlessJsTaskConfig task = tasks.get(tasks.size() - 1);
        assertEquals("AndroidMediaBrowser", task.getTaskKey());
        assertEquals("fetch_children", task.getData().getString("taskType"));
        assertEquals(root.getRootId(), task.getData().getString("parentMediaId"));

        // A caller not on the list gets the unknown root, with nothing to browse or search.
        root = service.onGetRoot("com.example.stranger", Process.myUid() + 1, null);
        // The unlisted package gets __ROOT_UNKNOWN__, and its extras lack the search key
        // altogether rather than holding false.
        assertEquals("__ROOT_UNKNOWN__", root.getRootId());
        assertFalse(root.getExtras().containsKey(MediaConstants.BROWSER_SERVICE_EXTRAS_KEY_SEARCH_SUPPORTED));
        // Destroys the created service at the end of the test.
        controller.destroy();
    }
}
