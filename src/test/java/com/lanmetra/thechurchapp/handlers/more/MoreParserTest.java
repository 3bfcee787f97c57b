/*
 * Checks the More page in two steps: the parser fills a MoreHandler from an inline XML document,
 * and the handler's screen, opened from the stub server, shows the description and two button
 * grids. The give link becomes an extra first button ahead of the pre buttons, so one pre button
 * in the XML yields two in group 0. The second test also checks that the laid-out pre row fits the
 * display width, and that tapping a button starts a screen carrying a SubtabsHandler.
 */
package com.lanmetra.thechurchapp.handlers.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.R;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.subtabs.SubtabsHandler;
import com.lanmetra.thechurchapp.handlers.table.TableContentTest;
import com.lanmetra.util.DeviceUtils;
import com.lanmetra.widgets.ButtonGridLayout;

import contentserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MoreParserTest {

    /** The give link becomes a button at the front of the first group, before the pre buttons. */
    @Test
    public void morePageHasItsButtonsInTwoGroups() throws Exception {
        MoreHandler handler = new MoreHandler();
        // parse writes its results into the handler passed in instead of returning them.
        new MoreParser().parse("<data><header><title>About Us</title></header><content>"
                + "<description>A family of faith.</description><give>http://localhost/pages/give.html</give>"
                + "<prebuttons><button><name>Media</name><handler>subtabs</handler><link>http://localhost/feeds/media.xml</link></button></prebuttons>"
                + "<postbuttons><button><name>Contact Us</name><handler>browser</handler><link>http://localhost/pages/visit.html</link></button></postbuttons>"
                + "</content></data>", handler);

        assertEquals("About Us", handler.title);
        assertTrue(handler.hasDescription());
        // One pre button plus the button made from the give link gives 2; Media is at index 1
        // because the give button comes first.
        assertEquals(2, handler.getButtons(0).size());
        assertEquals("Media", handler.getButtons(0).get(1).getName());
        assertEquals(1, handler.getButtons(1).size());
        assertEquals("Contact Us", handler.getButtons(1).get(0).getName());
    }

    /** The More tab shows its description and its two button groups; a button opens its handler. */
    @Test
    @Config(qualifiers = "w480dp")   // the width TableContentTest lays the screen out at
    public void morePageShowsItsButtonsInTheirTwoGroups() throws Exception {
        ContentServer server = TableContentTest.serve();
        // try/finally stops the server even when an assert fails, since this class has no after
        // hook.
        try {
            MoreHandler more = (MoreHandler) NavigationHandler.CreateHandler("more", Uri.parse(server.base() + "/feeds/more.xml"));
            FragmentHostActivity activity = TableContentTest.open(more).get();
            View page = more.getFragment().getView();
            assertEquals("Riverside Church is a family of faith by the river, open to all.",
                    ((TextView) page.findViewById(R.id.more_description)).getText().toString());
            ButtonGridLayout pre = page.findViewById(R.id.more_pre_buttons);
            ButtonGridLayout post = page.findViewById(R.id.more_post_buttons);
            assertEquals(2, pre.getChildCount());
            // Child 0 is the give button, so the feed's Media button is child 1.
            TextView media = (TextView) pre.getChildAt(1);
            assertEquals("Media", media.getText().toString());
            // laid out, the row of pre buttons stays within the screen's width
            int[] at = new int[2];
            media.getLocationOnScreen(at);
            // The button's left position plus its width must not pass the display width in pixels,
            // so the row is not cut off at the right edge.
            assertTrue(at[0] + media.getWidth() <= DeviceUtils.getDisplayMetrics().widthPixels);
            assertEquals(1, post.getChildCount());
            assertEquals("Contact Us", ((TextView) post.getChildAt(0)).getText().toString());

            media.performClick();
            Intent opened = shadowOf(activity).getNextStartedActivity();
            // instanceof is false for null, so this also fails when the intent carries no handler.
            assertTrue(opened.getParcelableExtra(NavigationHandler.KEY_HANDLER_PARCEL) instanceof SubtabsHandler);
        } finally {
            server.stop();
        }
    }
}
