package com.lanmetra.util;

/**
 * States of the media player, as MediaPlayback moves through them.
 */
public enum PlayerState {
    /**
     * The states of Android's MediaPlayer, plus Seeking and PlaybackLocationChanged.
     */
    Idle,
    Preparing,
    Prepared,
    Started,
    Paused,
    Stopped,
    Seeking,
    PlaybackCompleted,
    PlaybackLocationChanged,
    Error,
    End
}
