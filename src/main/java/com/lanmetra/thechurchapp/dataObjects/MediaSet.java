package com.lanmetra.thechurchapp.dataObjects;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.api.PreferenceDelegate;
import com.lanmetra.thechurchapp.handlers.common.ContentHandler2;
import com.google.gson.annotations.SerializedName;

import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The playable forms of one piece of media (a JSON array of media items): an audio item and the
 * video items (rtsp, mp4, m3u8). The first item of a kind is the one played.
 */
public class MediaSet extends ArrayList<MediaSet.MediaItem> {

    public enum MediaFormat {
        @SerializedName("unknown") UNKNOWN,
        @SerializedName("audio") AUDIO,
        @SerializedName("rtsp") RTSP,
        @SerializedName("mp4") MP4,
        @SerializedName("m3u8") M3U8
    }

    public static class MediaItem {
        @Expose
        public URL url;
        @Expose
        public MediaFormat format = MediaFormat.UNKNOWN;
        @Expose
        public boolean downloadable;
        /** In seconds. */
        @Expose
        public double duration;
        @Expose
        @SerializedName("sapid")
        public String sapId;
        @Expose
        public String customId;
        @Expose
        public ImageSet images;
        /** The handler of the now-playing screen's give button, if any. */
        @Expose
        public ContentHandler2 giveAction;
        /** Local file of the downloaded artwork. */
        @Expose
        public String imageDownloadPath;

        public boolean isDownloadable() {
            return downloadable;
        }

        /**
         * Sets the format only when none is known yet.
         */
        public void ensureFormat(MediaFormat format) {
            // Null counts as unknown, so either one is replaced.
            if (this.format == null || this.format == MediaFormat.UNKNOWN) {
                this.format = format;
            }
        }

        private boolean isVideo() {
            // AUDIO and UNKNOWN are not video.
            return format == MediaFormat.RTSP || format == MediaFormat.MP4 || format == MediaFormat.M3U8;
        }
    }

    /**
     * Set by the player to answer whether local media should be preferred; not part of the JSON.
     */
    public transient PreferenceDelegate preferenceDelegate;

    /**
     * addItem builds every item through this, so a subclass can give its own MediaItem type.
     */
    public MediaItem CreateMediaItem() {
        return new MediaItem();
    }

    public void addItem(URL url, MediaFormat format) {
        MediaItem item = CreateMediaItem();
        item.url = url;
        item.format = format;
        add(item);
    }

    /**
     * The format is read from a mime type or a file extension: "m3u8" or an mpegurl type is HLS,
     * "mp4" or video/mp4 is MP4, "rtsp" is RTSP, "mp3" or audio/... is audio; anything else stays
     * unknown.
     */
    public void addItem(URL url, String mimeType) {
        // Locale.US keeps the lower-casing the same under every device locale, e.g. Turkish, where
        // i has other case rules. A null type ends up UNKNOWN.
        String type = mimeType != null ? mimeType.toLowerCase(Locale.US) : "";
        MediaFormat format = MediaFormat.UNKNOWN;
        // Order matters. The mpegurl test runs first, so audio/x-mpegurl is M3U8, and audio/mp4
        // skips the MP4 test and is AUDIO.
        if (type.equals("m3u8") || type.contains("mpegurl")) {
            format = MediaFormat.M3U8;
        } else if (type.contains("mp4") && !type.startsWith("audio/")) {
            // contains, so any non-audio type with mp4 in it counts, e.g. video/mp4.
            format = MediaFormat.MP4;
        } else if (type.equals("rtsp")) {
            format = MediaFormat.RTSP;
        } else if (type.equals("mp3") || type.startsWith("audio/")) {
            format = MediaFormat.AUDIO;
        }
        addItem(url, format);
    }

    public MediaItem getAudioMediaItem() {
        for (MediaItem item : this) {
            // The first audio item in list order; null entries are skipped.
            if (item != null && item.format == MediaFormat.AUDIO) {
                return item;
            }
        }
        return null;
    }

    public MediaItem getVideoMediaItem() {
        for (MediaItem item : this) {
            // The first of any video format in list order, be it RTSP, MP4 or M3U8.
            if (item != null && item.isVideo()) {
                return item;
            }
        }
        return null;
    }

    public URL getAudioUrl() {
        MediaItem item = getAudioMediaItem();
        return item != null ? item.url : null;
    }

    public URL getVideoUrl() {
        MediaItem item = getVideoMediaItem();
        return item != null ? item.url : null;
    }

    /**
     * Two sets are the same media when they hold the same URLs in the same formats and order;
     * two null sets are the same too. URLs are compared by their text (URL.equals would resolve
     * host names).
     */
    public static boolean compare(MediaSet a, MediaSet b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a.size() != b.size()) {
            return false;
        }
        for (int i = 0; i < a.size(); i++) {
            MediaItem itemA = a.get(i);
            MediaItem itemB = b.get(i);
            // A null entry matches only a null entry at the same index.
            if (itemA == null || itemB == null) {
                if (itemA != itemB) {
                    return false;
                }
            } else if (itemA.format != itemB.format || !sameUrl(itemA.url, itemB.url)) {
                return false;
            }
        }
        return true;
    }

    private static boolean sameUrl(URL a, URL b) {
        return a == null ? b == null : b != null && a.toExternalForm().equals(b.toExternalForm());
    }
}
