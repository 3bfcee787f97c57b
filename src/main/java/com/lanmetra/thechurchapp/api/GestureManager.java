/*
 * Installs one touch listener on the web view that first reports the raw event and then feeds it
 * to a gesture detector, which turns taps, scrolls and flings into listener calls. The web view
 * and its touch listener stay bound until detach() is called.
 */
package com.lanmetra.thechurchapp.api;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

/**
 * Watches the touches on a web view and tells its listener of taps, touches, vertical scrolls and
 * flings (BrowserFragment). The web view still gets every touch.
 */
public class GestureManager
{
	public interface GestureListener
	{
		void onContentTapped();

		void onContentTouch(View v, MotionEvent event);

		/**
		 * true when the content scrolls up (the finger drags downwards).
		 */
		void onContentScrollVertical(boolean scrollingUp);

		void onContentScrollFast();
	}

	private WebView webView;

	@SuppressLint("ClickableViewAccessibility")
	public GestureManager(Activity activity, WebView webView, final GestureListener listener)
	{
		this.webView = webView;
		// With any argument null, nothing is installed, but the web view is still kept so that
		// detach() can clear it.
		if (activity == null || webView == null || listener == null)
		{
			return;
		}

		final GestureDetector gestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener()
		{
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e)
			{
				listener.onContentTapped();
				return false;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
			{
				if (Math.abs(distanceY) > Math.abs(distanceX))
				{
					// Scroll distance is the old position minus the new one, so the finger moving
					// from y 120 to y 150 gives -30 and scrollingUp true; mostly sideways scrolls
					// are dropped.
					listener.onContentScrollVertical(distanceY < 0);
				}
				return false;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
			{
				listener.onContentScrollFast();
				return false;
			}
		});

		webView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				listener.onContentTouch(v, event);
				gestureDetector.onTouchEvent(event);
				// Returning false leaves the event to the web view, so its own scrolling and link
				// taps keep working.
				return false;
			}
		});
	}

	public void detach()
	{
		if (webView != null)
		{
			webView.setOnTouchListener(null);
			webView = null;
		}
	}
}
