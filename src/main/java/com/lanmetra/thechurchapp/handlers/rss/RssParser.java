package com.lanmetra.thechurchapp.handlers.rss;

import android.util.Xml;

import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.handlers.common.ContentHandler2;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads an RSS 2.0 (rss/channel/item) or Atom (feed/entry) feed into an RssHandler: the feed's
 * title and one RssItem per item or entry, filled through its setters. Malformed XML throws, which
 * the handler reports as a load error.
 */
public class RssParser implements ContentParser
{
	private static final String NS_CONTENT = "http://purl.org/rss/1.0/modules/content/";

	@Override
	public void parse(String xml, ContentHandler2 content) throws Exception
	{
		RssHandler handler = (RssHandler) content;

		XmlPullParser parser = Xml.newPullParser();
		// Needs namespaces on: content:encoded is matched by namespace URI, and isTextOnly tells
		// RSS from Atom authors by namespace.
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		parser.setInput(new StringReader(xml));

		List<RssItem> items = new ArrayList<RssItem>();
		String feedTitle = null;
		RssItem item = null;
		// The element an item's text belongs to, when it is a direct child of the item.
		int itemDepth = -1;
		boolean inAuthor = false;

		int event = parser.getEventType();
		while (event != XmlPullParser.END_DOCUMENT)
		{
			if (event == XmlPullParser.START_TAG)
			{
				String name = parser.getName();
				if (item == null)
				{
					// An item or entry inside an open item starts nothing; only its end tag at
					// itemDepth closes the item.
					if (name.equals("item") || name.equals("entry"))
					{
						item = new RssItem();
						itemDepth = parser.getDepth();
					}
					else if (name.equals("title") && feedTitle == null && parser.getDepth() <= 3)
					{
						feedTitle = parser.nextText().trim();
					}
				}
				else if (name.equals("author") && parser.getDepth() == itemDepth + 1 && !isTextOnly(parser))
				{
					// Atom: <author><name>...</name></author>
					inAuthor = true;
				}
				else if (inAuthor && name.equals("name"))
				{
					item.setAuthor(parser.nextText());
				}
				else if (parser.getDepth() == itemDepth + 1)
				{
					// Deeper elements are not read as fields, so nested markup cannot overwrite
					// them.
					readItemField(parser, item, name);
				}
			}
			else if (event == XmlPullParser.END_TAG)
			{
				String name = parser.getName();
				if (item != null && parser.getDepth() == itemDepth && (name.equals("item") || name.equals("entry")))
				{
					items.add(item);
					item = null;
					itemDepth = -1;
				}
				else if (name.equals("author"))
				{
					inAuthor = false;
				}
			}
			// After nextText the parser sits on that element's END_TAG, which next() steps over
			// unseen by this loop.
			event = parser.next();
		}

		handler.title = feedTitle;
		handler.messages = items;
	}

	/**
	 * An RSS author is text; an Atom author holds a name element.
	 */
	private static boolean isTextOnly(XmlPullParser parser)
	{
		// An author in no namespace (RSS) is read as text; one in a namespace (Atom) is entered
		// for its name.
		return parser.getNamespace() == null || parser.getNamespace().isEmpty();
	}

	private static void readItemField(XmlPullParser parser, RssItem item, String name) throws Exception
	{
		String namespace = parser.getNamespace();

		if (name.equals("link"))
		{
			// Atom links carry the address in href; the alternate (or untyped) one is the item's page.
			String href = parser.getAttributeValue(null, "href");
			if (href != null)
			{
				String rel = parser.getAttributeValue(null, "rel");
				if (rel == null || rel.equals("alternate"))
				{
					item.setLink(href.trim());
				}
			}
			else
			{
				item.setLink(parser.nextText().trim());
			}
		}
		else if (name.equals("encoded") && NS_CONTENT.equals(namespace))
		{
			item.setContent(parser.nextText());
		}
		else if (name.equals("title"))
		{
			item.setTitle(parser.nextText());
		}
		else if (name.equals("description"))
		{
			item.setDescription(parser.nextText());
		}
		else if (name.equals("summary"))
		{
			item.setSummary(parser.nextText());
		}
		else if (name.equals("content"))
		{
			item.setContent(parser.nextText());
		}
		else if (name.equals("author") || name.equals("creator"))
		{
			item.setAuthor(parser.nextText());
		}
		else if (name.equals("pubDate") || name.equals("published") || name.equals("updated") || name.equals("date"))
		{
			// The first of pubDate, published, updated or date in an item wins.
			if (item.getDate() == null)
			{
				item.setDate(normalizeIsoZone(parser.nextText().trim()));
			}
		}
	}

	/**
	 * ISO 8601 zones "Z" and "+01:00" become "+0000" and "+0100", the form RssItem's patterns read.
	 */
	static String normalizeIsoZone(String date)
	{
		if (date.matches("\\d{4}-\\d{2}-\\d{2}T.*"))
		{
			if (date.endsWith("Z"))
			{
				return date.substring(0, date.length() - 1) + "+0000";
			}
			// Only a trailing zone changes: T10:00:00+01:00 becomes T10:00:00+0100.
			return date.replaceFirst("([+-]\\d{2}):(\\d{2})$", "$1$2");
		}
		return date;
	}
}
