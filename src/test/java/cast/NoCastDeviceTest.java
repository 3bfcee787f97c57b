/*
 * Runs the media screens where Cast is unavailable. It checks the static AnalyticsTracker answers,
 * then queues a one-song playlist and builds and prepares the now-playing MediaActivity. It then
 * loads a media detail screen from a local ContentServer serving files from stubs/data. Each
 * screen's menu must lack the media route item while keeping its other items, and playback must
 * stay on the local player with the song's URL.
 */
package cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.widget.TextView;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;

import com.lanmetra.thechurchapp.R;
import com.lanmetra.thechurchapp.api.AsyncDataUploaderTest;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.detail.MediaDetailActivity;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistHandler;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistParser;
import com.lanmetra.thechurchapp.media.MediaActivity;
import com.lanmetra.thechurchapp.media.MediaPlayback;
import com.lanmetra.thechurchapp.media.MediaPlaybackService;

import app.structure.IdRes;
import contentserver.ContentServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** With no Cast device (no Play services here) the media screens show no cast button and play on the phone. */
@RunWith(RobolectricTestRunner.class)
public class NoCastDeviceTest {
    @Test
    public void mediaScreensHideCastButtonAndPlayLocally() throws Exception {
        // the helper's "not available" and "not connected" answers
        assertFalse(AnalyticsTracker.isAvailable());
        // Each getter must give its empty answer, false, 0 or null; isLoaded is false even for the
        // URL that is queued later.
        assertFalse(AnalyticsTracker.isConnected());
        assertFalse(AnalyticsTracker.isPlaying());
        assertEquals(0, AnalyticsTracker.getPlayerState());
        assertNull(AnalyticsTracker.getMediaStatus());
        assertNull(AnalyticsTracker.getRouteName());
        assertEquals(0, AnalyticsTracker.getPosition());
        assertFalse(AnalyticsTracker.isLoaded("http://localhost/one.mp3"));
        assertFalse(AnalyticsTracker.hasCapability(1));

        // now-playing screen: its top controls get no cast button, and the item is prepared on the phone's player
        Application app = RuntimeEnvironment.getApplication();
        // Makes bindService for MediaPlaybackService fail, so the screen and the playback run
        // without the service connected.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, MediaPlaybackService.class));
        PlaylistHandler songs = new PlaylistHandler();
        // Parses one song into the handler's playlist; its link is the URL later expected in the
        // local player, and its artist is expected in the subtitle.
        new PlaylistParser().parse("<data><header><title>Sermons</title></header><songs>"
                + "<song><name>One</name><artist>Pastor Ann</artist><link>http://localhost/one.mp3</link></song>"
                + "</songs></data>", songs);
        MediaPlayback playback = MediaPlayback.getInstance();
        playback.setQueue(songs.playlist, 0, false);
        MediaActivity media = Robolectric.buildActivity(MediaActivity.class,
                PlaylistHandler.createHandlerForLoadedPlaylist().getIntent(app)).setup().get();
        playback.startOrPrepare();
        // Runs the tasks queued on the main looper so that the menu and the player settle before
        // the checks.
        ShadowLooper.idleMainLooper();
        ActionMenuView castMenu = media.findViewById(R.id.media_route_action_menu_view);
        // The ActionMenuView exists, but it must hold no route item.
        assertNull(castMenu.getMenu().findItem(R.id.media_route_menu_item));
        assertTrue(playback.isLocalPlayback());
        // The URI of the player's current media item must match the queued item's URL, showing the
        // item was prepared on the phone's own player.
        assertEquals(Uri.parse(playback.getCurrentItem().getActiveMediaItemUrlString()),
                playback.getPlayer().getCurrentMediaItem().playbackProperties.uri);
        // the info view names the item's artist, not a cast device
        TextView subtitle = media.findViewById(R.id.media_info_view).findViewById(IdRes.subtitle);
        assertEquals("Pastor Ann", subtitle.getText().toString());

        // a detail screen with media: its top bar gets the other items but no cast button
        ContentServer server = new ContentServer(new File("stubs/data"));
        // Port 0 lets the server pick a free port, and base() then gives the address that the feed
        // URL is built from.
        server.start(0);
        try {
            // The handler is chosen by the name "mediaDetail" and given the feed URI; it reaches
            // the activity as a parcel in the intent.
            NavigationHandler sermon = NavigationHandler.CreateHandler("mediaDetail", Uri.parse(server.base() + "/feeds/sermon.xml"));
            MediaDetailActivity detail = Robolectric.buildActivity(MediaDetailActivity.class,
                    new Intent(app, MediaDetailActivity.class).putExtra(NavigationHandler.KEY_HANDLER_PARCEL, sermon)).setup().get();
            // The feed loads in the background; this waits for hasMedia, and the next assert
            // catches a wait that ended without it being set.
            AsyncDataUploaderTest.waitFor(() -> detail.getNavigationHandler().hasMedia);
            assertTrue(detail.getNavigationHandler().hasMedia);
            Menu topBar = ((Toolbar) detail.findViewById(IdRes.main_toolbar)).getMenu();
            // The spacer item shows the top bar's other items were built, so a missing route item
            // is not just an empty menu.
            assertNotNull(topBar.findItem(IdRes.menuitem_right_edge_spacer));
            assertNull(topBar.findItem(R.id.media_route_menu_item));
        } finally {
            // Stops the server even when an assert fails.
            server.stop();
        }
    }
}
