/*
 * Parses table XML into a TableHandler using android.sax listeners registered on a root "data"
 * element with a required "table" and optional "header". Header listeners set the page and table
 * titles and build up to three header items: banner, first featured and second featured. Row
 * listeners fill one reusable TableRow and ImageSet2 plus parser fields. At each row end they are
 * turned into a copy added to a list, then cleared. The list becomes the handler's tableRows when
 * the table element ends, and any parse failure is logged and rethrown unchecked.
 */
package com.lanmetra.thechurchapp.handlers.table;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.dataObjects.HeaderItem;
import com.lanmetra.thechurchapp.dataObjects.ItemDisplayOptions;
import com.lanmetra.thechurchapp.handlers.common.ContentHandler2;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.ImageSet2;
import com.lanmetra.util.StringUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TableParser implements ContentParser
{
	/**
	 * Per-row values gathered by child listeners and consumed at the row end; reset clears them
	 * after each row. An Android-specific element wins in either order: with
	 * <handler>A</handler><handlerandroid>B</handlerandroid> the name is B, and in reverse order
	 * "handler" sees B already set and keeps it.
	 */
	private String handlerName = null;
	private String linkUrl = null;
	
	private String shortUrl = null;
	
	/**
	 * The same handler and link pair for header blocks. It is shared by all three blocks and
	 * cleared when each block ends, so one block's values do not leak into the next.
	 */
	private String androidHandlerName = null;
	private String androidLinkUrl = null;
	
	/**
	 * Set by a header block's title, subtitle, handler or images; decides whether that block's
	 * item is added, and is cleared at the block's end.
	 */
	private boolean hasHeaderItems = false;
	/**
	 * Row title override read by the "title" listener and applyRowName; reset clears it for each
	 * row.
	 */
	private String rowTitle = null;

	@Override
	public void parse(String xml, ContentHandler2 handler2)
	{
		// The handler passed in must be a TableHandler, or the cast throws before any parsing.
		final TableHandler handler = (TableHandler)handler2;
		// A single row and image set are reused for every row element; each row is copied into the
		// list at its end.
		final TableRow row = new TableRow();
		final List rows = new ArrayList();
		final ImageSet2 imageSet = new ImageSet2();
		
		// The XML fallback for the indicator aspect ratio is enabled only for the Rows style, so
		// the display style must be set before parse is called.
		handler.displayOptions.isXMLFallbackEnabledForIndicatorAspectRatio = handler.displayOptions.style == DisplayOptions.Style.Rows;
		
		// All listeners must be attached to this element tree before Xml.parse runs.
		RootElement root = new RootElement("data");
		
		Element header = root.getChild("header");
		// A document without a table element fails the parse, which ends in the RuntimeException
		// below.
		Element table = root.requireChild("table");
		Element rowElement = table.getChild("row");
		
		this.parseTable(handler, row, rows, imageSet, header, table, rowElement);
		
		try
		{
			// Values set by listeners before a failure stay in the handler.
			Xml.parse(xml, root.getContentHandler());
			Log.i("TableParser", "Parsed");
		}
		catch (Exception e)
		{
			Log.e("TableParser", "Unable to parse Table XML", e);
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Only registers listeners; nothing is read until Xml.parse walks the document.
	 */
	protected void parseTable(final TableHandler handler, final TableRow row, final List rows, final ImageSet2 imageSet, Element header, Element table, Element rowElement)
    {
		// These are direct children of header; the banner and featured blocks have their own
		// "title" child, registered separately in parseHeader.
		header.getChild("title").setEndTextElementListener(new EndTextElementListener() {
			public void end(String title) {
				handler.headerTitle = title;
			}								
		});
		
		header.getChild("tabletitle").setEndTextElementListener(new EndTextElementListener() {
			public void end(String title) {
				handler.tableTitle = title;
			}								
		});
		
		Element tablesettings = table.getChild("tablesettings");
		
		if(tablesettings != null)
		{
			tablesettings.getChild("grid-titleposition").setEndTextElementListener(new EndTextElementListener() {
				public void end(String position) {
					// An empty value or "below" gives Below, "overlay" gives Overlay, and any
					// other text, such as "hidden", gives None.
					if(StringUtils.isNotEmpty(position) && !position.equals("below"))
					{
						// Only check for these values if the value is not the default.
						if(position.equals("overlay"))
						{
							handler.displayOptions.itemOptions.textPosition = ItemDisplayOptions.TextPosition.Overlay;
						}
						else
						{
							handler.displayOptions.itemOptions.textPosition = ItemDisplayOptions.TextPosition.None;
						}
					}
					else
					{
						//This is the default position.
						handler.displayOptions.itemOptions.textPosition = ItemDisplayOptions.TextPosition.Below;
					}
				}								
			});
		}
		
		//Banner Header
		Element bannerElement = header.getChild("banner");
		//First Featured Header
		Element firstFeaturedElement = header.getChild("firstfeatured");
		Element secondFeaturedElement = header.getChild("secondfeatured");
		
		// The banner and the first featured item both go into sequence 0, and the second featured
		// item into 1. The header's style is set only when the header is first created, so the
		// first block that ends with content decides it.
		this.parseHeader(handler, bannerElement, 0, Header.HeaderStyle.BANNER);
		this.parseHeader(handler, firstFeaturedElement, 0, Header.HeaderStyle.FEATURED);
		this.parseHeader(handler, secondFeaturedElement, 1, Header.HeaderStyle.FEATURED);


		/*	<row>
				<date/>
				<name/>
				<nameandroid/>
				<icon/>
				<image/>
				<title/>
				<alternative/>
				<position/>
				<handler/>
				<handlerandroid/>
				<link/>
				<linkandroid/>
				<short_url/>
			</row>*/
		
		// Gets the title definition for the row.
		rowElement.getChild("name").setEndTextElementListener(new EndTextElementListener() {
			// "name" fills the row name only while the row has none, while "nameandroid" always
			// overwrites, so the Android name wins whichever comes first.
			public void end(String title) {
				//Only set the value if nameandroid wasnt used.
				if(!StringUtils.isNotEmpty(row.getName()))
				{
					row.setName(StringUtils.parseText("TableParser", title));
				}
			}								
		});
		
		rowElement.getChild("nameandroid").setEndTextElementListener(new EndTextElementListener() {
			public void end(String title) {
				row.setName(StringUtils.parseText("TableParser", title));
			}								
		});
		
		// While no row title override is set, "title" overwrites whatever name or nameandroid
		// stored.
		rowElement.getChild("title").setEndTextElementListener(new EndTextElementListener() {
			public void end(String title) {
				if(!StringUtils.isNotEmpty(rowTitle)) {
					row.setName(StringUtils.parseText("TableParser", title));
				}
			}								
		});
		
		// Gets the alternative data for the row.
		rowElement.getChild("alternative").setEndTextElementListener(new EndTextElementListener() {
			public void end(String alternative) {
				row.setAlternative(StringUtils.parseText("TableParser", alternative));
			}								
		});
		
		// Gets the position for the table row in the list.
		rowElement.getChild("position").setEndTextElementListener(new EndTextElementListener() {
			public void end(String position) {
				// Kept as raw text; the carousel adapter replaces it with a 1-based page index
				// when it shows the row.
				row.setPosition(position);
			}								
		});
		
		// Gets the date for the event.
		rowElement.getChild("date").setEndTextElementListener(new EndTextElementListener() {
			public void end(String date) {
				Date dateObj = StringUtils.parseDate("TableParser", date);
				row.setDate(dateObj);
			}
		});
		
		// Gets the icon definition for the row.
		rowElement.getChild("icon").setEndTextElementListener(new EndTextElementListener() {
			public void end(String icon) {
				// The unqualified element fills the NONE variant, and the namespaced ones fill
				// DOUBLE, IPAD and IPADDOUBLE. Row URLs are stored even when parsing gives null,
				// unlike the header image listeners, which skip null.
				URL iconUrl = StringUtils.parseUrl("TableParser", icon);
				imageSet.setUrl(ImageSet2.ImageVariant.NONE, ImageSet2.ImageKind.ICON, iconUrl);
			}								
		});
		rowElement.getChild("http://dashboard.thechurchapp.org/platform/feeds/schemas/double/", "icon").setEndTextElementListener(new EndTextElementListener() {
			public void end(String icon) {
				URL iconUrl = StringUtils.parseUrl("TableParser", icon);
				imageSet.setUrl(ImageSet2.ImageVariant.DOUBLE, ImageSet2.ImageKind.ICON, iconUrl);
			}								
		});
		rowElement.getChild("http://dashboard.thechurchapp.org/platform/feeds/schemas/ipad/", "icon").setEndTextElementListener(new EndTextElementListener() {
			public void end(String icon) {
				URL iconUrl = StringUtils.parseUrl("TableParser", icon);
				imageSet.setUrl(ImageSet2.ImageVariant.IPAD, ImageSet2.ImageKind.ICON, iconUrl);
			}								
		});
		rowElement.getChild("http://dashboard.thechurchapp.org/platform/feeds/schemas/ipad_double/", "icon").setEndTextElementListener(new EndTextElementListener() {
			public void end(String icon) {
				URL iconUrl = StringUtils.parseUrl("TableParser", icon);
				imageSet.setUrl(ImageSet2.ImageVariant.IPADDOUBLE, ImageSet2.ImageKind.ICON, iconUrl);
			}								
		});
		
		// Gets the image definition for the row.
		rowElement.getChild("image").setEndTextElementListener(new EndTextElementListener() {
			public void end(String image) {
				URL imageUrl = StringUtils.parseUrl("TableParser", image);
				imageSet.setUrl(ImageSet2.ImageVariant.NONE, ImageSet2.ImageKind.IMAGE, imageUrl);
			}								
		});
		rowElement.getChild("http://dashboard.thechurchapp.org/platform/feeds/schemas/double/", "image").setEndTextElementListener(new EndTextElementListener() {
			public void end(String image) {
				URL imageUrl = StringUtils.parseUrl("TableParser", image);
				imageSet.setUrl(ImageSet2.ImageVariant.DOUBLE, ImageSet2.ImageKind.IMAGE, imageUrl);
			}								
		});
		rowElement.getChild("http://dashboard.thechurchapp.org/platform/feeds/schemas/ipad/", "image").setEndTextElementListener(new EndTextElementListener() {
			public void end(String image) {
				URL imageUrl = StringUtils.parseUrl("TableParser", image);
				imageSet.setUrl(ImageSet2.ImageVariant.IPAD, ImageSet2.ImageKind.IMAGE, imageUrl);
			}								
		});
		rowElement.getChild("http://dashboard.thechurchapp.org/platform/feeds/schemas/ipad_double/", "image").setEndTextElementListener(new EndTextElementListener() {
			public void end(String image) {
				URL imageUrl = StringUtils.parseUrl("TableParser", image);
				imageSet.setUrl(ImageSet2.ImageVariant.IPADDOUBLE, ImageSet2.ImageKind.IMAGE, imageUrl);
			}								
		});
		
		// Gets the handler assigned to the row.
		rowElement.getChild("handler").setEndTextElementListener(new EndTextElementListener() {
			// Same precedence as for names: "handlerandroid" always overwrites, and "handler"
			// fills only an empty slot.
			public void end(String handlerName) {
				// We only want to grab this if the android version of handler wasnt found.
				if(TableParser.this.handlerName == null)
				{
					TableParser.this.handlerName = handlerName;
				}
			}								
		});
		
		// Set the android version of the handler.
		rowElement.getChild("handlerandroid").setEndTextElementListener(new EndTextElementListener() {
			public void end(String handlerName) {
				TableParser.this.handlerName = handlerName;
			}								
		});
		
		// Gets the link assigned to the row.
		rowElement.getChild("link").setEndTextElementListener(new EndTextElementListener() {
			public void end(String linkUrl) {
				// We only want to grab this if the android version of link wasnt found.
				if(TableParser.this.linkUrl == null)
				{
					TableParser.this.linkUrl = linkUrl;
				}
			}								
		});
		
		// Set the android version of the link.
		rowElement.getChild("linkandroid").setEndTextElementListener(new EndTextElementListener() {
			public void end(String linkUrl) {
				TableParser.this.linkUrl = linkUrl;
			}								
		});
		
		// Attached only when a navigation handler is created for the row; otherwise it is
		// discarded at reset.
		rowElement.getChild("short_url").setEndTextElementListener(new EndTextElementListener() {
			public void end(String shortUrl)
			{
				TableParser.this.shortUrl = shortUrl;
			}
		});
		
		rowElement.setEndElementListener(new EndElementListener(){
			public void end()
			{
				// Without a handler name, or when CreateHandler returns null, the row is added
				// with no navigation handler.
				if (TableParser.this.handlerName != null)
				{
					NavigationHandler handler = NavigationHandler.CreateHandler(TableParser.this.handlerName, TableParser.this.linkUrl);
					
					if (handler != null)
					{
						handler.setShortUrl(TableParser.this.shortUrl);
						row.setHandler(handler);
					}
				}
				
				// The name override and thumbnail are applied before copying, and state is cleared
				// only after the copy; clearing first would store an empty row.
				TableParser.this.applyRowName(row);
				TableParser.this.applyThumbnail(row, imageSet);
				
				// The copy is needed because the same row object is reused; adding it directly
				// would leave every list entry pointing at the last row's values.
				rows.add(row.copy());
				
				TableParser.this.reset();
				imageSet.clear();
				row.reuse();
			}
		});						
			
		table.setEndElementListener(new EndElementListener() {
			public void end()
			{
				// The list reaches the handler only when the table element closes, so a parse that
				// fails earlier leaves tableRows unchanged.
				handler.tableRows = rows;
			}								
		});
    }
	
	/**
	 * Clears only per-row fields; the header fields are cleared by each header block's own end
	 * listener.
	 */
	protected void reset()
	{
		this.handlerName = null;
		this.linkUrl = null;
		this.rowTitle = null;
		this.shortUrl = null;
	}
	
	protected void applyRowName(TableRow row)
	{
		if(StringUtils.isNotEmpty(this.rowTitle))
		{
			row.setName(this.rowTitle);
		}
	}
	
	protected void applyThumbnail(TableRow row, ImageSet2 imageSet)
	{
		// The IMAGE kind is preferred, so a row with both gets its image and a row with only an
		// icon gets the icon; with neither, the thumbnail is set to null.
		URL thumbnailUrl = imageSet.getUrl(ImageSet2.ImageKind.IMAGE);
		
		if(thumbnailUrl == null)
		{
			thumbnailUrl = imageSet.getUrl(ImageSet2.ImageKind.ICON);
		}
		
		row.setThumbnailUrl(thumbnailUrl);
	}
	
	/**
	 * Registers listeners for one header block. Each call owns its own HeaderItem and image set
	 * but shares the Android handler and link fields and hasHeaderItems with the other blocks,
	 * which is why the end listener clears them.
	 */
	private void parseHeader(
			final TableHandler tableHandler, 
			Element header, 
			final int inputSequence, 
			final Header.HeaderStyle headerStyle)
	{
		/*	Example-----------
		<banner>
			<title></title>
			<subtitle></subtitle>
			<handler></handler>
			<link></link>
			<handlerandroid></handlerandroid>
			<linkandroid></linkandroid>
			<image></image>
		</banner>
		<firstfeatured>
			<title></title>
			<subtitle></subtitle>
			<handler></handler>
			<link></link>
			<handlerandroid></handlerandroid>
			<linkandroid></linkandroid>
			<image></image>
		</firstfeatured>
		<secondfeatured>
			<title></title>
			<subtitle></subtitle>
			<handler></handler>
			<link></link>
			<handlerandroid></handlerandroid>
			<linkandroid></linkandroid>
			<image></image>
		</secondfeatured>
		*/
		
		//With Banner Header with Title, Subtitle, Link, Image
		final HeaderItem headerItem = new HeaderItem();
		final ImageSet2 imageSet = new ImageSet2();
		
		// Same precedence as the row listeners: the Android-specific element overwrites, and the
		// generic one fills only an empty slot.
		header.getChild("handler").setEndTextElementListener(new EndTextElementListener() {
			public void end(String handlerName) {
				// We only want to grab this if the android version of handler wasnt found.
				if(TableParser.this.androidHandlerName == null)
				{
					TableParser.this.androidHandlerName = handlerName;
				}
			}								
		});
		header.getChild("link").setEndTextElementListener(new EndTextElementListener() {
			public void end(String linkUrl) {
				// We only want to grab this if the android version of link wasnt found.
				if(TableParser.this.androidLinkUrl == null)
				{
					TableParser.this.androidLinkUrl = linkUrl;
				}
			}								
		});
		// Get the android version of the handler.
		header.getChild("handlerandroid").setEndTextElementListener(new EndTextElementListener() {
			public void end(String androidHandlerName) {
				TableParser.this.androidHandlerName = androidHandlerName;
			}								
		});
		header.getChild("linkandroid").setEndTextElementListener(new EndTextElementListener() {
			public void end(String androidLinkUrl) {
				TableParser.this.androidLinkUrl = androidLinkUrl;
			}								
		});
		header.getChild("image").setEndTextElementListener(new EndTextElementListener() {
			public void end(String url) {
				URL imageUrl = StringUtils.parseUrl("TableParser", url);
				
				// Header images with an unparseable URL are ignored, so hasImages reflects only
				// valid URLs.
				if (imageUrl != null)
				{
					imageSet.setUrl(ImageSet2.ImageVariant.NONE, ImageSet2.ImageKind.IMAGE, imageUrl);
				}
			}								
		});
		header.getChild("http://dashboard.thechurchapp.org/platform/feeds/schemas/double/", "image").setEndTextElementListener(new EndTextElementListener() {
			public void end(String url) {
				URL imageUrl = StringUtils.parseUrl("TableParser", url);
				
				if (imageUrl != null)
				{
					imageSet.setUrl(ImageSet2.ImageVariant.DOUBLE, ImageSet2.ImageKind.IMAGE, imageUrl);
				}
			}								
		});
		header.getChild("http://dashboard.thechurchapp.org/platform/feeds/schemas/ipad/", "image").setEndTextElementListener(new EndTextElementListener() {
			public void end(String url) {
				URL imageUrl = StringUtils.parseUrl("TableParser", url);
				
				if (imageUrl != null)
				{
					imageSet.setUrl(ImageSet2.ImageVariant.IPAD, ImageSet2.ImageKind.IMAGE, imageUrl);
				}
			}								
		});
		header.getChild("http://dashboard.thechurchapp.org/platform/feeds/schemas/ipad_double/", "image").setEndTextElementListener(new EndTextElementListener() {
			public void end(String url) {
				URL imageUrl = StringUtils.parseUrl("TableParser", url);
				
				if (imageUrl != null)
				{
					imageSet.setUrl(ImageSet2.ImageVariant.IPADDOUBLE, ImageSet2.ImageKind.IMAGE, imageUrl);
				}
			}								
		});
		header.getChild("title").setEndTextElementListener(new EndTextElementListener() {
			public void end(String title) {
				
				headerItem.title = title;
				
				// Any title or subtitle element marks the block as having content, even when its
				// text is empty.
				TableParser.this.hasHeaderItems = true;
			}								
		});
		header.getChild("subtitle").setEndTextElementListener(new EndTextElementListener() {
			public void end(String subtitle) {
				
				headerItem.subtitle = subtitle;
				
				TableParser.this.hasHeaderItems = true;
			}								
		});
		header.setEndElementListener(new EndElementListener() {
			public void end()
			{
				// A handler is built only for a non-empty name; the block counts as content even
				// if CreateHandler returns null.
				if(StringUtils.isNotEmpty(TableParser.this.androidHandlerName))
				{
					NavigationHandler handler = 
						NavigationHandler.CreateHandler(
							TableParser.this.androidHandlerName, 
							TableParser.this.androidLinkUrl);
					
					headerItem.setNavigationHandler(handler);
					
					TableParser.this.hasHeaderItems = true;
				}
				
				if(imageSet.hasImages())
				{
					headerItem.imageResourceSet = imageSet;
					
					TableParser.this.hasHeaderItems = true;
				}

				if(TableParser.this.hasHeaderItems)
				{
					// The Header is created lazily by the first block that has content; later
					// blocks add to it without changing its style.
					if(tableHandler.header == null)
					{
						tableHandler.header = new Header();
						tableHandler.header.setStyle(headerStyle);
					}

					tableHandler.header.addItem(headerItem, inputSequence);
				}

				// Cleared whether or not an item was added, so an empty block cannot inherit a
				// previous block's flag or handler.
				TableParser.this.hasHeaderItems = false;
				TableParser.this.androidHandlerName = null;
				TableParser.this.androidLinkUrl = null;
			}								
		});		
	}
}
