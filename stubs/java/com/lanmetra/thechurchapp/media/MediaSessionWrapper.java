// Stand-in for ExoPlayer's MediaSessionConnector (extension-mediasession, which is not served at
// 2.14.2), under the name the app's code uses, plus setTaskResult, which has no counterpart there.
// It keeps a MediaSessionCompat in step with the player: playback state, custom actions, metadata,
// and routes the session's transport calls to the control dispatcher.
package com.lanmetra.thechurchapp.media;

import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.google.android.exoplayer2.ControlDispatcher;
import com.google.android.exoplayer2.DefaultControlDispatcher;
import com.google.android.exoplayer2.Player;

public class MediaSessionWrapper {

    public interface MetadataCallback {
        MediaMetadataCompat buildMetadata(Player player);
    }

    public interface CustomActionCallback {
        void onCustomAction(Player player, ControlDispatcher controlDispatcher, String action, Bundle extras);

        PlaybackStateCompat.CustomAction getCustomAction(Player player);
    }

    public final MediaSessionCompat session;
    private Player player;
    private MetadataCallback metadataCallback;
    private ControlDispatcher controlDispatcher = new DefaultControlDispatcher();
    private CustomActionCallback[] customActions = new CustomActionCallback[0];
    private String taskError;

    /**
     * Only these two player events refresh the session in this stub; ExoPlayer's connector also
     * updates it on timeline, repeat-mode, shuffle and other player changes.
     */
    private final Player.EventListener playerListener = new Player.EventListener() {
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            invalidateMetadata();
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
            invalidateMetadata();
        }
    };

    public MediaSessionWrapper(MediaSessionCompat session) {
        this.session = session;
        // Only play, pause, seek and custom actions reach the player here; ExoPlayer's connector
        // also handles stop and passes skips and play-from requests to its queue navigator and
        // playback preparer.
        session.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() {
                if (player != null) controlDispatcher.dispatchSetPlayWhenReady(player, true);
            }

            @Override
            public void onPause() {
                if (player != null) controlDispatcher.dispatchSetPlayWhenReady(player, false);
            }

            @Override
            public void onSeekTo(long pos) {
                if (player != null) controlDispatcher.dispatchSeekTo(player, player.getCurrentWindowIndex(), pos);
            }

            @Override
            public void onCustomAction(String action, Bundle extras) {
                if (player == null) return;
                for (CustomActionCallback callback : customActions) {
                    PlaybackStateCompat.CustomAction custom = callback.getCustomAction(player);
                    if (custom != null && custom.getAction().equals(action)) {
                        callback.onCustomAction(player, controlDispatcher, action, extras);
                    }
                }
            }
        });
    }

    public void setMetadataCallback(MetadataCallback callback) {
        this.metadataCallback = callback;
    }

    public void setControlDispatcher(ControlDispatcher dispatcher) {
        this.controlDispatcher = dispatcher != null ? dispatcher : new DefaultControlDispatcher();
    }

    public void setCustomActionCallbacks(CustomActionCallback... callbacks) {
        this.customActions = callbacks != null ? callbacks : new CustomActionCallback[0];
    }

    public void setPlayer(Player player) {
        if (this.player != null) this.player.removeListener(playerListener);
        this.player = player;
        if (player != null) player.addListener(playerListener);
        invalidateMetadata();
    }

    /** Records the outcome of a headless media-browser task; a failed one shows as the session's error. */
    public void setTaskResult(String result, int status) {
        this.taskError = status != 0 ? result : null;
        invalidateMetadata();
    }

    /** Publishes the player's current state and the metadata the callback builds. */
    public void invalidateMetadata() {
        PlaybackStateCompat.Builder state = new PlaybackStateCompat.Builder();
        // The advertised actions are a fixed set here; ExoPlayer's connector works them out from
        // the player's state and from the navigator and preparer it has been given.
        long actions = PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
                | PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_SEEK_TO
                | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                | PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH
                | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID;
        state.setActions(actions);
        if (player == null) {
            state.setState(PlaybackStateCompat.STATE_NONE, 0, 1f);
        } else {
            int compat;
            switch (player.getPlaybackState()) {
                case Player.STATE_BUFFERING:
                    compat = PlaybackStateCompat.STATE_BUFFERING;
                    break;
                case Player.STATE_READY:
                    compat = player.getPlayWhenReady() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;
                    break;
                case Player.STATE_ENDED:
                    compat = PlaybackStateCompat.STATE_STOPPED;
                    break;
                default:
                    compat = PlaybackStateCompat.STATE_NONE;
            }
            state.setState(compat, player.getCurrentPosition(), player.getPlaybackParameters().speed);
            for (CustomActionCallback callback : customActions) {
                PlaybackStateCompat.CustomAction custom = callback.getCustomAction(player);
                if (custom != null) state.addCustomAction(custom);
            }
        }
        if (taskError != null) {
            state.setErrorMessage(PlaybackStateCompat.ERROR_CODE_APP_ERROR, taskError);
        }
        session.setPlaybackState(state.build());
        // With no metadata callback set, no metadata is published; ExoPlayer's connector falls
        // back to a default metadata provider.
        if (player != null && metadataCallback != null) {
            MediaMetadataCompat metadata = metadataCallback.buildMetadata(player);
            session.setMetadata(metadata);
        }
    }
}
