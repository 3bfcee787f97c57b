/*
 * Base media service built on CarMediaService that reuses the MediaSessionCompat owned by
 * MediaPlayback and sends session transport commands to that singleton. On create it listens for
 * the local "ActiveAppKeyChanged" broadcast, which triggers reload. On destroy it unregisters that
 * listener and releases the player. Headless JS tasks run under "AndroidMediaBrowser" with a
 * payload of app keys and auth tokens. Play-from-media-id and play-from-search requests go to JS
 * as tasks through a weak reference to the service, and task results go back to the shared session
 * through handleTaskResult.
 */
package com.lanmetra.thechurchapp.media

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.IBinder
import android.support.v4.media.session.MediaSessionCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.jstasks.HeadlessJsTaskConfig
import com.lanmetra.thechurchapp.TheChurchApp
import com.lanmetra.thechurchapp.api.FeedService
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistHandler
import com.lanmetra.util.ApplicationInstance
import com.lanmetra.util.GuestTokenProvider
import com.lanmetra.util.StringUtils
import automedia.CarMediaService
import java.lang.ref.WeakReference

abstract class MediaPlaybackBaseService: CarMediaService() {

    /**
     * The intent's contents are ignored, so any matching broadcast causes a full reload.
     */
    private fun onAppKeyChanged(intent: Intent) {
        reload()
    }

    /**
     * The callback holds the service weakly, so it does not keep the service reachable, and task
     * dispatch becomes a no-op once the service is gone.
     */
    override fun createCallback(service: WeakReference<CarMediaService>): MediaSessionCompat.Callback {
        return MediaSessionCallback(service)
    }

    private val activeAppKeyReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            onAppKeyChanged(intent)
        }
    }

    /**
     * The session is not created here but taken from MediaPlayback, so the car client and the app
     * share one session object.
     */
    override fun createMediaSession(): MediaSessionCompat {
        return MediaPlayback.getInstance().mediaSession.session
    }

    /**
     * The result string and its task id are passed on unchanged to the shared session wrapper.
     */
    override fun handleTaskResult(taskId: Int, result: String?) {
        MediaPlayback.getInstance().mediaSession.setTaskResult(result, taskId)
    }

    /**
     * Registration goes through LocalBroadcastManager on the app context, so only in-process
     * broadcasts with exactly this action are received.
     */
    open fun registerReceiver() {
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext())
            .registerReceiver(activeAppKeyReceiver, IntentFilter("ActiveAppKeyChanged"))
    }

    open fun unregisterReceiver() {
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext())
            .unregisterReceiver(activeAppKeyReceiver)
    }

    protected abstract fun createBinder(): IBinder

    /**
     * Intents with an action, such as the media browser service action, get the superclass binder,
     * and intents with no action get the subclass binder.
     */
    override fun onBind(intent: Intent): IBinder? {
        return if (intent.action != null) {
            super.onBind(intent)
        } else {
            createBinder()
        }
    }

    override fun onCreate() {
        super.onCreate()
        // The receiver is registered after the superclass has set up, and it stays registered
        // until onDestroy.
        registerReceiver()
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver()
        // The shared player is released last, after the listener is removed, so a late key change
        // cannot reach reload during teardown.
        MediaPlayback.releasePlayer()
    }

    override fun getTaskConfig(intent: Intent?, payload: WritableMap): HeadlessJsTaskConfig {
        // The root instance takes its key from FeedService rather than its own appKey. Any key
        // failing hasText is replaced by the fixed value, and rootAppKey is always that fixed
        // value.
        var appKey = ApplicationInstance.getCurrentInstance().appKey
        if (ApplicationInstance.getCurrentInstance() == ApplicationInstance.getRootInstance()) {
            appKey = FeedService.getAppKey2()
        }

        if (!StringUtils.hasText(appKey)){
            appKey = "APP_KEY_PLACEHOLDER"
        }

        payload.putString("appKey", appKey)
        payload.putString("rootAppKey", "APP_KEY_PLACEHOLDER")

        // Tokens come from the default provider of the current guest auth instance; when there is
        // none, tokenUrl and accessToken are put as null.
        val authConfig = GuestTokenProvider.instance.config.currentInstance
        val manager = authConfig.authManager
        val authProvider = manager.findDefaultProvider()
        payload.putString("tokenUrl", authProvider?.tokenUrl)
        payload.putString("accessToken", authProvider?.authorization)
        payload.putString("sapToken", ApplicationInstance.getCurrentInstance().appUser.sapToken)

        // A timeout of 0 means the headless task has no time limit, and true allows it to run
        // while the app is in the foreground.
        return HeadlessJsTaskConfig("AndroidMediaBrowser", payload, 0, true)
    }

    /**
     * Translates media session commands into calls on the MediaPlayback singleton, or into JS
     * tasks for requests that need a lookup by id or search.
     */
    internal class MediaSessionCallback(private val service: WeakReference<CarMediaService>) : MediaSessionCompat.Callback() {

        override fun onCustomAction(action: String?, extras: Bundle?) {
            super.onCustomAction(action, extras)

            // Only these two custom action strings have an effect; any other action is passed to
            // super and otherwise ignored.
            if (action == "custom_action_fast_forward") {
                MediaPlayback.getInstance().fastForward()
            } else if (action == "custom_action_rewind") {
                MediaPlayback.getInstance().rewind()
            }
        }

        override fun onFastForward() {
            super.onFastForward()
            MediaPlayback.getInstance().fastForward()
        }

        override fun onPause() {
            super.onPause()
            // Pause only when playing, so a pause request never resumes a paused player.
            if (MediaPlayback.getInstance().isPlaying) {
                MediaPlayback.getInstance().togglePlayPause()
            }
        }

        override fun onPlay() {
            super.onPlay()
            val player = MediaPlayback.getInstance()
            // Play resumes only when the player reports it can resume; otherwise the request is
            // ignored, because togglePlayPause could pause instead.
            if (player.isReadyToResume) {
                player.togglePlayPause()
            }
        }

        override fun onPlayFromMediaId(mediaId: String?, extras: Bundle?) {
            super.onPlayFromMediaId(mediaId, extras)

            val arguments = Arguments.createMap()
            arguments.putString("taskType", "on_play_from_media_id")
            arguments.putString("mediaId", mediaId)

            // If the service has already been collected, the request is dropped silently.
            val service = this.service.get()
            service?.dispatchTask(arguments)
        }

        override fun onPlayFromSearch(query: String?, extras: Bundle?) {
            super.onPlayFromSearch(query, extras)

            val player = MediaPlayback.getInstance()
            // A null query, or an empty query while the player is active or has a saved playlist,
            // resumes the saved audio playlist. For example, an empty query with nothing active
            // and nothing saved falls through and dispatches a search task with query "".
            if (query == null || (query.isEmpty() && (player.isActive || player.hasSavedPlaylist()))) {
                val handler = (NavigationHandler.CreateHandler("audio", null as String?) as PlaylistHandler)
                handler.autoPlaySavedPlaylist = true
                handler.loadPlayer()
                return
            }

            val arguments = Arguments.createMap()
            arguments.putString("taskType", "on_play_from_search")
            arguments.putString("query", query)

            val service = this.service.get()
            service?.dispatchTask(arguments)
        }

        /**
         * The prepare callbacks only call super, so nothing is preloaded before a play request.
         */
        override fun onPrepare() {
            super.onPrepare()
        }

        override fun onPrepareFromMediaId(mediaId: String?, extras: Bundle?) {
            super.onPrepareFromMediaId(mediaId, extras)
        }

        override fun onPrepareFromSearch(query: String?, extras: Bundle?) {
            super.onPrepareFromSearch(query, extras)
        }

        override fun onRewind() {
            super.onRewind()
            MediaPlayback.getInstance().rewind()
        }

        override fun onSeekTo(position: Long) {
            super.onSeekTo(position)
            // The Long position is narrowed to Int before it reaches the player.
            MediaPlayback.getInstance().seekTo(position.toInt())
        }

        override fun onSkipToNext() {
            super.onSkipToNext()
            // At the end of the list the skip is ignored rather than wrapping, and the same holds
            // for skipping back at the start.
            if (MediaPlayback.getInstance().hasNextItem()) {
                MediaPlayback.getInstance().advanceToNext()
            }
        }

        override fun onSkipToPrevious() {
            super.onSkipToPrevious()
            if (MediaPlayback.getInstance().hasPreviousItem()) {
                MediaPlayback.getInstance().skipPrevious()
            }
        }

        override fun onStop() {
            super.onStop()
            MediaPlayback.getInstance().stopPlayback()
        }
    }
}
