/*
 * Robolectric tests for RssItem, both alone and inside the News list. The first test checks that
 * the shown body falls back past empty fields and is wrapped in the asset template. The second
 * serves a feed locally, opens the list, taps the first row, and checks that its unread flag hides
 * while the second row's stays visible. It then opens the browser screen from the started intent
 * and decodes the base64 data URL its WebView loaded, which must equal the HTML passed in the
 * intent.
 */
package com.lanmetra.thechurchapp.handlers.rss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.R;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.table.TableContentTest;

import contentserver.ContentServer;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RssItemTest {

    /**
     * The body shown is the first non-empty of content, summary, description (an empty string
     * counts as missing), and the page is the bundled template read from the assets around it.
     */
    @Test
    public void bodyFallsBackPastEmptyFieldsIntoTheTemplatedPage() {
        // Content is set to empty rather than left unset, so the fallback must treat an empty
        // string as missing.
        RssItem item = new RssItem();
        item.setContent("");
        item.setDescription("<p>Sunday service</p>");
        assertEquals("<p>Sunday service</p>", item.getContent());
        String html = item.getHtml();
        assertTrue(html, html.contains("<p>Sunday service</p>") && html.contains("</html>"));
        // The template's placeholder must be fully replaced by the body.
        assertFalse(html, html.contains("<%CONTENT%>"));

        item.setContent("Full text");
        assertEquals("Full text", item.getContent());
    }

    /** The News tab's items start unread; a tap marks the item read and opens its HTML page in the browser. */
    @Test
    public void newsListMarksReadItemsAndOpensAnItemsHtml() throws Exception {
        ContentServer server = TableContentTest.serve();
        try {
            RssHandler news = (RssHandler) NavigationHandler.CreateHandler("rss", Uri.parse(server.base() + "/feeds/news.rss"));
            FragmentHostActivity activity = TableContentTest.open(news).get();
            assertTrue(news.getFragment() instanceof RssFragment);
            RecyclerView list = news.getFragment().getView().findViewById(R.id.recycler_view);
            // Rows are tagged with their RssItem, so each row is found by its model object.
            RssItem first = news.messages.get(0);
            View row = list.findViewWithTag(first);
            View flag = row.findViewById(R.id.item_viewed_flag);
            // A visible flag marks the item as unread.
            assertEquals(View.VISIBLE, flag.getVisibility());
            assertEquals("June 2", ((TextView) row.findViewById(R.id.item_date)).getText().toString());

            row.performClick();
            ShadowLooper.idleMainLooper();
            // Settling lets the list rebind after the tap so the flag change shows.
            TableContentTest.settle(activity, news);
            assertEquals(View.INVISIBLE, list.findViewWithTag(first).findViewById(R.id.item_viewed_flag).getVisibility());
            assertEquals(View.VISIBLE, list.findViewWithTag(news.messages.get(1)).findViewById(R.id.item_viewed_flag).getVisibility());

            // The tap started the browser screen with the item's title and full HTML as extras.
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals("New Small Groups Starting", opened.getStringExtra("title"));
            String html = opened.getStringExtra("content");
            assertTrue(html, html.contains("<p>Sign up for a summer small group in the lobby or online.</p>") && html.contains("</html>"));
            // the browser screen it starts shows that page (read before onResume, whose script call comes last)
            FragmentHostActivity browser = Robolectric.buildActivity(FragmentHostActivity.class, opened).create().start().get();
            ShadowLooper.idleMainLooper();
            // The page is loaded as a base64 data URL, so the HTML is checked by decoding the part
            // after the first comma.
            String shown = shadowOf(findWebView(browser.getWindow().getDecorView())).getLastLoadedUrl();
            assertTrue(shown, shown.startsWith("data:text/html;charset=utf-8;base64,"));
            assertEquals(html, new String(Base64.decode(shown.substring(shown.indexOf(',') + 1), Base64.DEFAULT), StandardCharsets.UTF_8));
        } finally {
            server.stop();
        }
    }

    /**
     * Depth-first search that returns the first WebView in the tree, or null if there is none.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
