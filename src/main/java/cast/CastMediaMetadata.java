package cast;

import com.google.android.gms.cast.MediaMetadata;

import org.json.JSONObject;

/**
 * What the cast device is given with a media url: its Cast metadata, the app's custom data and the
 * content type (AnalyticsTracker.buildCastMetadata).
 */
public class CastMediaMetadata {
    /**
     * Set once. From buildCastMetadata, contentType is always one of the three MIME types of
     * contentType().
     */
    public final MediaMetadata metadata;
    public final JSONObject customData;
    public final String contentType;

    public CastMediaMetadata(MediaMetadata metadata, JSONObject customData, String contentType) {
        this.metadata = metadata;
        this.customData = customData;
        this.contentType = contentType;
    }
}
