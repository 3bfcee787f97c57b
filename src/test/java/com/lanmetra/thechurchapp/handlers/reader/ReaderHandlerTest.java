/*
 * Robolectric tests for ReaderHandler's two modes: a list of posts, and a single post shown in a
 * pager. Writing a handler with a selected index to a parcel and reading it back switches it to
 * the post fragment and ReaderPostActivity. The second test serves a feed from a local server,
 * opens the list through TableContentTest, taps a row, and opens the started post screen to check
 * that its pager lands on the tapped index.
 */
package com.lanmetra.thechurchapp.handlers.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.R;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.table.TableContentTest;

import contentserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReaderHandlerTest {

    /** The selected post goes through the parcel, so the opened copy shows the post pager. */
    @Test
    public void selectedPostReachesThePostPager() {
        // A new handler has no selected post, so it gives the list fragment.
        ReaderHandler list = new ReaderHandler();
        assertTrue(list.getFragment() instanceof ReaderFragment);
        assertTrue(!(list.getFragment() instanceof ReaderPostFragment));

        // Setting selectedIndex before writing is what makes the read copy a post handler.
        list.selectedIndex = 2;
        Parcel parcel = Parcel.obtain();
        list.writeToParcel(parcel, 0);
        // The parcel is rewound so reading starts where writing began.
        parcel.setDataPosition(0);
        ReaderHandler post = new ReaderHandler();
        // readFromParcel starts after the handler name and feed uri, which the caller reads first
        parcel.readString();
        parcel.readString();
        post.readFromParcel(parcel);
        parcel.recycle();

        // The index survives the round trip, and with it the fragment and target activity change.
        assertEquals(2, post.selectedIndex);
        assertTrue(post.getFragment() instanceof ReaderPostFragment);
        assertEquals(ReaderPostActivity.class, post.getTargetActivityClass());
    }

    /** Gallery's Missions reader: tapping the second post opens the post screen with its pager on that post. */
    @Test
    public void aTappedPostOpensInThePagerAtItsIndex() throws Exception {
        // serve starts a local ContentServer, which the finally block stops.
        ContentServer server = TableContentTest.serve();
        try {
            String feed = server.base() + "/feeds/reader.json";
            ReaderHandler missions = (ReaderHandler) NavigationHandler.CreateHandler("reader", Uri.parse(feed));
            FragmentHostActivity activity = TableContentTest.open(missions).get();
            assertTrue(missions.getFragment() instanceof ReaderFragment);
            RecyclerView list = missions.getFragment().getView().findViewById(R.id.recycler_view);
            // Rows are tagged with their TableRow, so the second row is found by its model object.
            list.findViewWithTag(missions.tableRows.get(1)).performClick();

            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(ReaderPostActivity.class.getName(), intent.getComponent().getClassName());
            // The started intent carries the handler as a parcelable, which now holds the tapped
            // index.
            ReaderHandler post = intent.getParcelableExtra(NavigationHandler.KEY_HANDLER_PARCEL);
            assertEquals(1, post.selectedIndex);
            FragmentHostActivity postActivity = TableContentTest.open(post).get();
            assertTrue(postActivity instanceof ReaderPostActivity);
            assertTrue(post.getFragment() instanceof ReaderPostFragment);
            ViewPager pager = post.getFragment().getView().findViewById(R.id.viewPager);
            // The served feed has two posts, and the pager opens on the tapped one at index 1.
            assertEquals(2, pager.getAdapter().getCount());
            assertEquals(1, pager.getCurrentItem());
        } finally {
            server.stop();
        }
    }
}
