/*
 * Keeps a view pager and a bottom navigation bar in step over one list of navigation items.
 * setNavigationItems trims the list to what the bar can hold, builds one menu item per entry with
 * its cached icon, and gives the pager a fresh adapter. The list index is both the page position
 * and the menu item id, so a tap on the bar moves the pager, and selectPosition moves both views.
 * Either view may be absent from the layout; each method checks for null and works with whichever
 * view is there.
 */
package app.structure;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.util.cache.LocalCache;

import java.util.ArrayList;
import java.util.List;

/**
 * MainActivity's tabs: one page of the view pager per navigation item, showing its handler's
 * fragment, and one bottom bar item per page whose menu item id is its position.
 */
public class BottomBarHost
{
    private final FragmentActivity activity;
    private final ViewPager pager;
    private final BottomNavigationView bottomBar;
    /**
     * Shared by the bar, the pager adapter and the lookups; an item's index here is its page
     * position and its menu item id.
     */
    private final List<NavigationItem> items = new ArrayList<>();

    public BottomBarHost(FragmentActivity activity, View rootView)
    {
        this.activity = activity;
        this.pager = rootView.findViewById(IdRes.viewPager);
        this.bottomBar = rootView.findViewById(IdRes.bottom_tabbar);
        if (bottomBar != null)
        {
            bottomBar.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener()
            {
                @Override
                public boolean onNavigationItemSelected(@NonNull MenuItem item)
                {
                    // the bar checks the item itself once this returns: only the page follows
                    if (pager != null)
                    {
                        // The menu item id is the page position, as set in setNavigationItems;
                        // false jumps to the page without a smooth scroll.
                        pager.setCurrentItem(item.getItemId(), false);
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Shows the items as tabs (the bottom bar holds at most its maximum item count) and selects
     * selectedIndex, or the first tab when that is out of range.
     */
    public void setNavigationItems(List<NavigationItem> navigationItems, int selectedIndex)
    {
        items.clear();
        if (navigationItems != null)
        {
            // Without a bar, every item is kept; with one, for example 7 items and a maximum of 5,
            // subList keeps items 0 to 4.
            int max = bottomBar != null ? bottomBar.getMaxItemCount() : navigationItems.size();
            items.addAll(navigationItems.subList(0, Math.min(max, navigationItems.size())));
        }

        if (bottomBar != null)
        {
            Menu menu = bottomBar.getMenu();
            // Cleared before adding, so the menu holds only the new items.
            menu.clear();
            int iconSize = bottomBar.getItemIconSize();
            for (int i = 0; i < items.size(); i++)
            {
                NavigationItem item = items.get(i);
                // Group NONE, id i and order i, so the id equals the position that the listener
                // and selectPosition rely on.
                MenuItem menuItem = menu.add(Menu.NONE, i, i, item.getName());
                // An item with no icon, or whose bitmap is not in the cache at the bar's icon
                // size, gets a menu item with no icon.
                Bitmap icon = item.icon != null ? LocalCache.getCachedBitmap(item.icon, iconSize) : null;
                if (icon != null)
                {
                    menuItem.setIcon(new BitmapDrawable(activity.getResources(), icon));
                }
            }
        }

        if (pager != null)
        {
            // A new adapter each time makes the pager read the new count and pages.
            pager.setAdapter(new TabAdapter());
        }
        // For example, selectedIndex 4 with 3 items selects 0; with no items, selectPosition
        // returns at its range check.
        selectPosition(selectedIndex >= 0 && selectedIndex < items.size() ? selectedIndex : 0);
    }

    public NavigationItem currentNavigationItem()
    {
        int position = selectedPosition();
        return position >= 0 ? items.get(position) : null;
    }

    public BottomNavigationView bottomNavigationView()
    {
        return bottomBar;
    }

    public void selectPosition(int position)
    {
        if (position < 0 || position >= items.size())
        {
            return;
        }
        // Each view is set only when it differs, which skips redundant updates.
        if (pager != null && pager.getCurrentItem() != position)
        {
            pager.setCurrentItem(position, false);
        }
        if (bottomBar != null && bottomBar.getSelectedItemId() != position)
        {
            bottomBar.setSelectedItemId(position);
        }
    }

    /** -1 while there are no tabs. */
    public int selectedPosition()
    {
        if (items.isEmpty() || pager == null)
        {
            return -1;
        }
        return pager.getCurrentItem();
    }

    public Fragment fragmentAt(int position)
    {
        if (position < 0 || position >= items.size())
        {
            return null;
        }
        NavigationHandler handler = items.get(position).getNavigationHandler();
        return handler != null ? handler.getFragment() : null;
    }

    /** Drops the tabs and their fragments. */
    public void destroy()
    {
        if (pager != null)
        {
            pager.setAdapter(null);
        }
        items.clear();
        if (bottomBar != null)
        {
            bottomBar.getMenu().clear();
        }
    }

    private class TabAdapter extends FragmentPagerAdapter
    {
        TabAdapter()
        {
            // Only the current page's fragment reaches RESUMED; the others stop at STARTED.
            super(activity.getSupportFragmentManager(), BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @NonNull
        @Override
        public Fragment getItem(int position)
        {
            // as FragmentHostActivity shows a handler: its screen, with its feed loading
            Fragment fragment = fragmentAt(position);
            items.get(position).getNavigationHandler().loadData();
            return fragment;
        }

        @Override
        public int getCount()
        {
            return items.size();
        }
    }
}
