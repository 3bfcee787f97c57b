/*
 * Lets an optional listener adjust each row view right after the base adapter has bound it,
 * passing the position, the view and the row.
 */
package com.lanmetra.thechurchapp.handlers.reader;

import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.lanmetra.thechurchapp.handlers.table.TableRow;

import java.util.List;

/**
 * The post list in the reader's drawer (ReaderPostFragment): reader rows whose selected and read
 * state a listener sets as each row is bound.
 */
public class ReaderPostGridAdapter extends ReaderGridAdapter
{
	public interface ItemStateListener
	{
		void setupItemState(int position, View view, TableRow row);
	}

	private ItemStateListener itemStateListener = null;

	public ReaderPostGridAdapter(FragmentActivity activity, RecyclerView recyclerView, View.OnClickListener clickListener, RequestManager imageLoader, int rowLayoutId, List rows)
	{
		super(activity, recyclerView, clickListener, imageLoader, rowLayoutId, rows);
	}

	public void setItemStateListener(ItemStateListener itemStateListener)
	{
		this.itemStateListener = itemStateListener;
	}

	@Override
	protected void bindItemView(int position, View view, Object item)
	{
		// The base binding runs first, so the listener's changes are applied on top of it and are
		// not overwritten.
		super.bindItemView(position, view, item);

		// Items that are not TableRows, and any row bound while no listener is set, get only the
		// base binding.
		if (itemStateListener != null && item instanceof TableRow)
		{
			itemStateListener.setupItemState(position, view, (TableRow) item);
		}
	}
}
