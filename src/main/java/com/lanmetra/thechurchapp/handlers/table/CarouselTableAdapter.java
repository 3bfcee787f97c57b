/*
 * Presents the table rows held by a CarouselTableHandler as pages of a ViewPager carousel. Each
 * page is inflated when the pager asks for it. It shows the large image when that image is already
 * cached, and otherwise the row's small thumbnail, with a spinner while the item content is still
 * loading. When a page becomes primary, or its content arrives through refreshPrimaryImage, the
 * large image is loaded and the spinner is hidden once the load ends. release caches the large
 * images of every loaded item and then drops the context, view and handler, so the adapter cannot
 * be used after it.
 */
package com.lanmetra.thechurchapp.handlers.table;

import android.content.Context;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import app.structure.DimenRes;
import app.structure.IdRes;
import app.structure.LayoutRes;

import com.lanmetra.thechurchapp.handlers.common.ContentHandler2;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.util.ImageLoader;

import java.net.URL;

public class CarouselTableAdapter extends PagerAdapter
{
	private Context context;
	private CarouselTableHandler handler;
	private View.OnClickListener itemClickListener = null;
	
	/**
	 * Width passed to getOptimalUrl when preloadImages picks which large image to cache; the
	 * height is stored alongside it.
	 */
	private int imageWidth = 0;
	private int imageHeight = 0;
	
	/**
	 * The page last made primary and its index. refreshPrimaryImage uses them to reload only when
	 * the refreshed position is the one on screen; -1 means no page has been primary yet.
	 */
	private View currentView = null;
	private int currentPosition = -1;
	
	public CarouselTableAdapter(Context context, CarouselTableHandler handler, int width, int height)
	{
		super();
		
		this.context = context;
		this.handler = handler;
		
		this.imageWidth = width;
		this.imageHeight = height;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{
		// The object is the inflated page view itself, so it is cleaned up and then taken out of
		// the container.
		ViewUtils.cleanup((View)object);
		container.removeView((ViewGroup)object);
	}

	@Override
	public int getCount()
	{
		// One page per table row; the handler must still be present, so the pager must not query a
		// released adapter.
		int numImages = this.handler.tableRows.size();
		
		return numImages;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position)
	{
		Log.d("CarouselTableAdapter", "instantiateItem(" + position + ")");
		TableRow row = this.handler.tableRows.get(position);
		// The shown position label is 1-based, so page 0 is labelled "1".
		row.setPosition(Integer.toString(position + 1));
		
		View view = ViewUtils.inflate(LayoutRes.table_carousel_item, null, this.context);

		container.addView(view);
		
		ImageView largeImageView = (ImageView) view.findViewById(IdRes.carousel_image_large);
		
		largeImageView.setOnClickListener(this.itemClickListener);
		
		String imageUrl = getImageUrl(position);
		// The large URL is used only when it is known and already cached. Otherwise the thumbnail
		// sized to small_carousel_thumbnail_width is shown, and the spinner appears only when the
		// item content exists but has no data yet.
		if (imageUrl == null || !ImageLoader.isCached(imageUrl))
		{
			URL defaultThumbUrl = row.getOptimalUrl((int)this.context.getResources().getDimension(DimenRes.small_carousel_thumbnail_width), 0, null);
			
			imageUrl = defaultThumbUrl != null ? defaultThumbUrl.toString() : null;
			
			ContentHandler2 handler2 = this.handler.getItemContent(position);
			if (handler2 != null && !handler2.hasData())
			{
				//set loading spinner visible to true
                view.findViewById(IdRes.loading_spinner).setVisibility(View.VISIBLE);
			}
		}
		
		// imageUrl can be null here when neither a large nor a thumbnail URL was found.
		ImageLoader.loadImage(largeImageView, imageUrl, true);
		
		return view;
	}

	@Override
	public boolean isViewFromObject(View view, Object object)
	{
		return view == ((ViewGroup)object);
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader)
	{
	}

	@Override
	public Parcelable saveState()
	{
		return null;
	}
	
	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object)
	{
		// The pager calls this repeatedly for the same page; loadLargeImage skips a URL equal to
		// the view's tag, so repeats do not reload or show the spinner again.
		this.currentView = (ViewGroup)object;
		this.currentPosition = position;
		
		String imageUrl = this.getImageUrl(position);
		this.loadLargeImage(this.currentView, imageUrl);
		
		super.setPrimaryItem(container, position, object);
	}
	
	private String getImageUrl(int position)
	{
		// Yields null when the item has no content or its content has no data yet; -1 is passed as
		// the width, unlike preloadImages, which passes imageWidth.
		CarouselContentHandler handler = this.handler.getItemContent(position);
		
		URL imageUrl = null;
		if (handler != null && handler.hasData())
		{
			imageUrl = handler.images.getOptimalUrl(-1, 0, null);
		}
		
		String imageUrl2 = imageUrl != null ? imageUrl.toString() : null;
		
		return imageUrl2;
	}
	
	/**
	 * Called with the position whose content changed; it does nothing unless that position is the
	 * current primary page.
	 */
	public void refreshPrimaryImage(int position)
	{
		if (position == this.currentPosition && this.currentView != null)
		{
			String imageUrl = this.getImageUrl(position);
			this.loadLargeImage(this.currentView, imageUrl);
		}
	}
	
	private void loadLargeImage(final View itemView, String imageUrl)
	{
		final Context viewContext = this.context;
		final View spinner = itemView.findViewById(IdRes.loading_spinner);
		ImageView largeImageView = (ImageView) itemView.findViewById(IdRes.carousel_image_large);
		
		// A null URL, or one equal to the image view's tag, leaves the image and spinner as they
		// are.
		if (imageUrl != null && !imageUrl.equals((String) largeImageView.getTag()))
		{			
			spinner.setVisibility(View.VISIBLE);
			ImageLoader.loadImageWithCallback(largeImageView, imageUrl, true,
			new ImageLoader.ImageLoadCallback()
			{
				@Override
				public void onImageLoaded(ImageView imageView, boolean fromCache)
				{
					// Both outcomes hide the spinner, so a failed load does not leave it spinning.
					ViewUtils.setVisible(spinner, false, viewContext);
				}
				
				@Override
				public void onImageLoadFailed(ImageView imageView)
				{
					ViewUtils.setVisible(spinner, false, viewContext);
				}
			});
		}
	}
	
	private void preloadImages()
	{
		// Only rows whose item content already has data are cached; the others are skipped.
		for (int i = 0; i < this.handler.tableRows.size(); i++)
		{
			CarouselContentHandler handler = this.handler.getItemContent(i);
			
			if (handler != null && handler.hasData())
			{
				URL imageUrl = handler.images.getOptimalUrl(this.imageWidth, 0, null);
				if (imageUrl != null)
				{
					ImageLoader.cacheImage(imageUrl.toString());
				}
			}
		}
	}
	
	public void release()
	{
		// Runs before the handler is cleared because preloading reads the rows and item content
		// through it. Afterwards getCount and instantiateItem would dereference a null handler.
		this.preloadImages();
		
		this.context = null;
		this.currentView = null;
		this.handler = null;
	}
	
	public void setItemClickListener(View.OnClickListener listener)
	{
		this.itemClickListener = listener;
	}
}
