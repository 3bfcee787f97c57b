package com.lanmetra.thechurchapp.handlers.notes;

import android.content.Context;
import android.content.res.Resources;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ActionMode;

import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.api.AsyncDataUploader;
import com.lanmetra.thechurchapp.handlers.inbox.InboxRowAdapter;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.widgets.FadingTextView;

import app.structure.ColorRes;
import app.structure.DimenRes;
import app.structure.IdRes;
import app.structure.LayoutRes;
import app.structure.MenuRes;
import app.structure.ScheduleThemes;
import app.structure.StringResources;
import com.bumptech.glide.RequestManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Row adapter class for the note list.
 */
public class NoteListAdapter extends InboxRowAdapter implements View.OnLongClickListener
{
	/**
	 * Contextual action bar shown while rows are selected. Closing it clears every selection.
	 */
	private class ActionModeCallback implements ActionMode.Callback
	{
		private NoteListAdapter adapter;

		public ActionModeCallback(NoteListAdapter adapter)
		{
			this.adapter = adapter;
		}

		private void updateTitle(ActionMode actionMode)
		{
			FadingTextView title = (FadingTextView)actionMode.getCustomView();
			if(title != null)
			{
				// The title shows the live count, for example "2 Selected" after two rows are
				// picked.
				title.setText(String.format("%d Selected", adapter.getSelectedCount()));
			}
		}

		@Override
		public void onDestroyActionMode(ActionMode mode)
		{
			adapter.clearSelection();
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu)
		{
			// The custom title view is set before updateTitle reads it back through getCustomView.
			mode.setCustomView((FadingTextView)ViewUtils.inflate(LayoutRes.actionbar_fading_title, null, getContext()));
			mode.getMenuInflater().inflate(MenuRes.note_list_editmode, menu);
			updateTitle(mode);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu)
		{
			updateTitle(mode);
			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item)
		{
			if(item.getItemId() == IdRes.menuitem_delete)
			{
				adapter.deleteSelectedRows();
				return true;
			}

			return false;
		}
	}

	public NoteListAdapter(Context context, View.OnClickListener clickListener, RequestManager requestManager, int rowResourceId, TableHandler tableHandler)
	{
		super(context, clickListener, requestManager, rowResourceId, tableHandler);

		// set up state for all of the (un)selected rows
		initSelection(tableHandler.tableRows.size());
	}

	private void updateRowSelection(View tableRowView, TableRow item)
	{
		View container = tableRowView.findViewById(IdRes.row_container);
		int position = getPosition(item);
		// A row not found in the list (position -1) is drawn as unselected.
		boolean selected = position >= 0 ? checkedStates.get(position) : false;

		if(container != null)
		{
			// A resource of 0 removes the background, so the highlight from a recycled row does
			// not carry over.
			container.setBackgroundResource(selected ? ColorRes.note_list_item_background_selected : 0);
		}
	}

	/**
	 * Begin the deletion process on the selected rows in the associated row list.
	 */
	public void deleteSelectedRows()
	{
		// create a list for calculating the number of items deleted
		List<TableRow> deletedRows = new ArrayList<TableRow>();
		
		// walk the selected rows in reverse order
		for(int i = checkedStates.size() - 1; i >= 0; i--)
		{
			// Rows are collected from the highest index down, so the rows go into the list in
			// descending position order.
			if(checkedStates.get(i))
			{
				// add qualifying row to the list of deleted rows
				deletedRows.add((TableRow)getItem(i));
			}
		}

		// walk the list of deleted rows and queue a deletion API call for each
		for(TableRow row : deletedRows)
		{
			AsyncDataUploader.QueueItem queueItem = new AsyncDataUploader.QueueItem();
			queueItem.userId = row.getHandler().authProviderId;
			queueItem.url = row.getHandler().getFeedSource();
			queueItem.method = "DELETE";
			// Notes are queued under their sapId, which onResume uses to drop rows still waiting
			// for deletion. Other rows fall back to the URL.
			queueItem.queueId = (row.getHandler() instanceof NoteHandler) ? ((NoteHandler)row.getHandler()).sapId : queueItem.url;
			// A failed delete stays queued and is retried.
			queueItem.retryOnFailure = true;
			
			// queue the deletion and remove the row
			AsyncDataUploader.getInstance().queueItem(queueItem);
			// The row leaves the list right away, before the server confirms the delete.
			removeItem(row);
			
			// broadcast notice of deletion
			if(row.getHandler() instanceof NoteHandler)
				new NoteEvent((NoteHandler)row.getHandler(), queueItem).send();
		}
		
		// All deletes are queued first and then sent together.
		AsyncDataUploader.transmitQueuedItems();
		
		// build up and display number of notes deleted
		String message = null;
		Resources resources = getContext().getResources();
		// With nothing selected no toast appears. With 3 rows deleted, the plural string is
		// formatted with 3.
		if(deletedRows.size() == 1)
		{
			message = resources.getString(StringResources.notes_delete_one);
		}
		else if(deletedRows.size() > 1)
		{
			message = String.format(resources.getString(StringResources.notes_delete_multiple), deletedRows.size());
		}
		
		if(message != null)
		{
			Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Toggles the selection state for a row.
	 */
	public void toggleRowSelection(View tableRowView)
	{
		if(tableRowView == null || tableRowView.getTag() == null)
		{
			// can't toggle selection if we don't have a table row to work with
			return;
		}

		// update logical selection state
		TableRow tableRow = (TableRow)tableRowView.getTag();
		int selectedPosition = getPosition(tableRow);
		// A stale tag pointing at a row no longer in the list leaves the selection unchanged.
		if(selectedPosition < 0 || selectedPosition >= checkedStates.size())
			return;
		
		checkedStates.set(selectedPosition, !checkedStates.get(selectedPosition));
		
		// update visual selection state
		updateRowSelection(tableRowView, tableRow);

		if(getSelectedCount() > 0)
		{
			// start the action mode if there is none and the context is a FragmentHostActivity
			if(actionMode == null && getContext() instanceof FragmentHostActivity)
			{
				actionMode = ((FragmentHostActivity)getContext()).startSupportActionMode(new ActionModeCallback(this));
			}
			else if(actionMode != null)
			{
				// update the action mode
				actionMode.invalidate();
			}
		}
		else
		{
			// no rows are selected anymore
			clearSelection();
		}
	}

	@Override
	protected void bindItemView(int position, View tableRowView, Object itemObj)
	{
		super.bindItemView(position, tableRowView, itemObj);

		// The long-click listener is set before the TableRow type check, so every bound row can
		// start selection mode.
		tableRowView.setOnLongClickListener(this);

		if(!(itemObj instanceof TableRow))
			return;

		TableRow tableRow = (TableRow)itemObj;
		
		// update selection state
		updateRowSelection(tableRowView, tableRow);

		// apply themes to widgets
		TextView rowName = (TextView)tableRowView.findViewById(IdRes.row_name);
		if(rowName != null)
		{
			ViewUtils.applyTheme(rowName, ScheduleThemes.NoteListRowTitle);
			rowName.setSingleLine();
		}

		TextView rowAlt = (TextView)tableRowView.findViewById(IdRes.row_alt);
		if(rowAlt != null)
		{
			ViewUtils.applyTheme(rowAlt, ScheduleThemes.NoteListRowAlt);
			// Alt text gets 2 lines when the row has both a name and a date, otherwise 3 lines to
			// fill the space.
			int lines = StringUtils.hasText(tableRow.getName()) && tableRow.getDate() != null ? 2 : 3;
			rowAlt.setSingleLine(false);
			rowAlt.setMaxLines(lines);
		}

		ViewUtils.applyTheme(tableRowView.findViewById(IdRes.row_date), ScheduleThemes.NoteListRowDate);
	}

	@Override
	public boolean onLongClick(View rowView)
	{
		toggleRowSelection(rowView);
		return true;
	}

	@Override
	protected int getThumbnailHeight()
	{
		// Both sides use the width dimension, so thumbnails are square.
		return getDimensionPixels(DimenRes.notes_row_thumbnail_width);
	}

	@Override
	protected int getThumbnailWidth()
	{
		return getDimensionPixels(DimenRes.notes_row_thumbnail_width);
	}

	@Override
	public void setItems(List<? extends Object> objects, boolean mayIncludeFeatured)
	{
		// ensure the size of the selection state collection matches up to the items
		if(null != objects && checkedStates.size() != objects.size())
		{
			initSelection(objects.size());
			clearSelection();
		}

		super.setItems(objects, mayIncludeFeatured);
	}
}
