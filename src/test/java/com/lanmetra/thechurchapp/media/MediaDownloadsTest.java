/*
 * Runs media downloads end to end. A playlist handler with the download command fills
 * PlaylistLibrary from a local server, and MediaDownloadsActivity then lists the library. In that
 * list, a drag reorders it, a tap plays the downloaded file through MediaPlayback, and a row menu
 * deletes an item along with its file. The test keeps the list from getItems and reads each later
 * order and size from it.
 */
package com.lanmetra.thechurchapp.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanmetra.thechurchapp.R;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistHandler;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistLibrary;
import com.lanmetra.util.PlayerState;
import com.lanmetra.widgets.ActionMenuItem;

import contentserver.ContentServer;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Media downloads: fetched into the library, listed, played from the file, moved and deleted. */
@RunWith(RobolectricTestRunner.class)
public class MediaDownloadsTest {

    /**
     * Returns the title text of the list's child view at the given index.
     */
    private static String titleAt(RecyclerView list, int index) {
        View row = list.getChildAt(index);
        return ((TextView) row.findViewById(R.id.item_title)).getText().toString();
    }

    @Test
    public void downloadsAreListedPlayFromTheFileAndCanBeMovedAndDeleted() throws Exception {
        ContentServer server = ServedMedia.start();
        try {
            ServedMedia.bindableService();
            // A playlist link with the download command: every item goes to the library.
            PlaylistHandler download = (PlaylistHandler) NavigationHandler.CreateHandler("audio",
                    Uri.parse(server.base() + "/feeds/playlist.xml"));
            download.command = "download";
            // loadData fetches the playlist and, because of the download command, starts each
            // item's download.
            download.loadData();
            List<PlaylistItem> library = PlaylistLibrary.getItems();
            // Polls up to 500 times with 20 ms sleeps until both items are in the library and
            // finished.
            for (int i = 0; i < 500 && !(library.size() == 2 && library.get(0).isDownloadComplete() && library.get(1).isDownloadComplete()); i++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
            }
            assertEquals(2, library.size());
            // New downloads go to the top: the second item first.
            PlaylistItem stillness = library.get(0);
            PlaylistItem silence = library.get(1);
            assertEquals("Stillness", stillness.title);
            assertTrue(stillness.isDownloadComplete() && silence.isDownloadComplete());
            // The file on disk has the full 22094 bytes.
            assertEquals(22094, new File(silence.downloadedFilePath).length());

            // The activity is started with the intent that the "mediaDownloads" handler builds.
            MediaDownloadsActivity activity = Robolectric.buildActivity(MediaDownloadsActivity.class,
                    NavigationHandler.CreateHandler("mediaDownloads", (String) null).getIntent(RuntimeEnvironment.getApplication()))
                    .setup().get();
            ShadowLooper.idleMainLooper();
            RecyclerView list = activity.findViewById(R.id.recycler_view);
            assertEquals(2, list.getChildCount());
            assertEquals("Stillness", titleAt(list, 0));
            assertEquals("Silence", titleAt(list, 1));

            // Dragged (the ItemTouchHelper's move) below the other: the library order follows.
            NowPlayingDownloadsAdapter adapter = (NowPlayingDownloadsAdapter) list.getAdapter();
            // onMove from position 0 to position 1 returns true and reorders the library entries
            // at once, before any redraw.
            assertTrue(adapter.dragCallback.onMove(list, list.getChildViewHolder(list.getChildAt(0)),
                    list.getChildViewHolder(list.getChildAt(1))));
            assertEquals(silence, library.get(0));
            // Idling lets the adapter rebind its rows in the new order.
            ShadowLooper.idleMainLooper();
            assertEquals("Silence", titleAt(list, 0));

            // A tap plays it from the downloaded file.
            list.getChildAt(0).performClick();
            MediaPlayback playback = MediaPlayback.getInstance();
            assertEquals(Uri.fromFile(new File(silence.downloadedFilePath)),
                    playback.getPlayer().getCurrentMediaItem().playbackProperties.uri);
            // runUntil waits for the Started state; the reported duration of 1000 comes from the
            // played file.
            assertTrue(ServedMedia.runUntil(playback, PlayerState.Started));
            assertEquals(1000, playback.getDuration());

            // The other row's menu: delete. It leaves the library and the list, and its file is gone.
            File stillnessFile = new File(stillness.downloadedFilePath);
            assertTrue(stillnessFile.exists());
            list.getChildAt(1).findViewById(R.id.item_action_menu_button).performClick();
            ListView menu = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
            // The menu's first entry is delete, so clicking position 0 runs it.
            assertEquals(R.id.menuitem_delete, ((ActionMenuItem) menu.getAdapter().getItem(0)).getItemId());
            menu.performItemClick(null, 0, 0);
            ShadowLooper.idleMainLooper();
            assertEquals(1, library.size());
            assertEquals(silence, library.get(0));
            assertFalse(stillnessFile.exists());
            assertEquals(1, list.getChildCount());
            // Deleting the other item leaves the current playback running.
            assertTrue(playback.isPlaying());
        } finally {
            server.stop();
        }
    }
}
