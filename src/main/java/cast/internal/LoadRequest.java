/*
 * Immutable description of a media load: content id and URL, start position, playback rate,
 * autoplay flag, track ids and custom JSON. LoadRequestBuilder holds the defaults and calls the
 * package constructor, passing null for the trailing marker.
 */
package cast.internal;

import org.json.JSONObject;

public class LoadRequest {
    private final boolean autoplay;
    private final String contentId;
    private final String contentUrl;
    private final JSONObject customData;
    private final double playbackRate;
    private final long position;
    private final long[] trackIds;

    // The last parameter is an unused access marker; callers pass null.
    LoadRequest(boolean autoplay, long position, double playbackRate, long[] trackIds, JSONObject customData, String contentId, String contentUrl, LoadRequestAccessor accessor) {
        this.autoplay = autoplay;
        this.position = position;
        this.playbackRate = playbackRate;
        this.trackIds = trackIds;
        this.customData = customData;
        this.contentId = contentId;
        this.contentUrl = contentUrl;
    }

    /**
     * Returns the stored array itself, so a caller who changes its elements changes this request.
     */
    public long[] getTrackIds() {
        return this.trackIds;
    }

    public boolean isAutoplay() {
        return this.autoplay;
    }

    public String getContentId() {
        return this.contentId;
    }

    public String getContentUrl() {
        return this.contentUrl;
    }

    public JSONObject getCustomData() {
        return this.customData;
    }

    public long getPosition() {
        return this.position;
    }

    public double getPlaybackRate() {
        return this.playbackRate;
    }

    public static class LoadRequestBuilder {
        /**
         * Defaults apply when a setter is not called: autoplay on, playback rate 1.0 and position
         * -1. Content id, URL, custom data and track ids stay null because no setter in this
         * builder assigns them.
         */
        private boolean autoplay = true;
        private String contentId;
        private String contentUrl;
        private JSONObject customData;
        private double playbackRate = 1.0d;
        private long position = -1;
        private long[] trackIds;

        public LoadRequest build() {
            // Each build call creates a new request from the builder's current values, so the
            // builder can be changed and built again.
            return new LoadRequest(this.autoplay, this.position, this.playbackRate, this.trackIds, this.customData, this.contentId, this.contentUrl, null);
        }

        public LoadRequestBuilder setAutoplay(boolean autoplay) {
            this.autoplay = autoplay;
            return this;
        }

        public LoadRequestBuilder setPosition(long position) {
            this.position = position;
            return this;
        }
    }
}
