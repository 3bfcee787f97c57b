/*
 * Feeds an inline structure XML through StructureParser into a fresh ApplicationStructure and
 * checks the resulting navigation items. The Android-specific handler tag overrides the general
 * one, a tab without a url is dropped, and the remaining tabs keep their order.
 */
package app.structure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanmetra.thechurchapp.ApplicationStructure;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.thechurchapp.handlers.rss.RssHandler;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The structure feed's tabs become the app's navigation items. */
@RunWith(RobolectricTestRunner.class)
public class StructureParserTest
{
    @Test
    public void readsTabsPreferringAndroidValuesAndSkippingIncompleteTabs() throws Exception
    {
        // The first tab names handler browser but handlerandroid table, and has both url and
        // linkandroid. The second tab has no url, and the third uses only the general tags.
        String xml = "<structure><tabs>"
            + "<tab><name>Home</name><icon>home</icon><handler>browser</handler><handlerandroid>table</handlerandroid>"
            + "<url>http://127.0.0.1/web</url><linkandroid>http://127.0.0.1/home</linkandroid></tab>"
            + "<tab><name>No url</name><handler>table</handler></tab>"
            + "<tab><name>News</name><handler>rss</handler><url>http://127.0.0.1/news</url></tab>"
            + "</tabs></structure>";
        ApplicationStructure structure = new ApplicationStructure();

        new StructureParser().parse(xml, structure);

        // Three tabs go in and two come out: only the "No url" tab is dropped.
        assertEquals(2, structure.navigationItems.size());
        NavigationItem home = structure.navigationItems.get(0);
        assertEquals("Home", home.getName());
        assertEquals("home", home.icon);
        // A TableHandler here, not a browser handler, shows that handlerandroid wins over handler.
        assertTrue(home.getNavigationHandler() instanceof TableHandler);
        assertEquals("News", structure.navigationItems.get(1).getName());
        assertTrue(structure.navigationItems.get(1).getNavigationHandler() instanceof RssHandler);
        // With two items added by the parse, hasContent must report true.
        assertTrue(structure.hasContent());
    }
}
