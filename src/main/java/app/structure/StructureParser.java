/*
 * Reads XML rooted at structure, with a tabs element holding tab entries, into the navigation
 * items of the ApplicationStructure passed in, using Android SAX element listeners. The text
 * listeners for each tab's children store values in the four instance fields. The tab end listener
 * turns those values into a NavigationItem and clears them, and the tabs end listener publishes
 * the collected list.
 */
package app.structure;

import android.net.Uri;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import com.lanmetra.thechurchapp.ApplicationStructure;
import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.handlers.common.ContentHandler2;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.SAXException;

public class StructureParser implements ContentParser
{
	/**
	 * These fields are reset to null when each tab ends, so a tab lacking a child never inherits
	 * the previous tab's value.
	 */
	private String handlerName = null;
	private String name = null;
	private String icon = null;
	private String url = null;
	
	@Override
	public void parse(String data,final ContentHandler2 content) throws SAXException
	{
		// This cast throws ClassCastException unless content is an ApplicationStructure.
		final ApplicationStructure structure = (ApplicationStructure)content;
		final List<NavigationItem> items = new ArrayList<NavigationItem>();
		
		RootElement root = new RootElement("structure");
		// requireChild makes the parse fail when structure has no tabs child or tabs has no tab
		// child.
		Element tabs = root.requireChild("tabs");
		Element tab = tabs.requireChild("tab");
		
		tab.getChild("name").setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				name = StringUtils.parseText("Structure", body);
			}
		});
		
		tab.getChild("icon").setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				icon = StringUtils.parseText("Structure", body);
			}
		});
		
		tab.getChild("handlerandroid").setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				handlerName = body;
			}
		});
		
		tab.getChild("handler").setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				// handlerandroid wins whichever comes first, because it overwrites unconditionally
				// while handler only fills an empty value; linkandroid and url follow the same
				// rule.
				if(handlerName == null)
				{
					handlerName = body;
				}
			}
		});
		
		tab.getChild("linkandroid").setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				url = body;
			}
		});
		
		tab.getChild("url").setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				if(url == null)
				{
					url = body;
				}
			}
		});
		
		tab.setEndElementListener(new EndElementListener()
		{
			@Override
			public void end()
			{
				// A tab with no handler name or no URL, or whose handler name yields no handler,
				// is skipped without error.
				if(handlerName != null && url != null)
				{
					Uri uri = Uri.parse(url);
					NavigationHandler handler = NavigationHandler.CreateHandler(handlerName, uri);
					if(handler != null)
					{
						NavigationItem navItem = new NavigationItem(handler);
						navItem.icon = icon;
						navItem.setName(name);
						items.add(navItem);
						Log.i("Structure", "Nav item found: " + name);
					}
				}
				
				handlerName = null;
				name = null;
				icon = null;
				url = null;
			}
		});
		
		tabs.setEndElementListener(new EndElementListener()
		{
			@Override
			public void end()
			{
				// The list is assigned only when tabs closes, so a parse that fails earlier leaves
				// navigationItems unchanged.
				structure.navigationItems = items;
			}
		});		
		
		// parse the structure XML
        Xml.parse(data, root.getContentHandler());
	}
}
