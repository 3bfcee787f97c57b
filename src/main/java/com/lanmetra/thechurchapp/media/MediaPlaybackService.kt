/*
 * Runs as a bound, sticky service that mirrors the MediaPlayback singleton in a media-style
 * notification and keeps the service in the foreground while playback is transitioning.
 * onStartCommand registers the service as a playback listener and loads metadata; a Prepared state
 * reloads it and an Error state stops the service. Titles come from the current item's text array,
 * the notification is rebuilt from a new builder each time with rewind, play/pause and
 * fast-forward actions that broadcast media key events to MediaIntentReceiver, and
 * updateForeground posts or cancels it. A Timer fires a progress task every 5 seconds that, on the
 * main thread, asks a playing player to scrub.
 */
package com.lanmetra.thechurchapp.media

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.IBinder
import android.util.Log
import android.view.KeyEvent
import androidx.core.app.NotificationCompat
import androidx.media.app.NotificationCompat.MediaStyle
import app.structure.DrawableRes
import app.structure.StringResources
import com.lanmetra.thechurchapp.TheChurchApp
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistHandler
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem
import com.lanmetra.util.AppUtil
import com.lanmetra.util.ColorUtils
import com.lanmetra.util.Logger
import com.lanmetra.util.PlayerState
import java.util.Timer
import java.util.TimerTask

class MediaPlaybackService : MediaPlaybackBaseService(), MediaPlayback.PlaybackListener {

    private var notificationManager: NotificationManager? = null
    private var notificationBuilder: NotificationCompat.Builder? = null
    /**
     * Set when metadata is loaded and cleared when the notification is cancelled; while false,
     * updateForeground posts nothing.
     */
    private var isNotificationShown: Boolean = false
    private var titleText: String? = null
    private var subtitleText: String? = null
    private var detailText: String? = null
    /**
     * Drawable id for the middle action; 0 until metadata is loaded or setPlayPauseIcon is called.
     */
    private var playPauseIcon: Int = 0

    private val binder: IBinder = LocalBinder()

    /**
     * One timer for the service's whole life; it is cancelled only in onDestroy, after which
     * scheduling on it throws IllegalStateException.
     */
    private val progressTimer: Timer? = Timer()

    /**
     * Non-null means a task is scheduled; updateMetadata checks this so it does not start a second
     * one.
     */
    private var progressTask: TimerTask? = null

    /**
     * Puts an ACTION_DOWN key event for the keycode into the shared intent and wraps it in a
     * broadcast PendingIntent. The distinct request codes 1 to 4 keep the four PendingIntents
     * apart: intents that differ only in extras would otherwise match, and FLAG_UPDATE_CURRENT
     * would overwrite the earlier key event.
     */
    private fun createKeyEventPendingIntent(intent: Intent, keycode: Int, requestCode: Int): PendingIntent {

        intent.putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN, keycode))

        // From Android 12 a PendingIntent must state its mutability; here it is declared mutable.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }

        return PendingIntent.getBroadcast(TheChurchApp.getAppContext(), requestCode, intent, flags)
    }

    /**
     * Makes a builder only when none exists; rebuildNotification clears it to force a new one. It
     * first removes old channels and, from Android O, creates the low-importance "sapMediaPlayer"
     * channel if it is missing.
     */
    private fun ensureNotificationBuilder() {

        if (notificationBuilder == null) {

            AppUtil.deleteOldNotificationChannels()

            // create necessary channel(s)

            val notificationManager = TheChurchApp.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                if (notificationManager.getNotificationChannel("sapMediaPlayer") == null) {

                    val notificationChannel = NotificationChannel("sapMediaPlayer",
                            "Media Player", NotificationManager.IMPORTANCE_LOW)

                    notificationManager.createNotificationChannel(notificationChannel)

                }
            }

            var flags = 0

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                flags = PendingIntent.FLAG_IMMUTABLE
            }

            // Tapping the notification opens the screen for the loaded playlist; the intent is
            // immutable from Android 12, and below that the flags stay 0.
            val pi = PendingIntent.getActivity(this, 0,
                    PlaylistHandler.createHandlerForLoadedPlaylist().getIntent(this), flags)

            notificationBuilder = NotificationCompat.Builder(TheChurchApp.getAppContext(),
                    "sapMediaPlayer")
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setContentIntent(pi)
                    .setSmallIcon(DrawableRes.icon_notification)
                    .setShowWhen(false)
                    .setOngoing(true)

            // The compact view shows actions 0, 1 and 2, which rebuildNotification adds as rewind,
            // play/pause and fast-forward; the delete intent is not counted as an action.
            notificationBuilder?.setStyle(
                    (MediaStyle()).setMediaSession(MediaPlayback.getInstance().sessionToken)
                            .setShowActionsInCompactView(0, 1, 2))
        }
    }

    /**
     * With no current item it stops the progress timer and changes nothing else. Otherwise it
     * makes sure the timer runs and, when resetMetadata is true, reloads the three texts, resets
     * the icon to pause and rebuilds the notification before updateForeground(true) shows it; with
     * false, updateForeground takes the notification down.
     */
    private fun updateMetadata(resetMetadata: Boolean) {
        val currentItem = MediaPlayback.getInstance().currentItem

        if (currentItem == null) {

            stopProgressTimer()

            return
        }

        if (progressTask == null) {
            startProgressTimer()
        }

        if (resetMetadata) {
            val textArray = currentItem.textArray

            isNotificationShown = true

            // Example: a two-entry text array fills title and subtitle and leaves detailText null;
            // a null or empty array leaves all three null.
            titleText = if (textArray != null && textArray.size > 0) textArray[0] else null

            subtitleText = if (textArray != null && textArray.size > 1) textArray[1] else null

            detailText = if (textArray != null && textArray.size > 2) textArray[2] else null

            playPauseIcon = MediaPlayback.pauseButtonResId

            ensureNotificationBuilder()

            rebuildNotification()
        }

        updateForeground(resetMetadata)
    }

    private fun startProgressTimer() {

        // Starts at once and repeats every 5000 ms. Stopping cancels only the task, so the timer
        // can be restarted with a new task after stop.
        progressTask?.cancel()
        val task = ProgressTask()
        progressTask = task
        progressTimer?.scheduleAtFixedRate(task, 0, 5000L)
    }

    private fun stopProgressTimer() {

        progressTask?.cancel()
        progressTask = null
    }

    private fun rebuildNotification() {

        // A new builder is needed because NotificationCompat.Builder keeps previously added
        // actions, so reusing it would add the three actions again.
        notificationBuilder = null

        ensureNotificationBuilder()

        notificationBuilder?.let { builder ->
            builder.setTicker(titleText)

            val rewindIconId = DrawableRes.button_notification_rewind_15
            val fastForwardIconId = DrawableRes.button_notification_fastforward_15

            // The notification can be swiped away only while playback is not transitioning.
            builder.setOngoing(MediaPlayback.getInstance().isTransitioning)
                    .setContentTitle(titleText)
                    .setContentText(subtitleText)
                    .setSubText(detailText)
                    .setLargeIcon(MediaPlayback.getInstance().albumArt)

            val componentName = ComponentName(TheChurchApp.getAppContext(),
                    MediaIntentReceiver::class.java)

            // one intent is reused for every media button action
            val mediaButtonIntent = Intent(Intent.ACTION_MEDIA_BUTTON)
            mediaButtonIntent.component = componentName

            // Swiping the notification away broadcasts a stop key.
            builder.setDeleteIntent(createKeyEventPendingIntent(mediaButtonIntent, KeyEvent.KEYCODE_MEDIA_STOP, 4))
            builder.addAction(rewindIconId, null, createKeyEventPendingIntent(mediaButtonIntent, KeyEvent.KEYCODE_MEDIA_PREVIOUS, 1))
            builder.addAction(playPauseIcon, null,
                    createKeyEventPendingIntent(mediaButtonIntent, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 2))
            builder.addAction(fastForwardIconId, null, createKeyEventPendingIntent(mediaButtonIntent, KeyEvent.KEYCODE_MEDIA_NEXT, 3))

            // Below Android O only, an item color that parses to a non-transparent value
            // contrasting with white tints the notification; a null color hex gives 0, which
            // equals Color.TRANSPARENT, so no tint is set.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {

                val colorHex = MediaPlayback.getInstance().itemColorHex
                var color = colorHex?.let { ColorUtils.parseColor(it) } ?: 0

                if (color != Color.TRANSPARENT && ColorUtils.isContrasting(color, Color.WHITE)) {
                    builder.setColor(color)
                    builder.setColorized(true)
                }
            }
        }
    }

    /**
     * Bound clients get the single LocalBinder and reach this instance through its service
     * property.
     */
    override fun createBinder(): IBinder {

        return binder
    }

    override fun onBufferedChanged(percent: Int) {

        /* Empty */
    }

    override fun onLocalAudioItemDeleted(item: PlaylistItem, instance: MediaPlayback) {

        /* Empty */
    }

    override fun onPositionChanged(item: PlaylistItem, position: Int, duration: Int) {

        /* Empty */
    }

    override fun onScan(instance: MediaPlayback) {

        /* Empty */
    }

    override fun onSeekComplete(instance: MediaPlayback) {

        /* Empty */
    }

    /**
     * Takes the notification and foreground state down and stops progress ticks; the timer itself
     * stays usable for a later start.
     */
    fun handleStop() {

        Logger.log("MediaPlaybackService", "onStop")

        updateForeground(false)

        stopProgressTimer()
    }

    /**
     * With show true the notification is posted only when the builder, manager and shown flag are
     * all set; while playback is transitioning the service enters the foreground with it,
     * otherwise foreground ends and the notification stays. With show false foreground ends, the
     * notification is cancelled and the flag cleared. Exceptions are logged at debug level and
     * swallowed.
     */
    fun updateForeground(show: Boolean) {
        try {
            if (show) {
                if (notificationBuilder != null && notificationManager != null && isNotificationShown) {

                    val notification = notificationBuilder?.build()

                    // The same id is used by notify, startForeground and cancel, so all three act
                    // on one notification.
                    notificationManager?.notify(StringResources.audio_service_started, notification)

                    if (MediaPlayback.getInstance().isTransitioning) {
                        startForeground(StringResources.audio_service_started, notification)
                    } else {
                        stopForeground(false)
                    }
                }

                return
            }

            stopForeground(false)

            notificationManager?.cancel(StringResources.audio_service_started)

            isNotificationShown = false
        } catch (e: Exception) {
            Log.d("MediaPlaybackService error", e.message ?: "")
        }
    }

    /**
     * Example: a play icon id rebuilds the notification with that icon in the middle slot until
     * the next updateMetadata(true) resets it to pause.
     */
    fun setPlayPauseIcon(iconId: Int) {

        playPauseIcon = iconId

        refreshNotification()
    }

    fun refreshNotification() {

        rebuildNotification()

        // The notification is posted only while the app is in the background; with the app in
        // front it is cancelled.
        updateForeground(!TheChurchApp.isForeground())
    }

    override fun onCreate() {

        super.onCreate()

        // Set here so that updateForeground, which skips posting without a manager, works from the
        // first metadata load.
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        startProgressTimer()
    }

    /**
     * Pauses playback, stops listening, removes the notification, then cancels the timer for good.
     */
    override fun onDestroy() {

        super.onDestroy()

        Logger.log("MediaPlaybackService", "onDestroy")

        MediaPlayback.pausePlaybackStatic()

        MediaPlayback.removeListener(this)

        updateForeground(false)

        stopProgressTimer()

        progressTimer?.cancel()
    }

    /**
     * Prepared reloads metadata only with the app in the background; in front it just keeps the
     * timer running and removes the notification. Error removes the notification and stops the
     * service.
     */
    override fun onPlayerStateChanged(state: PlayerState) {

        if (state === PlayerState.Prepared) {

            updateMetadata(!TheChurchApp.isForeground())
        } else if (state === PlayerState.Error) {

            handleStop()
            stopSelf()
        }
    }

    /**
     * Each start command registers the listener and reloads metadata; START_STICKY asks the system
     * to recreate the service if it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        Logger.log("MediaPlaybackService", "onStart")

        MediaPlayback.addListener(this)

        updateMetadata(true)

        return Service.START_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent) {

        super.onTaskRemoved(rootIntent)

        Logger.log("MediaPlaybackService", "onTaskRemoved")

        MediaPlayback.pausePlaybackStatic()

        MediaPlayback.removeListener(this)

        handleStop()

        // The true argument also removes the notification tied to the foreground state.
        stopForeground(true)
    }

    inner class LocalBinder : Binder() {
        val service: MediaPlaybackService
            get() = this@MediaPlaybackService
    }

    /**
     * A static nested class, so it keeps no reference to the service; each tick only posts work to
     * the main thread.
     */
    private class ProgressTask : TimerTask() {

        override fun run() {

            // The player may only be asked on its own (main) thread, not this timer's, and only while
            // it exists: a tick landing after the player was released must not build a new one.
            Handler(Looper.getMainLooper()).post {
                if (MediaPlayback.isInitialized() && MediaPlayback.getInstance().isPlayerPrepared && MediaPlayback.getInstance().isPlaying) {
                    MediaPlayback.getInstance().scrubInternal()
                }
            }
        }
    }

    companion object
}
