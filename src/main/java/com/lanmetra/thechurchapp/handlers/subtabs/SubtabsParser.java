/*
 * Parses a subtabs XML response into the handler's tab list with android.sax listeners. Each tab
 * element becomes one navigation item, named from its name text and given a navigation handler
 * built from its handler and optional url; when short_url is present, it is set on that handler.
 * Child text listeners store their values in one reused item and in instance fields. The tab's end
 * listener builds the handler, adds a copy of the item, and resets that state for the next tab.
 * The tab list is cleared before parsing, and any parse failure is rethrown as an unchecked
 * exception.
 */
package com.lanmetra.thechurchapp.handlers.subtabs;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.handlers.common.ContentHandler2;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.StringUtils;

public class SubtabsParser implements ContentParser
{
    private static final String LOG_TAG = "SubtabsParser";

    /**
     * Per-tab values from the child listeners. They are reset to null after each tab, so a tab
     * without url or short_url does not inherit the previous tab's value.
     */
    private String handlerName = null;
    private String url = null;
    private String shortUrl = null;

    @Override
    public void parse(String response, ContentHandler2 content)
    {
        final SubtabsHandler subtabs = (SubtabsHandler) content;
        final NavigationItem item = new NavigationItem(false);

        RootElement root = new RootElement("subtabs");

        // tabs
        Element tab = root.requireChild("tab");
        subtabs.tabs.clear();

        // name
        Element itemName = tab.requireChild("name");
        itemName.setEndTextElementListener(new EndTextElementListener()
        {
            @Override
            public void end(String value)
            {
                item.setName(StringUtils.parseText(LOG_TAG, value));
            }
        });

        // handler
        Element handler = tab.requireChild("handler");
        handler.setEndTextElementListener(new EndTextElementListener()
        {
            @Override
            public void end(String value)
            {
                handlerName = value;
            }
        });

        // url
        Element urlElement = tab.getChild("url");
        // Unlike name and handler, url and short_url use getChild, so they may be absent without
        // failing the parse.
        urlElement.setEndTextElementListener(new EndTextElementListener()
        {
            @Override
            public void end(String value)
            {
                url = value;
            }
        });

        // short_url
        Element shortUrlElement = tab.getChild("short_url");
        shortUrlElement.setEndTextElementListener(new EndTextElementListener()
        {
            @Override
            public void end(String value)
            {
                shortUrl = value;
            }
        });

        tab.setEndElementListener(new EndElementListener()
        {
            @Override
            public void end()
            {
                NavigationHandler navigationHandler = NavigationHandler.CreateHandler(handlerName, url);
                if (shortUrl != null && navigationHandler != null)
                {
                    navigationHandler.setShortUrl(shortUrl);
                }

                item.setNavigationHandler(navigationHandler);
                // A copy is stored because the same item object is reused for every tab.
                subtabs.tabs.add(item.copy());
                item.reuse();
                handlerName = null;
                url = null;
                shortUrl = null;
            }
        });

        try
        {
            Xml.parse(response, root.getContentHandler());
            Log.i(LOG_TAG, "Parsed");
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

}
