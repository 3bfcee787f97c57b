package com.lanmetra.thechurchapp.handlers.notes;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.api.AsyncDataUploader;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;
import com.lanmetra.thechurchapp.handlers.table.TableRow;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The list of the user's notes ("notes"): the table rows, each a note, and initItem, whose action
 * creates a new note. Shown by NoteListFragment.
 */
public class NoteListHandler extends TableHandler
{
	@Expose
	public TableRow initItem;

	public NoteListHandler()
	{
		super();
	}

	@Override
	public void clearData()
	{
		super.clearData();
		this.initItem = null;
	}

	@Override
	public HandlerFragment getFragment()
	{
		if (this.fragment == null)
		{
			this.fragment = new NoteListFragment(this);
		}
		return this.fragment;
	}

	/**
	 * Drops the rows of notes whose DELETE is still waiting in the upload queue or being sent.
	 * Returns whether any row was dropped.
	 */
	public boolean removeQueuedDeletions()
	{
		if (this.tableRows == null)
		{
			return false;
		}

		AsyncDataUploader uploader = AsyncDataUploader.getInstance();
		// The queue is copied and the items being sent are added to the copy, so a DELETE is found
		// in either state and the uploader's own collections are left as they are.
		List<AsyncDataUploader.QueueItem> pending = new ArrayList<AsyncDataUploader.QueueItem>(uploader.getQueue());
		pending.addAll(uploader.getTransmitData().values());

		boolean removed = false;
		Iterator<TableRow> rows = this.tableRows.iterator();
		while (rows.hasNext())
		{
			TableRow row = rows.next();
			// Only note rows can match; other rows, and notes without a sapId, always stay.
			if (row.getHandler() instanceof NoteHandler && isDeletionQueued(((NoteHandler) row.getHandler()).sapId, pending))
			{
				rows.remove();
				removed = true;
			}
		}
		return removed;
	}

	private static boolean isDeletionQueued(String sapId, List<AsyncDataUploader.QueueItem> pending)
	{
		if (sapId == null)
		{
			return false;
		}
		for (AsyncDataUploader.QueueItem item : pending)
		{
			// A queued item belongs to a note when its queueId equals the note's sapId.
			if (sapId.equals(item.queueId) && "DELETE".equals(item.method))
			{
				return true;
			}
		}
		return false;
	}
}
