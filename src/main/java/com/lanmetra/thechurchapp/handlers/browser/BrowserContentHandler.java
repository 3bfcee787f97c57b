package com.lanmetra.thechurchapp.handlers.browser;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.handlers.common.ContentHandler;
import com.lanmetra.util.SharingData;

/**
 * The content of a web post shown in place (a reader row): its id, title (inherited) and what it
 * shares.
 */
public class BrowserContentHandler extends ContentHandler
{
	@Expose @SerializedName("sapid")
	public String sapId;

	/**
	 * Only read from the "actionSheet" key and never written back out.
	 */
	@Expose(serialize = false) @SerializedName("actionSheet")
	public SharingData sharingData = null;

	public BrowserContentHandler()
	{
		super();
	}

	@Override
	public void clearData()
	{
		super.clearData();
		// This class's fields are emptied too, so a reused handler keeps no id or sharing data
		// from the last post.
		this.sapId = null;
		this.sharingData = null;
	}
}
