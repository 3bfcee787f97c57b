/*
 * Shows a reader feed as a grid of table rows and turns a tap on a row into navigation to a single
 * post. A tap first marks the row read in the shared ReaderHandler. It then copies that handler,
 * sets the copy's selectedIndex to the row's position and navigates with the copy; that index is
 * what ReaderHandler tests to choose the post fragment and post activity. Read state is written to
 * preferences when the activity finishes.
 */
package com.lanmetra.thechurchapp.handlers.reader;

import android.annotation.SuppressLint;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import app.structure.ColorRes;
import app.structure.LayoutRes;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.table.TableFragment;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.util.DeviceUtils;

import com.bumptech.glide.Glide;

public class ReaderFragment extends TableFragment
{
	public static final String TAG = "ReaderFragment";
	
	private ReaderGridAdapter adapter = null;
	private ReaderHandler readerHandler = null;
	
	@SuppressLint("ValidFragment")
	public ReaderFragment(NavigationHandler handler)
	{
		super(handler);
		// Keeps the superclass's handler already cast, so the read-state and row calls below need
		// no casts.
		this.readerHandler = (ReaderHandler)this.handler;
	}
	
	public ReaderFragment()
	{
		super();
		this.readerHandler = null;
	}
	
	@Override
	public int getBackgroundResourceId()
	{
		return ColorRes.reader_feed_background;
	}
	
	@Override
	public int getLayoutResourceId()
	{
		return LayoutRes.reader_table;
	}
		
	@Override
	public void onClick(View view)
	{
		if (this.canClickItem(view))
		{
			TableRow row = (TableRow)view.getTag();
			
			FragmentActivity activity = this.getActivity();
			
			// Mark it as read.
			this.readerHandler.setItemRead(row);
			
			// Navigate to the reader post.
			ReaderHandler childHandler = (ReaderHandler)this.readerHandler.copy();
			// If the tagged row is not in tableRows, indexOf gives -1, which ReaderHandler treats
			// as the feed rather than a post.
			childHandler.selectedIndex = this.readerHandler.tableRows.indexOf(row);
			NavigationHandler.navigate(childHandler, activity);
		}
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		this.adapter = null;
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		// Saving only when the activity is finishing means one preferences write per session, not
		// one per pause; the null check covers a fragment made with the no-argument constructor.
		if (this.getActivity().isFinishing() && this.readerHandler != null)
		{
			// Save that read items state.
			this.readerHandler.saveReadState();
		}
	}
	
	@Override
	protected void setupTableRowAdapter()
	{
		if (this.readerHandler.tableRows != null)
		{
			boolean isTablet = DeviceUtils.isTablet(this.getActivity());
			
			// On a tablet the old adapter is dropped, so a fresh one is built from the current
			// activity, recycler view and row layout.
			if (isTablet)
			{
				this.adapter = null;
			}
			
			if (this.adapter != null)
			{
				this.adapter.setItems(this.readerHandler.tableRows);
			}
			else
			{
				this.adapter = new ReaderGridAdapter(this.getActivity(), this.getRecyclerView(), this, Glide.with(this), this.getRowLayoutResourceId(), this.readerHandler.tableRows);
			}
			
			this.setRecyclerViewAdapter(this.adapter);
		}
	}
}
