/*
 * Builds one JavaScript-enabled web view per table row of the reader handler, loads each row
 * handler's feed URI in it, and forwards touches and gestures to an optional selection listener.
 * The pager calls instantiateItem and destroyItem as pages come and go, and setPrimaryItem as the
 * current page settles. readerHandler.selectedIndex decides which page reports that its load has
 * finished. Every callback checks the listener for null, so it may be set or left unset at any
 * time.
 */
package com.lanmetra.thechurchapp.handlers.reader;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerAdapter;

import com.lanmetra.thechurchapp.handlers.common.ContentHandler2;
import com.lanmetra.thechurchapp.handlers.table.TableRow;

/**
 * The pages of the reader's post pager (ReaderPostFragment): one web view per row of the reader
 * feed, showing the page its row links to, and telling a listener of taps, scrolls and loads.
 */
public class ReaderItemContentAdapter extends PagerAdapter
{
	public interface ReaderSelectionListener
	{
		void onContentScrollFast();

		void onContentScrollVertical(boolean scrollUp);

		void onContentTapped();

		void onContentTouch(View view, MotionEvent event);

		void onSelectedItemContentLoaded(TableRow row);

		void onSelectedItemContentPageLoaded();
	}

	private final FragmentActivity activity;
	private final ReaderHandler readerHandler;
	private ReaderSelectionListener selectionListener = null;
	/**
	 * -1 matches no page, so the first setPrimaryItem call always reports its row.
	 */
	private int primaryPosition = -1;

	public ReaderItemContentAdapter(FragmentActivity activity, ReaderHandler readerHandler)
	{
		this.activity = activity;
		this.readerHandler = readerHandler;
	}

	public void setSelectionListener(ReaderSelectionListener selectionListener)
	{
		this.selectionListener = selectionListener;
	}

	@Override
	public int getCount()
	{
		// A null row list gives an empty pager.
		return readerHandler.tableRows != null ? readerHandler.tableRows.size() : 0;
	}

	@SuppressLint({"ClickableViewAccessibility", "SetJavaScriptEnabled"})
	@Override
	public Object instantiateItem(ViewGroup container, final int position)
	{
		final WebView webView = new WebView(activity);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onPageFinished(WebView view, String url)
			{
				// position is fixed when the page is made, so only the page whose index equals the
				// handler's selectedIndex when loading ends reports its load.
				if (position == readerHandler.selectedIndex && selectionListener != null)
				{
					selectionListener.onSelectedItemContentPageLoaded();
				}
			}
		});

		final GestureDetector gestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener()
		{
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e)
			{
				if (selectionListener != null) selectionListener.onContentTapped();
				return false;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
			{
				// Only mostly vertical scrolls are reported: distanceX 3 with distanceY -8 reports
				// true, while distanceX 8 with distanceY -3 reports nothing.
				if (selectionListener != null && Math.abs(distanceY) > Math.abs(distanceX))
				{
					// A negative distance is a drag downwards, which scrolls the content up.
					selectionListener.onContentScrollVertical(distanceY < 0);
				}
				return false;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
			{
				if (selectionListener != null) selectionListener.onContentScrollFast();
				return false;
			}
		});

		webView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (selectionListener != null) selectionListener.onContentTouch(v, event);
				gestureDetector.onTouchEvent(event);
				// Returning false leaves every touch to the web view itself, so its own scrolling
				// and links keep working while the listener and the detector only observe.
				return false;
			}
		});

		// A row with no handler, or whose handler has no feed URI, still gets a blank web view
		// added, so the pager has a page at that position.
		ContentHandler2 handler = readerHandler.tableRows.get(position).getHandler();
		Uri uri = handler != null ? handler.getFeedUri() : null;
		if (uri != null)
		{
			webView.loadUrl(uri.toString());
		}

		container.addView(webView);
		return webView;
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object)
	{
		super.setPrimaryItem(container, position, object);

		// The selected post's row is reported once each time another page becomes the current one.
		if (position != primaryPosition)
		{
			primaryPosition = position;
			if (selectionListener != null)
			{
				selectionListener.onSelectedItemContentLoaded(readerHandler.tableRows.get(position));
			}
		}
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{
		WebView webView = (WebView) object;
		container.removeView(webView);
		// destroy releases the web view after it leaves the container, so it must not be used
		// again.
		webView.destroy();
	}

	@Override
	public boolean isViewFromObject(View view, Object object)
	{
		return view == object;
	}
}
