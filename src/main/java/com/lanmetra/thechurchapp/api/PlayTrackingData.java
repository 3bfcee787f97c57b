package com.lanmetra.thechurchapp.api;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;

import java.util.UUID;

/**
 * Play-tracking state of one playlist item: the play id shared by every event of one play, the
 * last tracked position and the last tracked event. Saved with the item (Gson, @Expose).
 */
public class PlayTrackingData {
    @Expose public String playId;
    @Expose public String sapId;
    /**
     * -1 until a position is tracked.
     */
    @Expose public int lastTrackedPosition = -1;
    @Expose public String lastEvent;
    @Expose public long lastEventPosition = -1;

    public PlayTrackingData(PlaylistItem item) {
        this.playId = UUID.randomUUID().toString();
        // A null item gives a null sapId.
        this.sapId = item != null ? item.getActiveMediaItemSapId() : null;
    }

    public static PlayTrackingData fromJson(String json) {
        // playId comes from the saved JSON, so a restored play keeps its id.
        return new Gson().fromJson(json, PlayTrackingData.class);
    }

    public void trackPlayPosition(int position) {
        this.lastTrackedPosition = position;
    }

    public void trackEvent(String event, long position) {
        this.lastEvent = event;
        this.lastEventPosition = position;
    }
}
