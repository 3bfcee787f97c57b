package com.lanmetra.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.ArrayList;
import java.util.Collection;

/**
 * An image view that shows a slideshow of bitmaps (the More page banner): the first bitmap added
 * to its collection shows at once, and with two or more it moves to the next every few seconds
 * while attached to a window.
 */
public class SlideShowImageView extends AppCompatImageView
{
	private static final long SLIDE_INTERVAL_MS = 5000;

	/**
	 * Overriding add means the loader needs only the collection. The follow-up is posted, so it
	 * runs on the main thread whoever calls add. ArrayList.addAll does not go through add.
	 */
	private final ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>()
	{
		@Override
		public boolean add(Bitmap bitmap)
		{
			boolean added = super.add(bitmap);
			post(new Runnable()
			{
				@Override
				public void run()
				{
					onBitmapAdded();
				}
			});
			return added;
		}
	};

	private int currentIndex = -1;

	private final Runnable nextSlide = new Runnable()
	{
		@Override
		public void run()
		{
			showSlide(currentIndex + 1);
			scheduleNextSlide();
		}
	};

	public SlideShowImageView(Context context)
	{
		super(context);
	}

	public SlideShowImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public SlideShowImageView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	/**
	 * The bitmaps of the slideshow; the image loader adds to it as images arrive.
	 */
	public Collection<Bitmap> getBitmapCollection()
	{
		return bitmaps;
	}

	private void onBitmapAdded()
	{
		// Only the first bitmap shows at once; later ones wait their turn.
		if (currentIndex < 0)
		{
			showSlide(0);
		}
		scheduleNextSlide();
	}

	private void showSlide(int index)
	{
		if (bitmaps.isEmpty())
		{
			return;
		}
		// The index wraps around: with 3 bitmaps, index 3 shows bitmap 0 again.
		currentIndex = index % bitmaps.size();
		setImageBitmap(bitmaps.get(currentIndex));
	}

	private void scheduleNextSlide()
	{
		// Removing first keeps at most one slide pending, so each new bitmap restarts the 5-second
		// wait instead of stacking timers.
		removeCallbacks(nextSlide);
		if (bitmaps.size() > 1 && isAttachedToWindow())
		{
			postDelayed(nextSlide, SLIDE_INTERVAL_MS);
		}
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		scheduleNextSlide();
	}

	@Override
	protected void onDetachedFromWindow()
	{
		removeCallbacks(nextSlide);
		super.onDetachedFromWindow();
	}
}
