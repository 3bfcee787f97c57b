/*
 * Fills the subtabs pager from a list of navigation items and keeps only those that have a
 * handler. The first setTabs finds the pager and tab strip in the fragment's view and attaches
 * this adapter; later calls refresh it, and destroy detaches it so that the next setTabs attaches
 * it again.
 */
package app.structure;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.R;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.thechurchapp.handlers.subtabs.SubtabsFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The tabs of a subtabs screen (fragment_subtabs): a tab strip over a pager whose pages are the
 * screens of the tabs' navigation handlers. Tabs without a handler are left out.
 */
public class SubtabsAdapter extends FragmentPagerAdapter implements NavigationPager
{
	private final SubtabsFragment fragment;
	private final List<NavigationItem> items = new ArrayList<NavigationItem>();
	private ViewPager pager = null;

	public SubtabsAdapter(SubtabsFragment fragment)
	{
		super(fragment.getChildFragmentManager(), BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
		this.fragment = fragment;
	}

	@Override
	public void setTabs(List<NavigationItem> tabs, int selectedIndex)
	{
		// Before the fragment has a view there is no pager to find, so the call is ignored and the
		// old items stay.
		View root = fragment.getView();
		if (root == null)
		{
			return;
		}

		items.clear();
		if (tabs != null)
		{
			for (NavigationItem item : tabs)
			{
				// After this filter, positions and selectedIndex count only the kept items: for
				// example, with tabs A, B (no handler) and C, index 1 is C.
				if (item != null && item.getNavigationHandler() != null)
				{
					items.add(item);
				}
			}
		}

		if (pager == null)
		{
			pager = (ViewPager) root.findViewById(R.id.subtabs_pager);
			pager.setAdapter(this);
			TabLayout tabLayout = (TabLayout) root.findViewById(R.id.subtabs_tab_layout);
			if (tabLayout != null)
			{
				tabLayout.setupWithViewPager(pager);
			}
		}
		else
		{
			notifyDataSetChanged();
		}

		// An out-of-range index leaves the pager where it was.
		if (selectedIndex >= 0 && selectedIndex < items.size())
		{
			pager.setCurrentItem(selectedIndex, false);
		}
	}

	@Override
	public int getSelectedIndex()
	{
		// 0 before the first setTabs or after destroy.
		return pager != null ? pager.getCurrentItem() : 0;
	}

	@Override
	public void destroy()
	{
		if (pager != null)
		{
			pager.setAdapter(null);
			pager = null;
		}
		items.clear();
	}

	@Override
	public Fragment getItem(int position)
	{
		// as FragmentHostActivity shows a handler: its screen, with its feed loading
		NavigationHandler handler = items.get(position).getNavigationHandler();
		Fragment fragment = handler.getFragment();
		handler.loadData();
		return fragment;
	}

	@Override
	public int getCount()
	{
		return items.size();
	}

	@Override
	public long getItemId(int position)
	{
		// pages are kept by their handler, not by their position
		return System.identityHashCode(items.get(position).getNavigationHandler());
	}

	/**
	 * POSITION_NONE makes notifyDataSetChanged rebuild every page; with handler-based ids, the
	 * fragments of handlers still present are found again by their tags.
	 */
	@Override
	public int getItemPosition(Object object)
	{
		return POSITION_NONE;
	}

	@Override
	public CharSequence getPageTitle(int position)
	{
		return items.get(position).getName();
	}
}
