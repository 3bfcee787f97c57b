/*
 * Shows one reader post at a time in a ViewPager, with the feed's rows in a list inside a drawer.
 * Paging in the ViewPager and taps in the drawer list both update the handler's selectedIndex and
 * mark the row read. Both also redraw the old and new list rows and keep the other view in step.
 * Touch, scroll and content callbacks show or hide the action bar and the drawer menu button, then
 * post two delayed messages that FadeHandler turns into hiding both three seconds later. The
 * selected row's loaded content supplies the title and the sharing data for the share menu.
 */
package com.lanmetra.thechurchapp.handlers.reader;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.structure.ColorRes;
import app.structure.DrawableRes;
import app.structure.IdRes;
import app.structure.LayoutRes;

import com.lanmetra.thechurchapp.FullscreenFragmentActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.browser.BrowserContentHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.widgets.TCAShareActionProvider;

import com.bumptech.glide.Glide;

import java.lang.ref.WeakReference;

public class ReaderPostFragment extends ReaderFragment implements ReaderItemContentAdapter.ReaderSelectionListener, ReaderPostGridAdapter.ItemStateListener
{
	/**
	 * Delay in milliseconds before the fades run: 3000 ms, counted from the latest
	 * scheduleAutoHideUI call.
	 */
	private static final int AUTO_FADE_WAIT_DURATION = 3000;
	/**
	 * Each fade is its own message code, so unscheduleAutoHideUI can remove both by code.
	 */
	private static final int AUTO_FADE_ACTION_BAR = 1;
	private static final int AUTO_FADE_MENU_BUTTON = 2;
	
	/**
	 * Passed to every drawer open, open-check and shadow call below, so they all refer to the same
	 * drawer edge.
	 */
	private static final int GRAVITY = 5;
	
	// Hides the action bar and the menu button after a period of inactivity.
	// Holds the fragment weakly so that pending messages don't keep it alive.
	private static class FadeHandler extends Handler
	{
	    private final WeakReference fragmentRef;

	    FadeHandler(ReaderPostFragment fragment)
	    {
	    	this.fragmentRef = new WeakReference<>(fragment);
	    }
	    
	    @Override
	    public void handleMessage(Message msg)
	    {
	    	ReaderPostFragment feed = (ReaderPostFragment) this.fragmentRef.get();
	    	// Once the fragment has been collected, late messages are dropped.
	    	if (feed == null) return;
	    	
	    	switch (msg.what)
	    	{
	    		case AUTO_FADE_ACTION_BAR:
	    			feed.showActionBar(false);
	    			break;
	    			
	    		case AUTO_FADE_MENU_BUTTON:
	    			ReaderPostFragment.showFeedMenuButtonAnimatedFor(feed, false);
	    			break;
	    	}
	    }
	}

	/**
	 * The no-argument Handler constructor binds it to the Looper of the thread that constructs the
	 * fragment, and the fade messages run there.
	 */
	private Handler autoFadeHandler = new FadeHandler(this);
	
	/**
	 * Set when the share submenu is prepared. While true, a loaded page no longer hides the
	 * chrome.
	 */
	private boolean showsChromeOnPageLoaded = false;
	
	private DrawerLayout drawerLayout = null;
	/**
	 * Kept up to date by the drawer listener, so initializeContent can reopen the drawer when
	 * content is set up again.
	 */
	private boolean isDrawerOpen = false;
	
	/**
	 * Separate from ReaderFragment's private adapter. It is set only by this class's
	 * setupTableRowAdapter and stays null until that runs with rows present.
	 */
	private ReaderPostGridAdapter adapter = null;
	private ReaderHandler readerHandler = null;
	private SharingData sharingData = null;
	
	@SuppressLint("ValidFragment")
	public ReaderPostFragment(NavigationHandler handler)
	{
		super(handler);
		this.readerHandler = (ReaderHandler)handler;
	}
	
	public ReaderPostFragment()
	{
		super();
		this.readerHandler = null;
	}
	
	private void addMenuItems(Menu menu)
	{
		TCAShareActionProvider.setup(this.getActivity(), menu, this.sharingData, this.getOnPreparedShareMenuListener());
	}
	
	private ViewPager.SimpleOnPageChangeListener getOnPageChangeListener()
	{
		return new ViewPager.SimpleOnPageChangeListener()
		{
			@Override
			public void onPageSelected(int index)
			{
				// Keep track of old selected index so we can update it in the RecyclerView.
				int oldIndex = ReaderPostFragment.this.readerHandler.selectedIndex;
				
				TableRow row = ReaderPostFragment.this.readerHandler.tableRows.get(index);
				
				// Reset selection of tableRow in handler.
				ReaderPostFragment.this.readerHandler.selectedIndex = index;
				
				// Mark it as read.
				ReaderPostFragment.this.readerHandler.setItemRead(row);
				
				// Update RecyclerView selection.
				if (ReaderPostFragment.this.getRecyclerView() != null)
				{
					RecyclerView.Adapter adapter = ReaderPostFragment.this.getRecyclerView().getAdapter();
					
					if (adapter != null)
					{
						// Redrawing both positions lets setupItemState move the selected look from
						// the old row to the new one. Notifying only the new row would leave the
						// old row drawn as selected.
						adapter.notifyItemChanged(oldIndex);
						adapter.notifyItemChanged(ReaderPostFragment.this.readerHandler.selectedIndex);
					}
					
					ReaderPostFragment.this.getRecyclerView().scrollToPosition(index);
				}
				
				ReaderPostFragment.this.onItemContentPaged();
			}
		};
	}
	
	private TCAShareActionProvider.OnPreparedSubMenuListener getOnPreparedShareMenuListener()
	{
		return new TCAShareActionProvider.OnPreparedSubMenuListener()
		{
			@Override
			public void onSubMenuPrepared()
			{
				// Opening the share submenu keeps the chrome up: the flag stops the page-loaded
				// hide, and any pending fades are cancelled.
				ReaderPostFragment.this.showsChromeOnPageLoaded = true;
				ReaderPostFragment.this.unscheduleAutoHideUI();
			}
		};
	}
	
	// Static accessors for the fragment's state.
	static ReaderHandler getReaderHandler(ReaderPostFragment fragment)
	{
		return fragment.readerHandler;
	}
	
	static void setDrawerOpen(ReaderPostFragment fragment, boolean val)
	{
		fragment.isDrawerOpen = val;
	}
	
	private boolean isActionBarShowing()
	{
		// Returns false for any other activity, so onContentTapped then shows the chrome.
		return (this.getActivity() instanceof FullscreenFragmentActivity && ((FullscreenFragmentActivity)this.getActivity()).isActionBarShowing());
	}
		
	static void setShowsChromeOnPageLoaded(ReaderPostFragment fragment, boolean val)
	{
		fragment.showsChromeOnPageLoaded = val;
	}
	
	static void showFeedMenuButtonAnimatedFor(ReaderPostFragment fragment, boolean show)
	{
		fragment.showFeedMenuButtonAnimated(show);
	}
	
	private void showFeedMenuButtonAnimated(boolean show)
	{
		View button = this.findViewById(IdRes.drawer_menu_button);
		ViewUtils.setVisible(button, show, this.getActivity());
	}
	
	private void updateItemViewState(View view, TableRow row, boolean selected)
	{
		if (view == null) return;
		
		// A selected row is always drawn at full alpha. Only a read row that is not selected drops
		// to 0.5 on its name, date and alt views.
		boolean read = !selected && this.readerHandler.isItemRead(row);
		float alpha = read ? 0.5f : 1;
		
		int[] ids = new int[] {IdRes.row_name, IdRes.row_date, IdRes.row_alt};
		for (int id : ids)
		{
			View view2 = view.findViewById(id);
			ViewUtils.setAlpha(view2, alpha);
		}
		
		view.setSelected(selected);
		
		View cellContainer = view.findViewById(IdRes.cell_container);
		// The cell container is set back to full alpha on every call, whatever the read state.
		ViewUtils.setAlpha(cellContainer, 1);
	}
	
	@Override
	public int getBackgroundResourceId()
	{
		return ColorRes.table_drawer_background;
	}
	
	@Override
	public int getLayoutResourceId()
	{
		return LayoutRes.table_drawer;
	}
	
	@Override
	public void initializeContent()
	{
		// scrollPosition is set before calling the superclass, so the value is in place during its
		// setup.
		this.scrollPosition = this.readerHandler.selectedIndex;
		super.initializeContent();
		
		ViewPager viewPager = (ViewPager)this.findViewById(IdRes.viewPager);
		
		// On a repeat setup, the existing pager adapter is kept and only notified. The page
		// listener is added only with a new adapter, so it is never registered twice.
		if (viewPager.getAdapter() != null)
		{
			viewPager.getAdapter().notifyDataSetChanged();
		}
		else
		{
			ReaderItemContentAdapter adapter = new ReaderItemContentAdapter(this.getActivity(), this.readerHandler);
			adapter.setSelectionListener(this);
			
			viewPager.setAdapter(adapter);
			// This runs before the listener is added, so jumping to the starting post does not
			// call onPageSelected.
			viewPager.setCurrentItem(this.readerHandler.selectedIndex, false);	// false = don't animate
			viewPager.addOnPageChangeListener(this.getOnPageChangeListener());
		}
		
		View menuButton = this.findViewById(IdRes.drawer_menu_button);
		if (menuButton != null) menuButton.setOnClickListener(this);
		
		if (this.contentRootView instanceof DrawerLayout)
		{
			this.drawerLayout = (DrawerLayout)this.contentRootView;
			// Locked closed, so swipes do not open it. openDrawer still opens it from the menu
			// button.
			this.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			
			this.drawerLayout.setScrimColor(ContextCompat.getColor(TheChurchApp.getAppContext(), ColorRes.table_drawer_scrim));
			this.drawerLayout.setDrawerShadow(DrawableRes.shadow_drawermenu_left, GRAVITY);
			
			this.drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener()
			{
				@Override
				public void onDrawerClosed(View drawerView)
				{
					ReaderPostFragment.setDrawerOpen(ReaderPostFragment.this, false);
				}
				
				@Override
				public void onDrawerOpened(View drawerView)
				{
					ReaderPostFragment.setDrawerOpen(ReaderPostFragment.this, true);
				}
			});
			
			this.drawerLayout.setFocusableInTouchMode(false);
			
			// Restores a drawer that was open before the content was set up again.
			if (this.isDrawerOpen)
			{
				this.drawerLayout.openDrawer(GRAVITY);
			}
		}
		else
		{
			this.drawerLayout = null;
		}
		
		if (this.getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			// Hide the action bar when the device is in landscape mode.
			this.showActionBar(false);
		}
	}
	
	@Override
	public boolean onBackKeyPressed()
	{
		// Back closes an open drawer and reports the key as handled; otherwise it returns false
		// and leaves the key to the caller.
		if (this.drawerLayout != null && this.drawerLayout.isDrawerOpen(GRAVITY))
		{
			this.drawerLayout.closeDrawers();
			return true;
		}
		else
		{
			return false;
		}
	}
	
	@Override
	public void onClick(View view)
	{
		if (this.canClickItem(view))
		{
			TableRow row = (TableRow)view.getTag();
			
			// If the tapped row is already selected, nothing moves, but the drawer still closes.
			int newIndex = this.readerHandler.tableRows.indexOf(row);
			int oldIndex = this.readerHandler.selectedIndex;
			
			if (newIndex != oldIndex)
			{
				this.readerHandler.selectedIndex = newIndex;
				
				// Mark it as read.
				this.readerHandler.setItemRead(row);
				
				if (this.getRecyclerView() != null)
				{
					RecyclerView.Adapter adapter = this.getRecyclerView().getAdapter();
					
					if (adapter != null)
					{
						adapter.notifyItemChanged(oldIndex);
						adapter.notifyItemChanged(this.readerHandler.selectedIndex);
					}
					
					this.getRecyclerView().scrollToPosition(newIndex);
				}
				
				if (this.adapter != null)
				{
					// Changing the page also fires onPageSelected, which marks the same row and
					// redraws the same list rows again.
					ViewPager viewPager = (ViewPager)this.findViewById(IdRes.viewPager);
					
					if (viewPager != null)
					{
						// If they're more than one item apart, don't animate.
						if (Math.abs(this.readerHandler.selectedIndex - oldIndex) > 1)
						{
							viewPager.setCurrentItem(newIndex, false);	// false = don't animate.
						}
						else
						{
							viewPager.setCurrentItem(newIndex);
						}
					}
					
					this.lastItemClickTimestamp -= 1500; // Let the next item click go through.
				}
			}
			
			// Close the drawer.
			if (this.drawerLayout != null) this.drawerLayout.closeDrawers();
		}
		else if (view.getId() == IdRes.drawer_menu_button)
		{
			if (this.drawerLayout != null)
			{
				// Pending fades are cancelled so they do not fire while the drawer is open.
				this.unscheduleAutoHideUI();
				this.showActionBar(false);
				this.drawerLayout.openDrawer(GRAVITY);
			}
		}
	}
	
	@Override
	public void onContentScrollFast()
	{
		this.showFeedMenuButtonAnimated(true);
		
		this.scheduleAutoHideUI();
	}
	
	@Override
	public void onContentScrollVertical(boolean scrollUp)
	{
		this.showActionBar(scrollUp);
		
		this.scheduleAutoHideUI();
	}
	
	@Override
	public void onContentTapped()
	{
		// One tap toggles both pieces of chrome together, based on whether the bar is showing now.
		boolean show = !this.isActionBarShowing();
		this.showActionBar(show);
		this.showFeedMenuButtonAnimated(show);
		
		this.scheduleAutoHideUI();
	}
	
	@Override
	public void onContentTouch(View view, MotionEvent event)
	{

	}
	
	@Override
	public void onCreate(Bundle state)
	{
		super.onCreate(state);
		this.setHasOptionsMenu(true);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		this.addMenuItems(menu);
	}
	
	public void onItemContentPaged()
	{
		// When the user moves to a new item, hide the action bar and show the feed menu button.
		this.showActionBar(false);
		this.showFeedMenuButtonAnimated(true);
		
		this.scheduleAutoHideUI();
	}
	
	@Override
	public void onSelectedItemContentLoaded(TableRow row)
	{
		// The handler is then cast to BrowserContentHandler, so any row with a handler that
		// reaches here must carry one.
		if (row.getHandler() == null) return;
		
		BrowserContentHandler handler = (BrowserContentHandler)row.getHandler();
		String title = StringUtils.isNotEmpty(handler.title) ? handler.title : "";
		
		this.setTitle(title);
		
		// A reference comparison: the menu is rebuilt only for a different SharingData instance,
		// and addMenuItems passes it to the share provider.
		if (this.sharingData != handler.sharingData)
		{
			this.sharingData = handler.sharingData;
			this.refreshOptionsMenu();
		}
	}
	
	@Override
	public void onSelectedItemContentPageLoaded()
	{
		// In this class, the flag is set only by the share submenu listener and
		// setShowsChromeOnPageLoaded.
		if (this.showsChromeOnPageLoaded)
		{
			return;
		}
		
		// When the selected item's content is ready, hide the action bar and feed menu button.
		this.showActionBar(false);
		this.showFeedMenuButtonAnimated(false);
	}
	
	public void scheduleAutoHideUI()
	{
		// Removing first leaves a single pending pair, so each call restarts the three-second
		// countdown instead of stacking fades.
		this.unscheduleAutoHideUI();
		
		if (this.autoFadeHandler != null)
		{
			Message fadeActionBarMessage = this.autoFadeHandler.obtainMessage(AUTO_FADE_ACTION_BAR);
			this.autoFadeHandler.sendMessageDelayed(fadeActionBarMessage, AUTO_FADE_WAIT_DURATION);
			
			Message fadeMenuButtonMessage = this.autoFadeHandler.obtainMessage(AUTO_FADE_MENU_BUTTON);
			this.autoFadeHandler.sendMessageDelayed(fadeMenuButtonMessage, AUTO_FADE_WAIT_DURATION);
		}
	}
	
	@Override
	public void setupItemState(int position, View view, TableRow row)
	{
		// Comparing each position with selectedIndex leaves exactly one selected row, provided
		// both the old and new positions are redrawn on every change.
		boolean selected = position == this.readerHandler.selectedIndex;
		this.updateItemViewState(view, row, selected);
	}
	
	@Override
	protected void setupTableRowAdapter()
	{
		if (this.readerHandler.tableRows != null)
		{
			// Unlike the feed, a new post grid adapter is built on every call, with this fragment
			// as its item state listener.
			this.adapter = new ReaderPostGridAdapter(this.getActivity(), this.getRecyclerView(), this, Glide.with(this), this.getRowLayoutResourceId(), this.readerHandler.tableRows);
			this.adapter.setItemStateListener(this);
			
			this.setRecyclerViewAdapter(this.adapter);
		}
	}
	
	public void showActionBar(boolean show)
	{
		if (this.getActivity() instanceof FullscreenFragmentActivity)
		{
			FullscreenFragmentActivity activity = (FullscreenFragmentActivity)this.getActivity();
			// The only effect is toggling the activity's back-navigation chrome; activities of any
			// other type are left alone.
			activity.setNavigateBackVisible(show);
		}
	}
	
	public void unscheduleAutoHideUI()
	{
		// Removes only the two fade codes; any other messages on the handler stay queued.
		this.autoFadeHandler.removeMessages(AUTO_FADE_ACTION_BAR);
		this.autoFadeHandler.removeMessages(AUTO_FADE_MENU_BUTTON);
	}
	
	@Override
	protected boolean supportsConnectionBar()
	{
		return false;
	}
}
