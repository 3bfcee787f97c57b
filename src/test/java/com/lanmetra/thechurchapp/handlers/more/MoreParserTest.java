package com.lanmetra.thechurchapp.handlers.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MoreParserTest {

    /** The give link becomes a button at the front of the first group, before the pre buttons. */
    @Test
    public void morePageHasItsButtonsInTwoGroups() throws Exception {
        MoreHandler handler = new MoreHandler();
        new MoreParser().parse("<data><header><title>About Us</title></header><content>"
                + "<description>A family of faith.</description><give>http://localhost/pages/give.html</give>"
                + "<prebuttons><button><name>Media</name><handler>subtabs</handler><link>http://localhost/feeds/media.xml</link></button></prebuttons>"
                + "<postbuttons><button><name>Contact Us</name><handler>browser</handler><link>http://localhost/pages/visit.html</link></button></postbuttons>"
                + "</content></data>", handler);

        assertEquals("About Us", handler.title);
        assertTrue(handler.hasDescription());
        assertEquals(2, handler.getButtons(0).size());
        assertEquals("Media", handler.getButtons(0).get(1).getName());
        assertEquals(1, handler.getButtons(1).size());
        assertEquals("Contact Us", handler.getButtons(1).get(0).getName());
    }
}
