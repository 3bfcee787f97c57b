/*
 * Holds one note's state, filled from JSON through Gson-annotated fields, and queues its network
 * writes through the shared AsyncDataUploader. parseJson chooses update mode when an update URL is
 * present, or create mode when a matching create action gives a create URL. uploadEditedData
 * compares the editor's new title and markdown with the previous values and queues a POST, PATCH
 * or DELETE, with this handler as the listener. When an upload completes, the response's "item"
 * object is parsed back in, which turns a created note into a saved one and refreshes the visible
 * fragment's title and menu. The NoteFragment is created on first request and cached until
 * resetFragment.
 */
package com.lanmetra.thechurchapp.handlers.notes;

import android.net.Uri;
import android.os.Parcelable;

import com.google.gson.JsonParser;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.api.AsyncDataUploader;
import com.lanmetra.thechurchapp.handlers.browser.BrowserHandler;
import com.lanmetra.thechurchapp.handlers.common.ContentHandler2;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.ObjectUtil;
import com.lanmetra.util.StringUtils;

import java.util.Date;
import java.util.List;

public class NoteHandler extends BrowserHandler implements AsyncDataUploader.QueueItem.QueueItemListener
{
	public static final String CALLBACK_SCHEME = "note";
	public static final String COMMAND_CREATE = "create";
	public static final String JSON_KEY_MARKDOWN = "markdown";
	public static final String JSON_KEY_TITLE = "title";

	private static final String TAG = "NoteHandler";

	@SuppressWarnings("rawtypes")
	public static final Parcelable.Creator<NavigationHandler> CREATOR
		= new NavigationHandler.ParcelCreator();

	@Expose public Date createdDate;
	@Expose @SerializedName("updateUrl") private Uri updateUri;
	@Expose @SerializedName(JSON_KEY_MARKDOWN) public String currentMarkdown;
	@Expose @SerializedName(JSON_KEY_TITLE) public String currentTitle;
	/**
	 * An action with this handler's name and the create command supplies createUri and initData in
	 * parseJson.
	 */
	@Expose protected List<ContentHandler2> actions;
	/**
	 * Has no Expose annotation; it is filled only from the actions in parseJson.
	 */
	public Uri createUri;
	@Expose @SerializedName("sapid") public String sapId;
	@Expose public Date updatedDate;

	public static class CallbackContent extends BrowserHandler.CallbackContent {
		@Expose @SerializedName("items") public List<CallbackItem> callbackItems;
		@Expose public Boolean inputActive;
		@Expose public Boolean richFormattingEnabled;
	}

	public static class CallbackItem {
		@Expose public Setting setting;
	}

	public static class Setting {
		public enum FeatureType {
			@SerializedName("none") NONE,
			@SerializedName("em") EMPHASIS,
			@SerializedName("strong") STRONG,
			@SerializedName("ol") ORDERED_LIST,
			@SerializedName("ul") UNORDERED_LIST,
			@SerializedName("unknown") UNKNOWN
		}
		@Expose @SerializedName("feature") public FeatureType featureType;
		@Expose public Boolean value;
	}

	public NoteHandler() {
		this.theme = "light";
	}

	public boolean actionsEnabled() {
		// Actions are enabled only when the note is not in create mode and has an update URL.
		return !COMMAND_CREATE.equals(command) && StringUtils.isSet(updateUri);
	}

	public void deleteItem() {
		if (updateUri == null) {
			return;
		}
		// DELETE with no body, queued under sapId and sent at once.
		AsyncDataUploader.QueueItem queueItem = templateQueueItem(null);
		queueItem.url = updateUri.toString();
		queueItem.method = "DELETE";
		queueItem.queueId = sapId;
		AsyncDataUploader.getInstance().queueItem(queueItem);
		AsyncDataUploader.transmitQueuedItems();
	}

	@Override
	public HandlerFragment getFragment() {
		if (fragment == null) {
			fragment = new NoteFragment(this);
		}
		return fragment;
	}

	@Override
	public Class<?> getTargetActivityClass() {
		return NoteActivity.class;
	}

	@Override
	public void onQueueItemComplete(AsyncDataUploader.QueueItem queueItem, byte[] data) {
		// Completion bookkeeping runs first; an empty response or a parse failure then ends here
		// without changing the mode.
		new QueueCompletion(this, queueItem).complete();
		if (data == null || data.length <= 0) {
			return;
		}
		try {
			String jsonObj = new String(data);
			// The response is expected as {"item": {...}}, and only the inner object is parsed.
			jsonObj = (new JsonParser()).parse(jsonObj).getAsJsonObject().get("item").toString();
			parseJson(jsonObj);
		} catch (Exception e) {
			return;
		}

		// update command, now that the item exists
		if (COMMAND_CREATE.equals(command)) {
			command = null;
		}

		// update title and options menu
		if (fragment != null && fragment.isVisible()) {
			NoteFragment noteFragment = (NoteFragment)fragment;
			noteFragment.updatePageTitle();
			noteFragment.refreshOptionsMenu();
		}
	}

	@Override
	public void onQueueItemFailed(AsyncDataUploader.QueueItem queueItem, byte[] data) {
		// TODO: handle failure?
	}

	@Override
	public boolean parseJson(String json) {
		// After a successful base parse, a mode must be set: updateUri wins over createUri, and
		// with neither the parse reports false.
		boolean isSuccess = super.parseJson(json);
		if (isSuccess) {

			// setup actions
			if (actions != null) {
				for (ContentHandler2 action : actions) {
					if (getHandlerName().equals(action.getHandlerName())) {
						if (COMMAND_CREATE.equals(action.command)) {
							createUri = action.getFeedUri();
							this.initData = action.initData;
						}
					}
				}
			}

			// establish handler mode
			if (StringUtils.isSet(this.updateUri)) {
				this.command = null;
			} else if (StringUtils.isSet(this.createUri)) {
				this.command = COMMAND_CREATE;
			} else {
				return false;
			}
		}
		return isSuccess;
	}

	@Override
	public void resetFragment() {
		fragment = null;
	}

	public void uploadEditedData(String json) {
		// currentNote carries only the changed fields, and the others stay null; for example, a
		// changed markdown with the same title gives a payload with markdown only.
		String cachedTitle = this.currentTitle;
		String cachedMarkdown = this.currentMarkdown;
		this.safeParseJson(json);
		NoteHandler currentNote = new NoteHandler();
		if (!ObjectUtil.areEqual(cachedTitle, this.currentTitle)) {
			currentNote.currentTitle = this.currentTitle;
		}
		if (!ObjectUtil.areEqual(cachedMarkdown, this.currentMarkdown)) {
			currentNote.currentMarkdown = this.currentMarkdown;
		}
		boolean isNotEmpty = !(StringUtils.isEmpty(this.currentTitle)
				&& StringUtils.isEmpty(this.currentMarkdown));
		boolean isModified = !(currentNote.currentTitle == null
				&& currentNote.currentMarkdown == null);
		// An empty new note is never created. An existing note that is emptied is deleted only
		// once its activity is gone or finishing, so clearing the text mid-edit does not delete
		// it; otherwise a PATCH is sent if anything changed.
		if (COMMAND_CREATE.equals(command)) {
			if (isNotEmpty) {
				createItemWithPayload();
			}
		} else {
			if (!isNotEmpty && (fragment == null || fragment.getActivity() == null || fragment.getActivity().isFinishing())) {
				deleteItem();
			} else if (isModified) {
				updateItemWithPayload(currentNote);
			}
		}
	}

	private void createItemWithPayload() {
		if (createUri == null) {
			return;
		}

		// prepare item
		if (currentTitle == null) {
			currentTitle = "";
		}
		if (currentMarkdown == null) {
			currentMarkdown = "";
		}
		NoteHandler payloadObj = new NoteHandler();
		payloadObj.initData = this.initData;
		payloadObj.currentTitle = this.currentTitle;
		payloadObj.currentMarkdown = this.currentMarkdown;

		// queue item
		AsyncDataUploader.QueueItem queueItem = templateQueueItem(payloadObj);
		queueItem.method = "POST";
		// Creates are queued under the constant TAG because there is no sapId yet.
		queueItem.queueId = TAG;
		queueItem.url = createUri.toString();

		// add to queue
		AsyncDataUploader asyncDataUploader = AsyncDataUploader.getInstance();
		asyncDataUploader.queueItem(queueItem);
		AsyncDataUploader.transmitQueuedItems();
	}

	private AsyncDataUploader.QueueItem templateQueueItem(NoteHandler noteHandler) {
		AsyncDataUploader.QueueItem queueItem = new AsyncDataUploader.QueueItem();
		queueItem.userId = this.authProviderId;
		queueItem.body = (noteHandler != null ? noteHandler.toJson() : null);
		queueItem.listener = this;
		// Every queued item retries on failure and reports back to this handler.
		queueItem.retryOnFailure = true;
		return queueItem;
	}

	private void updateItemWithPayload(NoteHandler payloadObj) {

		// queue item
		AsyncDataUploader.QueueItem queueItem = templateQueueItem(payloadObj);
		queueItem.method = "PATCH";
		queueItem.queueId = this.sapId;
		// The URL stays null when there is no update URI.
		queueItem.url = (this.updateUri != null ? this.updateUri.toString() : null);

		// add to queue
		AsyncDataUploader asyncDataUploader = AsyncDataUploader.getInstance();
		asyncDataUploader.queueItem(queueItem);
		AsyncDataUploader.transmitQueuedItems();
	}
}
