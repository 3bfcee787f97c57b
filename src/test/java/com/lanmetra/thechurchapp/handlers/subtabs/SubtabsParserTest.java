package com.lanmetra.thechurchapp.handlers.subtabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SubtabsParserTest {

    /** Each tab keeps its own handler; a tab with an unknown handler name (and a short url) has none. */
    @Test
    public void subtabsFeedGivesOneItemPerTab() throws Exception {
        SubtabsHandler handler = new SubtabsHandler();
        new SubtabsParser().parse("<subtabs>"
                + "<tab><name>Events</name><handler>list</handler><url>http://localhost/feeds/events.xml</url></tab>"
                + "<tab><name>News</name><handler>rss</handler><url>http://localhost/feeds/news.rss</url></tab>"
                + "<tab><name>Odd</name><handler>nosuchhandler</handler><short_url>http://s/x</short_url></tab>"
                + "</subtabs>", handler);

        assertEquals(3, handler.tabs.size());
        assertEquals("Events", handler.tabs.get(0).getName());
        assertEquals("http://localhost/feeds/news.rss", handler.tabs.get(1).getNavigationHandler().getFeedUri().toString());
        assertNotNull(handler.tabs.get(0).getNavigationHandler());
        assertNull(handler.tabs.get(2).getNavigationHandler());
    }
}
