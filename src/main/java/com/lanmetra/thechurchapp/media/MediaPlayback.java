package com.lanmetra.thechurchapp.media;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Base64;
import android.util.Log;
import android.view.accessibility.CaptioningManager;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.databinding.BaseObservable;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.gson.Gson;
import com.lanmetra.thechurchapp.ReactPlatformBridge;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.PlayTrackingData;
import com.lanmetra.thechurchapp.api.PreferenceDelegate;
import com.lanmetra.thechurchapp.dataObjects.MediaSet;
import com.lanmetra.thechurchapp.handlers.common.ActionHandlerAdapter;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistHandler;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistLibrary;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistUtil;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.AudioFocusManager;
import com.lanmetra.util.BitmapCompositor;
import com.lanmetra.util.ImageLoader;
import com.lanmetra.util.NetUtil;
import com.lanmetra.util.NetworkUtil;
import com.lanmetra.util.ObjectUtil;
import com.lanmetra.util.PlayerState;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.StringUtils;
import com.lanmetra.widgets.topBar.TopBarMenu;

import cast.AnalyticsTracker;
import cast.CastListener;
import cast.CastStateListener;

import com.google.android.exoplayer2.upstream.HttpDataSource;

import com.google.android.exoplayer2.util.Util;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.google.android.exoplayer2.source.TrackGroupArray;

import app.structure.DrawableRes;
import app.structure.StringResources;

/**
 * Singleton that owns the local player, the media session, the remote control client and the bound
 * playback service, and routes playback to a cast device while one is connected. Listener
 * callbacks and the progress runnable run on the thread that created the instance, because the
 * Handler is built on that thread's looper.
 */
public class MediaPlayback extends BaseObservable implements AudioFocusManager.FocusListener, AudioFocusManager.Callback, Player.EventListener, CastStateListener {
    public static final int playButtonResId = DrawableRes.button_notification_play;
    public static final int pauseButtonResId = DrawableRes.button_notification_pause;
    private static MediaPlayback instance = null;

    /**
     * Listeners that survive releasePlayer. initializePlayer copies them into registeredListeners
     * each time a new instance is built.
     */
    private static HashMap sharedListeners = new HashMap();
    private SimpleExoPlayer player;
    private MediaSessionWrapper mediaSession;
    private com.google.android.exoplayer2.upstream.DataSource.Factory mediaSourceFactory;
    private RemoteControlClient remoteControlClient;
    private ComponentName mediaButtonReceiver;

    private boolean castActive = false;
    private CastListener castListener = null;
    private boolean inPictureInPicture = false;
    private PlayerState playbackState = PlayerState.Idle;
    private List playlist = new ArrayList();

    public boolean ready = false;
    private boolean mediaActivityVisible;
    private boolean longMedia;

    private int playlistIndex = 0;
    private int shuffleIndex;
    private ArrayList shuffleOrder;
    private int bufferedPercent = 0;
    private int durationMsec = -1;
    private int errorCount = 0;
    private String itemIdentifier = null;
    private String currentUrl = null;
    /**
     * Captured when a seek starts. onSeekComplete reads it to decide whether to restart playback,
     * restore the old state or stay paused.
     */
    private PlayerState stateBeforeSeek = playbackState;
    private Handler handler = new Handler();
    /**
     * Saved position to seek to once the item is prepared. Values of zero or below mean there is
     * no resume, and onSeekComplete sets it back to -1.
     */
    private int resumePosition = -1;
    private boolean prepareCanceled = false;
    private boolean serviceBound = false;
    public Bitmap albumArt = null;
    private boolean playingFlag = false;
    private boolean mediaControlsVisible = false;
    private boolean castControlsVisible = false;
    private boolean trackSelectionVisible = false;
    private float playbackSpeed = 1.0f;
    private boolean savingState = false;
    private long lastSaveTimeMillis = 0;
    /**
     * Zero means no scan is running. A non-zero value is the wall-clock start of the scan, and
     * computeScanAmount uses it to grow the seek step.
     */
    private long scanStartTime = 0;
    private long lastTrackingMillis = 0;
    private int seekPosition = 0;
    private boolean shuffleEnabled = false;
    private RepeatMode repeatMode = RepeatMode.REPEAT_NONE;
    private boolean videoRequested;

    public boolean keepPlaying = false;
    public boolean videoMode = false;
    public boolean playWhenReady = false;
    private MediaPlaybackService service;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            service = ((MediaPlaybackService.LocalBinder) iBinder).getService();
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            service = null;
            serviceBound = false;
        }
    };

    private AudioFocusManager audioFocusManager;
    private HashMap registeredListeners;
    private Runnable progressRunnable;

    /**
     * Private constructor.
     */
    private MediaPlayback() {
        this.audioFocusManager = new AudioFocusManager();
        this.audioFocusManager.setListener(this);
        this.audioFocusManager.setCallback(this);
        this.registeredListeners = new HashMap();
        this.progressRunnable = createProgressRunnable();
        this.mediaButtonReceiver = new ComponentName(TheChurchApp.getAppContext(), MediaIntentReceiver.class);
    }

    /**
     * Creates the runnable that updates progress, tracking and saved state every second while playing.
     */
    private Runnable createProgressRunnable() {
        // Held weakly so the posted runnable does not keep a released instance alive.
        WeakReference playbackRef = new WeakReference(this);

        return new Runnable() {
            @Override
            public void run() {
                MediaPlayback playback = (MediaPlayback) playbackRef.get();

                if (playback == null) {
                    return;
                }

                // The loop only reschedules itself while playing. Once playback pauses or stops it
                // ends, and play, castStart or restoreCastState must call run() again.
                if (MediaPlayback.this.isPlaying()) {
                    PlaylistItem item = playback.getCurrentItem();

                    if (item != null) {
                        MediaPlayback.this.startProgressService();
                        MediaPlayback.this.refreshPlaybackState();
                        MediaPlayback.this.applyItemDuration(item);

                        // Live broadcasts always play at normal speed
                        if (playback.getPlaybackSpeed() != 1.0f && playback.isLiveBroadcast()) {
                            playback.setPlaybackSpeed(1.0f);
                        }

                        // getBufferedPercentage() is compared with the cached percent so listeners
                        // are only notified when the buffered amount actually changes.
                        if (playback.player.getBufferedPercentage() != playback.bufferedPercent) {
                            playback.updateBufferedPercent(playback.player.getBufferedPercentage());
                        }

                        // Throttles saves to at most one every 10 seconds, and savingState stops a
                        // new save from starting while one is running.
                        if (!playback.savingState && System.currentTimeMillis() > playback.lastSaveTimeMillis + 10000L) {
                            Log.d("MediaPlayback", "Saving media playback state at position: " + item.lastPlayedPosition);

                            playback.saveState();
                        }

                        // Position tracking is recorded every 5 minutes (300000 ms) during local
                        // playback. The timer restarts whenever startPlayback sets
                        // lastTrackingMillis to 0, so the first tick after a new item always
                        // records.
                        if (!playback.castActive && System.currentTimeMillis() > playback.lastTrackingMillis + 300000L) {
                            playback.recordPlayTracking(item);
                        }
                    }

                    playback.handler.postDelayed(this, 1000L);
                }
            }
        };
    }

    /**
     * Gets the singleton instance of the MediaPlayback utility.
     *
     * @return Returns the single instance of the media playback utility.
     */
    public static MediaPlayback getInstance() {
        // Lazy and not synchronized, so callers must all use the same thread. Building the
        // instance also creates the player and binds the service.
        if (MediaPlayback.instance == null) {
            MediaPlayback.instance = new MediaPlayback();
            MediaPlayback.instance.initializePlayer();

        }

        return MediaPlayback.instance;
    }

    /**
     * Gets whether the singleton instance has been created.
     *
     * @return Whether the singleton instance exists.
     */
    public static boolean isInitialized() {
        return MediaPlayback.instance != null;
    }

    /**
     * Adds a listener for playback events.
     *
     * @param listener The playback listener.
     */
    public static void addListener(PlaybackListener listener) {
        addListenerInternal(listener, false);
    }

    /**
     * Adds a listener for playback events.
     *
     * @param listener The playback listener.
     * @param shared   If true, the listener will be registered for the life of the app; Otherwise, the listener will be registered until
     *                 the player is destroyed.
     */
    public static void addListenerInternal(PlaybackListener listener, boolean shared) {
        if (listener == null) {
            return;
        }

        // The key is the class name plus the identity hash. Adding the same listener twice keeps a
        // single entry, but two equal-hash instances of one class would collide.
        String hash = listener.getClass().toString() + Integer.toString(listener.hashCode());

        // Listener might already be registered
        if (!MediaPlayback.getInstance().registeredListeners.containsKey(hash)) {
            MediaPlayback.getInstance().registeredListeners.put(hash, listener);
        }

        if (shared && !MediaPlayback.sharedListeners.containsKey(hash)) {
            MediaPlayback.sharedListeners.put(hash, listener);
        }
    }

    /**
     * Removes a playback listener.
     *
     * @param listener The playback listener.
     */
    public static void removeListener(PlaybackListener listener) {
        if (listener == null) {
            return;
        }

        String hash = listener.getClass().toString() + Integer.toString(listener.hashCode());

        // Checks instance first so that removing a listener does not create the singleton as a
        // side effect.
        if (MediaPlayback.instance != null && MediaPlayback.getInstance().registeredListeners.containsKey(hash)) {
            MediaPlayback.getInstance().registeredListeners.remove(hash);
        }

        if (MediaPlayback.sharedListeners.containsKey(hash)) {
            MediaPlayback.sharedListeners.remove(hash);
        }
    }

    /**
     * Pauses media playback.
     */
    public static void pausePlaybackStatic() {
        if (MediaPlayback.instance == null) {
            return;
        }

        MediaPlayback.getInstance().pausePlayer(true);
        MediaPlayback.getInstance().startProgressService();
    }

    /**
     * Restores the playlist position of the tracked item.
     */
    public static void restorePlaylistIndex() {
        // Looks up the saved itemIdentifier in the current playlist. If it is missing, the index
        // stays unchanged.
        if (MediaPlayback.instance == null || MediaPlayback.getInstance().playlist == null) {
            return;
        }

        // Find the correct index
        int index = -1;

        for (int i = 0; i < MediaPlayback.getInstance().playlist.size(); i++) {
            if (
                    ObjectUtil.areEqual(
                            ((PlaylistItem) MediaPlayback.getInstance().playlist.get(i)).getIdentifier(),
                            MediaPlayback.getInstance().itemIdentifier
                    )
            ) {
                index = i;
                break;
            }
        }

        if (index != -1) {
            MediaPlayback.getInstance().playlistIndex = index;
            MediaPlayback.getInstance().reshuffle();
        }
    }

    /**
     * Releases the MediaPlayer instance held by the Playback manager
     */
    public static void releasePlayer() {
        if (MediaPlayback.instance == null) {
            return;
        }

        // The player is only torn down when it is idle and not waiting to resume after an audio
        // focus loss. Otherwise, if it is active, only the state is saved.
        if (!MediaPlayback.getInstance().isActive() && !MediaPlayback.getInstance().audioFocusManager.pausedByFocusLoss && !MediaPlayback.getInstance().audioFocusManager.resumeOnFocusGain) {
            // Saves the current playlist to the app's preferences for restoration on load
            MediaPlayback.getInstance().saveState();

            // Release Cast
            MediaPlayback.releaseCast();

            // Stops the audio player service
            MediaPlayback.getInstance().releaseMediaService();

            Log.d("MediaPlayback", "Releasing Audio Player as the app is closing and it's not in use");

            Log.d("MediaPlayback", "mediaPlayer.release");

            // stopPlayback must run while the player and the session still exist, because it calls
            // stop() and updates the remote state.
            MediaPlayback.getInstance().stopPlayback();

            // Release the player
            MediaPlayback.getInstance().player.removeListener(MediaPlayback.getInstance());
            MediaPlayback.getInstance().player.release();

            if (MediaPlayback.getInstance().mediaSession != null) {
                MediaPlayback.getInstance().mediaSession.setPlayer(null);
            }

            MediaPlayback.getInstance().mediaSession = null;
            MediaPlayback.getInstance().playbackState = PlayerState.End;
            MediaPlayback.getInstance().registeredListeners = null;
            MediaPlayback.getInstance().mediaSourceFactory = null;

            MediaPlayback.getInstance().albumArt = null;

            // Clear the queue
            MediaPlayback.getInstance().setPlaylist(null);
            MediaPlayback.getInstance().playlistIndex = 0;

            MediaPlayback.getInstance().remoteControlClient = null;

            // Clearing the singleton means the next getInstance() builds a fresh player, session
            // and service binding.
            MediaPlayback.instance = null;
        } else {
            if (MediaPlayback.getInstance().isActive()) {
                // Saves the current playlist to the app's preferences for restoration on load
                MediaPlayback.getInstance().saveState();
            }
        }
    }


    /**
     * Releases the Cast instance held by the Playback manager
     */
    public static void releaseCast() {
        if (MediaPlayback.instance == null) {
            return;
        }

        if (MediaPlayback.getInstance().castListener != null) {
            AnalyticsTracker.removeListener(MediaPlayback.getInstance().castListener);
            MediaPlayback.getInstance().castListener = null;
        }
    }

    /**
     * Registers the cast listener and syncs with an active cast session.
     */
    public static void initCast() {
        if (MediaPlayback.instance == null || !AnalyticsTracker.isAvailable()) {
            return;
        }

        if (MediaPlayback.getInstance().castListener == null) {
            MediaPlayback.getInstance().castListener = new CastListener(MediaPlayback.getInstance());

            AnalyticsTracker.addListener(MediaPlayback.getInstance().castListener);
        }

        // Syncs castActive with the current connection even when the listener was already
        // registered.
        MediaPlayback.getInstance().castActive = AnalyticsTracker.isConnected();

        // A cast device already playing this item is adopted without reloading it.
        if (MediaPlayback.getInstance().castActive && MediaPlayback.getInstance().isCastPlayable()) {
            MediaPlayback.getInstance().restoreCastState();
        }
    }

    @Override
    public boolean isLocalPlayback() {
        return !this.castActive;
    }

    @Override
    public boolean isBusy() {
        return isTransitioning();
    }

    @Override
    public void onFocusStateChange(PlayerState state) {
        // Focus changes are routed through the same public entry points that the UI uses, so the
        // state checks stay the same.
        switch (state) {
            case Started:
                MediaPlayback.getInstance().startOrPrepare();
                break;
            case Paused:
                MediaPlayback.pausePlaybackStatic();
                break;
            case Stopped:
                MediaPlayback.getInstance().stopPlayback();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean supportsCast() {
        return this.isCastCompatible();
    }

    @Override
    public void setVolume(float currentVolume) {
        if (player != null) {
            player.setVolume(currentVolume);
        }
    }

    /**
     * Creates the player, media session and data source factory.
     */
    private void initializePlayer() {
        // Get the default track selector
        com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory trackSelectionFactory = new com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory();
        com.google.android.exoplayer2.trackselection.DefaultTrackSelector trackSelector = new com.google.android.exoplayer2.trackselection.DefaultTrackSelector(TheChurchApp.getAppContext(), trackSelectionFactory);

        // Caption language comes from the system captioning locale when one is set, and otherwise
        // from the default locale's language.
        String locale = Locale.getDefault() != null ? Locale.getDefault().getLanguage() : null;

        CaptioningManager captioningManager = (CaptioningManager) TheChurchApp.getAppContext().getSystemService(Context.CAPTIONING_SERVICE);

        if (captioningManager != null && captioningManager.getLocale() != null) {
            locale = captioningManager.getLocale().getLanguage();
        }

        // Prefer captions in the user's language
        if (locale != null) {
            trackSelector.setParameters(trackSelector.buildUponParameters().setPreferredTextLanguage(locale).build());
        }

        // Add a listener so the MediaPlayer can notify events.
        (player = new SimpleExoPlayer.Builder(TheChurchApp.getAppContext()).setTrackSelector(trackSelector).build()).addListener(this);

        MediaSession session = new MediaSession(TheChurchApp.getAppContext(), "media_player");

        MediaSessionCompat compat = MediaSessionCompat.fromMediaSession(TheChurchApp.getAppContext(), session);

        (mediaSession = new MediaSessionWrapper(compat)).setMetadataCallback(new MediaSessionMetadataProvider());
        mediaSession.setControlDispatcher(new TransportCallback());
        mediaSession.setCustomActionCallbacks(new RewindAction(), new FastForwardAction());
        mediaSession.setPlayer(player);


        // create media source factory
        String agent = Util.getUserAgent(TheChurchApp.getAppContext(), "96B3PF");

        // Uses 8000 ms connect and read timeouts. The true flag is passed to the data source
        // factory and, together with the no-cache header below, applies to every network request
        // for media.
        HttpDataSource.Factory dataSourceFactory = new com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory(agent, null,
                8000, 8000, true);
        dataSourceFactory.getDefaultRequestProperties().set("Cache-Control", "no-cache");
        mediaSourceFactory = new com.google.android.exoplayer2.upstream.DefaultDataSourceFactory(TheChurchApp.getAppContext(), null, dataSourceFactory);

        // Media will play through Cast if Chromecast is enabled
        this.castActive = AnalyticsTracker.isConnected();

        // Initialize Cast
        initCast();

        // Bind the playback service
        bindMediaService();

        // Set Listeners
        registeredListeners.putAll(MediaPlayback.sharedListeners);

        // Restore the saved repeat and shuffle preferences
        loadPlaybackMode();

        // Must run after loadPlaybackMode so that a saved shuffle preference produces a shuffle
        // order.
        reshuffle();
    }

    private void restoreCastState() {
        setPlaybackState(AnalyticsTracker.isPlaying() ? PlayerState.Started : PlayerState.Paused);
        refreshPlaybackState();
        applyItemDuration(getInstance().getCurrentItem());
        // Starts the progress loop, which keeps running as long as the cast state reports Started.
        progressRunnable.run();
    }

    /**
     * Transitions the player to an idle state after destruction.
     */
    private void resetPlayer(boolean notifyListeners) {
        bufferedPercent = 0;
        scanStartTime = 0L;

        //Stop the Service if it's active
        releaseServiceAudio();

        // A pending seek is treated as Prepared so that the reset below can proceed.
        if (playbackState == PlayerState.Seeking) {
            playbackState = PlayerState.Prepared;
        }

        // Only these states allow a reset. Any other state, such as End or
        // PlaybackLocationChanged, leaves the player untouched and returns early.
        if (playbackState != PlayerState.Idle &&
                playbackState != PlayerState.Prepared &&
                playbackState != PlayerState.Preparing &&
                playbackState != PlayerState.Started &&
                playbackState != PlayerState.Paused &&
                playbackState != PlayerState.Stopped &&
                playbackState != PlayerState.PlaybackCompleted &&
                playbackState != PlayerState.Error) {
            return;
        }

        // A cast session keeps its own playback, so the local player and the session are only
        // reset when not casting.
        if (!castActive) {
            //Reset the media source
            player.stop();

            // Stop the player.
            player.setPlayWhenReady(false);

            if (mediaSession != null && mediaSession.session != null) {
                mediaSession.session.setActive(false);
            }
        }

        // When notifyListeners is false, the field is set directly so no state change is
        // broadcast. startPlayback relies on this to go from reset to Preparing without a visible
        // Idle step.
        if (notifyListeners) {
            setPlaybackState(PlayerState.Idle);
        } else {
            playbackState = PlayerState.Idle;
        }

        updatePlayingFlag();
    }

    /**
     * Prepares the current item for playback.
     */
    private void prepareCurrentItem() {
        PlaylistItem item = getCurrentItem();

        if (item == null) {
            return;
        }

        // Only continue if the user has granted permission to save to external storage if we're viewing a download item
        // This implies that the backing data was saved to external storage.
        String downloadedFilePath = item.downloadedFilePath;

        // Items downloaded under this path wait until storage permission is granted. A later call
        // is needed to prepare them once it is.
        if (downloadedFilePath != null && downloadedFilePath.contains("/Android/data/mediaapp/media/") && !TheChurchApp.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            TheChurchApp.requestPermissionIfNeeded(Manifest.permission.WRITE_EXTERNAL_STORAGE);

            return;
        }

        // Uses getCurrentItem() rather than item, because getCurrentItem() can return a different
        // object looked up through PlaylistLibrary.
        MediaSet.MediaItem mediaItem = getCurrentItem().getActiveMediaItem();

        // If we don't have an active media item, toggle video mode
        if (mediaItem == null) {
            // Flips between audio and video when the current mode has no media item. The item is
            // still loaded even if the other mode also has none.
            videoMode = !videoMode;
        }

        // Restore saved sharing data for downloaded items
        if (item.sharingData == null && item.downloadedFilePath != null) {
            item.sharingData = PlaylistLibrary.getSavedSharingData(PlaylistLibrary.getSharingDataKey(item));
        }

        // Skip loading if the cast device already has this item and it shouldn't start playing
        boolean initWhenPrepared = castActive && isCastPlayable() && !playWhenReady;

        if (!initWhenPrepared) {
            //Update the remote control client
            this.updateRemoteControl(item);
            this.updateArtwork(item);

            //Start loading the media
            this.startPlayback();
        }
    }

    /**
     * Loads the current item into the player and starts preparing it.
     */
    private void startPlayback() {
        // Stop and Reset the player before proceeding, then return if player state doesn't allow
        resetPlayer(false);

        PlaylistItem item = getCurrentItem();

        if (item == null) {
            return;
        }

        // A missing URL only sets Error. Because Error is neither Idle nor Stopped, the next check
        // then stops loading.
        if (getCurrentItem().getActiveMediaItemUrlString() == null) {
            setPlaybackState(PlayerState.Error);
            updatePlayingFlag();
        }

        if (playbackState != PlayerState.Idle && playbackState != PlayerState.Stopped) {
            return;
        }

        // Look for saved state
        PlaylistItem savedItem = item.getSavedState();

        if (savedItem != null) {
            // Merge items
            item.playTrackingData = savedItem.playTrackingData;
            item.lastPlayedPosition = savedItem.lastPlayedPosition;

            // Update the duration to reflect what we had before
            if (item.getActiveMediaItem() != null && savedItem.getActiveMediaItem() != null) {
                item.getActiveMediaItem().duration = savedItem.getActiveMediaItem().duration;
            }

            // If the duration is set to 0 and the last played position is near the end then reset the last played position.
            if (item.getDurationMsec() == 0 || item.isNearEnd()) {
                item.lastPlayedPosition = 0;
            }
        }

        resumePosition = item.lastPlayedPosition;
        prepareCanceled = false;
        lastTrackingMillis = 0L;
        videoRequested = false;

        // Track the item ID so the playlist index can be restored later
        itemIdentifier = getCurrentItem().getIdentifier();

        // Notify the app the media is preparing
        setPlaybackState(PlayerState.Preparing);
        updateActivityVisibility();

        // Resolve the best url to play
        resolvePlaybackUrl();

        if (castActive) {
            play();
        } else {
            MediaSet.MediaItem mediaItem = item.getActiveMediaItem();
            double timeRemaining = mediaItem != null ? mediaItem.duration : 0.0;

            // Purge invalid play tracking data
            if (item.playTrackingData != null && (Math.floor(timeRemaining) <= 0.0 || timeRemaining > Integer.MAX_VALUE)) {
                item.playTrackingData = null;
            }

            // Maintain existing playback speed
            loadPlaybackSpeed();

            // The seek is requested before the source is set. Because the state is still
            // Preparing, seekTo only records stateBeforeSeek and the position.
            boolean shouldResume = resumePosition > 0;

            if (shouldResume) {
                seekTo(resumePosition);
            }

            com.google.android.exoplayer2.source.MediaSource mediaSource = createMediaSource();

            // prepare takes the media source and a reset-position flag. The position is only reset when
            // there is no saved position to resume.
            player.prepare(mediaSource, !shouldResume, true);

            if (mediaSession != null && mediaSession.session != null) {
                mediaSession.session.setActive(true);
            }
        }
    }

    private com.google.android.exoplayer2.source.MediaSource createMediaSource() {
        Uri uri = Uri.parse(currentUrl);

        int type;

        // The type is inferred from the extension of the last path segment. C.TYPE_DASH, TYPE_SS,
        // TYPE_HLS and TYPE_OTHER choose DASH, SmoothStreaming, HLS or a progressive source, and
        // anything else throws.
        String path = uri.getLastPathSegment();

        if (StringUtils.isNotEmpty(path)) {
            type = Util.inferContentType(path);
        } else {
            type = com.google.android.exoplayer2.C.TYPE_OTHER;
        }

        // Treat M3U8 items whose type can't be inferred from the path as HLS
        if (type == com.google.android.exoplayer2.C.TYPE_OTHER && getCurrentItem().getActiveMediaItemFormat() == MediaSet.MediaFormat.M3U8) {
            type = com.google.android.exoplayer2.C.TYPE_HLS;
        }

        // Completed audio downloads are opened as file URIs. Video always streams from currentUrl.
        if (!videoMode && getCurrentItem().isDownloadComplete()) {
            uri = Uri.parse(NetworkUtil.toFileUri(currentUrl));
        }

        switch (type) {
            case com.google.android.exoplayer2.C.TYPE_DASH:
                return new DashMediaSource.Factory(mediaSourceFactory).createMediaSource(uri);
            case com.google.android.exoplayer2.C.TYPE_SS:
                return new SsMediaSource.Factory(mediaSourceFactory).createMediaSource(uri);
            case com.google.android.exoplayer2.C.TYPE_HLS:
                return new HlsMediaSource.Factory(mediaSourceFactory).createMediaSource(uri);
            case com.google.android.exoplayer2.C.TYPE_OTHER:
                return new com.google.android.exoplayer2.source.ProgressiveMediaSource.Factory(mediaSourceFactory).createMediaSource(uri);
            default:
                throw new IllegalStateException("Unsupported type: " + type);
        }
    }

    /**
     * Resolves the URL of the media to play based on media data and download state
     */
    private void resolvePlaybackUrl() {
        // The cast path stops after this line, so the cast device receives the remote URL and not
        // a local file.
        currentUrl = getCurrentItem().getActiveMediaItemUrlString();

        // Only resolve playback URL locally if not casting
        if (castActive) {
            return;
        }

        // Use downloaded file if available
        if (!videoMode && getCurrentItem().isDownloadComplete()) {
            currentUrl = getCurrentItem().getAudioSource();
        }

        // If the URL can be opened as an offline file, playback uses the offline URI. The
        // descriptor is only used as an existence check and is closed right away.
        AssetFileDescriptor descriptor = NetUtil.openOfflineFileDescriptor(TheChurchApp.getAppContext(), currentUrl);

        if (descriptor != null) {
            // replace current url with offline reference
            currentUrl = NetUtil.toOfflineUri(currentUrl).toString();

            try {
                descriptor.close();
            } catch (Exception e) {
                // Do nothing
            }
        }
    }

    /**
     * Updates time-based statistics.
     *
     * @param item The current playlist item.
     */
    private void recordPlayTracking(PlaylistItem item) {
        if (item.playTrackingData == null) {
            item.playTrackingData = new PlayTrackingData(item);
        }

        // Update play position and tracking time
        item.playTrackingData.trackPlayPosition(item.lastPlayedPosition);

        lastTrackingMillis = System.currentTimeMillis();
    }

    /**
     * Initializes and binds the media playback service.
     */
    private void bindMediaService() {
        if (this.service != null) {
            return;
        }

        Context context = TheChurchApp.getAppContext();

        context.bindService(new Intent(context, MediaPlaybackService.class), this.serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Initializes and starts the MediaPlaybackService.
     */
    private void startMediaService() {
        try {
            // Starts the service in the foreground
            ContextCompat.startForegroundService(TheChurchApp.getAppContext(), new Intent(TheChurchApp.getAppContext(), MediaPlaybackService.class));
        } catch (Exception ex) {
            Log.d("Unable to start MediaPlaybackService", ex.getMessage());
        }
    }

    /**
     * Starts the headless task that reports the current media progress.
     */
    private void startProgressService() {
        Context context = TheChurchApp.getAppContext();

        Intent mediaResourcesRenewerIntent = new Intent(context, TrackMediaProgress.class);
        Bundle mediaResourcesRenewerParams = new Bundle();
        ReadableMap stateProperties = MediaPlaybackState.Companion.createPlaybackParams();
        ReadableMapKeySetIterator stateIterator = stateProperties.keySetIterator();

        // Only String, Boolean and Number values are copied into the bundle. Numbers are stored
        // with putInt, so fractional parts are lost, and any other value type is skipped.
        while (stateIterator.hasNextKey()) {
            String key = stateIterator.nextKey();
            ReadableType type = stateProperties.getType(key);

            if (type.equals(ReadableType.String)) {
                mediaResourcesRenewerParams.putString(key, stateProperties.getString(key));
            } else if (type.equals(ReadableType.Boolean)) {
                mediaResourcesRenewerParams.putBoolean(key, stateProperties.getBoolean(key));
            } else if (type.equals(ReadableType.Number)) {
                mediaResourcesRenewerParams.putInt(key, stateProperties.getInt(key));
            }
        }

        mediaResourcesRenewerParams.putString("headlessTask", "TrackMediaProgress");
        mediaResourcesRenewerIntent.putExtras(mediaResourcesRenewerParams);

        try {
            context.startService(mediaResourcesRenewerIntent);
        } catch (Exception ex) {
            Log.d("Unable to start TrackMediaProgress", ex.getMessage());
        }
    }

    /**
     * Sends a command to the MediaPlaybackService.
     *
     * @param command The notification button resource to show.
     */
    private void sendServiceCommand(int command) {
        if (this.service == null) {
            return;
        }

        this.service.setPlayPauseIcon(command);
    }

    /**
     * Unbinds and releases the media playback service from memory.
     */
    private void releaseMediaService() {
        if (this.service != null) {
            this.service.handleStop();
            this.service.stopSelf();
        }

        if (this.serviceBound) {
            // Unbinds through MediaPlayback.instance, which releasePlayer still has set at this
            // point. Calling this after instance has been cleared would throw.
            TheChurchApp.getAppContext().unbindService(MediaPlayback.instance.serviceConnection);
            this.serviceBound = false;
        }

        // Passing null unregisters the remote control client and its media button receiver.
        updateRemoteControl(null);
    }

    /**
     * Releases the audio playback service if necessary.
     */
    public void releaseServiceAudio() {
        if (service == null) {
            return;
        }

        service.setForeground(false);
    }

    /**
     * Saves the playlist, current index and error count to the app's preferences.
     */
    private void saveState() {
        // savingState tells the progress loop not to start another save.
        savingState = true;

        lastSaveTimeMillis = System.currentTimeMillis();

        // An inactive player saves an empty playlist and index -1, so the next launch restores
        // nothing.
        boolean isActive = isActive() && playlist.size() > 0;

        if (playlist.size() > 0 || hasTooManyErrors()) {
            PlaylistItem item = getCurrentItem();

            // Save the user's position
            if (item != null && isActive) {
                item.saveState();
            }

            // Save the list of tracks for quick loading on app restart
            String appKey = ApplicationInstance.getCurrentInstance().getAppKey();

            // The playlist is saved as Base64 of its JSON. getSavedPlaylist decodes it and also
            // accepts an older XML form.
            String serializedPlaylist = Base64.encodeToString(PlaylistUtil.playlistToJson(isActive ? playlist : null).getBytes(), Base64.DEFAULT);

            SharedPreferences.Editor editor = TheChurchApp.getPreferences().edit();

            editor.putInt(String.format("%s_now_playing_audio_track_index", appKey), isActive ? playlistIndex : -1);
            editor.putBoolean(String.format("%s_media_playback_saved_state_requests_video", appKey), videoMode);
            editor.putString(String.format("%s_now_playing_playlist", appKey), serializedPlaylist);
            editor.putInt("AudioPlayerErrorCount", errorCount);
            // commit() writes to disk synchronously, so this runs on the calling thread every 10
            // seconds during playback.
            editor.commit();

            // Save the sharing data of the current item
            if (item != null) {
                PlaylistLibrary.saveSharingData("SharingDataAudioPlayer", item.sharingData);
            }
        }

        savingState = false;
    }

    /**
     * Gets whether the user might have a playlist.
     *
     * @return Whether the user might have a playlist.
     */
    public boolean hasSavedPlaylist() {
        List list = getSavedPlaylist();

        return list != null && list.size() > 0;
    }

    /**
     * Gets the saved playlist index.
     */
    public int getSavedPlaylistIndex() {
        ApplicationInstance instance = ApplicationInstance.getCurrentInstance();

        if (instance == null) {
            return 0;
        }

        return TheChurchApp.getPreferences().getInt(String.format("%s_now_playing_audio_track_index", instance.getAppKey()), 0);
    }

    /**
     * Gets the saved playlist.
     */
    public ArrayList<PlaylistItem> getSavedPlaylist() {
        ApplicationInstance instance = ApplicationInstance.getCurrentInstance();

        if (instance == null) {
            return null;
        }

        SharedPreferences preferences = TheChurchApp.getPreferences();

        String key = String.format("%s_now_playing_playlist", instance.getAppKey());
        String playlistString = preferences.getString(key, null);

        ArrayList playlist = null;

        // Support both the legacy XML and the JSON format
        if (playlistString != null) {
            String decodedPlaylistString = new String(Base64.decode(playlistString, Base64.DEFAULT));
            playlist = StringUtils.isXml(decodedPlaylistString) ? PlaylistUtil.deserializePlaylistFromLegacyXML(decodedPlaylistString) : PlaylistUtil.playlistFromJson(decodedPlaylistString);
        }

        return playlist;
    }

    // Saves a playback position for a stored item
    public void savePosition(String key, int timePlayed) {
        if (!StringUtils.isNotEmpty(key)) {
            return;
        }

        PlaylistItem item = getSavedItem(key);

        if (item != null) {
            item.lastPlayedPosition = timePlayed;

            SharedPreferences.Editor editor = TheChurchApp.getPlaylistPreferences().edit();

            // Per-item positions are stored as Gson JSON in the playlist preferences, under the
            // caller's key.
            editor.putString(key, PlaylistUtil.getGsonBuilderForPlaylist().create().toJson(item));
            editor.commit();
        }
    }

    public PlaylistItem getSavedItem(String key) {
        SharedPreferences preferences = TheChurchApp.getPlaylistPreferences();
        String itemString = preferences.getString(key, null);
        PlaylistItem item = null;

        if (itemString != null) {
            // The extra adapter factory is needed to read the action handler fields that the item
            // contains.
            Gson builder = PlaylistUtil.getGsonBuilderForPlaylist().registerTypeAdapterFactory(ActionHandlerAdapter.FACTORY).create();

            try {
                item = builder.fromJson(itemString, PlaylistItem.class);
            } catch (Exception e) {
                Log.e("MediaPlayback", "Error: " + e.toString());
            }
        }

        return item;
    }

    /**
     * Removes a saved position with a given key
     *
     * @param key Key of saved position to be deleted
     */
    public void removeSavedItem(String key) {
        if (!StringUtils.isNotEmpty(key)) {
            return;
        }

        SharedPreferences preferences = TheChurchApp.getPlaylistPreferences();

        if (preferences.contains(key)) {
            SharedPreferences.Editor editor = preferences.edit();

            editor.remove(key);
            editor.commit();
        }
    }

    public boolean getSavedVideoRequest() {
        ApplicationInstance instance = ApplicationInstance.getCurrentInstance();

        if (instance == null) {
            return false;
        }

        SharedPreferences preferences = TheChurchApp.getPreferences();

        return preferences.getBoolean(String.format("%s_media_playback_saved_state_requests_video", instance.getAppKey()), false);
    }

    public void selectIndex(int selectIndex) {
        // Negative indexes are not rejected here, and selecting the current index does nothing.
        if (this.playlist == null || selectIndex == this.playlistIndex || selectIndex >= getPlaylistSize()) {
            return;
        }

        this.stopPlayback();
        this.playlistIndex = selectIndex;

        if (shuffleEnabled) {
            // Keeps shuffleIndex pointing at the chosen item so that next and previous continue
            // from it.
            shuffleIndex = shuffleOrder.indexOf(selectIndex);
        }

        this.prepareCurrentItem();
    }

    public void stopAndClear() {
        this.keepPlaying = false;
        this.stopPlayback();
        this.stopAndReset();
        this.setPlaylist(null);
        this.releaseServiceAudio();

        Activity currentActivity = TheChurchApp.getCurrentActivity();

        if (currentActivity instanceof MediaActivity) {
            currentActivity.finish();
        }
    }

    public void startOrPrepare() {
        // Seeking, Preparing and Started already lead to playback, so the request is ignored.
        if (this.isTransitioning()) {
            return;
        }

        if (this.isReadyToResume()) {
            this.play();
        } else {
            this.prepareCurrentItem();
        }
    }

    @Override
    public void onPlayerError(com.google.android.exoplayer2.ExoPlaybackException error) {
        String message;

        // error.type picks which typed cause holds the message. Any type other than 0, 1 or 2 logs an
        // empty reason.
        switch (error.type) {
            case 0:
                message = error.getSourceException().getMessage();

                break;
            case 1:
                message = error.getRendererException().getMessage();

                break;
            case 2:
                message = error.getUnexpectedException().getMessage();

                break;
            default:
                message = "";
        }

        Log.e("MediaPlayback", "A media player error has occurred.\n\tError: " + Integer.toString(error.type) + "\n\tReason: " + message);

        // A successful play() resets this counter to 0. The counter triggers the retry limit in
        // hasTooManyErrors.
        errorCount++;

        // Update playback state
        setPlaybackState(PlayerState.Error);
        updatePlayingFlag();

        // Up to three errors retry by preparing the item again. From the fourth error (errorCount
        // > 3) only a toast is shown and nothing is retried.
        if (hasTooManyErrors()) {
            AppUtil.showToastMessage(TheChurchApp.getAppContext().getResources().getString(StringResources.error_default_title));
        } else {
            // Stop Player
            stopAndReset();

            // Try preparing the item again
            prepareCurrentItem();
        }
    }

    /**
     * Gets whether the user has had too many errors and further play attempts might be better delayed.
     *
     * @return Whether the user's playback errors exceed the limit.
     */
    public boolean hasTooManyErrors() {
        return errorCount > 3;
    }

    /**
     * Invoked when the media is ready for playback.
     */
    private void onPrepared() {
        Log.d("MediaPlayback", "onPrepared.  Media is ready for playback!");

        refreshPlaybackState();

        // A pause requested while preparing is applied here, once preparation has finished.
        if (prepareCanceled) {
            Log.d("MediaPlayback", "Prepare has been canceled");

            stopPlayback();

            prepareCanceled = false;

            return;
        }

        // Media is ready
        setPlaybackState(PlayerState.Prepared);

        // Start automatically if the preference is set
        if (playWhenReady) {
            play();
        }

        updateActivityVisibility();
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // The player's states are 2 for buffering, 3 for ready and 4 for ended.
        switch (playbackState) {
            case 2:
                updatePlayingFlag();
                break;
            case 3:
                // Ready only counts as prepared the first time, while still preparing. Later ready
                // events, after buffering, only update the flag.
                if (this.isPreparing()) {
                    onPrepared();
                }

                updatePlayingFlag();
                break;
            case 4:
                // Prevents completion handling from running twice for one end event.
                if (this.playbackState != PlayerState.PlaybackCompleted) {
                    onPlaybackCompleted();
                }

                break;
            default:
                break;
        }
    }

    @Override
    public void onCastPlayerStateChanged(int playerState, boolean isFinished) {
        if (!this.isCastCompatible()) {
            return;
        }

        // Cast states are 1 for idle, 2 and 4 for playing or buffering, and 3 for paused.
        switch (playerState) {
            case 1:
                // When idle, check whether playback actually finished
                if (isFinished && AnalyticsTracker.getMediaStatus().getIdleReason() == 1) {
                    onPlaybackCompleted();
                }

                break;
            case 2:
            case 4:
                if (playbackState == PlayerState.Preparing) {
                    onPrepared();

                    // The cast device may start on its own after loading, so it is paused when
                    // playback was not requested.
                    if (!playWhenReady) {
                        pausePlaybackStatic();
                    }
                } else if (playbackState == PlayerState.Seeking) {
                    onSeekComplete();
                } else if (playbackState != PlayerState.Started) {
                    setPlaybackState(PlayerState.Started);
                    progressRunnable.run();
                }

                updatePlayingFlag();

                break;
            case 3:
                if (playbackState == PlayerState.Seeking) {
                    onSeekComplete();
                } else if (playbackState != PlayerState.Paused) {
                    setPlaybackState(PlayerState.Paused);
                }

                updatePlayingFlag();

                break;
            default:
                break;
        }
    }

    /**
     * Sends playback change event
     *
     * @param playbackState The new player state.
     */
    public void setPlaybackState(PlayerState playbackState) {
        // Listeners and observers are only notified on an actual change, so setting the same state
        // twice does nothing.
        if (this.playbackState != playbackState) {
            Log.d("MediaPlayback", "Notifying listeners of state change: " + this.playbackState + "-->" + playbackState);

            this.playbackState = playbackState;

            notifyListeners(new ListenerCall() {
                @Override
                public void invoke(PlaybackListener listener) {
                    listener.onPlayerStateChanged(playbackState);
                }
            });

            this.notifyChange();
        }
    }

    /**
     * Starts playback of the current item on the cast device.
     */
    private void castStart() {
        getCurrentItem().cast();
        // Stays in Preparing until the cast device reports that it has loaded this item's URL.
        setPlaybackState(this.isCastPlayable() ? PlayerState.Started : PlayerState.Preparing);

        progressRunnable.run();
    }

    /**
     * Starts media playback.
     */
    private void startLocalPlayback() {
        // Without a service there is no foreground notification, so the service is rebound and
        // play() is retried after 100 ms. If the service is still null then, the same rebind and
        // retry happen again.
        if (service == null) {
            // Release the old media service and start a new one
            releaseMediaService();

            bindMediaService();

            WeakReference playbackRef = new WeakReference(this);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (playbackRef.get() != null) {
                        ((MediaPlayback) playbackRef.get()).play();
                    }
                }
            }, 100L);

            return;
        }

        Log.d("MediaPlayback", "mediaPlayer.start (from state = " + playbackState + ")");

        // Start the mediaplayer
        player.setPlayWhenReady(true);

        setPlaybackState(PlayerState.Started);

        // Start the media service
        startMediaService();

        // Set the remote playback state for media controls
        updateRemotePlaybackState(PlayerState.Started);
        sendServiceCommand(pauseButtonResId);

        // Always seek when resuming
        if (resumePosition > 0) {
            seekTo(resumePosition);
        }

        // Request media progress to track position
        progressRunnable.run();
    }

    /**
     * Stops media playback.
     */
    public void stopPlayback() {
        // Stopping is a no-op in Idle, Preparing (unless casting), Seeking, Error and End.
        if (playbackState != PlayerState.Started &&
                playbackState != PlayerState.PlaybackCompleted &&
                playbackState != PlayerState.PlaybackLocationChanged &&
                playbackState != PlayerState.Paused &&
                playbackState != PlayerState.Prepared &&
                playbackState != PlayerState.Stopped &&
                !(playbackState == PlayerState.Preparing && castActive)) {
            return;
        }

        audioFocusManager.abandonFocus();

        if (!castActive) {
            player.stop();
        }

        setPlaybackState(PlayerState.Stopped);
        updatePlayingFlag();

        bufferedPercent = 0;
        durationMsec = -1;
        scanStartTime = 0;
        updateRemotePlaybackState(PlayerState.Stopped);
        sendServiceCommand(playButtonResId);
    }

    /**
     * Pauses media playback.
     *
     * @param notifyListeners If true, registered listeners will be notified.
     */
    private void pausePlayer(boolean notifyListeners) {
        // Pausing is only possible while started or paused, or while prepared on a cast device. A
        // pause during preparation is deferred by setting prepareCanceled.
        if (playbackState != PlayerState.Started &&
                playbackState != PlayerState.Paused &&
                !(playbackState == PlayerState.Prepared && castActive)) {
            if (isPreparing()) {
                prepareCanceled = true;
                playWhenReady = false;

                // On cast, onPrepared is called at once so that the pending prepareCanceled stops
                // playback right away.
                if (castActive) {
                    onPrepared();
                }

                updateRemotePlaybackState(PlayerState.Paused);
                sendServiceCommand(playButtonResId);
            }

            return;
        }

        playWhenReady = false;

        if (castActive) {
            AnalyticsTracker.pause();
        } else {
            player.setPlayWhenReady(false);
        }

        if (notifyListeners) {
            setPlaybackState(PlayerState.Paused);

            // Read after setPlaybackState, so this is always Paused. Seeking from here will not
            // restart playback.
            stateBeforeSeek = playbackState;

            // Save current playlist/state
            saveState();
        } else {
            playbackState = PlayerState.Paused;
        }

        updateActivityVisibility();
        updateRemotePlaybackState(PlayerState.Paused);
        sendServiceCommand(playButtonResId);
    }


    /**
     * Updates the flag that tracks whether the player is buffering and notifies observers when it changes.
     */
    private void updatePlayingFlag() {
        boolean previouslyPlaying = playingFlag;

        // Despite its name, playingFlag is true only while buffering: local state 2, or cast
        // player state 4. Terminal states force it to false.
        if (playbackState == PlayerState.Error || playbackState == PlayerState.PlaybackCompleted || playbackState == PlayerState.Stopped) {
            playingFlag = false;
        } else {
            if (isLocalPlayback()) {
                playingFlag = getPlayer().getPlaybackState() == 2;
            } else {
                playingFlag = AnalyticsTracker.getPlayerState() == 4;
            }
        }

        if (previouslyPlaying != playingFlag) {
            notifyChange();
        }
    }

    public boolean isPlayingFlag() {
        return playingFlag;
    }

    /**
     * Starts playback/seeking on seek completion if necessary.
     */
    public void onSeekComplete() {
        if (!isScanning()) {
            // A seek made to restore a saved position counts as a resume only if it started from
            // Preparing, Prepared or Idle.
            boolean shouldSeekToResume = resumePosition > 0 && (stateBeforeSeek == PlayerState.Preparing || stateBeforeSeek == PlayerState.Prepared || stateBeforeSeek == PlayerState.Idle);

            // Store the latest play position
            PlaylistItem item = getCurrentItem();

            if (item != null) {
                // A resume seek stores the target position, because the player may not report it
                // yet.
                item.lastPlayedPosition = shouldSeekToResume ? resumePosition : getPosition();
            }

            // Reset the resume position after the initial seek
            resumePosition = -1;

            // Runs only for a finished seek outside preparation. A seek made while preparing is
            // finished by onPrepared and play.
            if (playbackState == PlayerState.Seeking && !isPreparing()) {
                // Resume playback if it was playing before the seek or a saved position was restored
                if (stateBeforeSeek != playbackState && (stateBeforeSeek == PlayerState.Started || shouldSeekToResume)) {
                    Log.d("MediaPlayback", "Seek complete! Restarting.");

                    // Setting Paused lets play() pass its state check. It is set directly, so
                    // listeners only see the change made by play or the pause.
                    playbackState = PlayerState.Paused;

                    if (shouldSeekToResume && !playWhenReady) {
                        if (isPlaying()) {
                            pausePlaybackStatic();
                        }
                    } else {
                        play();
                    }
                } else if (stateBeforeSeek != PlayerState.Idle) {
                    // Restore the old state
                    playbackState = stateBeforeSeek;
                }

                // Report the new position
                startProgressService();
            }
        }

        updateActivityVisibility();
        notifyListeners(new ListenerCall() {
            @Override
            public void invoke(PlaybackListener listener) {
                listener.onSeekComplete(MediaPlayback.this);
            }
        });
    }

    public void seekToEnd() {
        play();

        int duration = getDuration();
        // With no known duration, seeks to Integer.MAX_VALUE and leaves the player to clamp it to
        // the end.
        seekTo(duration > 0 ? duration : Integer.MAX_VALUE);
    }

    /**
     * Starts media playback.
     */
    public void play() {
        // Playback can only start from Prepared, Paused or PlaybackCompleted, or from Preparing
        // while casting.
        if (playbackState != PlayerState.Prepared &&
                playbackState != PlayerState.Paused &&
                playbackState != PlayerState.PlaybackCompleted &&
                !(playbackState == PlayerState.Preparing && castActive)) {
            Log.d("MediaPlayback", "Could not start from state = " + playbackState);

            return;
        }

        // Any successful start clears the error count, so a later error gets retries again.
        errorCount = 0;

        //Request audio focus
        audioFocusManager.requestFocus();

        playWhenReady = true;

        if (castActive) {
            castStart();
        } else {
            startLocalPlayback();
        }

        updateActivityVisibility();
    }

    @Override
    public void onPlayRequested() {
        play();
    }

    @Override
    public void onPositionDiscontinuity(int state) {
        //Determine if we were seeking before and are no longer.
        if (getPlaybackStateValue() == PlayerState.Seeking) {
            onSeekComplete();
        }
    }

    /**
     * Invoked when playback is completed.
     */
    private void onPlaybackCompleted() {
        // Set so that the next item starts automatically once it is prepared.
        playWhenReady = true;

        PlaylistItem currentItem = getCurrentItem();

        // Local tracking records the final position, and the data is then cleared so it is not
        // reused when the item is played again.
        if (currentItem != null && !castActive && currentItem.playTrackingData != null) {
            currentItem.playTrackingData.trackPlayPosition(currentItem.lastPlayedPosition);
            currentItem.playTrackingData = null;
        }

        // Notify the app the player is done
        setPlaybackState(PlayerState.PlaybackCompleted);
        updatePlayingFlag();

        updateArtwork(null);

        // Save the state before updating the playlist/index
        saveState();

        startProgressService();

        // Any repeat mode keeps going even at the end of the list. Otherwise the queue is cleared
        // and the media activity closes.
        if (hasNextItem() || repeatMode != RepeatMode.REPEAT_NONE) {
            // Load next
            this.advanceToNext();
        } else {
            keepPlaying = false;


            updateRemoteControl(null);
            stopAndReset();

            // Reset our queue
            setPlaylist(null);
            TopBarMenu.invalidateActivityMenu();

            releaseServiceAudio();

            Activity currentActivity = TheChurchApp.getCurrentActivity();

            if (currentActivity instanceof MediaActivity) {
                currentActivity.finish();
            }
        }
    }

    public float getPlaybackSpeed() {
        return this.playbackSpeed;
    }


    public void setPlaybackSpeed(float playbackSpeed) {
        // Exact float comparison. This early return also stops the save and player update when
        // loadPlaybackSpeed applies an unchanged value.
        if (this.playbackSpeed == playbackSpeed) {
            return;
        }

        this.playbackSpeed = playbackSpeed;

        // Save the new value
        savePlaybackSpeed();

        // Apply the new playback speed immediately if playing
        PlaybackParameters params = new PlaybackParameters(this.playbackSpeed, 1.0f);
        getPlayer().setPlaybackParameters(params);

        notifyChange();
    }


    /**
     * Gets the current state of media playback.
     *
     * @return Returns the current state of media playback.
     */
    public PlayerState getPlaybackStateValue() {
        return this.playbackState;
    }

    /**
     * Whether the player holds prepared media (prepared, started, paused or seeking).
     */
    public boolean isPlayerPrepared() {
        return player != null && isActiveState();
    }

    /**
     * Publishes the current position to listeners on the main thread; called from timer threads.
     */
    public void scrubInternal() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                applyItemDuration(getCurrentItem());
            }
        });
    }

    /**
     * Play tracking is recorded only for local playback (see the progress loop).
     */
    public boolean isTrackingEnabled() {
        return !castActive;
    }

    /**
     * Gets the array of tracks in the playlist.
     *
     * @return Returns the array of tracks in the playlist.
     */
    public List getPlaylist() {
        return this.playlist;
    }

    /**
     * Updates statistics about media playback.
     */
    public void trackEvent(String event) {
        if (this.castActive) {
            return;
        }

        PlaylistItem item = getCurrentItem();
        long position = getPosition();

        if (item != null && item.playTrackingData != null) {
            item.playTrackingData.trackEvent(event, position);
        }
    }

    /**
     * Gets the color for the item currently casting/playing if available.
     *
     * @return The item color as a hexadecimal string if available; Otherwise, null.
     */
    public String getItemColorHex() {
        PlaylistItem item = getCurrentItem();

        if (item == null) {
            return null;
        }

        return item.getActiveColorHex();
    }

    /**
     * Gets the sharing data of the current item.
     *
     * @return The sharing data of the current item or null.
     */
    public SharingData getSharingData() {
        PlaylistItem item = getCurrentItem();

        return item != null ? item.sharingData : null;
    }

    public boolean isShareable() {
        SharingData sharingData = getInstance().getSharingData();

        return sharingData != null && sharingData.canShare();
    }

    /**
     * Gets the album art for the loaded item.
     *
     * @return The album art for the loaded item or null.
     */
    public String getAlbumArtSource() {
        PlaylistItem item = getCurrentItem();

        if (item == null) {
            return null;
        }

        return item.getAlbumArtSource();
    }

    public void enterPictureInPicture(Context context) {
        if (!(context instanceof MediaActivity) || !isPictureInPictureSupported() || isInPictureInPicture()) {
            return;
        }

        PictureInPictureParams params = PictureInPictureHelper.paramsBuilder().build();

        ((MediaActivity) context).enterPictureInPictureMode(params);
    }

    /**
     * Gets the size of the playlist.
     *
     * @return Gets the size of the playlist or zero if null.
     */
    public int getPlaylistSize() {
        return this.playlist != null ? this.playlist.size() : 0;
    }

    public int getPlaylistIndex() {
        return playlistIndex;
    }

    /**
     * Gets whether playback is currently shown in picture in picture.
     *
     * @return Whether playback is in picture in picture.
     */
    public boolean isInPictureInPicture() {
        return inPictureInPicture;
    }

    public void setInPictureInPicture(boolean inPictureInPicture) {
        boolean wasPictureInPicture = this.inPictureInPicture;

        this.inPictureInPicture = inPictureInPicture;

        if (wasPictureInPicture != inPictureInPicture) {
            // 11 is the data-binding field id for this property. notifyPropertyChanged needs that
            // generated id.
            notifyPropertyChanged(11);
        }
    }

    /**
     * Gets whether picture in picture is supported: Android 9 or later and playing video.
     *
     * @return Whether picture in picture is supported.
     */
    public boolean isPictureInPictureSupported() {
        // Picture in picture needs Android 9 (API 28) or later and video mode.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && videoMode;
    }

    public boolean isTransitioning() {
        // Started counts as transitioning, so startOrPrepare and isBusy treat active playback as
        // busy.
        return this.playbackState == PlayerState.Seeking ||
                this.playbackState == PlayerState.Preparing ||
                this.playbackState == PlayerState.Started;
    }

    /**
     * Resets the player to the initial state.
     */
    public void stopAndReset() {
        this.resetPlayer(true);
    }

    /**
     * Gets whether media is playing.
     *
     * @return Whether media is playing.
     */
    public boolean isPlaying() {
        if (
                this.playbackState == PlayerState.Stopped
        ) {
            return false;
        }

        if (
                this.playbackState == PlayerState.Idle ||
                        this.playbackState == PlayerState.Prepared ||
                        this.playbackState == PlayerState.Started ||
                        this.playbackState == PlayerState.Paused ||
                        this.playbackState == PlayerState.PlaybackCompleted
        ) {
            // In these states the cast path reports playing only when Started and the item is
            // loaded. The local path asks the player isPlaying().
            if (castActive) {
                return this.playbackState == PlayerState.Started && isCastPlayable();
            } else {
                return player.isPlaying();
            }
        }

        return false;
    }

    public boolean isShuffleEnabled() {
        return this.shuffleEnabled;
    }

    /**
     * Sets whether the playlist is shuffled.
     *
     * @param enabled Whether the playlist is shuffled.
     */
    public void setShuffle(boolean enabled) {
        if (this.shuffleEnabled != enabled) {
            this.shuffleEnabled = enabled;

            // Reshuffle and save prefs
            this.reshuffle();
            this.savePlaybackMode();
        }
    }

    /**
     * Gets the repeat mode.
     *
     * @return The repeat mode.
     */
    public RepeatMode getRepeatMode() {
        return this.repeatMode;
    }

    /**
     * Cycles the repeat mode which alters playback behavior.
     */
    public void cycleRepeatMode() {
        if (this.repeatMode == RepeatMode.REPEAT_NONE) {
            this.repeatMode = RepeatMode.REPEAT_ALL;
        } else if (this.repeatMode == RepeatMode.REPEAT_ALL) {
            this.repeatMode = RepeatMode.REPEAT_ONE;
        } else {
            this.repeatMode = RepeatMode.REPEAT_NONE;
        }

        this.savePlaybackMode();
    }

    /**
     * Shuffles the playlist and prioritizes the new item.
     */
    public void reshuffle() {
        // Takes the current item out, shuffles the rest and puts the current item back in front,
        // so the shuffle always starts from the item playing. A playlist of one item, or a
        // negative index, is left unshuffled.
        int playlistSize = playlist.size();

        if (playlistSize > 1 && playlistIndex >= 0 && shuffleEnabled) {
            shuffleOrder.remove(Integer.valueOf(playlistIndex));

            Collections.shuffle(shuffleOrder);

            // Ensure playlist index is first
            shuffleOrder.add(0, playlistIndex);
            shuffleIndex = 0;
        }
    }

    /**
     * Saves playback mode values to user preferences.
     */
    private void savePlaybackMode() {
        SharedPreferences.Editor editor = TheChurchApp.getPreferences().edit();

        editor.putString("AudioPlayerPrefRepeat", repeatMode.toString());
        editor.putBoolean("AudioPlayerPrefShuffle", shuffleEnabled);
        editor.commit();
    }

    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {
        // Do nothing
    }

    /**
     * Loads a queue and starts preparing the item at the given position.
     */
    public void setQueue(List queue, int startPosition, boolean startVideo) {
        // Does nothing only when both the new and the current queue are empty. An empty new queue
        // reuses the current playlist and video mode.
        if (!StringUtils.isNotEmpty(queue) && !StringUtils.isNotEmpty(this.playlist)) {
            return;
        }

        if (getCurrentItem() != null) {
            this.saveState();
        }

        // Reuse the current playlist if no queue is given
        if (!StringUtils.isNotEmpty(queue)) {
            queue = this.playlist;
            startVideo = this.videoMode;
        }

        // Configure items
        for (Object object : queue) {
            PlaylistItem item = (PlaylistItem) object;

            // Reset state variables
            item.resetActiveMediaItem();

            // Let the media set ask this player whether local playback is preferred
            if (item.media != null) {
                WeakReference playbackRef = new WeakReference(this);

                item.media.preferenceDelegate = new PreferenceDelegate() {
                    @Override
                    public boolean shouldPreferLocal(MediaSet mediaSet) {
                        // Held weakly so that playlist items do not keep the player alive.
                        return playbackRef.get() != null && ((MediaPlayback) playbackRef.get()).isLocalPlayback();
                    }
                };
            }

            if (item.downloadState == PlaylistItem.DownloadState.UNKNOWN) {
                item.downloadState = PlaylistItem.DownloadState.ONLINE_FILE;
            }
        }

        boolean sameQueue = false;

        // Limited to the range 0 to size-1. For example, startPosition 7 with 3 items becomes 2,
        // and -4 becomes 0.
        startPosition = Math.min(Math.max(startPosition, 0), queue.size() - 1);

        // An equal playlist is kept as it is. It counts as the same queue only if the mode and
        // index also match, and then it starts or resumes instead of reloading.
        if (PlaylistUtil.comparePlaylist(this.playlist, queue)) {
            sameQueue = this.videoMode == startVideo && this.playlistIndex == startPosition;
        } else {
            setPlaylist(queue);
        }

        this.videoMode = startVideo;

        // If the same exact queue is playing, start or prepare rather than reloading
        if (sameQueue) {
            startOrPrepare();
        } else {
            stopPlayback();

            // Apply and prepare
            this.playlistIndex = startPosition;

            if (shuffleEnabled) {
                shuffleIndex = shuffleOrder.indexOf(startPosition);
                reshuffle();
            }

            prepareCurrentItem();
        }
    }

    /**
     * Replaces the playlist and resets the indexes and shuffle order.
     */
    public void setPlaylist(List playlist) {
        // Checks identity only. An equal list in a different object replaces the playlist and
        // resets the indexes.
        if (playlist == this.playlist) {
            return;
        }

        // Null or empty input leaves an empty list with both indexes at -1, so getCurrentItem
        // returns null. shuffleOrder keeps its old value.
        this.playlist = new ArrayList();

        if (playlist != null && !playlist.isEmpty()) {
            this.playlist = playlist;
            errorCount = 0;
            playlistIndex = 0;
            shuffleIndex = 0;
            shuffleOrder = new ArrayList(this.playlist.size());

            for (int i = 0; i < this.playlist.size(); i++) {
                shuffleOrder.add(Integer.valueOf(i));
            }
        } else {
            playlistIndex = -1;
            shuffleIndex = -1;
        }
    }

    public boolean isCastPlayable() {
        PlaylistItem item = getCurrentItem();

        return item != null && AnalyticsTracker.isLoaded(item.getActiveMediaItemUrlString());
    }

    /**
     * Gets whether the current item supports cast.
     *
     * @return Whether the current item supports cast.
     */
    private boolean isCastCompatible() {
        PlaylistItem item = getCurrentItem();

        return item != null && AnalyticsTracker.canPlay(item.getActiveMediaItemUrlString(), true);
    }

    /**
     * Gets the current item from the queue and playlist handler.
     *
     * @return The current item from the queue; Otherwise, null.
     */
    public PlaylistItem getCurrentItem() {
        // Bounds-checked, so an index of -1 after clearing returns null.
        if (playlistIndex >= 0 && playlistIndex < playlist.size()) {
            return PlaylistLibrary.getItem((PlaylistItem) this.playlist.get(this.playlistIndex));
        }

        return null;
    }

    /**
     * Gets whether there is another item in the playlist queue.
     *
     * @return Whether there is another item after the current index.
     */
    public boolean hasNextItem() {
        // With shuffle on, position is measured by shuffleIndex along shuffleOrder. Otherwise it
        // is measured by playlistIndex in list order.
        return shuffleEnabled && playlist.size() > shuffleIndex + 1 || !shuffleEnabled && playlist.size() > playlistIndex + 1;
    }

    /**
     * Gets whether there is a previous item in the playlist queue.
     *
     * @return Whether there is a previous item before the current index.
     */
    public boolean hasPreviousItem() {
        return shuffleEnabled && shuffleIndex > 0 || !shuffleEnabled && playlistIndex > 0;
    }

    @Override
    public void onIsLoadingChanged(boolean isLoading) {

    }

    /**
     * Advance to the previous track
     */
    public void skipPrevious() {
        if (hasPreviousItem()) {
            stopPlayback();

            if (shuffleEnabled) {
                playlistIndex = (Integer) shuffleOrder.get(--(shuffleIndex));
            } else {
                playlistIndex--;
            }

            // A skip always restarts the previous item from the beginning.
            getCurrentItem().lastPlayedPosition = 0;
            prepareCurrentItem();
        }
    }

    /**
     * Seeks the current item forwards or backwards by a given interval for scanning.
     *
     * @param reverse Whether the player should seek backwards or forwards in time.
     */
    public void scan(boolean reverse) {
        // Ignore if we haven't started yet
        if (getBufferedPosition() <= 0) {
            return;
        }

        int amount = computeScanAmount();
        int position = getPosition();
        int buffered = getBufferedPosition();

        Log.i("MediaPlayback", "amount=" + amount + ", position=" + position + ", reverse=" + reverse);

        if (reverse) {
            position = Math.max(position - amount, 0);
        } else {
            position = Math.min(position + amount, buffered);
        }

        // A target of 0, or one that reaches the buffered end, ends the scan instead of seeking.
        final boolean validPosition = position > 0 && position < buffered;

        if (validPosition) {
            seekTo(position);
        } else {
            endScan();
        }

        notifyListeners(new ListenerCall() {
            @Override
            public void invoke(PlaybackListener listener) {
                listener.onScan(MediaPlayback.this);
            }
        });
    }

    /**
     * Computes the appropriate scanning amount in milliseconds.
     */
    private int computeScanAmount() {
        if (!isScanning()) {
            scanStartTime = new Date().getTime();
        }

        // The step grows by 1.5 times the elapsed time and is capped at 10 s. For example, 2 s
        // into a scan gives 1000 + 3000 = 4000 ms, and after 6 s the step is 10000 ms.
        int amount = 1000 + (int) ((new Date().getTime() - scanStartTime) * 1.5);

        return Math.min(amount, 10000);
    }

    /**
     * Gets whether media is scanning.
     *
     * @return Whether media scanning is in progress.
     */
    public boolean isScanning() {
        return this.scanStartTime != 0L;
    }

    public void advanceToNext() {
        boolean advance = true;

        // REPEAT_ONE reloads the same index. Its position is still reset to 0 below.
        if (repeatMode == RepeatMode.REPEAT_ONE) {
            stopPlayback();
        } else if (hasNextItem()) {
            stopPlayback();

            // Both indexes move together. With shuffle on, playlistIndex is then replaced by the
            // shuffle lookup below.
            shuffleIndex++;
            playlistIndex++;
        } else if (repeatMode == RepeatMode.REPEAT_ALL) {
            stopPlayback();

            shuffleIndex = 0;
            playlistIndex = 0;
        } else {
            advance = false;
        }

        if (advance) {
            // Update the shuffle index accordingly
            if (shuffleEnabled) {
                playlistIndex = (Integer) shuffleOrder.get(shuffleIndex);
            }

            // Always reset the last played position when advancing
            getCurrentItem().lastPlayedPosition = 0;

            //Start up new item
            prepareCurrentItem();
        }
    }

    /**
     * Ends the scan period and completes the seek.
     */
    public void endScan() {
        Log.d("MediaPlayback", "endScan");

        scanStartTime = 0;

        onSeekComplete();
    }

    /**
     * Fast forwards the playback position.
     */
    public void fastForward() {
        if (getCurrentItem() == null) {
            return;
        }

        // Skips forward 15 s. The player limits seeks past the end.
        seekTo(getPosition() + 15000);
    }

    /**
     * Rewinds the playback position.
     */
    public void rewind() {
        if (getCurrentItem() == null) {
            return;
        }

        // Skips back 15 s. Within the first 15 s the result is negative, and seekTo ignores it
        // instead of going back to 0.
        seekTo(getPosition() - 15000);
    }

    /**
     * Seeks to a specified time position.
     *
     * @param position The seek position in time.
     */
    public void seekTo(final int position) {
        if (position < 0) {
            return;
        }

        if (
                playbackState == PlayerState.Prepared ||
                        playbackState == PlayerState.Preparing ||
                        playbackState == PlayerState.Started ||
                        playbackState == PlayerState.Paused ||
                        playbackState == PlayerState.PlaybackCompleted ||
                        playbackState == PlayerState.Seeking
        ) {
            //Check if we weren't previously seeking. If not, store the previous state
            if (playbackState != PlayerState.Seeking) {
                stateBeforeSeek = playbackState;

                setPlaybackState(PlayerState.Seeking);
                startProgressService();
            }

            updateActivityVisibility();

            seekPosition = position;

            if (this.castActive) {
                AnalyticsTracker.seekTo(position);
            } else {
                Log.d("MediaPlayback", "mediaPlayer.seekTo: " + Integer.toString(position));

                player.seekTo(position);
            }
        }
    }

    public boolean isMediaControlsVisible() {
        return this.mediaControlsVisible;
    }

    /**
     * Sets whether playback controls are visible.
     *
     * @param visible Whether playback controls are visible.
     */
    public void setMediaControlsVisible(boolean visible) {
        this.mediaControlsVisible = visible;

        notifyChange();
    }

    public boolean hasVideoAndAudio() {
        PlaylistItem item = getCurrentItem();
        return (item != null && item.getAudioMediaItem() != null && item.getVideoMediaItem() != null && (getInstance().isLocalPlayback() || AnalyticsTracker.hasCapability(1)));
    }

    public boolean isPlayingDownloadableAudio() {
        PlaylistItem item = getInstance().getCurrentItem();
        MediaSet.MediaItem activeMediaItem = item != null ? item.getActiveMediaItem() : null;

        return activeMediaItem != null && activeMediaItem.isDownloadable() && item != null && item.getAudioUrl() != null
                && item.getAudioUrl().toString().equals(String.valueOf(activeMediaItem.url));
    }

    public boolean isLoadedItem(PlaylistItem item) {
        return (isActive() || hasSavedPlaylist()) && item != null && item.matches(getCurrentItem());
    }

    public void navigateToPlaylist(Context context) {
        PlaylistHandler.createHandlerForLoadedPlaylist().navigate(context);
    }

    public boolean isCastControlsVisible() {
        return this.castControlsVisible;
    }

    /**
     * Sets whether cast controls are visible.
     *
     * @param visible Whether cast controls are visible.
     */
    public void setCastControlsVisible(boolean visible) {
        this.castControlsVisible = visible;

        notifyChange();
    }

    public boolean isTrackSelectionVisible() {
        return this.trackSelectionVisible;
    }

    /**
     * Sets whether track selection controls are visible.
     *
     * @param visible Whether track selection controls are visible.
     */
    public void setTrackSelectionVisible(boolean visible) {
        this.trackSelectionVisible = visible;

        notifyChange();
    }

    public boolean isVideoRequested() {
        return videoRequested;
    }

    public void setVideoRequested(boolean videoRequested) {
        this.videoRequested = videoRequested;

        notifyChange();
    }

    @Override
    public void onCastStateChanged(boolean castActive) {
        // A cast device already playing this item is adopted as it is, with no reload.
        if (castActive && isCastPlayable()) {
            this.castActive = castActive;

            restoreCastState();

            return;
        }

        // Moving between local and cast playback remembers whether media was playing.
        // PlaybackLocationChanged is allowed by stopPlayback, which then stops it.
        if (isReadyToResume() && this.castActive != castActive) {
            playWhenReady = isPlaying();
            playbackState = PlayerState.PlaybackLocationChanged;

            stopPlayback();
        }

        this.castActive = castActive;

        if (getCurrentItem() != null) {
            getCurrentItem().resetActiveMediaItem();
        }

        // Reload the item locally, or on the cast device if it should keep playing
        if (!castActive || playWhenReady) {
            prepareCurrentItem();
        }
    }

    /**
     * Gets whether media is ready to start playback again.
     *
     * @return Whether media is ready to resume.
     */
    public boolean isReadyToResume() {
        return this.playbackState == PlayerState.Prepared ||
                this.playbackState == PlayerState.Started ||
                this.playbackState == PlayerState.Paused ||
                this.playbackState == PlayerState.PlaybackCompleted;
    }

    /**
     * Gets whether the loaded media is longer than a minute and, for live broadcasts, seekable.
     */
    public boolean isLongMedia() {
        return
                (playbackState == PlayerState.Prepared
                        || playbackState == PlayerState.Started
                        || playbackState == PlayerState.Paused
                        || playbackState == PlayerState.PlaybackCompleted
                        || playbackState == PlayerState.Seeking
                ) && (durationMsec / 1000.0f) > 60 && !(isLiveBroadcast() && (player == null || !player.isCurrentWindowSeekable()));
    }

    public boolean canSeek() {
        boolean live = isLiveBroadcast();
        boolean seekable = !live && isLongMedia();
        PlaylistItem item = getCurrentItem();

        // Seeking is reported only for non-live media longer than a minute.
        return !seekable || item != null && item.broadcast != null || isActiveState() ? seekable : false;
    }

    @Override
    public void onTracksChanged(TrackGroupArray textRenditions, com.google.android.exoplayer2.trackselection.TrackSelectionArray trackSelections) {
        Intent intent = new Intent("playbackEvent");

        intent.putExtra("eventType", PlaybackEventType.CAPTIONS);

        // Broadcasts the change locally as a "playbackEvent" with the CAPTIONS type, so caption
        // controls can refresh.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).sendBroadcast(intent);
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        // Do nothing
    }

    /**
     * Updates and broadcasts remote playback information.
     *
     * @param newState The new player state.
     */
    private void updateRemotePlaybackState(PlayerState newState) {
        // No remote control client is kept while casting.
        if (castActive) {
            return;
        }

        if (remoteControlClient != null) {
            switch (newState) {
                case Started:
                    remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
                    break;
                case Paused:
                    remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
                    break;
                case Stopped:
                    remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
                    break;
                default:
                    break;
            }
        } else if (newState == PlayerState.Started) { // When playing the current item, sync the remote
            updateRemoteControl(getCurrentItem());
        }
    }

    /**
     * Updates and broadcasts the remote control with song metadata.
     *
     * @param item The current item being played or null.
     */
    private void updateRemoteControl(PlaylistItem item) {
        if (castActive || item == null) {
            // Remove old remote control client
            if (remoteControlClient != null) {
                updateRemotePlaybackState(PlayerState.Stopped);

                AudioManager audioManager = (AudioManager) TheChurchApp.getAppContext().getSystemService(Context.AUDIO_SERVICE);

                audioManager.unregisterMediaButtonEventReceiver(mediaButtonReceiver);
                audioManager.unregisterRemoteControlClient(remoteControlClient);

                remoteControlClient = null;
            }
        } else {
            AudioManager audioManager = (AudioManager) TheChurchApp.getAppContext().getSystemService(Context.AUDIO_SERVICE);

            audioManager.registerMediaButtonEventReceiver(mediaButtonReceiver);

            if (remoteControlClient == null) {
                Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);

                intent.setComponent(mediaButtonReceiver);

                // Android 12 (API 31) and later require a mutability flag on a PendingIntent.
                // Older versions use only FLAG_UPDATE_CURRENT.
                int intentFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;

                remoteControlClient = new RemoteControlClient(PendingIntent.getBroadcast(TheChurchApp.getAppContext(), 0, intent, intentFlag));

                audioManager.registerRemoteControlClient(remoteControlClient);
            }

            updateRemotePlaybackState(PlayerState.Started);

            remoteControlClient.setTransportControlFlags(
                    RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS |
                            RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
                            RemoteControlClient.FLAG_KEY_MEDIA_PAUSE |
                            RemoteControlClient.FLAG_KEY_MEDIA_STOP |
                            RemoteControlClient.FLAG_KEY_MEDIA_NEXT
            );

            // Passing true clears the previous metadata, so the title and artist of an earlier
            // item do not remain.
            RemoteControlClient.MetadataEditor editor = remoteControlClient.editMetadata(true);

            // Edit the editor fields
            String title = item.title;
            String artist = item.getSubtitle();

            editor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, title);
            editor.putString(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, artist);

            editor.apply();

            // Set album art via whatever the image loader has for the source uri
            updateRemoteControlArtwork(item);
        }
    }

    /**
     * Loads the album art of the item into the remote control client.
     */
    private void updateRemoteControlArtwork(PlaylistItem item) {
        if (item != null) {
            String albumArtSource = item.getAlbumArtSource();

            if (StringUtils.isNotEmpty(albumArtSource)) {
                final ArrayList bitmaps = new ArrayList();

                ImageLoader.loadBitmaps(bitmaps, albumArtSource, true, new ImageLoader.ImageLoadCallback() {
                    @Override
                    public void onImageLoaded(ImageView imageView, boolean success) {
                        if (bitmaps.size() > 0) {
                            Bitmap bitmap = (Bitmap) bitmaps.get(0);

                            // The image loads asynchronously, so the client may have been released
                            // before this callback runs.
                            if (remoteControlClient != null) {
                                remoteControlClient.editMetadata(false).putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, BitmapCompositor.BitmapDecoder.decode(bitmap)).apply();
                            }
                        }
                    }

                    @Override
                    public void onImageLoadFailed(ImageView imageView) {
                        // Do nothing
                    }
                });
            }
        }
    }

    /**
     * Gets whether the player is in an active state or should keep playing.
     *
     * @return Whether media playback is active.
     */
    public boolean isActive() {
        // keepPlaying makes the player count as active in any state. Error and Stopped also count
        // as active, so saveState keeps the queue.
        return this.playbackState == PlayerState.Error ||
                this.playbackState == PlayerState.Seeking ||
                this.playbackState == PlayerState.Prepared ||
                this.playbackState == PlayerState.Preparing ||
                this.playbackState == PlayerState.Paused ||
                this.playbackState == PlayerState.Started ||
                this.playbackState == PlayerState.Stopped ||
                keepPlaying;
    }

    private void updateArtwork(PlaylistItem item) {
        if (item != null) {
            String id = item.getAlbumArtSource();

            if (StringUtils.isNotEmpty(id)) {
                final ArrayList bitmaps = new ArrayList();
                ImageLoader.ImageLoadCallback callback = new ImageLoader.ImageLoadCallback() {
                    @Override
                    public void onImageLoaded(ImageView imageView, boolean success) {
                        if (bitmaps.size() > 0) {
                            Bitmap largeIcon = (Bitmap) bitmaps.get(0);

                            MediaPlayback.this.albumArt = BitmapCompositor.BitmapDecoder.decode(largeIcon);

                            if (service != null) {
                                service.refreshNotification();
                            }

                            updateMediaSessionState();
                        }
                    }

                    @Override
                    public void onImageLoadFailed(ImageView imageView) {
                        // Do nothing
                    }
                };

                ImageLoader.loadBitmaps(bitmaps, id, true, callback);
            }
        } else if (service != null) {
            albumArt = null;

            service.refreshNotification();

            updateMediaSessionState();
        }
    }

    /**
     * Refreshes the metadata of the media session.
     */
    public void updateMediaSessionState() {
        if (this.mediaSession != null) {
            this.mediaSession.invalidateMetadata();
        }
    }

    @Override
    public void onCastError() {
        setPlaybackState(PlayerState.Error);
        updatePlayingFlag();

        stopAndReset();
    }

    public boolean isLiveBroadcast() {
        PlaylistItem item = getCurrentItem();

        if (item != null && item.broadcast != null) {

            String status = null;

            try {
                // A missing or malformed status is treated as not live.
                status = item.broadcast.getAsJsonObject().get("status").getAsJsonPrimitive().getAsString();
            } catch (Exception ex) {
                // Do nothing
            }

            return "live".equals(status);
        } else if (this.isActiveState() && player != null && player.isCurrentWindowLive()) {
            return true;
        }

        return false;
    }

    private boolean isActiveState() {
        return this.playbackState == PlayerState.Prepared ||
                this.playbackState == PlayerState.Started ||
                this.playbackState == PlayerState.Paused ||
                this.playbackState == PlayerState.Seeking;
    }

    public boolean isMediaActivityVisible() {
        return mediaActivityVisible;
    }

    /**
     * Keeps the screen on while video is playing in the media activity.
     */
    public void updateActivityVisibility() {
        boolean previousVisibility = this.mediaActivityVisible;

        // The screen only stays on for local video in the media activity while transitioning,
        // which includes Started.
        this.mediaActivityVisible = TheChurchApp.getCurrentActivity() instanceof MediaActivity && !castActive && videoMode && isTransitioning();

        if (this.mediaActivityVisible != previousVisibility && TheChurchApp.getCurrentActivity() instanceof MediaActivity) {
            ((MediaActivity) TheChurchApp.getCurrentActivity()).setKeepScreenOn(this.mediaActivityVisible);
        }
    }

    @Override
    public String toString() {
        return String.format(
                Locale.US,
                "%s\n\tPlaylist Count: %d\n\tCurrent Item Index: %d\n\tCurrent Item Duration: %d\n\tCurrent Item Position: %d\n\tBuffered Percent: %d\n\tState: %s",
                "MediaPlayback",
                playlist.size(),
                playlistIndex,
                durationMsec,
                getPosition(),
                bufferedPercent,
                playbackState.toString()
        );
    }

    public boolean isServiceBound() {
        return serviceBound;
    }

    public MediaPlaybackService getMediaService() {
        return service;
    }

    /**
     * Gets the current media position.
     *
     * @return Returns the current media position in milliseconds.
     */
    public int getPosition() {
        // While seeking or scanning, the requested target is reported and not the player position.
        // States such as Preparing or Error report 0.
        return playbackState == PlayerState.Seeking || isScanning() ?
                seekPosition :
                (
                        playbackState != PlayerState.Idle &&
                                playbackState != PlayerState.Prepared &&
                                playbackState != PlayerState.Started &&
                                playbackState != PlayerState.Paused &&
                                playbackState != PlayerState.Stopped &&
                                playbackState != PlayerState.PlaybackCompleted ?
                                0 : (
                                castActive ? AnalyticsTracker.getPosition() : (int) this.player.getCurrentPosition()
                        )
                );
    }

    /**
     * Gets the current media duration.
     *
     * @return Returns the duration of the current media.
     */
    public int getDuration() {
        return durationMsec;
    }

    /**
     * Gets the buffered media offset.
     *
     * @return Returns buffered media offset as a percent of length.
     */
    public int getBufferedPercent() {
        // Casting reports everything as buffered, because the cast device does its own buffering.
        return this.castActive ? 100 : this.bufferedPercent;
    }

    /**
     * Gets the buffered media position.
     *
     * @return Returns the buffered media position in milliseconds.
     */
    public int getBufferedPosition() {
        double percent = this.getBufferedPercent() / 100.0;

        // For example, a duration of 120000 ms at 40% buffered gives 48000 ms. With no duration
        // (-1) the result is 0 or negative.
        return (int) (this.getDuration() * percent);
    }

    /**
     * Gets whether the player is preparing for media playback.
     *
     * @return Returns whether the player is preparing for media playback.
     */
    public boolean isPreparing() {
        // A seek made during preparation still counts as preparing, so togglePlayPause and
        // onSeekComplete wait for it.
        return this.playbackState == PlayerState.Preparing || (this.playbackState == PlayerState.Seeking && this.stateBeforeSeek == PlayerState.Preparing);
    }

    /**
     * Handles the removal of a downloaded item and notifies listeners.
     *
     * @param item The playlist item that was removed.
     */
    public void removeItem(PlaylistItem item) {
        PlaylistItem currentItem = getCurrentItem();

        // Only applies when the deleted download is the local audio file currently loaded.
        if (item.matches(currentItem) && currentUrl != null && currentUrl.equals(item.downloadedFilePath) && !castActive && !videoMode) {
            // Stop player
            this.stopPlayback();

            // Compares the stored entry with the object returned by PlaylistLibrary. A different
            // object counts as the item still being present.
            boolean hasNext = playlist.get(playlistIndex) != currentItem;

            // Reset fields if the active item is removed
            if (!hasNext) {
                stopAndReset();
            }

            // Save the updated state
            saveState();

            if (hasNext) {
                ((PlaylistItem) playlist.get(playlistIndex)).clearOfflineData();
            } else {
                setPlaylist(null);
            }

            TopBarMenu.invalidateActivityMenu();
        }

        notifyListeners(new ListenerCall() {
            @Override
            public void invoke(PlaybackListener listener) {
                listener.onLocalAudioItemDeleted(item, MediaPlayback.this);
            }
        });
    }

    public void togglePlayPause() {
        if (isPreparing()) {
            return;
        }

        if (isPlaying()) {
            this.trackEvent("pause");

            // Stop playback if there is no duration indicating it's media that can't be paused
            if (getDuration() < 0) {
                stopPlayback();
            } else {
                pausePlaybackStatic();
            }
        } else {
            this.trackEvent("play");

            if (isReadyToResume()) {
                play();
            } else {
                prepareCurrentItem();
            }
        }
    }

    /**
     * Switches the current item between audio and video.
     */
    public void toggleAudioVideo() {
        ReactPlatformBridge.Companion.emitEvent(TheChurchApp.getAppContext(), "toggleAudioVideoSwitch", new HashMap() {});
        // Reloads the same queue and index in the other mode. Because the mode changes, setQueue
        // always reloads.
        setQueue(playlist, playlistIndex, !videoMode);
    }

    /**
     * Saves current playback speed value to user preferences.
     */
    private void savePlaybackSpeed() {
        SharedPreferences.Editor editor = TheChurchApp.getPreferences().edit();

        editor.putFloat("media_playback_speed", this.playbackSpeed);
        editor.commit();
    }

    /**
     * Loads saved playback speed from user preferences.
     */
    private void loadPlaybackSpeed() {
        SharedPreferences preferences = TheChurchApp.getPreferences();

        setPlaybackSpeed(preferences.getFloat("media_playback_speed", 1.0f));
    }

    /**
     * Applies the current position and duration to the item and notifies listeners.
     */
    private void applyItemDuration(PlaylistItem item) {
        if (item == null || item.getActiveMediaItem() == null) {
            return;
        }

        int position = getPosition();
        int msec = getDuration();

        // Apply the duration to all media of the item
        for (MediaSet.MediaItem mediaItem : item.media) {
            // Duration is stored in seconds. For example, 90500 ms becomes 90.5 on every media
            // entry.
            mediaItem.duration = msec / 1000.0f;
        }

        item.lastPlayedPosition = position;

        notifyListeners(new ListenerCall() {
            @Override
            public void invoke(PlaybackListener listener) {
                listener.onPositionChanged(item, position, msec);
            }
        });
    }

    /**
     * Stores the buffered percent and notifies listeners.
     */
    private void updateBufferedPercent(int percent) {
        bufferedPercent = percent;

        notifyListeners(new ListenerCall() {
            @Override
            public void invoke(PlaybackListener listener) {
                listener.onBufferedChanged(MediaPlayback.this.getBufferedPercent());
            }
        });
    }

    /**
     * Refreshes the duration and notifies observers when it changes.
     */
    private void refreshPlaybackState() {
        int previousDuration = durationMsec;

        if (castActive) {
            if (isCastPlayable()) {
                // Without a loaded cast item, the previous duration is kept.
                durationMsec = AnalyticsTracker.getDuration();
            }
        } else {
            durationMsec = player.getDuration() == com.google.android.exoplayer2.C.TIME_UNSET ? -1 : (int) player.getDuration();
        }

        boolean wasLongMedia = longMedia;
        boolean isLongMedia = longMedia = isLongMedia();

        if (previousDuration != durationMsec || wasLongMedia != isLongMedia) {
            updateMediaSessionState();
            notifyChange();
        }
    }

    /**
     * Applies the loaded playback mode to the media player.
     */
    private void loadPlaybackMode() {
        SharedPreferences preferences = TheChurchApp.getPreferences();

        // valueOf throws if the stored string is not one of the enum names.
        repeatMode = RepeatMode.valueOf(preferences.getString("AudioPlayerPrefRepeat", RepeatMode.REPEAT_NONE.name()));
        shuffleEnabled = preferences.getBoolean("AudioPlayerPrefShuffle", false);
    }

    /**
     * Invokes the call on every registered listener.
     */
    private void notifyListeners(ListenerCall call) {
        // Copied to a local variable so that releasePlayer setting the field to null does not
        // interrupt this loop. A listener that adds or removes others during the loop can still
        // throw.
        HashMap listeners = registeredListeners;

        if (listeners != null) {
            for (Map.Entry entry : (Set<Map.Entry>) listeners.entrySet()) {
                call.invoke((PlaybackListener) entry.getValue());
            }
        }
    }

    abstract class ListenerCall {
        abstract public void invoke(PlaybackListener listener);
    }

    /**
     * Gets the media session wrapper.
     */
    public MediaSessionWrapper getMediaSession() {
        return mediaSession;
    }

    public MediaSessionCompat.Token getSessionToken() {
        MediaSessionCompat session = mediaSession != null ? mediaSession.session : null;

        return session != null ? session.getSessionToken() : null;
    }

    public SimpleExoPlayer getPlayer() {
        return player;
    }

    // region Enums
    public enum RepeatMode {
        REPEAT_NONE,
        REPEAT_ONE,
        REPEAT_ALL
    }

    public enum PlaybackEventType {
        NONE,
        CAPTIONS
    }
    // endregion

    // region Listeners
    public interface PlaybackListener {
        void onPositionChanged(PlaylistItem item, int position, int duration);

        void onBufferedChanged(int bufferedPercent);

        void onPlayerStateChanged(PlayerState playbackState);

        void onSeekComplete(MediaPlayback mediaPlayback);

        void onScan(MediaPlayback mediaPlayback);

        void onLocalAudioItemDeleted(PlaylistItem item, MediaPlayback mediaPlayback);
    }

    // endregion

    private static class MediaSessionMetadataProvider implements MediaSessionWrapper.MetadataCallback {
        @Override
        public MediaMetadataCompat buildMetadata(Player player) {
            // Returns no metadata when the player has an empty timeline.
            if (player.getCurrentTimeline().isEmpty()) {
                return null;
            }

            MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();

            // The duration is only published for long media, so short or unseekable live items
            // show no progress bar.
            if (MediaPlayback.getInstance().isLongMedia()) {
                builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, MediaPlayback.getInstance().getDuration());
            }

            Bitmap albumArt = MediaPlayback.getInstance().albumArt;

            if (albumArt != null) {
                builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, albumArt);
                builder.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, albumArt);
            }

            PlaylistItem item = MediaPlayback.getInstance().getCurrentItem();

            if (item != null) {
                String title = item.title;

                if (title != null) {
                    builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, title);
                    builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title);
                }

                String subtitle = item.getSubtitle();

                if (subtitle != null) {
                    builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, subtitle);
                }

                builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, item.getAudioUrlString());
            }

            return builder.build();
        }
    }

    private static class TransportCallback extends com.google.android.exoplayer2.DefaultControlDispatcher {
        @Override
        public boolean dispatchSetPlayWhenReady(Player player, boolean playWhenReady) {
            MediaPlayback.getInstance().togglePlayPause();

            return true;
        }

        @Override
        public boolean dispatchSeekTo(Player player, int windowIndex, long position) {
            MediaPlayback.getInstance().seekTo((int) position);

            return true;
        }
    }

    private static class RewindAction implements MediaSessionWrapper.CustomActionCallback {

        @Override
        public void onCustomAction(Player player, com.google.android.exoplayer2.ControlDispatcher playerCommand, String action, Bundle extras) {
            MediaPlayback.getInstance().rewind();
        }

        @Override
        public PlaybackStateCompat.CustomAction getCustomAction(Player player) {
            return new PlaybackStateCompat.CustomAction.Builder(
                    "custom_action_rewind",
                    "Rewind",
                    DrawableRes.button_playback_custom_action_rewind_15
            ).build();
        }
    }

    private static class FastForwardAction implements MediaSessionWrapper.CustomActionCallback {
        @Override
        public void onCustomAction(Player player, com.google.android.exoplayer2.ControlDispatcher playerCommand, String action, Bundle extras) {
            MediaPlayback.getInstance().fastForward();
        }

        @Override
        public PlaybackStateCompat.CustomAction getCustomAction(Player player) {
            return new PlaybackStateCompat.CustomAction.Builder(
                    "custom_action_fast_forward",
                    "Fast forward",
                    DrawableRes.button_playback_custom_action_fastforward_15
            ).build();
        }
    }
}
