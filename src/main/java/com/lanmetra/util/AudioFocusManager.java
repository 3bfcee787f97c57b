package com.lanmetra.util;

import android.content.Context;
import android.media.AudioManager;

import androidx.media.AudioAttributesCompat;
import androidx.media.AudioFocusRequestCompat;
import androidx.media.AudioManagerCompat;

import com.lanmetra.thechurchapp.TheChurchApp;

/**
 * Holds the audio focus for media playback and answers its changes: a short loss pauses playback
 * and its end resumes it, a loss that allows ducking lowers the volume until focus returns, and a
 * lasting loss pauses playback for good and gives the focus up.
 */
public class AudioFocusManager implements AudioManager.OnAudioFocusChangeListener {

    /**
     * The ducked level, a fifth of full volume. A later gain sets it back to 1.0.
     */
    private static final float DUCK_VOLUME = 0.2f;

    /**
     * Told the state the player should move to when the focus changes.
     */
    public interface FocusListener {
        void onFocusStateChange(PlayerState state);
    }

    /**
     * What the focus manager asks of the player.
     */
    public interface Callback {
        /** Whether the player is playing or about to. */
        boolean isBusy();

        void setVolume(float volume);

        /** Resumes playback. */
        void onPlayRequested();
    }

    /** The player was paused by a loss of focus, not by the user. */
    public boolean pausedByFocusLoss = false;
    /** Playback resumes when the focus comes back. */
    public boolean resumeOnFocusGain = false;

    private FocusListener listener;
    private Callback callback;
    private AudioFocusRequestCompat focusRequest = null;

    public AudioFocusManager() {
    }

    public void setListener(FocusListener listener) {
        this.listener = listener;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Requests the focus for media playback; repeated calls keep the one request.
     *
     * @return Whether the focus was granted.
     */
    public boolean requestFocus() {
        // One request object is reused, so abandonFocus releases the same request that was
        // granted.
        if (focusRequest == null) {
            focusRequest = new AudioFocusRequestCompat.Builder(AudioManagerCompat.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(new AudioAttributesCompat.Builder()
                            .setUsage(AudioAttributesCompat.USAGE_MEDIA)
                            .setContentType(AudioAttributesCompat.CONTENT_TYPE_MUSIC)
                            .build())
                    .setOnAudioFocusChangeListener(this)
                    .build();
        }
        // A refused request leaves both flags as they were.
        boolean granted = AudioManagerCompat.requestAudioFocus(getAudioManager(), focusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        if (granted) {
            pausedByFocusLoss = false;
        }
        return granted;
    }

    /**
     * Gives the focus up; playback no longer resumes when it would have come back.
     */
    public void abandonFocus() {
        // Cleared even when no request is held, so a pending resume is always dropped.
        resumeOnFocusGain = false;
        if (focusRequest != null) {
            AudioManagerCompat.abandonAudioFocusRequest(getAudioManager(), focusRequest);
            // Dropped so the next requestFocus builds a new request.
            focusRequest = null;
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // Every gain restores full volume, undoing a duck even when no resume is due.
                callback.setVolume(1.0f);
                if (resumeOnFocusGain) {
                    resumeOnFocusGain = false;
                    pausedByFocusLoss = false;
                    callback.onPlayRequested();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                callback.setVolume(DUCK_VOLUME);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Only a playing player is paused. The request stays, so the later gain can resume
                // it.
                if (callback.isBusy()) {
                    pausedByFocusLoss = true;
                    resumeOnFocusGain = true;
                    listener.onFocusStateChange(PlayerState.Paused);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                // Read before abandonFocus. abandonFocus clears resumeOnFocusGain, so a lasting
                // loss never resumes playback.
                boolean playing = callback.isBusy();
                abandonFocus();
                pausedByFocusLoss = playing;
                if (playing) {
                    listener.onFocusStateChange(PlayerState.Paused);
                }
                break;
            default:
                break;
        }
    }

    private static AudioManager getAudioManager() {
        return (AudioManager) TheChurchApp.getAppContext().getSystemService(Context.AUDIO_SERVICE);
    }
}
