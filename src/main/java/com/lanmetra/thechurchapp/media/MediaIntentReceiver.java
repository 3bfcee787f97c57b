/*
 * Turns audio-becoming-noisy broadcasts and media-button key events into MediaPlayback commands. A
 * noisy broadcast pauses playback only when something is playing. Button events act on key-down
 * only, and the play/pause and headset-hook keys choose play or pause from the current playing
 * state. Play and pause both pass through handleKeyCode, which records an event name through
 * trackEvent before acting.
 */
package com.lanmetra.thechurchapp.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

public class MediaIntentReceiver extends BroadcastReceiver {
    
    /*
     * Private Methods
     */

    private void handleKeyCode(final int keyCode) {
        MediaPlayback instance = MediaPlayback.getInstance();
        if(keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            instance.trackEvent("pause");

            if(instance.getDuration() < 0) {
                // Stop playback when there is no known duration.
                instance.stopPlayback();
            } else {
                // A known duration pauses through the static helper, so playback can be resumed.
                MediaPlayback.pausePlaybackStatic();
            }
        } else if(keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
            instance.trackEvent("play");

            instance.startOrPrepare();
        }
    }
    
    /*
     * Overridden Methods
     */

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Fires when audio output changes, such as when headphones are unplugged.
        if(action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
            // Output has changed and was previously outputting audio.
            if(MediaPlayback.getInstance().isPlaying()) {
                this.handleKeyCode(KeyEvent.KEYCODE_MEDIA_PAUSE);
                return;
            }
        } else if(action.equals(Intent.ACTION_MEDIA_BUTTON)) {
            // Handle Headset Hook Buttons
            KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

            // Only key-down events are handled, so one press acts once instead of on both down and
            // up.
            if(keyEvent == null || keyEvent.getAction() != KeyEvent.ACTION_DOWN) return;

            MediaPlayback instance = MediaPlayback.getInstance();
            switch(keyEvent.getKeyCode()) {
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    // Example: while playing, the hook button maps to pause; while stopped or
                    // paused, it maps to play.
                    int keyCode = KeyEvent.KEYCODE_MEDIA_PLAY;
                    if(instance.isPlaying()) keyCode = KeyEvent.KEYCODE_MEDIA_PAUSE;
                    this.handleKeyCode(keyCode);
                    return;
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    // Service audio is released first, then playback is paused if it is still
                    // playing.
                    instance.releaseServiceAudio();
                    if(instance.isPlaying()) this.handleKeyCode(KeyEvent.KEYCODE_MEDIA_PAUSE);
                    return;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    this.handleKeyCode(keyEvent.getKeyCode());
                    break;
                // Key codes not listed here fall out of the switch and are ignored.
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    instance.fastForward();
                    return;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    instance.rewind();
                    return;
            }
        }
    }
}
