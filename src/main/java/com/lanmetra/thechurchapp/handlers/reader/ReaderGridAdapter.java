package com.lanmetra.thechurchapp.handlers.reader;

import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.lanmetra.thechurchapp.handlers.table.TableAdapter;

import java.util.List;

/**
 * The rows of a reader feed (ReaderFragment): table rows without a header, each one tagged with
 * its row so a tap opens that post.
 */
public class ReaderGridAdapter extends TableAdapter
{
	protected final RecyclerView recyclerView;

	public ReaderGridAdapter(FragmentActivity activity, RecyclerView recyclerView, View.OnClickListener clickListener, RequestManager imageLoader, int rowLayoutId, List rows)
	{
		// The recycler view is kept, protected, for subclasses; TableAdapter is not given it.
		super(activity, clickListener, imageLoader, rowLayoutId, rows, null);
		this.recyclerView = recyclerView;
	}
}
