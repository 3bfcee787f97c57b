/*
 * Hosts the "PlayerOverlay" React Native component inside a MediaLayout and keeps it in step with
 * the shared MediaPlayback singleton. A property-change callback registered in onCreate and
 * removed in onDestroy sends each playback change, except property id 11, to React as a
 * "MediaPlaybackStateChanged" device event built by MediaPlaybackState. onResume finishes the
 * activity when playback is inactive and no playlist is saved; otherwise it clears the playback
 * ready flag while the screen is visible, and onPause sets it again. Both then refresh the
 * layout's media views.
 */
package com.lanmetra.thechurchapp.media

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.Observable
import com.facebook.react.ReactDelegate
import com.facebook.react.ReactNativeHost
import com.lanmetra.thechurchapp.ReactPlatformBridge
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandler
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandlerFragment
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistHandler
import com.lanmetra.util.TopBarColorizer

class MediaFragment : ReactNativeHandlerFragment {

    override fun getReactMainComponentName(): String? {
        return "PlayerOverlay"
    }

    override fun reactNativePassThroughTouchesEnabled(): Boolean {
        return true
    }

    private var layout: MediaLayout? = null

    /**
     * Null until onCreateView builds the layout and again after onDestroy.
     */
    val safeAreaInsets: Rect?
        get() = layout?.systemInsets

    constructor() : super()

    @SuppressLint("ValidFragment")
    constructor(handler: PlaylistHandler) : super(handler)

    override fun supportsConnectionBar(): Boolean {
        return false
    }

    override fun getSupportedOrientations(): Int {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            2
        } else {
            4
        }
    }

    override fun getThemeBuilderForBottomBar(): TopBarColorizer.Builder {

        return super.getThemeBuilderForBottomBar()
                .setGravity(0)
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setHasOptionsMenu(false)

        MediaPlayback.getInstance().addOnPropertyChangedCallback(mediaPlaybackChangeCallback)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)

        // Only the first call wraps the base view; later calls return the existing layout, which
        // still holds that first view.
        if (layout == null) {
            layout = MediaLayout(activity, view)
        }

        return layout
    }

    override fun onDestroy() {
        super.onDestroy()

        MediaPlayback.getInstance().removeOnPropertyChangedCallback(mediaPlaybackChangeCallback)

        layout?.let {
            it.release()
        }

        layout = null
    }

    override fun onPause() {
        super.onPause()

        // Marks playback ready while this screen is paused; onResume clears it again.
        MediaPlayback.getInstance().ready = true

        layout?.let {
            it.refreshMediaViews()
        }
    }

    override fun onResume() {
        super.onResume()

        // Leaves before touching the ready flag or refreshing views, so a closing screen never
        // marks playback as not ready.
        if (!MediaPlayback.getInstance().isActive && !MediaPlayback.getInstance().hasSavedPlaylist()) {

            activity?.let {
                it.finish()
            }

            return
        }

        MediaPlayback.getInstance().ready = false

        layout?.let {
            it.refreshMediaViews()
        }
    }

    private val mediaPlaybackChangeCallback = object : Observable.OnPropertyChangedCallback() {
        override fun onPropertyChanged(sender: Observable, propertyId: Int) {
            // property id 11 does not trigger a state event
            if (propertyId == 11) {
                return
            }

            // The event is dropped whenever no current React context exists.
            val reactContext = reactNativeHost?.reactInstanceManager?.currentReactContext

            reactContext?.let { reactContext ->

                val stateJson = MediaPlaybackState.createPlaybackParams()

                ReactPlatformBridge.emitDeviceEvent(reactContext, "MediaPlaybackStateChanged", stateJson)
            }
        }
    }

    override fun createReactDelegate(activity: Activity?, reactNativeHost: ReactNativeHost?, mainComponentName: String, launchOptions: Bundle?): ReactDelegate? {

        // The launchOptions argument is ignored; the initial props come from a newly created
        // ReactNativeHandler.
        return super.createReactDelegate(activity, reactNativeHost, mainComponentName, ReactNativeHandler().props)
    }
}
