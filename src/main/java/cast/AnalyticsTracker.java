package cast;

import android.content.Context;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.view.MenuItemCompat;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.images.WebImage;
import com.lanmetra.thechurchapp.R;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.PlayTrackingData;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.dataObjects.MediaSet;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistHandler;
import com.lanmetra.util.Logger;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.cast.TintableMediaRouteActionProvider;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * The app's Cast helper: the shared CastContext (none when Google Play services or the Cast
 * framework is unavailable), the current session and its remote media client, the cast button,
 * and the media loaded on the cast device. With no session every query answers "not connected".
 */
public class AnalyticsTracker {
    private static final String TAG = "AnalyticsTracker";

    /** Image widths asked of a media item for the cast device's artwork. */
    public static int[] castIds = {480, 1280};

    private static CastContext castContext = null;
    /**
     * After one failed lookup this stays true, so Cast is never looked up again in this process.
     */
    private static boolean castContextFailed = false;

    /**
     * The shared CastContext, or null. It is null when Play services isn't SUCCESS or when the
     * lookup throws, and a null result is remembered too.
     */
    private static CastContext getCastContext() {
        if (castContext == null && !castContextFailed) {
            Context context = TheChurchApp.getAppContext();
            try {
                // Without Play services, getSharedInstance is not tried at all.
                if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
                    castContext = CastContext.getSharedInstance(context);
                }
            } catch (RuntimeException e) {
                // A runtime failure of the lookup is logged and leaves Cast unavailable instead of
                // crashing the caller.
                Logger.log(TAG, "Cast is unavailable: " + e);
            }
            // On success this becomes false. On failure the null is remembered, so later calls
            // return null at once.
            castContextFailed = castContext == null;
        }
        return castContext;
    }

    /**
     * The current session, which may exist without being connected yet. It is null when Cast is
     * unavailable.
     */
    static CastSession getSession() {
        CastContext context = getCastContext();
        return context != null ? context.getSessionManager().getCurrentCastSession() : null;
    }

    /**
     * A client is returned only for a connected session, so a session that is still starting
     * yields null.
     */
    private static RemoteMediaClient getClient() {
        CastSession session = getSession();
        return session != null && session.isConnected() ? session.getRemoteMediaClient() : null;
    }

    public static boolean isAvailable() {
        return getCastContext() != null;
    }

    public static boolean isConnected() {
        CastSession session = getSession();
        return session != null && session.isConnected();
    }

    /**
     * Registers for session events, then attaches to the session already current. A listener added
     * mid-session still gets status updates.
     */
    public static void addListener(CastListener listener) {
        CastContext context = getCastContext();
        if (context != null) {
            context.getSessionManager().addSessionManagerListener(listener, CastSession.class);
            listener.attach(getSession());
        }
    }

    /**
     * Unregisters and drops the client callback. Nothing happens when Cast is unavailable.
     */
    public static void removeListener(CastListener listener) {
        CastContext context = getCastContext();
        if (context != null) {
            context.getSessionManager().removeSessionManagerListener(listener, CastSession.class);
            listener.detach();
        }
    }

    public static boolean isPlaying() {
        RemoteMediaClient client = getClient();
        return client != null && client.isPlaying();
    }

    public static MediaStatus getMediaStatus() {
        RemoteMediaClient client = getClient();
        return client != null ? client.getMediaStatus() : null;
    }

    /** MediaStatus player state: 1 idle, 2 playing, 3 paused, 4 buffering; 0 with no session. */
    public static int getPlayerState() {
        RemoteMediaClient client = getClient();
        return client != null ? client.getPlayerState() : MediaStatus.PLAYER_STATE_UNKNOWN;
    }

    public static void pause() {
        RemoteMediaClient client = getClient();
        if (client != null) {
            client.pause();
        }
    }

    /**
     * Ignored without a connected session. The int msec position is widened to long for the
     * client.
     */
    public static void seekTo(int positionMsec) {
        RemoteMediaClient client = getClient();
        if (client != null) {
            client.seek(positionMsec);
        }
    }

    /** Whether the cast device has this url loaded. */
    public static boolean isLoaded(String url) {
        RemoteMediaClient client = getClient();
        MediaInfo info = client != null ? client.getMediaInfo() : null;
        // Either field may match, since startCast sets both the content id and the content url to
        // the url.
        return url != null && info != null && (url.equals(info.getContentId()) || url.equals(info.getContentUrl()));
    }

    /**
     * Whether this url can be played through Cast: the device fetches it itself, so with
     * remoteOnly it must be an http(s) url (a downloaded file can't be cast).
     */
    public static boolean canPlay(String url, boolean remoteOnly) {
        if (url == null || url.isEmpty()) {
            return false;
        }
        // A url without a scheme, such as "/data/a.mp3", gives a null scheme. With remoteOnly it
        // is refused; without remoteOnly it is allowed.
        String scheme = Uri.parse(url).getScheme();
        return !remoteOnly || "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /** Whether the connected device has a CastDevice capability (e.g. 1 = video out). */
    public static boolean hasCapability(int capability) {
        CastSession session = getSession();
        CastDevice device = session != null && session.isConnected() ? session.getCastDevice() : null;
        return device != null && device.hasCapability(capability);
    }

    public static int getPosition() {
        RemoteMediaClient client = getClient();
        // Position and duration are msec longs narrowed to int. Both are 0 without a connected
        // session.
        return client != null ? (int) client.getApproximateStreamPosition() : 0;
    }

    public static int getDuration() {
        RemoteMediaClient client = getClient();
        return client != null ? (int) client.getStreamDuration() : 0;
    }

    /** The connected device's name, or null. */
    public static String getRouteName() {
        CastSession session = getSession();
        CastDevice device = session != null && session.isConnected() ? session.getCastDevice() : null;
        return device != null ? device.getFriendlyName() : null;
    }

    /**
     * A new random UUID string of 36 characters per call.
     */
    public static String generatePlayId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Adds the cast button to a menu when Cast is available; the button shows itself only while a
     * cast device is found.
     */
    public static void setupMenu(Menu menu, Context context) {
        // Returns early if the item already exists, so rebuilding the menu never adds a second
        // cast button.
        if (menu == null || context == null || !isAvailable() || menu.findItem(R.id.media_route_menu_item) != null) {
            return;
        }
        MenuItem item = menu.add(Menu.NONE, R.id.media_route_menu_item, Menu.NONE, R.string.media_route_menu_title);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // The action provider is set on the item before CastButtonFactory wires the route button
        // to the same item id.
        MenuItemCompat.setActionProvider(item, new TintableMediaRouteActionProvider(context));
        CastButtonFactory.setUpMediaRouteButton(context.getApplicationContext(), menu, R.id.media_route_menu_item);
    }

    /** The handler the cast notification opens: the player of the loaded playlist. */
    public static Object getPendingHandler() {
        return PlaylistHandler.createHandlerForLoadedPlaylist();
    }

    /**
     * Metadata of an item for the cast device: type 1 (movie) or 3 (music track), title, subtitle,
     * artwork, and as custom data the item's short code, play id and sharing data.
     */
    public static CastMediaMetadata buildCastMetadata(int type, String sapId, String title, String subtitle, MediaSet media, ImageSet images, PlayTrackingData tracking, SharingData sharing) {
        MediaMetadata metadata = new MediaMetadata(type);
        if (title != null) {
            metadata.putString(MediaMetadata.KEY_TITLE, title);
        }
        if (subtitle != null) {
            metadata.putString(MediaMetadata.KEY_SUBTITLE, subtitle);
        }
        if (images != null) {
            for (ImageSet.ImageSpec image : images) {
                if (image.url != null) {
                    // Each image keeps its width, and 0 is passed as the height.
                    metadata.addImage(new WebImage(Uri.parse(image.url.toString()), image.width, 0));
                }
            }
        }
        // Keys are sapId, playId and sharing. Putting a null value removes the key, so missing
        // tracking or sharing leaves that key out.
        JSONObject customData = new JSONObject();
        try {
            customData.put("sapId", sapId);
            customData.put("playId", tracking != null ? tracking.playId : null);
            customData.put("sharing", sharing != null ? SharingData.serialize(sharing) : null);
        } catch (JSONException e) {
            Logger.log(TAG, "Cast custom data: " + e);
        }
        // A movie takes the video item and any other type the audio item. With no media or no
        // item, contentType falls back on the type alone.
        MediaSet.MediaItem item = media == null ? null : type == MediaMetadata.MEDIA_TYPE_MOVIE ? media.getVideoMediaItem() : media.getAudioMediaItem();
        return new CastMediaMetadata(metadata, customData, contentType(item != null ? item.format : null, type));
    }

    /**
     * The format wins over the type: M3U8 gives application/x-mpegurl and MP4 gives video/mp4,
     * even for a track. Otherwise a movie gets video/mp4 and anything else audio/mpeg.
     */
    private static String contentType(MediaSet.MediaFormat format, int type) {
        if (format == MediaSet.MediaFormat.M3U8) {
            return "application/x-mpegurl";
        }
        if (format == MediaSet.MediaFormat.MP4) {
            return "video/mp4";
        }
        return type == MediaMetadata.MEDIA_TYPE_MOVIE ? "video/mp4" : "audio/mpeg";
    }

    /** Loads a url on the cast device from a position (msec; negative starts at 0). */
    public static void startCast(String url, CastMediaMetadata metadata, boolean autoplay, int positionMsec) {
        RemoteMediaClient client = getClient();
        // Nothing loads without a connected session or a url. metadata must not be null, because
        // its fields are read unguarded.
        if (client == null || url == null) {
            return;
        }
        // The url is both the content id and the content url, which is what isLoaded compares
        // against.
        MediaInfo info = new MediaInfo.Builder(url)
                .setContentUrl(url)
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setContentType(metadata.contentType)
                .setMetadata(metadata.metadata)
                .setCustomData(metadata.customData)
                .build();
        client.load(new MediaLoadRequestData.Builder()
                .setMediaInfo(info)
                .setAutoplay(autoplay)
                .setCurrentTime(Math.max(positionMsec, 0))
                .build());
    }
}
