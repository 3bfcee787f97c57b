/*
 * A Robolectric test that feeds RssParser inline RSS 2.0 and Atom documents and checks what it
 * fills into an RssHandler. It checks the title, item count, link, author, date and body, then
 * checks that a malformed document makes parse throw.
 */
package com.lanmetra.thechurchapp.handlers.rss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RssParserTest {

    @Test
    public void rssAndAtomFeedsGiveTheirItems() throws Exception {
        RssHandler rss = new RssHandler();
        // The first item carries both a description and content:encoded. The content check at 714
        // shows that content:encoded wins.
        new RssParser().parse("<rss version=\"2.0\" xmlns:content=\"http://purl.org/rss/1.0/modules/content/\"><channel>"
                + "<title>Riverside News</title><image><title>logo</title></image>"
                + "<item><title>New Small Groups</title><link>http://localhost/a</link><description>Sign up.</description>"
                + "<content:encoded><![CDATA[<p>Sign up in the lobby.</p>]]></content:encoded><author>office@example.org</author>"
                + "<pubDate>Mon, 02 Jun 2025 10:00:00 +0000</pubDate></item>"
                + "<item><title>Roof Repair</title><link>http://localhost/b</link></item></channel></rss>", rss);
        assertEquals("Riverside News", rss.title);
        // The second item has only a title and link, yet it still counts.
        assertEquals(2, rss.messages.size());
        RssItem first = rss.messages.get(0);
        assertEquals("New Small Groups", first.getTitle());
        assertEquals("http://localhost/a", first.getLink().toString());
        assertEquals("<p>Sign up in the lobby.</p>", first.getContent());
        assertEquals("office@example.org", first.getAuthor());
        assertNotNull(first.getDate());
        assertTrue(first.getHtml().contains("New Small Groups"));

        RssHandler atom = new RssHandler();
        new RssParser().parse("<feed xmlns=\"http://www.w3.org/2005/Atom\"><title>Blog</title>"
                + "<entry><title>Easter</title><link rel=\"alternate\" href=\"http://localhost/e\"/>"
                + "<author><name>Pastor Ann</name></author><updated>2025-04-20T08:00:00Z</updated>"
                + "<summary>He is risen</summary></entry></feed>", atom);
        assertEquals("Blog", atom.title);
        // For Atom, the link comes from the href attribute of the alternate link element.
        assertEquals("http://localhost/e", atom.messages.get(0).getLink().toString());
        assertEquals("Pastor Ann", atom.messages.get(0).getAuthor());
        assertNotNull(atom.messages.get(0).getDate());

        // Any exception passes, since the test only requires that the truncated document is
        // rejected.
        try {
            new RssParser().parse("<rss><channel><item><title>broken", new RssHandler());
            fail("malformed feed parsed");
        } catch (Exception expected) {
        }
    }
}
