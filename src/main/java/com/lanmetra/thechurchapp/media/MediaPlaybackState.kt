/*
 * Builds React Native maps from the MediaPlayback singleton for JS: one map with the current
 * item's identifiers, timing and state flags, and an array of identifiers for each saved playlist
 * item. When tracking is disabled, each playId is freshly generated instead of taken from the
 * item's tracking data, so real play ids go out only while tracking is on.
 */
package com.lanmetra.thechurchapp.media

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.lanmetra.util.ApplicationInstance
import com.lanmetra.util.PlayerState
import cast.AnalyticsTracker

abstract class MediaPlaybackState {
    companion object {
        /**
         * A missing playId becomes an empty string, while missing item identifiers and
         * savedStateKey are put as null. isBuffering is taken from isPlayingFlag, and isSeekable
         * from isLongMedia.
         */
        fun createPlaybackParams(): WritableMap {
            val player = MediaPlayback.getInstance()
            val currentItem = player?.currentItem
            var playId = currentItem?.playTrackingData?.playId
            if (!player.isTrackingEnabled) {
                playId = AnalyticsTracker.generatePlayId()
            }

            val params = Arguments.createMap()
            params.putString("appKey", ApplicationInstance.getCurrentInstance().appKey)
            params.putString("playId", playId ?: "")
            params.putString("mediaItemShortCode", currentItem?.activeMediaItemSapId)
            params.putString("customid", currentItem?.activeMediaItemCustomId)
            params.putInt("durationMsec", player.duration)
            params.putInt("positionMsec", player.position)
            params.putInt("playlistIndex", player.playlistIndex)
            // These three flags are equality tests on one state value, so at most one is true. For
            // example, Preparing gives isLoading true and both isComplete and isSeeking false.
            params.putBoolean("isComplete", player.playbackStateValue == PlayerState.PlaybackCompleted)
            params.putBoolean("isLiveStream", player.isLiveBroadcast)
            params.putBoolean("isLoading", player.playbackStateValue == PlayerState.Preparing)
            params.putBoolean("isPlaying", player.isPlaying)
            params.putBoolean("isSeekable", player.isLongMedia)
            params.putBoolean("isSeeking", player.playbackStateValue == PlayerState.Seeking)
            params.putBoolean("isBuffering", player.isPlayingFlag)
            params.putBoolean("isVideo", player.videoMode)
            params.putString("savedStateKey", currentItem?.savedStateKey)
            params.putBoolean("isAudioVideoSwitchEnabled", player.hasVideoAndAudio())

            return params
        }

        /**
         * Returns an empty array when there is no saved playlist. With tracking off, each item
         * gets its own generated playId, so the ids differ from item to item.
         */
        fun createPlaylistData(): WritableArray {
            val player = MediaPlayback.getInstance()
            val playlist = player?.savedPlaylist
            val playlistData = Arguments.createArray()

            playlist?.forEach { item ->
                val trackingData = item.playTrackingData
                var playId = trackingData?.playId
                if (!player.isTrackingEnabled) {
                    playId = AnalyticsTracker.generatePlayId()
                }

                val playlistItem = Arguments.createMap()
                playlistItem.putString("customid", item.activeMediaItemCustomId)
                playlistItem.putString("mediaItemShortCode", item.activeMediaItemSapId)
                playlistItem.putString("playId", playId ?: "")
                playlistItem.putString("savedStateKey", item.savedStateKey)

                playlistData.pushMap(playlistItem)
            }

            return playlistData
        }
    }
}
