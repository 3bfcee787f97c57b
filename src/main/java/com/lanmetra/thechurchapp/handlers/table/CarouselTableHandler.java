package com.lanmetra.thechurchapp.handlers.table;

import com.lanmetra.thechurchapp.handlers.common.ContentHandler;
import com.lanmetra.thechurchapp.handlers.common.ContentHandler2;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;

import java.util.HashMap;

/**
 * A photo carousel ("carousel"): a table whose rows are the photos, shown by
 * CarouselTableFragment. Each row's content (larger image, description) is a
 * CarouselContentHandler, the row's own or one made from the row's link, loaded on demand.
 */
public class CarouselTableHandler extends TableHandler
{
	/**
	 * Keyed by row index. Cleared with the data, so a reload's rows never get the old rows'
	 * content.
	 */
	private HashMap<Integer, CarouselContentHandler> itemContents = new HashMap<Integer, CarouselContentHandler>();

	public CarouselTableHandler()
	{
		super();
	}

	@Override
	public void clearData()
	{
		super.clearData();
		itemContents.clear();
	}

	/**
	 * The content of the row at index, or null when the row has neither content nor a link.
	 */
	public CarouselContentHandler getItemContent(int index)
	{
		if (tableRows == null || index < 0 || index >= tableRows.size())
		{
			return null;
		}

		// Only found content is cached; a row with no content is looked up again on every call.
		CarouselContentHandler content = itemContents.get(index);
		if (content == null)
		{
			ContentHandler2 rowHandler = tableRows.get(index).getHandler();
			if (rowHandler instanceof CarouselContentHandler)
			{
				content = (CarouselContentHandler) rowHandler;
			}
			else if (rowHandler != null && rowHandler.getFeedUri() != null)
			{
				// A row handler of another kind only lends its feed URI to a new carousel handler.
				content = (CarouselContentHandler) ContentHandler.CreateHandler("carousel", rowHandler.getFeedUri());
			}

			if (content != null)
			{
				itemContents.put(index, content);
			}
		}
		return content;
	}

	@Override
	public HandlerFragment getFragment()
	{
		if (this.fragment == null)
		{
			this.fragment = new CarouselTableFragment(this);
		}
		return this.fragment;
	}

	/**
	 * Tells the listener once the content of the row at index is there: at once when it already
	 * is, else when its load completes.
	 */
	public void loadItemContent(int index, ContentHandler.OnContentLoadedListener listener)
	{
		CarouselContentHandler content = getItemContent(index);
		// A row with no content never calls the listener.
		if (content == null)
		{
			return;
		}

		if (content.hasData())
		{
			listener.onContentLoaded(content);
		}
		else
		{
			// The listener is set before the load starts, so no completion can arrive before it.
			content.setOnContentLoadedListener(listener);
			content.loadData();
		}
	}
}
