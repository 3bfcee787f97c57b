package pager;

import android.os.Parcelable;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

/**
 * Wraps an adapter so its pages repeat without end in both directions (InfiniteViewPager starts
 * 100 cycles in): every position is handed to the wrapped adapter as its real position.
 */
public class InfinitePagerAdapter extends LoopingPagerAdapter
{
	private final PagerAdapter adapter;

	public InfinitePagerAdapter(PagerAdapter adapter)
	{
		this.adapter = adapter;
	}

	@Override
	public int getCount()
	{
		// Zero when the wrapped adapter is empty, so no position is ever mapped into an empty
		// adapter.
		return getRealCount() == 0 ? 0 : Integer.MAX_VALUE;
	}

	@Override
	public int getRealCount()
	{
		return adapter.getCount();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position)
	{
		return adapter.instantiateItem(container, getRealPosition(position));
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{
		adapter.destroyItem(container, getRealPosition(position), object);
	}

	@Override
	public boolean isViewFromObject(android.view.View view, Object object)
	{
		// Page objects are the wrapped adapter's own, so the check goes straight to it.
		return adapter.isViewFromObject(view, object);
	}

	@Override
	public void startUpdate(ViewGroup container)
	{
		adapter.startUpdate(container);
	}

	@Override
	public void finishUpdate(ViewGroup container)
	{
		adapter.finishUpdate(container);
	}

	@Override
	public Parcelable saveState()
	{
		// Only the wrapped adapter's state is saved; the pager's looping position is not part of
		// it.
		return adapter.saveState();
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader)
	{
		adapter.restoreState(state, loader);
	}
}
