package com.lanmetra.widgets.showcase;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.handlers.common.ContentHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.BitmapCompositor;
import com.lanmetra.util.ImageLoader;
import com.lanmetra.util.cache.LocalCache;

import app.structure.DimenRes;

import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

/**
 * The ShowcaseContentHandler is used to load a message from the content server that is
 * presented in an overlay to the user on the mobile app. It can be used with or without a feed to
 * obtain the content data
 */
public class ShowcaseContentHandler extends ContentHandler {
	/**
	 * Represents a ShowcaseDialogFragment's layout appearance
	 */
	public enum ShowcaseStyle {
		DEFAULT,
		PROMPT,
	}

	/**
	 * Read once at class load from the app context, so the application must exist before this
	 * class is first used.
	 */
	private static final int CONTENT_IMAGE_WIDTH_DEFAULT =
			(int)TheChurchApp.getAppContext().getResources().getDimension(DimenRes.showcase_image_size);
	private static final int CONTENT_IMAGE_WIDTH_PROMPT =
			(int)TheChurchApp.getAppContext().getResources().getDimension(DimenRes.showcase_image_size_prompt);

	/**
	 * precached bitmap used for showcase display
	 */
	public Bitmap bitmap = null;
	/**
	 * body describes the message body for the showcase overlay
	 */
	@Expose
	public String body = null;
	/**
	 * images contains the images for this showcase handler
	 */
	@Expose
	public ImageSet images = null;
	/**
	 * items can contain navigation items to appear as call to action buttons on the overlay
	 */
	@Expose
	public ArrayList<NavigationItem> items = null;
	/**
	 * displayOptions contain optional information for display on the showcase overlay
	 */
	@Expose
	public DisplayOptions displayOptions = null;

	private int pendingResourceCount = 0;

	/**
	 * Downloads images for the content
	 */
	private void downloadPendingResources() {
		// With no images, parsing completes immediately instead of waiting on a download.
		if (images == null) {
			onPendingResourceCompleted();
			return;
		}

		// Counts the image request; each completion path below decrements it, and parsing finishes
		// once the count drops to zero or below.
		++pendingResourceCount;

		int maxSize = getStyle() == ShowcaseStyle.PROMPT ? CONTENT_IMAGE_WIDTH_PROMPT : CONTENT_IMAGE_WIDTH_DEFAULT;
		// A cache key means the bitmap is read from the local cache synchronously rather than
		// downloaded.
		String cacheKey = images.getOptimalKey(maxSize, 0, null);
		if (cacheKey != null) {
			bitmap = LocalCache.getCachedBitmap(cacheKey, maxSize);
			onPendingResourceCompleted();
		} else {
			URL optimalUrl = images.getOptimalUrl(maxSize, 0, null);
			if (optimalUrl != null) {
				final ArrayList<Bitmap> loaded = new ArrayList<>();
				ImageLoader.loadBitmaps(loaded, optimalUrl.toString(), false, new ImageLoader.ImageLoadCallback() {
					@Override
					public void onImageLoadFailed(ImageView imageView) {
						onPendingResourceCompleted();
					}

					@Override
					public void onImageLoaded(ImageView imageView, boolean fromCache) {
						if (loaded.size() > 0) {
							bitmap = BitmapCompositor.BitmapDecoder.decode(loaded.get(0));
						}

						onPendingResourceCompleted();
					}
				});
			} else {
				onPendingResourceCompleted();
			}
		}
	}

	/**
	 * @return true if there is content to display
	 */
	private boolean hasContent() {
		return title != null || body != null || images != null;
	}

	/**
	 * Called when a pending resource has been completed
	 */
	private void onPendingResourceCompleted() {
		--pendingResourceCount;
		// Uses <= 0 rather than == 0 so the images == null path, which decrements without a prior
		// increment, still completes.
		if (pendingResourceCount <= 0) {
			onParseCompleted();
		}
	}

	/* (non-Javadoc)
	 * @see com.lanmetra.thechurchapp.handlers.common.ContentHandler#FeedLoaded(java.lang.String, int, java.util.Map, boolean)
	 */
	@Override
	public void FeedLoaded(String response, int responseCode, Map<String, String> headers, boolean fromCache) {
		boolean success = false;
		Exception exc = null;
		try {
			success = parseJson(response);
		} catch (Exception e) {
			exc = e;
		}
		if (success) {
			downloadPendingResources();
		} else {
			// A parse that returns false without throwing still reports an error, so a plain
			// Exception is made for it.
			if (exc == null) {
				exc = new Exception();
			}
			FeedLoadError(exc);
		}
	}

	/**
	 * getStyle returns the style of the ShowcaseStyle
	 * @return style of the ShowcaseStyle
	 */
	public ShowcaseStyle getStyle() {
		// Two or more items switch to the prompt layout, which has room for both action buttons.
		return items != null && items.size() > 1 ? ShowcaseStyle.PROMPT : ShowcaseStyle.DEFAULT;
	}

	/* (non-Javadoc)
	 * @see com.lanmetra.thechurchapp.handlers.common.ContentHandler#loadData()
	 */
	@Override
	public boolean loadData() {
		if (feedUri == null && !hasContent()) {
			return false;
		}

		// store a reference to the active showcase
		ApplicationInstance.getRootInstance().activeShowcaseHandler = this;

		// Inline content with no feed skips the network fetch and goes straight to image download.
		if (feedUri == null && hasContent()) {
			downloadPendingResources();
			return true;
		}

		return super.loadData();
	}
}
