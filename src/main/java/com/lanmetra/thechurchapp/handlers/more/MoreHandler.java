package com.lanmetra.thechurchapp.handlers.more;

import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.detail.DetailHandler;
import com.lanmetra.util.StringUtils;

import java.net.URL;
import java.util.List;

/**
 * The "more" page: banner images, a description and two groups of buttons (0 above, 1 below),
 * read by MoreParser and shown by MoreFragment. The map, give, Facebook and Twitter links become
 * buttons of group 0.
 */
public class MoreHandler extends DetailHandler
{
	public URL mapUrl;
	public URL giveUrl;
	public URL twitterUrl;
	public URL facebookUrl;
	public List<URL> bannerURLs;

	public MoreHandler()
	{
		super();
	}

	@Override
	public void clearData()
	{
		// The parent's fields are cleared first; the links and banners go back to null, so
		// getBannerUrls returns null until they are set again.
		super.clearData();
		this.mapUrl = null;
		this.giveUrl = null;
		this.twitterUrl = null;
		this.facebookUrl = null;
		this.bannerURLs = null;
	}

	public List<URL> getBannerUrls()
	{
		return this.bannerURLs;
	}

	@Override
	public HandlerFragment getFragment()
	{
		// The inherited fragment field is built once and reused until resetFragment clears it.
		if (this.fragment == null)
		{
			this.fragment = new MoreFragment(this);
		}
		return this.fragment;
	}

	@Override
	public ContentParser getParser()
	{
		return new MoreParser();
	}

	public boolean hasDescription()
	{
		return StringUtils.isNotEmpty(this.description);
	}

	@Override
	public void resetFragment()
	{
		this.fragment = null;
	}
}
