package pager;

import androidx.viewpager.widget.PagerAdapter;

/**
 * A pager adapter whose pages may repeat: getCount() can exceed the number of real pages, and
 * every pager position maps to one real page (DotIndicator shows one dot per real page).
 */
public abstract class LoopingPagerAdapter extends PagerAdapter
{
	/**
	 * The number of distinct pages.
	 */
	public int getRealCount()
	{
		// With no override every page is distinct, so the real count equals the pager count.
		return getCount();
	}

	/**
	 * The real page shown at a pager position.
	 */
	public int getRealPosition(int position)
	{
		int realCount = getRealCount();
		// Pager positions beyond the real count wrap round, so with 3 real pages position 7 shows
		// page 1. With no pages this gives 0 and avoids dividing by zero.
		return realCount > 0 ? position % realCount : 0;
	}
}
