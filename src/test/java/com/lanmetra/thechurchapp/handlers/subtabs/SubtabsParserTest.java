/*
 * Checks the subtabs screen in two ways: parsing a subtabs feed into tabs, each with a name and a
 * navigation handler, and running the Media page in a Robolectric activity, where selecting a tab
 * moves a ViewPager. The second test borrows TableContentTest's server, launch and looper-settling
 * helpers. It therefore depends on the feeds under stubs/data, and on settle waiting for each
 * handler's feed before any view is inspected.
 */
package com.lanmetra.thechurchapp.handlers.subtabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.R;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.rss.RssHandler;
import com.lanmetra.thechurchapp.handlers.table.TableContentTest;

import contentserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SubtabsParserTest {

    /** Each tab keeps its own handler; a tab with an unknown handler name (and a short url) has none. */
    @Test
    public void subtabsFeedGivesOneItemPerTab() throws Exception {
        SubtabsHandler handler = new SubtabsHandler();
        // Parsing fills handler.tabs directly, so no activity or server is needed: each tab's
        // handler is only constructed from its name and url, never loaded.
        new SubtabsParser().parse("<subtabs>"
                + "<tab><name>Events</name><handler>list</handler><url>http://localhost/feeds/events.xml</url></tab>"
                + "<tab><name>News</name><handler>rss</handler><url>http://localhost/feeds/news.rss</url></tab>"
                + "<tab><name>Odd</name><handler>nosuchhandler</handler><short_url>http://s/x</short_url></tab>"
                + "</subtabs>", handler);

        // The tab with an unknown handler name still gets a tab entry, so the count is three, not
        // two.
        assertEquals(3, handler.tabs.size());
        assertEquals("Events", handler.tabs.get(0).getName());
        // The rss tab's handler keeps the tab's url unchanged as its feed Uri.
        assertEquals("http://localhost/feeds/news.rss", handler.tabs.get(1).getNavigationHandler().getFeedUri().toString());
        assertNotNull(handler.tabs.get(0).getNavigationHandler());
        assertNull(handler.tabs.get(2).getNavigationHandler());
    }

    /** The Media page (the More page's link) shows its tabs; a tab switches to its screen, kept when the activity is recreated. */
    @Test
    public void subtabsSwitchAndKeepTheSelectedTab() throws Exception {
        ContentServer server = TableContentTest.serve();
        // The server is stopped in finally because this class has no @After hook of its own.
        try {
            // CreateHandler picks the handler class from the "subtabs" name; the cast fails if
            // that name maps to another class.
            SubtabsHandler media = (SubtabsHandler) NavigationHandler.CreateHandler("subtabs", Uri.parse(server.base() + "/feeds/media.xml"));
            ActivityController<? extends FragmentHostActivity> controller = TableContentTest.open(media);
            assertTrue(media.getFragment() instanceof SubtabsFragment);
            TabLayout tabs = controller.get().findViewById(R.id.subtabs_tab_layout);
            assertEquals(2, tabs.getTabCount());
            assertEquals("Events", tabs.getTabAt(0).getText().toString());
            ViewPager pager = controller.get().findViewById(R.id.subtabs_pager);
            // The first tab is the one shown on open.
            assertEquals(0, pager.getCurrentItem());

            tabs.getTabAt(1).select();
            RssHandler news = (RssHandler) media.tabs.get(1).getNavigationHandler();
            // Selecting the tab makes the News handler load its own feed, so settle waits on that
            // handler rather than on the Media one before its rows are read.
            TableContentTest.settle(controller.get(), news);
            assertEquals(1, pager.getCurrentItem());
            RecyclerView list = news.getFragment().getView().findViewById(R.id.recycler_view);
            // Row views are found by their tag, which is the message object each one displays.
            TextView title = list.findViewWithTag(news.messages.get(0)).findViewById(R.id.item_title);
            assertEquals("New Small Groups Starting", title.getText().toString());

            // recreate destroys and rebuilds the activity, so the pager and tab layout are looked
            // up again; the old references belong to the destroyed instance.
            controller.recreate();
            TableContentTest.settle(controller.get(), media);
            assertEquals(1, ((ViewPager) controller.get().findViewById(R.id.subtabs_pager)).getCurrentItem());
            assertEquals(1, ((TabLayout) controller.get().findViewById(R.id.subtabs_tab_layout)).getSelectedTabPosition());
        } finally {
            server.stop();
        }
    }
}
