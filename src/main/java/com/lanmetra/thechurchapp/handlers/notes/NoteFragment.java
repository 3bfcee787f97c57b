package com.lanmetra.thechurchapp.handlers.notes;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.JsBridge;
import com.lanmetra.thechurchapp.handlers.browser.BrowserFragment;
import com.lanmetra.thechurchapp.handlers.browser.BrowserHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.DeviceUtils;
import com.lanmetra.util.HeaderUtil;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.widgets.FadingTextView;
import com.lanmetra.widgets.RichTextToolbar;
import com.lanmetra.widgets.TCAShareActionProvider;

import app.structure.DimenRes;
import app.structure.IdRes;
import app.structure.LayoutRes;
import app.structure.MenuRes;
import app.structure.StringResources;

import java.util.List;

public class NoteFragment extends BrowserFragment
{
	/**
	 * Used both to register the JS result channel and to tag the processEdits result, so the two
	 * must match or edited data is never delivered.
	 */
	private static final String RESULT_TYPE_EDITED_DATA = "editedData";
	/**
	 * Milliseconds, as postDelayed expects.
	 */
	private static final int STATE_SAVE_DELAY = 5000; // 5 seconds

	private NoteHandler noteHandler = null;
	private boolean inputActive = false;
	/**
	 * Set to null in onDestroyView, after which dispatchStateSaveHandler does nothing.
	 */
	private Handler stateSaveHandler = new Handler();
	/**
	 * Created on the first dispatch and then reused, so removeCallbacks can cancel the pending
	 * save.
	 */
	private Runnable stateSaveRunnable = null;

	//
	// BEGIN OVERRIDES
	//

	@Override
	protected String currentPageTitle() {
		// A note in create mode, or one without a created date, gets no title.
		if (noteHandler == null || noteHandler.createdDate == null || NoteHandler.COMMAND_CREATE.equals(noteHandler.command)) {
			return null;
		}
		int titleFormatResourceId;
		// Equal dates mean the note was never edited, so the "created" wording is used; either way
		// the date shown is updatedDate, and the formatter's flag is true on non-tablets.
		if (noteHandler.createdDate.equals(noteHandler.updatedDate)) {
			titleFormatResourceId = StringResources.note_title_format_created;
		} else {
			titleFormatResourceId = StringResources.note_title_format_edited;
		}
		String titleFormat = TheChurchApp.getAppContext().getResources().getString(titleFormatResourceId);
		String formattedDate = HeaderUtil.formatDate(noteHandler.updatedDate, !DeviceUtils.isTablet());
		String title = String.format(titleFormat, formattedDate);
		return title;
	}

	@Override
	protected Class getCallbackClass(Uri uri) {
		// Only URIs with scheme "note" and host "callback" are parsed as note callback content;
		// every other URI uses the base class mapping.
		if (uri != null && NoteHandler.CALLBACK_SCHEME.equals(uri.getScheme()) && "callback".equals(uri.getHost())) {
			return NoteHandler.CallbackContent.class;
		}
		return super.getCallbackClass(uri);
	}

	@Override
	protected JsBridge.JsBridgeHost getJSManagerCompatDelegate() {
		return new JsBridge.JsBridgeHost() {
			@Override
			public String[] getInterfaceNames() {
				return new String[] {
						RESULT_TYPE_EDITED_DATA
				};
			}

			@Override
			public void onJsResult(String json, String interfaceName) {
				if (RESULT_TYPE_EDITED_DATA.equals(interfaceName)) {
					processEditedData(json);
				}
			}
		};
	}

	@Override
	public int getLayoutResourceId() {
		return LayoutRes.note;
	}

	@Override
	protected boolean handleCallbackWithContent(BrowserHandler.CallbackContent callbackContent) {
		// Non-note callback content is answered with false.
		if (!(callbackContent instanceof NoteHandler.CallbackContent)) {
			return false;
		}
		NoteHandler.CallbackContent noteCallbackContent = (NoteHandler.CallbackContent)callbackContent;
		ViewUtils.setVisible(findViewById(IdRes.richTextToolbar), noteCallbackContent.richFormattingEnabled);
		this.inputActive = noteCallbackContent.inputActive;
		FragmentHostActivity fragmentHostActivity = (FragmentHostActivity)getActivity();
		// While typing, the back button is forced visible, unless the navigation is already
		// visible.
		if (inputActive && fragmentHostActivity != null && !fragmentHostActivity.getNavigationState().isVisible()) {
			fragmentHostActivity.setNavigateBackVisible(true);
		}
		boolean itemsHandled = false;
		// Each item sets one toolbar button's checked state; any item also restarts the
		// five-second save timer. The method returns true only if at least one item was present.
		if (noteCallbackContent.callbackItems != null && noteCallbackContent.callbackItems.size() > 0) {
			for (NoteHandler.CallbackItem item : noteCallbackContent.callbackItems) {
				handleCallbackWithSetting(item.setting);
			}
			itemsHandled = true;
			dispatchStateSaveHandler();
		}
		return itemsHandled;
	}

	@Override
	public void initializeContent() {
		suppressWebViewTitle = true;
		super.initializeContent();

		// ensure options menu is re-populated
		refreshOptionsMenu();

		// setup custom title style
		FadingTextView actionbarTitleTextView = (FadingTextView)getActivity().findViewById(IdRes.actionbar_title);
		// The title view may be missing, and the size and centering are applied only when it is
		// found.
		if (actionbarTitleTextView != null) {
			actionbarTitleTextView.setTextSize(ViewUtils.getDimensionSp(getActivity(), DimenRes.note_title_text_size));
			actionbarTitleTextView.setGravity(Gravity.CENTER);
		}
	}

	@Override
	public void onContentScrollVertical(boolean scrollingUp) {
		super.onContentScrollVertical(scrollingUp);

		// toggle back button with scrolling unless input is active
		if (!inputActive) {
			((FragmentHostActivity)getActivity()).setNavigateBackVisible(scrollingUp);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this the fragment's onCreateOptionsMenu is not called, and delete and share
		// never appear.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		super.onCreateOptionsMenu(menu, menuInflater);
		addMenuItems(menu);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cancels a pending save so it cannot run after the view is gone; the nulling then turns
		// off any later scheduling.
		if (stateSaveHandler != null && stateSaveRunnable != null) {
			stateSaveHandler.removeCallbacks(stateSaveRunnable);
		}
		stateSaveHandler = null;
		stateSaveRunnable = null;
	}

	@Override
	public void onPause() {
		// Pulls the latest edits before leaving, even if a delayed save is still pending, so both
		// may run.
		processEdits();
		super.onPause();
	}

	@Override
	protected void refreshToolbar() {
		// not applicable
	}

	@Override
	protected void setupListeners() {
		super.setupListeners();
		RichTextToolbar richTextToolbar = (RichTextToolbar)findViewById(IdRes.richTextToolbar);
		if (richTextToolbar == null) {
			return;
		}
		richTextToolbar.setDelegate(new RichTextToolbar.Delegate() {
			@Override
			public void onItemClick(int itemId) {
				// Each toolbar id maps to one markdownEditor toggle; an unknown id produces no
				// script, and the null result name means no result is sent back.
				String jsPayload = null;
				if (itemId == IdRes.button_bold) {
					jsPayload = "markdownEditor.toggleBold()";
				} else if (itemId == IdRes.button_italic) {
					jsPayload = "markdownEditor.toggleItalic()";
				} else if (itemId == IdRes.button_bulletedlist) {
					jsPayload = "markdownEditor.toggleBulletedList()";
				} else if (itemId == IdRes.button_numberedlist) {
					jsPayload = "markdownEditor.toggleNumberedList()";
				}
				if (jsPayload != null) {
					jsManagerCompat.evaluateScript(jsPayload, null);
				}
			}
		});
	}

	@Override
	public boolean onBackKeyPressed() {
		// The back key is never consumed here.
		return false;
	}

	//
	// END OVERRIDES
	//

	public NoteFragment(){};

	/**
	 * The handler must be a NoteHandler or the cast throws; the no-arg constructor leaves
	 * noteHandler null, which turns off the title, menu, share and uploads.
	 */
	public NoteFragment(NavigationHandler navigationHandler){
		super(navigationHandler);
		this.noteHandler = (NoteHandler)navigationHandler;
	}

	private void addMenuItems(Menu menu) {
		// The menu appears only for saved notes that have an update URL.
		if (noteHandler == null || !noteHandler.actionsEnabled()) {
			return;
		}
		getActivity().getMenuInflater().inflate(MenuRes.note_actions_overflow, menu);

		// hookup delete menu item listener
		MenuItem deleteMenuItem = menu.findItem(IdRes.menuitem_delete);
		deleteMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Yes queues the delete, shows a toast and finishes the activity; No just closes
				// the dialog.
				new AlertDialog.Builder(getActivity()).setMessage(StringResources.note_delete_confirm)
					.setPositiveButton(StringResources.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							noteHandler.deleteItem();
							Resources res = getActivity().getResources();
							Toast.makeText(getActivity(), res.getString(StringResources.notes_delete_one), Toast.LENGTH_SHORT).show();
							getActivity().finish();
						}
				}).setNegativeButton(StringResources.no, null).create().show();
				return true;
			}
		});

		// hookup share menu item content provider
		MenuItem shareMenuItem = menu.findItem(IdRes.menuitem_share);
		boolean isShareable = false;
		SharingData sharingData = getSharingData();
		// Share stays hidden unless there is sharing data and sharingData.canShare() returns true.
		if (sharingData != null && sharingData.canShare()) {
			isShareable = true;
			if (isShareable) {
				TCAShareActionProvider.setupMenuItem(getActivity(), shareMenuItem, sharingData, null);
			}
		}
		shareMenuItem.setVisible(isShareable);
	}

	/**
	 * Debounces saves: each call cancels the pending run and posts it again, so processEdits fires
	 * once, five seconds after the last call.
	 */
	private void dispatchStateSaveHandler() {
		if (stateSaveHandler == null) {
			return;
		}
		if (stateSaveRunnable != null) {
			stateSaveHandler.removeCallbacks(stateSaveRunnable);
		} else {
			stateSaveRunnable = new Runnable() {
				@Override
				public void run() {
					processEdits();
				}
			};
		}
		stateSaveHandler.postDelayed(stateSaveRunnable, STATE_SAVE_DELAY);
	}

	private SharingData getSharingData() {
		if (noteHandler == null) {
			return null;
		}
		// Example: title "Hello" and markdown "world" give the share text "# Hello\nworld"; with a
		// null or empty title the markdown is shared as is.
		String shareSubject = noteHandler.currentTitle;
		CharSequence shareText = noteHandler.currentMarkdown;
		if ((shareSubject == null && shareText == null)) {
			return null;
		}
		if (!StringUtils.isEmpty(shareSubject)) {
			shareText = String.format("# %s\n%s", noteHandler.currentTitle, shareText);
		}
		String shareHtml = null;
		if (shareText instanceof Spanned) {
			shareHtml = Html.toHtml((Spanned)shareText);
		}
		SharingData sharingData = new SharingData(shareText.toString(), null, shareHtml);
		return sharingData;
	}

	private void handleCallbackWithSetting(NoteHandler.Setting setting) {
		// Skips null settings, NONE and a missing value; UNKNOWN reaches the default branch and
		// leaves itemResId at -1.
		if (setting == null || setting.featureType == NoteHandler.Setting.FeatureType.NONE || setting.value == null) {
			return;
		}
		int itemResId = -1;
		switch (setting.featureType) {
			case EMPHASIS :
				itemResId = IdRes.button_italic;
				break;
			case STRONG :
				itemResId = IdRes.button_bold;
				break;
			case ORDERED_LIST :
				itemResId = IdRes.button_numberedlist;
				break;
			case UNORDERED_LIST :
				itemResId = IdRes.button_bulletedlist;
				break;
			case NONE :
			default :
				break;
		}
		if (itemResId != -1) {
			RichTextToolbar richTextToolbar = (RichTextToolbar)findViewById(IdRes.richTextToolbar);
			if (richTextToolbar != null) {
				richTextToolbar.setItemChecked(itemResId, setting.value);
			}
		}
	}

	private void processEditedData(String data) {
		if (noteHandler == null) {
			return;
		}
		noteHandler.uploadEditedData(data);
	}

	private void processEdits() {
		// These keys match the serialized names of NoteHandler's currentTitle and currentMarkdown
		// fields.
		String title = "title";
		String markdown = "markdown";
		// Builds (function(){ var json = { "title" : markdownEditor.getTitle(), "markdown" :
		// markdownEditor.getMarkdown() }; return JSON.stringify(json); })().
		String jsPayload = String.format("(function(){ var json = { %s, %s }; return JSON.stringify(json); })()"
				, String.format("\"%s\" : markdownEditor.getTitle()", title)
				, String.format("\"%s\" : markdownEditor.getMarkdown()", markdown));
		// The JSON comes back later through onJsResult and then processEditedData.
		jsManagerCompat.evaluateScript(jsPayload, RESULT_TYPE_EDITED_DATA);
	}
}
