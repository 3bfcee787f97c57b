/*
 * Shows the user's notes as a list backed by the NoteListHandler given at construction, with a
 * floating button for creating a note and an empty-state view when the handler has no rows. A
 * NoteListAdapter built in setupTableRowAdapter renders the rows, and while its action mode is
 * active, taps toggle selection instead of opening a note. A local broadcast receiver, registered
 * in onCreate and unregistered in onDestroy, handles "noteEvent" intents. A deletion removes the
 * matching row in place, an update reloads behind a progress dialog, and an event arriving while
 * hidden only marks the data as not loaded. suppressLoadingState links the receiver to
 * showLoading, so a reload the receiver starts skips the normal loading state.
 */
package com.lanmetra.thechurchapp.handlers.notes;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.common.ContentHandler2;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.table.TableFragment;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.DeviceUtils;
import com.lanmetra.util.ObjectUtil;
import com.lanmetra.util.ViewUtils;

import app.structure.IdRes;
import app.structure.LayoutRes;
import app.structure.StringResources;
import com.bumptech.glide.Glide;

public class NoteListFragment extends TableFragment {

	private NoteListAdapter adapter = null;
	private NoteListHandler noteListHandler = null;
	private ProgressDialog progressDialog = null;
	private boolean suppressLoadingState = false;

	/**
	 * Creates the dialog on the first call, whether showing or hiding, so later calls reuse one
	 * instance; hiding only dismisses a dialog that is currently showing.
	 */
	private void showSyncDialog(boolean show)
	{
		if(progressDialog == null)
		{
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage(getString(StringResources.notes_syncing));
			progressDialog.setTitle(null);
		}
		
		if(show)
		{
			progressDialog.show();
		}
		else if(progressDialog.isShowing())	
		{
			progressDialog.dismiss();
		}
	}

	@Override
	public int getLayoutResourceId()
	{
		return LayoutRes.notes;
	}

	@Override
	public int getRowLayoutResourceId()
	{
		return LayoutRes.notes_row;
	}

	@Override
	public void initializeContent()
	{
		// Any sync dialog opened for an UPDATE reload is dismissed whenever content is rebuilt.
		showSyncDialog(false);

		// A null handler falls through to the base initialization, while a handler with zero rows
		// gets the empty state instead of an empty list.
		if(noteListHandler == null || noteListHandler.tableRows.size() > 0)
		{
			super.initializeContent();
		}
		else
		{
			showEmptyState();
		}
	}

	@Override
	public void onClick(View view)
	{
		// check if performing contextual operation
		if(adapter.isActionModeActive())
		{
			adapter.toggleRowSelection(view);
		}
		else
		{
			super.onClick(view);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// register BroadcastReceiver to listen for note events
		LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).registerReceiver(NOTE_EVENT_RECEIVER, new IntentFilter("noteEvent"));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// With the no-argument constructor there is no handler, so the create button is left
		// unconfigured.
		if (noteListHandler == null)
			return view;

		FloatingActionButton createNoteButton = (FloatingActionButton) view.findViewById(IdRes.createNoteButton);
		if (noteListHandler.initItem != null)
			createNoteButton.setContentDescription(noteListHandler.initItem.getName());
		createNoteButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// initItem is read at click time; when it is null, a toast reports that a note
				// can't be created.
				if (noteListHandler.initItem != null)
					NavigationHandler.navigate(noteListHandler.initItem, getActivity());
				else
					Toast.makeText(getActivity(), StringResources.notes_error_unable_to_create, Toast.LENGTH_SHORT).show();
			}
		});

		int tintColor = ApplicationInstance.getInstanceForTheming().getTintColor();
		// The tint is applied only when it is non-zero and contrasts with white, because the icon
		// is then forced to white.
		if(0 != tintColor && ColorUtils.isContrasting(tintColor, Color.WHITE))
		{
			createNoteButton.setBackgroundTintList(ColorStateList.valueOf(tintColor));
			createNoteButton.setColorFilter(Color.WHITE);
		}

		return view;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Pairs with the registration in onCreate; clearing the adapter makes the next
		// setupTableRowAdapter build a fresh one.
		LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).unregisterReceiver(NOTE_EVENT_RECEIVER);
		adapter = null;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// once data is loaded, drop rows whose deletion is still queued
		if(noteListHandler != null && noteListHandler.hasData())
		{
			// The list is rebuilt only when removeQueuedDeletions reports that it removed rows.
			if(noteListHandler.removeQueuedDeletions())
			{
				initializeContent();
			}
		}
	}

	@Override
	protected void setupTableRowAdapter()
	{
		if(noteListHandler.tableRows != null)
		{
			// On tablets a new adapter is built every time instead of reusing the old one.
			if(DeviceUtils.isTablet(getActivity()))
			{
				// do not reuse adapter
				adapter = null;
			}

			if(adapter != null)
			{
				// reuse adapter
				adapter.setItems(noteListHandler.tableRows);
			}
			else
			{
				// The fragment is passed as the click listener so onClick can route taps into
				// selection mode.
				adapter = new NoteListAdapter(getActivity(), this, Glide.with(this), getRowLayoutResourceId(), noteListHandler);
			}

			setRecyclerViewAdapter(adapter);
		}
	}

	@Override
	protected boolean shouldLoadDataOnResume()
	{
		if(!super.shouldLoadDataOnResume())
		{
			// also load if the data is not loaded yet and the handler is authorized
			if(noteListHandler == null ||
			   noteListHandler.dataState != ContentHandler2.DataState2.NOT_LOADED ||
			   !noteListHandler.isAuthorized())
			{
				return false;
			}
		}

		return true;
	}

	@Override
	public void showContent()
	{
		super.showContent();
		ViewUtils.setVisible(findViewById(IdRes.emptyStateView), false);
		ViewUtils.setVisible(findViewById(IdRes.recycler_view), true);
	}

	public void showEmptyState()
	{
		// Calls the base showContent to leave the loading state, then swaps the recycler view for
		// the empty-state view.
		super.showContent();
		ViewUtils.setVisible(findViewById(IdRes.emptyStateView), true);
		ViewUtils.setVisible(findViewById(IdRes.recycler_view), false);
	}

	@Override
	public void showLoading()
	{
		// The flag skips only one loading display because it is reset on every call; after an
		// UPDATE event sets it, the next showLoading is skipped and the one after behaves
		// normally.
		if(!suppressLoadingState)
		{
			super.showLoading();
		}

		suppressLoadingState = false;
	}

	public NoteListFragment(NavigationHandler navigationHandler)
	{
		super(navigationHandler);
		// The cast requires the navigation handler to be a NoteListHandler; any other type throws
		// ClassCastException.
		noteListHandler = (NoteListHandler)navigationHandler;
	}

	/**
	 * Leaves noteListHandler null, which the lifecycle methods and the receiver check before using
	 * it.
	 */
	public NoteListFragment()
	{
	}

	/**
	 * BroadcastReceiver to handle note CRUD
	 */
	private BroadcastReceiver NOTE_EVENT_RECEIVER = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Events of type NONE are ignored before the note is even read.
			NoteEvent.NoteEventType type = (NoteEvent.NoteEventType)intent.getSerializableExtra("noteEventType");
			if(type == NoteEvent.NoteEventType.NONE)
			{
				return;
			}

			NoteHandler noteHandler = intent.getParcelableExtra("noteEventNote");
			if(noteHandler == null || noteListHandler == null)
			{
				return;
			}

			if(isVisible())
			{
				if(type == NoteEvent.NoteEventType.DELETE)
				{
					// the note was deleted, so remove from table row list
					int rowIndex = -1;
					// Rows are matched by sapId through ObjectUtil.areEqual, rows without a
					// NoteHandler are skipped, and only the first match is removed; if nothing
					// matches, the list is left as it was.
					for(int i = 0; i < noteListHandler.tableRows.size(); i++)
					{
						TableRow tableRow = noteListHandler.tableRows.get(i);
						if(tableRow.getHandler() instanceof NoteHandler)
						{
							NoteHandler tableRowNote = (NoteHandler)tableRow.getHandler();
							if(!ObjectUtil.areEqual(tableRowNote.sapId, noteHandler.sapId))
							{
								continue;
							}

							rowIndex = i;
							break;
						}
					}

					if(rowIndex != -1)
					{
						noteListHandler.tableRows.remove(rowIndex);
					}

					// initialize content to invoke empty state as needed
					initializeContent();
				}
				else if(type == NoteEvent.NoteEventType.UPDATE)
				{
					// the note was either created or updated, so reload the list
					noteListHandler.dataState = ContentHandler2.DataState2.NOT_LOADED;
					// The flag stops showLoading from showing the loading state during this
					// reload, so the sync dialog stands in for it until initializeContent
					// dismisses it.
					suppressLoadingState = true;
					showSyncDialog(true);
					noteListHandler.loadData();
				}
			}
			else
			{
				// the notes list is not visible, so just mark as needing refresh
				suppressLoadingState = true;
				// Setting NOT_LOADED lets shouldLoadDataOnResume trigger a reload when the
				// fragment resumes, provided the handler is authorized, and the flag keeps that
				// reload from showing the loading state.
				noteListHandler.dataState = ContentHandler2.DataState2.NOT_LOADED;
			}
		}
	};
}
