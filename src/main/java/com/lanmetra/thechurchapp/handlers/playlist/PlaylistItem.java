/*
 * Holds one playable playlist entry: feed metadata read from JSON, the download state and
 * progress, and the last play position. Most getters take a media item from the media set and read
 * URLs, images or ids from it. The item is the audio one, or, for the "active" getters, the audio
 * or video one chosen by the player's video mode. A key, the active item's sapId or else a hash of
 * the audio and video URLs, names the item's entry in the playlist preferences, which saveState
 * writes as JSON and removeSavedState deletes. Two text builders turn the state into display rows
 * and a duration or progress label. cast hands the active media to a cast session with metadata
 * cached while the player stays cast-playable.
 */
package com.lanmetra.thechurchapp.handlers.playlist;

import android.content.Context;
import android.content.SharedPreferences.Editor;
import android.widget.Toast;

import androidx.databinding.BaseObservable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.PlayTrackingData;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.dataObjects.ImageSet.ImageSpec;
import com.lanmetra.thechurchapp.dataObjects.MediaSet;
import com.lanmetra.thechurchapp.dataObjects.MediaSet.MediaFormat;
import com.lanmetra.thechurchapp.dataObjects.MediaSet.MediaItem;
import com.lanmetra.thechurchapp.media.MediaPlayback;
import com.lanmetra.util.HeaderUtil;
import com.lanmetra.util.NetUtil;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.DeviceUtils;
import com.lanmetra.util.StringUtils;

import app.structure.StringResources;

import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import cast.AnalyticsTracker;

import cast.CastMediaMetadata;

public class PlaylistItem extends BaseObservable {
	/**
	 * For downloadTotalBytes 13107200 the size part reads 12.5 MB, followed by HeaderUtil's
	 * remaining-time text.
	 */
	private static final String DOWNLOAD_TIME_REMAINING_FORMAT = "%.1f MB \u2022 %s remaining";
	private static final String DOWNLOAD_CURRENT_SIZE_FORMAT = "%.1f MB";
	/**
	 * A float, so byte counts divided by it keep their fraction.
	 */
	private static final float BYTES_IN_MB = 1024 * 1024;

	public static final String LEGACY_DOWNLOAD_DIR = "/Android/data/lanmetra/media/";

	private static final String TAG = PlaylistItem.class.getSimpleName();

	// Feed data
	@Expose public String title;
	@Expose public String subtitle;
	@Expose public List<String> extraSubtitles;
	@Expose public String appTitle;
	@Expose public Date date;
	@Expose public MediaSet media;
	@Expose public JsonElement broadcast;
	@Expose public PlayTrackingData playTrackingData = null;
	/**
	 * Serialized as audioDownloadPath; it becomes the playback source only while downloadState is
	 * also DOWNLOAD_COMPLETE.
	 */
	@Expose @SerializedName("audioDownloadPath") public String downloadedFilePath;
	@Expose public DownloadState downloadState = DownloadState.UNKNOWN;
	@Expose(serialize = false) @SerializedName("actionSheet") public SharingData sharingData = null;

	// Saved data
	@Expose @SerializedName("playPosition") public int lastPlayedPosition = -1;

	private CastMediaMetadata castMediaMetadata = null;
	/**
	 * Cached only once non-empty; while the item has no sapId and no URLs it stays null and is
	 * recomputed on each call.
	 */
	private String savedStateKey = null;

	// Download progress
	public long downloadTotalBytes = 0;
	public long downloadBytesComplete = 0;
	public long downloadTimeRemaining = -1;
	/**
	 * Not refreshed when the player's video mode changes; resetActiveMediaItem must be called for
	 * the next lookup to pick the other item.
	 */
	private MediaItem activeMediaItem = null;

	public PlaylistItem() {}

	/**
	 * Rebuilt when nothing is cached or when the player reports it is not cast-playable, so the
	 * cache is reused only during cast playback.
	 */
	private CastMediaMetadata getCastMediaMetadata() {
		if (this.castMediaMetadata == null || !MediaPlayback.getInstance().isCastPlayable()) {
			this.castMediaMetadata = AnalyticsTracker.buildCastMetadata(
					// 1 = movie, 3 = music track
					this.requestsVideo()? 1 : 3,
					this.getActiveMediaItemSapId(),
					this.title,
					this.getSubtitle(),
					this.media,
					this.getActiveAlbumArtImages(),
					new PlayTrackingData(this),
					this.sharingData
				);
		}
		return this.castMediaMetadata;
	}

	/**
	 * Creates an empty MediaSet on first use, so the getters below never see null media.
	 */
	private MediaSet getMediaSet() {
		if (media == null) {
			media = new MediaSet();
		}
		return media;
	}

	public void cast() {
		String url = this.getActiveMediaItemUrlString();
		CastMediaMetadata castMetadata = this.getCastMediaMetadata();
		AnalyticsTracker.startCast(url, castMetadata, true, this.lastPlayedPosition);
	}

	/**
	 * Forgets the downloaded audio and album-art paths and marks the item online-only; no files
	 * are touched here.
	 */
	public void clearOfflineData() {
		this.downloadedFilePath = null;

		if (this.getAudioMediaItem() != null) {
			this.getAudioMediaItem().imageDownloadPath = null;
		}
		this.downloadTimeRemaining = -1;
		this.downloadState = DownloadState.ONLINE_FILE;
	}

	/**
	 * Adds one new media item when media is missing, empty or starts with a null entry; a non-null
	 * first item is left alone.
	 */
	public void ensureMediaSetHasAtLeastOneItem() {
		if (this.media == null || this.media.isEmpty() || this.media.get(0) == null) {
			if (this.media == null) {
				this.media = new MediaSet();
			}
			this.media.add(this.media.CreateMediaItem());
		}
	}

	protected String formatDuration(long durationMsec) {
		return HeaderUtil.formatMsec(durationMsec, 50);
	}

	public ImageSet getActiveAlbumArtImages() {
		MediaItem mediaItem = this.getActiveMediaItem();
		ImageSet images = (mediaItem != null)?mediaItem.images: null;
		return images;
	}

	public String getActiveColorHex() {
		ImageSpec spec = this.getActiveImageSpec();
		String colorHex = ((spec != null) ? spec.color : null);
		return colorHex;
	}

	/**
	 * Width -1 and height 0 are the same arguments getAlbumArtUrl passes for URLs.
	 */
	public ImageSpec getActiveImageSpec() {
		MediaItem mediaItem = this.getActiveMediaItem();
		ImageSet images = (mediaItem != null)? mediaItem.images: null;
		ImageSpec spec = (images != null)? images.getOptimalImageSpec(-1, 0, null): null;
		return spec;
	}

	/**
	 * Video mode selects the video item, otherwise the audio one; the pick is cached on the first
	 * call.
	 */
	public MediaItem getActiveMediaItem() {
		if (this.activeMediaItem == null) {
			this.activeMediaItem = (this.requestsVideo())? this.getMediaSet().getVideoMediaItem(): this.getMediaSet().getAudioMediaItem();
		}
		return this.activeMediaItem;
	}

	public String getActiveMediaItemCustomId() {
		MediaItem mediaItem = this.getActiveMediaItem();
		String id = (mediaItem != null)? mediaItem.customId: null;
		return id;
	}

	public MediaFormat getActiveMediaItemFormat() {
		MediaItem mediaItem = this.getActiveMediaItem();
		MediaFormat format = (mediaItem != null)? mediaItem.format: MediaFormat.UNKNOWN;
		return format;
	}

	public String getActiveMediaItemSapId() {
		MediaItem mediaItem = this.getActiveMediaItem();
		String sapId = (mediaItem != null)? mediaItem.sapId: null;
		return sapId;
	}

	public String getActiveMediaItemUrlString() {
		MediaItem mediaItem = this.getActiveMediaItem();
		URL url = (mediaItem != null)? mediaItem.url: null;
		String urlString = NetUtil.encodeUrl(url, null);
		return urlString;
	}

	public ImageSet getAlbumArtImages() {
		MediaItem mediaItem = this.getMediaSet().getAudioMediaItem();
		ImageSet images = (mediaItem != null)? mediaItem.images: null;
		return images;
	}

	/**
	 * Prefers the audio item's downloaded image path and falls back to its encoded remote URL, so
	 * offline items use local art.
	 */
	public String getAlbumArtSource() {
		String mediaItemPath = this.getAudioMediaItemImageDownloadPath();
		if (mediaItemPath != null) {
			return mediaItemPath;
		} else {
			URL url = this.getAlbumArtUrl();
			String urlString = NetUtil.encodeUrl(url, null); 
			return urlString;
		}
	}

	public URL getAlbumArtUrl() {
		URL url = this.getAlbumArtUrlForWidth(-1);
		return url;
	}

	public URL getAlbumArtUrlForWidth(int width) {
		ImageSet images = this.getAlbumArtImages();
		URL url = (images != null)? images.getOptimalUrl(width, 0, null): null;
		return url;
	}

	/**
	 * Returns null when there are no extra subtitles or the index is at or past the end.
	 */
	public String getAlternativeRow(int index) {
		if (this.extraSubtitles != null && index < this.extraSubtitles.size()) {
			return this.extraSubtitles.get(index);
		} else {
			return null;
		}
	}

	public MediaItem getAudioMediaItem() {
		MediaSet mediaSet = this.getMediaSet();
		MediaItem mediaItem = mediaSet.getAudioMediaItem();
		return mediaItem;
	}

	public String getAudioMediaItemImageDownloadPath() {
		MediaItem mediaItem = this.getAudioMediaItem();
		String path = (mediaItem != null)? mediaItem.imageDownloadPath: null;
		return path;
	}
	
	/**
	 * Uses the device's preferred image size for both width and height, unlike the album-art
	 * getters.
	 */
	public URL getAudioMediaItemImageDownloadUrl() {
		MediaItem mediaItem = this.getAudioMediaItem();
		ImageSet images = (mediaItem != null)? mediaItem.images: null;
		URL url = (images != null)? images.getOptimalUrl(DeviceUtils.getPreferredImageSize(), DeviceUtils.getPreferredImageSize(), null): null;
		return url;
	}

	/**
	 * Plays the local file only when a path exists and the state is DOWNLOAD_COMPLETE; otherwise
	 * it streams the encoded audio URL.
	 */
	public String getAudioSource() {
        String source = (this.isDownloadComplete()) ? this.downloadedFilePath : this.getAudioUrlString();
		return source;
	}

	public URL getAudioUrl() {
		MediaSet mediaSet = this.getMediaSet();
		URL url = mediaSet.getAudioUrl();
		return url;
	}

	public String getAudioUrlString() {
		URL url = this.getAudioUrl();
		String urlString = NetUtil.encodeUrl(url, null);
		return urlString;
	}

	protected Context getContext() {
		Context context = TheChurchApp.getAppContext();
		return context;
	}

	/**
	 * Converts the media item's duration to whole milliseconds, so 90 becomes 90000; returns 0
	 * with no media item.
	 */
	public float getDurationMsec() {
		int msec = this.getActiveMediaItem() != null ? (int) (this.getActiveMediaItem().duration * 1000) : 0;
		return msec;
	}
	
	/**
	 * Before the download completes, it shows the total size with the time remaining when the
	 * total is known, the completed size while time remains but no total is set, or a failure
	 * message, and otherwise null.
	 */
	public String getDurationTextForCurrentState() {
		boolean isDownloadNeeded = (this.downloadState != DownloadState.DOWNLOAD_COMPLETE);
		String durationText = null;
		
		if (isDownloadNeeded) {
			if (this.downloadTotalBytes > 0) {
				durationText = String.format(
					Locale.getDefault(), 
					DOWNLOAD_TIME_REMAINING_FORMAT, 
					(float) this.downloadTotalBytes / BYTES_IN_MB,
					HeaderUtil.formatTimeRemaining((int) this.downloadTimeRemaining, true)
				);
			} else if (this.downloadTimeRemaining > 0) {
				durationText = String.format(
					Locale.getDefault(), 
					DOWNLOAD_CURRENT_SIZE_FORMAT, 
					(float) this.downloadBytesComplete / BYTES_IN_MB
				);
			} else if (this.downloadState == DownloadState.DOWNLOAD_FAILED) {
				durationText = this.getContext().getString(StringResources.download_failed);
			} 
		} else {
			int currentPosition = (this.getActiveMediaItem() != null)? this.lastPlayedPosition: 0;
			int duration = (this.getActiveMediaItem() != null)? (int) (this.getActiveMediaItem().duration * 1000): 0;

			// Example: duration 90000 and lastPlayedPosition 30000 format 60000 ms left; an
			// unplayed item (-1), or one at or past the end, gets no time text, and if it is the
			// loaded item it shows the now-playing label instead.
			if (currentPosition >= 0 && currentPosition < duration) {
				durationText = this.formatDuration(duration - currentPosition);
			}
			if (this.isPlaying() && !StringUtils.hasText(durationText)) {
				durationText = this.getContext().getString(StringResources.nowplaying_button);
			}
		}
		return durationText;
	}

	public String getIdentifier() {
		return this.getSavedStateKey();
	}

	/**
	 * Returns null when the item has no key.
	 */
	public PlaylistItem getSavedState() {
		String key = this.getSavedStateKey();
		PlaylistItem savedItem = null;

		if (StringUtils.hasText(key)) {
			savedItem = MediaPlayback.getInstance().getSavedItem(key);
		}

		return savedItem;
	}

	/**
	 * Uses the active item's sapId as it is; without one, it joins the encoded audio and video
	 * URLs and hashes the result, and it returns null when that text is empty. The first result is
	 * cached, so a later change of video mode does not change the key.
	 */
	public String getSavedStateKey() {
		if (this.savedStateKey == null) {
			String key = this.getActiveMediaItemSapId();
			
			if (key == null) {
				key = "";

				String audioUrl = this.getAudioUrlString();
				if (audioUrl != null) {
					key = String.format("%s%s", key, audioUrl);
				}

				String videoUrl = this.getVideoUrlString();
				if (videoUrl != null) {
					key = String.format("%s%s", key, videoUrl);
				}

				if (StringUtils.hasText(key)) {
					key = HeaderUtil.hashKey(key);
					this.savedStateKey = key;
				}
			} else {
				this.savedStateKey = key;
			}
		}

		return this.savedStateKey;
	}

	/**
	 * Falls back in order: subtitle, the date in long format for the default locale, the first
	 * extra subtitle, then null.
	 */
	public String getSubtitle() {
		if (StringUtils.hasText(this.subtitle)) {
			return this.subtitle;
		}

		if (this.date != null) {
			DateFormat formatter = DateFormat.getDateInstance(DateFormat.LONG);
			return formatter.format(this.date);
		}

		List<String> extras = this.extraSubtitles;
		if (extras != null && extras.size() > 0) {
			return this.extraSubtitles.get(0);
		}

		return null;
	}

	/**
	 * Unlike getSubtitle, it includes every available piece rather than only the first, with the
	 * date in long format.
	 */
	public List<String> getTextArray() {
		List<String> textArray = new ArrayList<String>();

		if (StringUtils.hasText(this.title)) {
			textArray.add(this.title);
		}

		if (StringUtils.hasText(this.subtitle)) {
			textArray.add(this.subtitle);
		}

		if (this.date != null) {
			String dateString = DateFormat.getDateInstance(DateFormat.LONG).format(this.date);
			textArray.add(dateString);
		}

		List<String> extras = this.extraSubtitles;
		if (extras != null && extras.size() > 0) {
			textArray.add(this.extraSubtitles.get(0));
		}

		return textArray;
	}

	/**
	 * Items still needing a download show only the title. Completed items add a subtitle row
	 * (appTitle when isContainerApp is true) and a row joining the medium date and the first extra
	 * subtitle, so both give "date • extra" and either one alone stands by itself.
	 */
	public ArrayList<String> getTextArrayForCurrentState() {
		boolean isDownloadNeeded = (this.downloadState != DownloadState.DOWNLOAD_COMPLETE);
		
		ArrayList<String> textArray = new ArrayList<String>();

		String title = this.title;

		if (StringUtils.hasText(title)) {
			textArray.add(title);
		}

		if (!isDownloadNeeded) {
			if (this.isContainerApp() && StringUtils.hasText(appTitle)) {
				textArray.add(appTitle);
			} else if (StringUtils.hasText(this.subtitle)) {
				textArray.add(this.subtitle);
			}

			String dateString = null;
			if (this.date != null) {
				dateString = DateFormat.getDateInstance(DateFormat.MEDIUM).format(this.date);
			}

			String extra = null;
			List<String> extras = this.extraSubtitles;
			if (extras != null && extras.size() > 0) {
				extra = this.extraSubtitles.get(0);
			}

			if (StringUtils.hasText(dateString) && StringUtils.hasText(extra)) {
				dateString = String.format("%s \u2022 %s", dateString, extra);
			} else	if (!StringUtils.hasText(dateString)) {
				dateString = extra;
			}

			if (StringUtils.hasText(dateString)) {
				textArray.add(dateString);
			}
		}
		return textArray;
	}

	public MediaItem getVideoMediaItem() {
		MediaSet mediaSet = this.getMediaSet();
		MediaItem mediaItem = mediaSet.getVideoMediaItem();
		return mediaItem;
	}

	public URL getVideoUrl() {
		MediaSet mediaSet = this.getMediaSet();
		URL url = mediaSet.getVideoUrl();
		return url;
	}

	public String getVideoUrlString() {
		URL url = this.getVideoUrl();
		String urlString = NetUtil.encodeUrl(url, null);
		return urlString;
	}

    public boolean isDownloadComplete() {
        return (StringUtils.hasText(this.downloadedFilePath) && this.downloadState == DownloadState.DOWNLOAD_COMPLETE);
    }

	/**
	 * Only the audio item decides; false when there is none.
	 */
	public boolean isDownloadable() {
		MediaItem audio = this.getMediaSet().getAudioMediaItem();
		boolean isDownloadable = audio != null? audio.isDownloadable(): false;
		return isDownloadable;
	}

	/**
	 * True when the last position lies within the final 15 seconds: with a duration of 90000,
	 * positions above 75000 count; an unknown or zero duration gives false.
	 */
	public boolean isNearEnd() {
		float duration = this.getDurationMsec();
		if (duration <= 0) {
			return false;
		}
		double nearEndMsec = 15 * 1000;
		double playPosition = this.lastPlayedPosition;
		boolean isNearEnd = (playPosition > (duration - nearEndMsec));
		return isNearEnd;
	}

	/**
	 * A completed download whose position is still negative, meaning it has never been played.
	 */
	public boolean isNew() {
		return this.isDownloadComplete() && this.lastPlayedPosition < 0;
	}

	protected boolean isPlaying() {
		boolean isPlaying = MediaPlayback.getInstance().isLoadedItem(this);
		return isPlaying;
	}

	/**
	 * Same object, or media sets equal by MediaSet.compare; titles and download state are ignored.
	 */
	public boolean matches(PlaylistItem other) {
		boolean same = this == other || other != null && MediaSet.compare(this.media, other.media);
		return same;
	}

	/**
	 * Deletes the preference entry that saveState writes under the same key, with a synchronous
	 * commit.
	 */
	public void removeSavedState() {
		String key = this.getSavedStateKey();
		if (!StringUtils.hasText(key)) {
			return;
		}

		Editor editor = TheChurchApp.getPlaylistPreferences().edit();
		editor.remove(key);
		editor.commit();
	}

	protected boolean requestsVideo() {
		boolean video = MediaPlayback.getInstance().videoMode;
		return video;
	}

	public void resetActiveMediaItem() {
		this.activeMediaItem = null;
	}

	/**
	 * Stores this item as JSON built with the playlist Gson builder under its saved-state key,
	 * with a synchronous commit; skipped when there is no key.
	 */
	public void saveState() {
		String key = this.getSavedStateKey();
		if (!StringUtils.hasText(key)) {
			return;
		}

		Editor editor = TheChurchApp.getPlaylistPreferences().edit();

		GsonBuilder builder = PlaylistUtil.getGsonBuilderForPlaylist();
		Gson gson = builder.create();

		String json = gson.toJson(this);
		editor.putString(key, json);

		editor.commit();
	}

    public void showToastUnableToDownload() {
        // Quotes the title when present, otherwise uses the fixed phrase "This audio", then
        // inserts it into the localized template.
        String fromText = (StringUtils.hasText(this.title)) ? String.format("\"%s\"", this.title) : "This audio";
        String text = String.format(this.getContext().getString(StringResources.audioTrackUnableToDownload), fromText);
        Toast.makeText(this.getContext(), text, Toast.LENGTH_LONG).show();
    }

	/**
	 * Always false here, so getTextArrayForCurrentState shows the subtitle rather than appTitle
	 * unless a subclass overrides this.
	 */
	protected boolean isContainerApp() {
		return false;
	}

	/**
	 * In this class only DOWNLOAD_COMPLETE and DOWNLOAD_FAILED are tested; new items start as
	 * UNKNOWN and clearOfflineData sets ONLINE_FILE.
	 */
	public enum DownloadState {
		UNKNOWN,
		ONLINE_FILE,
		DOWNLOAD_PENDING,
		DOWNLOAD_IN_PROGRESS,
		DOWNLOAD_COMPLETE,
		DOWNLOAD_FAILED,
		DELETED
	}
}
