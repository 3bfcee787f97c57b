package paging;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import pager.LoopingPagerAdapter;

/**
 * The pages of a featured header (FeaturedHeaderView): views made beforehand, each shown at its
 * index.
 */
public class FeaturedPagerAdapter extends LoopingPagerAdapter
{
	private final List<View> pages = new ArrayList<View>();

	public void addPage(View page, int position)
	{
		// List.add throws IndexOutOfBoundsException for a position beyond the current size, so
		// pages must be added at an existing index or at the end.
		pages.add(position, page);
		notifyDataSetChanged();
	}

	public int pageCount()
	{
		return pages.size();
	}

	@Override
	public int getCount()
	{
		return pages.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position)
	{
		// A null page is allowed: nothing is added to the container and null becomes the item.
		View page = pages.get(position);
		if (page != null)
		{
			// A page repeated by a looping adapter is moved rather than added twice.
			if (page.getParent() instanceof ViewGroup)
			{
				((ViewGroup) page.getParent()).removeView(page);
			}
			container.addView(page);
		}
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{
		// A repeated page may have been moved into another container by instantiateItem, so it is
		// removed only from the container that still holds it.
		if (object instanceof View && ((View) object).getParent() == container)
		{
			container.removeView((View) object);
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object)
	{
		return view == object;
	}
}
