/*
 * Holds the parsed data for a media detail screen (titles, extra subtitle rows, date, image sets
 * and a MediaSet of playable items) and derives image URLs, subtitle rows, a one-item playlist and
 * video playability from it. After the parser fills the fields, onParseCompleted builds the cast
 * images. It then either initializes the fragment content at once, or first resolves
 * unresolvedVideoUrl asynchronously and adds the result to media. Image lookups prefer
 * imageResourceSet and fall back to the legacy images and the per-media-item images. clearData
 * returns every field to its constructed state so the handler can be refilled.
 */
package com.lanmetra.thechurchapp.handlers.detail;

import android.net.Uri;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.dataObjects.MediaSet;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.util.DeviceUtils;
import com.lanmetra.util.ImageSet2;
import com.lanmetra.util.NetUtil;
import com.lanmetra.util.NetworkUtil;
import com.lanmetra.util.StringUtils;

import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import cast.AnalyticsTracker;

import resolver.UriCallback;
import resolver.UriResolver;

public class MediaDetailHandler extends DetailHandler {
	private static String TAG = "MediaDetailHandler";

	// infrastructure for dynamically changing image sets based on selected width (density)
	public ImageSet castImages;
	public ImageSet2 imageResourceSet = null;

	/**
	 * Appended to by MediaDetailParser; getExtraSubtitle numbers these rows after the optional
	 * date row.
	 */
	@SerializedName("extraSubtitles") @Expose public List<String> alternativeRows = null;
	@Expose public Date date = null;

	@Expose public MediaSet media;
	/**
	 * -1 means no recorded position; initializePlaylist copies it into the playlist item's
	 * lastPlayedPosition.
	 */
	@Expose public int playPosition = -1;

	// The unresolved url is tracked separately because it is resolved asynchronously; until then
	// it is unknown whether a playable video url exists. Once resolved, the url is either added
	// to media or no playable video is assumed.
	public URL unresolvedVideoUrl = null;
	/**
	 * Only meaningful once isVideoUrlResolved is true; setHasPlayableVideoUrl always sets both
	 * together.
	 */
	private boolean hasPlayableVideoUrl = false;
	private boolean isVideoUrlResolved = false;


	private ArrayList<PlaylistItem> playlist = null;	// not exposed; built in memory from the media item

	public MediaDetailHandler() {
		type = HandlerType.MediaDetail;
		// Starts non-null so the parser can append rows without a null check; clearData keeps this
		// rule.
		alternativeRows = new ArrayList<>();
	}

	@Override
	public void clearData() {
		super.clearData();
		alternativeRows = new ArrayList<>();
		castImages = null;
		imageResourceSet = null;
		date = null;
		media = null;
		playPosition = -1;
		unresolvedVideoUrl = null;
		hasPlayableVideoUrl = false;
		isVideoUrlResolved = false;
		playlist = null;
	}

	/**
	 * With imageResourceSet present, wraps the alternate-order image URL at display density in a
	 * new one-entry ImageSet, or returns null when none exists. Otherwise returns the handler's
	 * own legacy images reference, so media items end up sharing that set.
	 */
	private ImageSet getFallbackMediaImages() {
		ImageSet fallbackImageSet = null;
		if (this.imageResourceSet != null) {
			URL imageUrl = getImageUrl(true, DeviceUtils.getDisplayDensity());
			if (imageUrl != null) {
				fallbackImageSet = new ImageSet();
				fallbackImageSet.addItem(imageUrl, 0, null);
			}
		} else {
			//Fallback to Legacy images if no ImageResourceSet
			fallbackImageSet = this.images;
		}
		return fallbackImageSet;
	}

	@Override
	public void resetFragment() {
		fragment = null;
	}

	public String getCastSubtitle() {
		String result;
		// A non-empty subtitle wins; otherwise row 0 is used, which is the long date when date is
		// set, else the first alternative row, else null.
		if (StringUtils.isNotEmpty(subtitle)) {
			result = subtitle;
		} else {
			result = getExtraSubtitle(0);
		}
		return result;
	}

	/**
	 * Rows are numbered with the date first when it is present. With a date and rows ["A","B"],
	 * row 0 is the formatted date, 1 is "A", 2 is "B" and 3 is null. rowNumber must be
	 * non-negative.
	 */
	public String getExtraSubtitle(int rowNumber) {
		String result = null;
		if (date != null) {
			if (rowNumber == 0) {
				return DateFormat.getDateInstance(DateFormat.LONG).format(date);
			}
			rowNumber--;
		}
		if (rowNumber < alternativeRows.size()) {
			result = alternativeRows.get(rowNumber);
		}
		return result;
	}

	@Override
	public HandlerFragment getFragment() {
		if (fragment == null) {
			fragment = new MediaDetailFragment(this);
		}
		return fragment;
	}

	// returns an image url; the width is only used for legacy image sets
	public URL getImageUrl(boolean alt, int width) {
		URL result = null;
		if (imageResourceSet != null) {
			// Kinds are tried cyclically from start, and the first non-null URL wins: alt=false
			// tries POSTERIMAGE, IMAGE, ALBUMART; alt=true tries ALBUMART, POSTERIMAGE, IMAGE.
			ImageSet2.ImageKind[] kinds = { ImageSet2.ImageKind.POSTERIMAGE, ImageSet2.ImageKind.IMAGE, ImageSet2.ImageKind.ALBUMART };
			int start = alt ? 2 : 0;
			for (int i = 0; i < 3; i++) {
				result = imageResourceSet.getUrl(kinds[(start + i) % 3]);
				if (result != null) {
					break;
				}
			}
		} else {
			ImageSet source = null;
			// Media item images are searched only when alt is requested or the handler has no
			// legacy images; the first item with a non-null set is used.
			if (media != null && (alt || images == null)) {
				for (int i = 0; i < media.size(); i++) {
					source = media.get(i).images;
					if (source != null) {
						break;
					}
				}
			}
			if (source == null) {
				// fall back to image set if no media image is found
				source = images;
			}
			if (source != null) {
				result = source.getOptimalUrl(width, 0, null);
			}
		}
		return result;
	}

	public boolean hasAudio() {
		return getAudioUrl() != null;
	}

	/**
	 * False until video resolution has finished, even if a video URL is later found.
	 */
	public boolean hasVideo() {
		return hasPlayableVideoUrl();
	}

	public boolean hasPlayableVideoUrl() {
		return hasPlayableVideoUrl;
	}

	private void setHasPlayableVideoUrl(boolean isPlayable) {
		hasPlayableVideoUrl = isPlayable;
		isVideoUrlResolved = true;
	}

	public URL getAudioUrl() {
		return media != null ? media.getAudioUrl() : null;
	}

	public URL getVideoUrl() {
		return media != null ? media.getVideoUrl() : null;
	}

	public ArrayList<PlaylistItem> getPlaylist() {
		return playlist;
	}

	public PlaylistItem getPlaylistItem() {
		return (playlist != null && playlist.size() > 0) ? playlist.get(0) : null;
	}

	/**
	 * Builds the playlist once; later calls do nothing until clearData resets it. The item shares
	 * the media and alternativeRows references, so fallback images assigned below also change the
	 * handler's own media items.
	 */
	public void initializePlaylist() {
		if (playlist != null) {
			return;
		}
		PlaylistItem item = new PlaylistItem();
		item.appTitle = appTitle;
		item.title = title;
		item.subtitle = subtitle;
		item.extraSubtitles = alternativeRows;
		item.date = date;
		item.media = media;
		item.lastPlayedPosition = playPosition;
		item.sharingData = sharingData;

		if (item.media != null) {
			for (MediaSet.MediaItem mediaItem : item.media) {
				//If there are no media images, initialize.
				if (mediaItem.images == null) {
					mediaItem.images = getFallbackMediaImages();
				}
			}
		}

		if (item.downloadState == PlaylistItem.DownloadState.UNKNOWN) {
			item.downloadState = PlaylistItem.DownloadState.ONLINE_FILE;
		}
		playlist = new ArrayList<>();
		playlist.add(item);
	}

	/**
	 * Adds one entry per width in AnalyticsTracker.castIds, skipping widths with no URL, so
	 * castImages is non-null afterward but may be empty.
	 */
	private void initializeCastImages() {
		castImages = new ImageSet();
		for (int w = 0; w < AnalyticsTracker.castIds.length; w++) {
			URL imageUrl = getImageUrl(true, AnalyticsTracker.castIds[w]);
			if (imageUrl != null) {
				castImages.addItem(imageUrl, AnalyticsTracker.castIds[w], null);
			}
		}
	}

	@Override
	protected void onParseCompleted() {
		this.initializeCastImages();

		// Content is initialized synchronously only when playability is already settled; otherwise
		// that waits for the resolver callback.
		if (isVideoUrlResolved()) {
			initializeFragmentContent();
		} else {
			resolvePlayableVideoUrlAsync();
		}
	}

	/**
	 * A video item already in media marks playable. No video item and no unresolvedVideoUrl marks
	 * not playable. A pending unresolvedVideoUrl leaves the state unresolved and returns false.
	 */
	private boolean isVideoUrlResolved() {
		//Determine if the video url is resolved, and set from current media items
		if (isVideoUrlResolved) {
			return true;
		} else if (!hasPlayableVideoUrl) {
			if (media != null && media.getVideoMediaItem() != null) {
				setHasPlayableVideoUrl(true);
			} else if (unresolvedVideoUrl == null) {
				//Nothing left to resolve, so no playable video url exists
				setHasPlayableVideoUrl(false);
			}
		} else {
			setHasPlayableVideoUrl(true);
		}

		return isVideoUrlResolved;
	}

	private void resolvePlayableVideoUrlAsync() {
		String videoUriString = unresolvedVideoUrl != null ? unresolvedVideoUrl.toString() : null;

		if (StringUtils.isNotEmpty(videoUriString)) {
			new UriResolver(new UriCallback() {
				@Override
				public void onUriResolved(Uri uri) {
					// The non-null value returned here is passed as the format of the added media
					// item.
					String mimeType = NetworkUtil.getSafePath(uri);

					if (mimeType != null) {
						// media is non-null here when the handler was filled by MediaDetailParser,
						// which sets media whenever unresolvedVideoUrl is non-null.
						media.addItem(NetUtil.toUrlOrNull(uri.toString()), mimeType);
						setHasPlayableVideoUrl(media.getVideoMediaItem() != null);
					} else {
						setHasPlayableVideoUrl(false);
					}
					// Cleared so later isVideoUrlResolved calls do not treat the URL as still
					// pending.
					unresolvedVideoUrl = null;
					initializeFragmentContent();
				}
			}).resolve(videoUriString);
		} else { //Ensure hasPlayableVideoUrl is false and initialize fragment
			setHasPlayableVideoUrl(false);
			initializeFragmentContent();
		}
	}

	private void initializeFragmentContent() {
		//Only initialize content once the fragment has a view
		HandlerFragment fragment = getFragment();
		if (fragment != null && fragment.getView() != null) {
			fragment.initializeContent();
		}
	}

	@Override
	public ContentParser getParser() {
		return new MediaDetailParser();
	}

	@Override
	public Class<?> getTargetActivityClass() {
		return MediaDetailActivity.class;
	}
}
