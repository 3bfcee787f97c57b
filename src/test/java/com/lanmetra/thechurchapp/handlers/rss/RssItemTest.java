package com.lanmetra.thechurchapp.handlers.rss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RssItemTest {

    /**
     * The body shown is the first non-empty of content, summary, description (an empty string
     * counts as missing), and the page is the bundled template read from the assets around it.
     */
    @Test
    public void bodyFallsBackPastEmptyFieldsIntoTheTemplatedPage() {
        RssItem item = new RssItem();
        item.setContent("");
        item.setDescription("<p>Sunday service</p>");
        assertEquals("<p>Sunday service</p>", item.getContent());
        String html = item.getHtml();
        assertTrue(html, html.contains("<p>Sunday service</p>") && html.contains("</html>"));
        assertFalse(html, html.contains("<%CONTENT%>"));

        item.setContent("Full text");
        assertEquals("Full text", item.getContent());
    }
}
