/*
 * Opens a showcase overlay when navigated to, using either a showcase handler given to the
 * constructor or one built from the feed URI held by the NavigationHandler base. navigate attaches
 * a content-loaded listener and then starts loading. When the content arrives, the listener shows
 * a ShowcaseDialogFragment on the caller's context.
 */
package com.lanmetra.widgets.showcase;

import android.content.Context;

import com.lanmetra.thechurchapp.handlers.common.ContentHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

import java.lang.ref.WeakReference;

public class PromptHandler extends NavigationHandler {
	private ShowcaseContentHandler showcaseHandler = null;

	public PromptHandler() {
		super();
		this.type = HandlerType.Prompt;
	}

	public PromptHandler(ShowcaseContentHandler showcaseHandler) {
		super();
		this.type = HandlerType.Prompt;
		this.showcaseHandler = showcaseHandler;
	}

	/* (non-Javadoc)
	 * @see com.lanmetra.thechurchapp.handlers.common.NavigationHandler#navigate(android.content.Context, int, int)
	 */
	@Override
	public void navigate(final Context context, int requestCode, int position) {
		if (feedUri == null && showcaseHandler == null) {
			return;
		}

		// The handler is built only on the first call; later calls reuse the cached
		// showcaseHandler field.
		if (feedUri != null && showcaseHandler == null) {
			ContentHandler handler = ContentHandler.CreateHandler("showcase", feedUri);
			if (handler instanceof ShowcaseContentHandler) {
				showcaseHandler = (ShowcaseContentHandler)handler;
			}
		}

		// The context is held weakly so a pending load does not keep it alive; if it has been
		// collected when content arrives, nothing is shown.
		final WeakReference<Context> contextRef = new WeakReference<>(context);
		showcaseHandler.setOnContentLoadedListener(new ContentHandler.OnContentLoadedListener() {
			@Override
			public void onContentLoaded(ContentHandler handler) {
				Context context = contextRef.get();
				if (context != null) {
					new ShowcaseDialogFragment(context, showcaseHandler).show();
				}
			}
		});
		showcaseHandler.loadData();
	}
}
