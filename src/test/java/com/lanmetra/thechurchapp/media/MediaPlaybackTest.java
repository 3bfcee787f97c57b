/*
 * Drives the MediaPlayback object under Robolectric. A two-song playlist parsed from inline XML
 * fills the queue, which is stepped forward and back, given a speed and shown on MediaActivity.
 * Saved positions and download state are checked on single items. The queue-based tests each call
 * setQueue first, so none depends on a queue another test left in the object getInstance returns.
 * The first test wires binds to a real MediaPlaybackService binder before playback starts. The
 * error-state test instead makes the service unbindable, loads a served feed and steps ExoPlayer
 * through ServedMedia.runUntil.
 */
package com.lanmetra.thechurchapp.media;

import com.lanmetra.thechurchapp.R;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistHandler;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistLibrary;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

import com.google.android.exoplayer2.Player;
import com.lanmetra.util.PlayerState;

import contentserver.ContentServer;

import app.structure.IdRes;

import com.lanmetra.widgets.ActionMenuItem;

/** The media jobs: queue, speed, saved positions, download state, now-playing screen, service. */
@RunWith(RobolectricTestRunner.class)
public class MediaPlaybackTest {

    /**
     * Parses an inline feed of two songs, One by A and Two by B, through PlaylistParser into a new
     * PlaylistHandler and returns that handler's playlist, so each call yields its own item
     * objects.
     */
    private static List<PlaylistItem> playlist() throws Exception {
        String xml = "<data><header><title>Sermons</title></header><songs>"
                + "<song><name>One</name><artist>A</artist><link>http://localhost/one.mp3</link></song>"
                + "<song><name>Two</name><artist>B</artist><link>http://localhost/two.mp3</link></song>"
                + "</songs></data>";
        PlaylistHandler handler = new PlaylistHandler();
        new PlaylistParser().parse(xml, handler);
        return handler.playlist;
    }

    @Test
    public void queueMovesForwardAndBackAndStartsTheService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The player binds MediaPlaybackService; Robolectric hands back the service's own binder.
        MediaPlaybackService service = Robolectric.setupService(MediaPlaybackService.class);
        // Registers that binder for the service's component name, so a later bind to
        // MediaPlaybackService from the player is connected to this service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlaybackService.class),
                service.onBind(new Intent(app, MediaPlaybackService.class)));

        MediaPlayback playback = MediaPlayback.getInstance();
        // Starts the queue at index 0, so the current item must be One.
        playback.setQueue(playlist(), 0, false);
        // No media loads here: report READY as ExoPlayer does once the item is prepared.
        playback.onPlayerStateChanged(false, Player.STATE_READY);
        // With READY reported and the service bind wired, startOrPrepare can start at once.
        playback.startOrPrepare();
        // Runs 200 ms of main-looper work so the posted start and service request happen before
        // the item is read.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals("One", playback.getCurrentItem().title);

        // advanceToNext moves the index from 0 to 1, and skipPrevious then brings it back to 0.
        playback.advanceToNext();
        assertEquals(1, playback.getPlaylistIndex());
        assertEquals("Two", playback.getCurrentItem().title);

        playback.skipPrevious();
        assertEquals(0, playback.getPlaylistIndex());

        // getNextStartedService returns and removes the oldest recorded start request, so this
        // checks that playback asked for MediaPlaybackService to be started.
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(MediaPlaybackService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void speedReachesThePlayer() throws Exception {
        MediaPlayback playback = MediaPlayback.getInstance();
        playback.setQueue(playlist(), 0, false);
        playback.setPlaybackSpeed(1.5f);
        assertEquals(1.5f, playback.getPlaybackSpeed(), 0.001f);
        // Checked on ExoPlayer's PlaybackParameters too, so a setter that only stored the number
        // would fail here.
        assertEquals(1.5f, playback.getPlayer().getPlaybackParameters().speed, 0.001f);
    }

    @Test
    public void positionIsSavedAndRestored() throws Exception {
        PlaylistItem item = playlist().get(0);
        // The item's state is saved first, then 42000 is recorded under the same key, and
        // getSavedItem reads it back by that key.
        item.saveState();
        MediaPlayback.getInstance().savePosition(item.getSavedStateKey(), 42000);
        assertEquals(42000, MediaPlayback.getInstance().getSavedItem(item.getSavedStateKey()).lastPlayedPosition);
    }

    @Test
    public void downloadStateFollowsTheLibrary() throws Exception {
        PlaylistItem item = playlist().get(1);
        // Forcing UNKNOWN makes resolveDownloadState decide afresh; for item Two, with its http
        // link, the expected result is ONLINE_FILE.
        item.downloadState = PlaylistItem.DownloadState.UNKNOWN;
        PlaylistLibrary.resolveDownloadState(item);
        assertEquals(PlaylistItem.DownloadState.ONLINE_FILE, item.downloadState);
    }

    @Test
    public void nowPlayingScreenShowsTheCurrentItem() throws Exception {
        // The queue starts at index 1, so the screen must show Two, not the first item.
        MediaPlayback.getInstance().setQueue(playlist(), 1, false);
        PlaylistHandler handler = PlaylistHandler.createHandlerForLoadedPlaylist();
        // The handler's intent opens MediaActivity, and setup drives it through create, start and
        // resume before it is read.
        MediaActivity activity = Robolectric.buildActivity(MediaActivity.class,
                handler.getIntent(RuntimeEnvironment.getApplication())).setup().get();
        ShadowLooper.idleMainLooper();
        TextView title = activity.findViewById(R.id.media_info_view).findViewById(IdRes.title);
        assertTrue(title.getText().toString().contains("Two"));

        // Shuffle is off: its entry stays in the action menu, marked off, so it can be switched on.
        activity.findViewById(IdRes.media_action_menu_button).performClick();
        // The menu button shows a dialog, and the latest dialog's ListView holds the
        // ActionMenuItem rows.
        ListView list = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        boolean shuffleListed = false;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((ActionMenuItem) list.getAdapter().getItem(i)).getId() == IdRes.menuitem_shuffle) {
                shuffleListed = true;
                // getView builds the row so its CheckBox, the shuffle mark, can be read.
                CheckBox mark = list.getAdapter().getView(i, null, list).findViewById(IdRes.icon);
                assertFalse(mark.isChecked());
            }
        }
        // Fails when no row had the shuffle id, so a menu without shuffle cannot pass.
        assertTrue(shuffleListed);
    }

    @Test
    public void playlistWithoutPlayableItemEndsInTheErrorState() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Any bind to MediaPlaybackService now fails, so this playback runs with no connected
        // service.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, MediaPlaybackService.class));
        ContentServer server = ServedMedia.start();
        try {
            // The feed is loaded as an audio handler; its item then shows up as the player's
            // current item, titled Coming soon.
            NavigationHandler.CreateHandler("audio", Uri.parse(server.base() + "/feeds/playlist_unplayable.xml")).loadData();
            MediaPlayback playback = MediaPlayback.getInstance();
            // runUntil steps ExoPlayer's thread and the main looper for at most 5000 rounds and
            // returns true only if the Error state was reached.
            assertTrue(ServedMedia.runUntil(playback, PlayerState.Error));
            assertEquals("Coming soon", playback.getCurrentItem().title);
            assertFalse(playback.isPlaying());
        } finally {
            // Stops the server even when an assert fails.
            server.stop();
        }
    }
}
