/*
 * Loads a playlist and hands it to the shared MediaPlayback player, or queues each item for
 * download instead. loadData either fetches the feed at feedUri, whose result arrives in
 * FeedLoaded, or uses a playlist already in memory. When the command is "download" and a playlist
 * exists, both paths end in download(); otherwise they end in loadPlayer(). loadPlayer falls back
 * to the player's saved playlist when none was supplied, passes the queue and start index to
 * MediaPlayback, then clears playlist and feedUri so a later loadData fetches again. navigate
 * skips the screen for download or background requests, and the parcel methods carry the flags,
 * start offset and JSON form across parcels.
 */
package com.lanmetra.thechurchapp.handlers.playlist;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.handlers.common.ContentHandler2;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.TopBarStyle;
import com.lanmetra.thechurchapp.media.MediaActivity;
import com.lanmetra.thechurchapp.media.MediaFragment;
import com.lanmetra.thechurchapp.media.MediaPlayback;
import com.lanmetra.util.AnalyticsTracker;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.StringUtils;

import app.structure.StringResources;

import java.util.ArrayList;
import java.util.Map;

public class PlaylistHandler extends NavigationHandler {

	private static final String TAG = PlaylistHandler.class.getSimpleName();

	private static final String COMMAND_DOWNLOAD = "download";
	private static final String MODE_BACKGROUND = "background";

	/**
	 * Only the value "background" is checked here: it lets navigate load data without showing the
	 * screen, and it stops loadData from initializing the fragment's content.
	 */
	@Expose public String mode;

	/**
	 * Created lazily by getFragment and dropped by resetFragment, so the next getFragment call
	 * builds a fresh MediaFragment.
	 */
	protected HandlerFragment fragment = null;		

	/**
	 * Non-null means the items are already in memory, so FeedLoaded skips parsing; loadPlayer sets
	 * it back to null after queuing.
	 */
	@Expose public ArrayList<PlaylistItem> playlist;
	/**
	 * Used for a supplied playlist only; a restored saved playlist starts according to
	 * autoPlaySavedPlaylist instead.
	 */
	public boolean autoPlay = true;
	public boolean autoPlaySavedPlaylist = false;

	/**
	 * -1 means unset, and loadData then resolves it through getOriginalPlaylistPosition before
	 * queuing.
	 */
	@Expose @SerializedName("selectedIndex") public int playlistPosition = -1;
	/**
	 * When 0 or more, loadPlayer zeroes every item's saved position and stores this offset for the
	 * selected item only.
	 */
	@Expose public int positionMsec = -1;
	/**
	 * Once true it stays true, because loadPlayer ORs it with a PlayVideo handler type; a restored
	 * saved playlist overwrites it with the saved video flag.
	 */
	public boolean requestsVideo;

	public PlaylistHandler(HandlerType type) {
		super();
		this.type = type;
	}

	public PlaylistHandler() {
		super();
	}

	/**
	 * Picks "video" or "audio" from the player's current mode and passes no Uri.
	 */
	public static PlaylistHandler createHandlerForLoadedPlaylist() {
		return (PlaylistHandler) NavigationHandler.CreateHandler(MediaPlayback.getInstance().videoMode ? "video" : "audio", (Uri) null);
	}

	/**
	 * Logs one analytics event, then queues every item with PlaylistLibrary; does nothing when no
	 * playlist is loaded.
	 */
	private void download(){
		if (this.playlist != null) {
			AnalyticsTracker.INSTANCE.trackEvent("download_started_from_playlist_command", null);
			for (PlaylistItem playlistItem : playlist) {
				PlaylistLibrary.downloadItem(playlistItem);
			}
		}
	}


	/**
	 * Keeps an explicit position of 0 or more; otherwise it reads the second space-separated word
	 * of the handler name, so a name "play 3" gives 3, and it falls back to 0 when the name is
	 * empty or has a single word.
	 */
	private int getOriginalPlaylistPosition() {
		int position = playlistPosition;
		if (position < 0) {
			String handlerName = getHandlerName();
			if (handlerName != null && !handlerName.equals("")) {
				String[] parts = handlerName.split(" ");
				if (parts != null && parts.length > 1) {
					String commandPart = parts[1].trim();
					return StringUtils.parseInt(TAG, commandPart);
				}
			}
			position = 0;
		}
		return position;
	}

    @Override
    public void FeedLoadError(Exception e) {
        super.FeedLoadError(e);
        // After the base class handles the failure, the player is stopped and cleared and a
        // generic error title is shown as a toast.
        MediaPlayback.getInstance().stopAndClear();
        Context context = TheChurchApp.getAppContext();
        String title = context.getResources().getString(StringResources.error_default_title);
        AppUtil.showToastMessage(title);
    }


    @Override
	public void FeedLoaded(String feedKey, int status,
			Map<String, String> headers, boolean fromCache) {
		// A playlist is already present, so the base class does not parse the feed again
		if (this.playlist != null) {
			this.dataState = ContentHandler2.DataState2.DOWNLOAD_COMPLETE;
		} else {
			// If the parse leaves playlist null, the download branch is skipped and loadPlayer
			// falls back to the player's saved playlist.
			super.FeedLoaded(feedKey, status, headers, fromCache);

			if (COMMAND_DOWNLOAD.equals(this.command) && this.playlist != null) {
				this.download();
			} else {
				// loadData raises keepPlaying before fetching when there is no command; it is
				// lowered here before the queue is replaced.
				MediaPlayback.getInstance().keepPlaying = false;
				MediaPlayback.getInstance().notifyChange();
				this.loadPlayer();
			}
		}
	}

	@Override
	public HandlerFragment getFragment() {
		if (this.fragment == null) {
			this.fragment = new MediaFragment(this);
		}
	    return this.fragment;
    }

	@Override
	public Intent getIntent(Context context) {
		Intent intent = super.getIntent(context);
		intent.addFlags(0x20020000);
		return intent;
	}

	@Override
	public ContentParser getParser() {
		PlaylistParser parser = new PlaylistParser();
		return parser;
	}

	@Override
	public Class<?> getTargetActivityClass() {
		return MediaActivity.class;
	}

	@Override
	public boolean loadData() {
		// Acts only when no download is running or finished; a repeat call in those states just
		// returns true.
		if (this.dataState != ContentHandler2.DataState2.DOWNLOADING && this.dataState != ContentHandler2.DataState2.DOWNLOAD_COMPLETE) {
			if (this.dataState == ContentHandler2.DataState2.DOWNLOAD_FAILED) {
				// A failed download is not retried.
				return false;
			} else {
				// Resolved before either branch so the feed path and the in-memory path queue from
				// the same index.
				this.playlistPosition = getOriginalPlaylistPosition();
				
				if (this.feedUri != null) {
					// With no command, current playback is reset before the fetch and keepPlaying
					// stays raised until FeedLoaded lowers it.
					if (this.command == null) {
						MediaPlayback.getInstance().stopAndReset();
						MediaPlayback.getInstance().keepPlaying = true;
						MediaPlayback.getInstance().notifyChange();
					}
					this.loadData(this.feedUri.toString());
				} else {
					// Without a feed Uri the playlist is already in memory, so mark
					// the data as loaded and load the player.
					this.dataState = ContentHandler2.DataState2.DOWNLOAD_COMPLETE;
					if (COMMAND_DOWNLOAD.equals(this.command) && this.playlist != null) {
						this.download();
					} else {
						this.loadPlayer();
						// Background requests queue the player without touching the UI; otherwise
						// the fragment's content is initialized only when its view already exists.
						if (!MODE_BACKGROUND.equals(this.mode)) {
							HandlerFragment fragment = this.getFragment();
							if (fragment != null && fragment.getView() != null) {
								fragment.initializeContent();
							}
						}
					}
				}
			}
		}
		return true;
	}

	public void loadPlayer() {
		MediaPlayback mediaPlayback = MediaPlayback.getInstance();
		if (mediaPlayback == null) {
			return;
		}

		boolean startPlaying = this.autoPlay;
		this.requestsVideo = (this.type == HandlerType.PlayVideo || this.requestsVideo);

		// With no supplied playlist, a player that already has a queue is left as it is (started
		// only if autoPlaySavedPlaylist); otherwise the saved playlist is restored with its saved
		// index and video flag.
		if (this.playlist == null) {
			if (StringUtils.isNotEmpty(MediaPlayback.getInstance().getPlaylist())) {
				if (this.autoPlaySavedPlaylist) {
					MediaPlayback.getInstance().startOrPrepare();
				}
				return;
			}

			this.playlist = MediaPlayback.getInstance().getSavedPlaylist();

			if (StringUtils.isNotEmpty(this.playlist)) {
				this.playlistPosition = mediaPlayback.getSavedPlaylistIndex();
				this.requestsVideo = mediaPlayback.getSavedVideoRequest();

				// A single restored item with no sharing data takes the audio player's saved
				// sharing data.
				if (this.playlist.size() == 1 && this.playlist.get(0).sharingData == null) {
					this.playlist.get(0).sharingData = PlaylistLibrary.getSavedSharingData("SharingDataAudioPlayer");
				}

				startPlaying = this.autoPlaySavedPlaylist;
			}
		}

		// The choice made above decides this: autoPlay for a supplied playlist,
		// autoPlaySavedPlaylist for a restored one.
		mediaPlayback.playWhenReady = startPlaying;

		// Example: positionMsec 30000 with playlistPosition 2 zeroes every item's saved position,
		// then saves 30000 for the third item, so only that item resumes part way.
		if (this.positionMsec >= 0 && this.playlist != null) {
			for (PlaylistItem item : this.playlist) {
				MediaPlayback.getInstance().savePosition(item.getSavedStateKey(), 0);
			}
			PlaylistItem item = this.playlist.get(this.playlistPosition); 
			MediaPlayback.getInstance().savePosition(item.getSavedStateKey(), this.positionMsec);
		}

		mediaPlayback.setQueue(this.playlist, this.playlistPosition, this.requestsVideo);
		mediaPlayback.reshuffle();

		// We need to null the playlist out in case this audio handler gets reloaded.  If the playlist is not null, the audio handler
		// will not reload data. 
		this.playlist = null;
		// Also need to null out the feed Uri just in case this handler gets reloaded.
		this.feedUri = null;
	}

    @Override
    public void navigate(Context context, int container, int position) {
		// Download and background requests that have a feed or a playlist load directly without
		// opening a screen; all other requests navigate with a transparent top bar.
		if (
			(COMMAND_DOWNLOAD.equals(this.command) || MODE_BACKGROUND.equals(this.mode)) && 
			(this.getFeedSource() != null || this.playlist != null)
		) {
			this.loadData();
		} else {
			this.topBarStyle = TopBarStyle.TRANSPARENT;
			super.navigate(context, container, position);
		}
    }

	@Override
	public void readFromParcel(Parcel in) {
		super.readFromParcel(in);
		// The read order must match writeToParcel exactly: base fields, autoPlay,
		// autoPlaySavedPlaylist, positionMsec, then the JSON string.
		this.autoPlay = (in.readByte() == 1);
		this.autoPlaySavedPlaylist = (in.readByte() == 1);
		this.positionMsec = in.readInt();
		
		String playlistJson = in.readString();
		this.safeParseJson(playlistJson);
	}

	@Override
	public void resetFragment() {
		this.fragment = null;
	}

    @Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeByte((byte) (this.autoPlay ? 1 : 0));
		dest.writeByte((byte) (this.autoPlaySavedPlaylist ? 1 : 0));
		dest.writeInt(this.positionMsec);
		
		// The handler's remaining state travels as one JSON string built by toJson and read back
		// by safeParseJson.
		String playlistJson = this.toJson();
		dest.writeString(playlistJson);
	}
	
}
