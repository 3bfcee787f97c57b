/*
 * A React Native native module that lets the JS layer read and change native app state: auth
 * tokens, media playback and download state, push registration, the styling and visibility of the
 * top, bottom and status bars, and navigation. Most @ReactMethod calls post their work to the main
 * looper, so JS callbacks fire later, after UI-thread work has finished; a few answer at once on
 * the calling thread. Events flow the other way through receivers that the constructor registers
 * with LocalBroadcastManager, which turn in-process broadcasts into RCTDeviceEventEmitter events
 * via emitDeviceEvent. The companion object holds static helpers for delivering auth results and
 * module commands, and it manages one "Common" ReactDelegate whose lifecycle is tied to its host
 * activity through shared static fields.
 */
package com.lanmetra.thechurchapp

import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import app.structure.IdRes
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.facebook.react.ReactApplication
import com.facebook.react.ReactDelegate
import com.facebook.react.ReactInstanceEventListener
import com.facebook.react.ReactNativeHost
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.lanmetra.thechurchapp.api.FeedService
import com.lanmetra.thechurchapp.auth.AuthProvider
import com.lanmetra.thechurchapp.auth.AuthProvider.EventType
import com.lanmetra.thechurchapp.dataObjects.ColorPalette
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions
import com.lanmetra.thechurchapp.dataObjects.MediaSet.MediaItem
import com.lanmetra.thechurchapp.handlers.app.AppHandler
import com.lanmetra.thechurchapp.handlers.common.TopBarStyle as BarStyle
import com.lanmetra.thechurchapp.handlers.common.ContentHandler2
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem.DownloadState
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistLibrary
import com.lanmetra.thechurchapp.media.MediaFragment
import com.lanmetra.thechurchapp.media.MediaPlayback
import com.lanmetra.thechurchapp.media.MediaPlaybackState
import com.lanmetra.util.AnalyticsTracker
import com.lanmetra.util.ApplicationInstance
import com.lanmetra.util.AppUtil
import com.lanmetra.util.ColorUtils
import com.lanmetra.util.DeviceUtils
import com.lanmetra.util.GuestTokenProvider
import com.lanmetra.util.JsonConverter
import com.lanmetra.util.NetworkUtil
import com.lanmetra.util.PushUtil
import com.lanmetra.util.ViewUtils
import com.lanmetra.widgets.topBar.BadgeManager
import http.HeaderPair

/*
 * React Native bridge (Android).
 * Exposes a set of methods and listeners that can be accessed in the JS layer.
 *
 * NOTE: Any methods that access native UI must get called from the UI thread.
 * Such logic is wrapped in Handler(TheChurchApp.getAppContext().getMainLooper()).post{}
 */

class ReactPlatformBridge(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    var handler: NavigationHandler? = null

    /**
     * JS looks the module up by this name in NativeModules, so renaming it breaks every JS caller.
     */
    override fun getName(): String {
        return "ReactPlatformBridge"
    }

    /**
     * The "accessToken" extra may be absent, in which case null is passed on.
     */
    private val LOGOUT_EVENT_RECEIVER: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            logoutEventReceived(intent.getStringExtra("accessToken"))
        }
    }
    /**
     * The whole intent is passed on, because the download key is read later, in
     * mediaDownloadEventReceived.
     */
    private val MEDIA_DOWNLOAD_EVENT_RECEIVER: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            mediaDownloadEventReceived(intent)
        }
    }
    /**
     * The intent's extras are not read; the handler only signals JS that the registration changed.
     */
    private val PUSH_REG_RECEIVER: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            registrationForNotificationsEventReceived(intent)
        }
    }
    /**
     * The only extra forwarded to JS is "style".
     */
    private val TOP_BAR_STYLE_CHANGED_EVENT_RECEIVER: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            topBarStyleChangedEventReceived(intent)
        }
    }

    /**
     * All four receivers are registered on the application context's LocalBroadcastManager, so
     * only broadcasts sent through LocalBroadcastManager in this process reach them. The action
     * strings are the contract with the senders. Each new module instance registers its own set of
     * receivers.
     */
    init {
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).registerReceiver(LOGOUT_EVENT_RECEIVER, IntentFilter("logout"))
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).registerReceiver(MEDIA_DOWNLOAD_EVENT_RECEIVER, IntentFilter("mediaDownloadEvent"))
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).registerReceiver(PUSH_REG_RECEIVER, IntentFilter("pushRegEvent"))
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).registerReceiver(TOP_BAR_STYLE_CHANGED_EVENT_RECEIVER, IntentFilter("TopBarStyleChanged"))
    }

    /**
     * Logout is not handled here directly. A LogoutLifecycleCallbacks built with the token is
     * registered on the application, so the work runs from activity lifecycle events.
     */
    fun logoutEventReceived(accessToken: String?) {
        TheChurchApp.getInstance().registerActivityLifecycleCallbacks(LogoutLifecycleCallbacks(accessToken))
    }

    @ReactMethod
    fun dismiss() {
        // The activity is fetched inside the posted runnable, so the one finished is whichever is
        // current when the main thread runs it. If no activity is attached, nothing happens.
        Handler(TheChurchApp.getAppContext().getMainLooper()).post(Runnable {
            Log.e(TAG, "dismiss()")
            val activity = getCurrentActivity()
            if (activity != null) {
                activity.finish()
            }
        })
    }

    @ReactMethod
    fun dispatchAction(options: ReadableMap?) {
        // The options map is serialized with Gson and wrapped in brackets, so CreateHandler always
        // receives a JSON array with one element; for example, {"type":"x"} becomes
        // [{"type":"x"}]. Null options become the text [null], because Gson writes null as "null".
        Handler(TheChurchApp.getAppContext().getMainLooper()).post {
            try {
                val builder = GsonBuilder()
                val gson = builder.create()
                val handler = ContentHandler2.CreateHandler(String.format("[%s]", gson.toJson(options?.toHashMap())))
                var navigationHandler: NavigationHandler? = null
                // Only handlers that are NavigationHandlers navigate. Any other handler type is
                // dropped without notice.
                if (handler is NavigationHandler) {
                    navigationHandler = handler
                }
                navigationHandler?.navigate(getCurrentActivity())
            } catch (ex: Exception) {
                Log.d("dispatchAction:", ex.localizedMessage)
            }
        }
    }

    @ReactMethod
    fun dispatchLink(link: String) {
        // Unlike most methods here, this one runs on the calling thread. A link that passes
        // neither NetworkUtil check is ignored, and so is a handler that is not a
        // NavigationHandler.
        val uri = Uri.parse(link)
        if (NetworkUtil.isSapUri(uri) || NetworkUtil.isLanmetraSapUri(uri)) {
            val handler = ContentHandler2.createSapActionItem(uri)
            if (handler != null && handler is NavigationHandler) {
                handler.navigate(getCurrentActivity())
            }
        }
    }

    @ReactMethod
    fun dispatchPushNotificationPromptIfNeeded() {
        Handler(TheChurchApp.getAppContext().getMainLooper()).post { PushUtil.showPendingPushPrompt() }
    }

    @ReactMethod
    fun emitGuestToken(guestToken: String?) {
        // The token is set on the main thread, so whatever GuestTokenProvider notifies also runs
        // there.
        Handler(TheChurchApp.getAppContext().getMainLooper()).post { GuestTokenProvider.instance.setTokenAndNotify(guestToken) }
    }

    @ReactMethod
    fun getAccessToken(callback: Callback) {
        // The result is the value of the first header whose name is exactly "Authorization" (a
        // case-sensitive match), passed on unchanged. The callback receives null when there is no
        // provider, no header list or no such header. The lookup runs on the calling thread.
        val authProvider = authProviderForCurrentContext
        var token: String? = null
        if (authProvider != null) {
            @Suppress("UNCHECKED_CAST") val headers = authProvider.headers as List<HeaderPair>?
            if (headers != null) {
                for (header in headers) {
                    if (header.name == "Authorization") {
                        token = header.value
                        break
                    }
                }
            }
        }
        callback(token)
    }

    @ReactMethod
    fun getActionMenuCoordinates(callback: Callback) {
        // The button's size and window position are divided by the screen density to give
        // density-independent units. For example, a 144 px wide button at density 3.0 reports
        // 48.0. If the activity is not an active BaseActivity, or the view is missing, the
        // callback still fires once, with an empty map, so JS must handle missing keys.
        Handler(TheChurchApp.getAppContext().getMainLooper()).post {
            val result = Arguments.createMap()
            val activity = getCurrentActivity()
            var activity2: BaseActivity? = null
            if (activity is BaseActivity) {
                activity2 = activity
            }
            if (activity2 != null && activity2.isActive) {
                val view: View? = activity2.findViewById(IdRes.media_action_menu_button)
                val scale = DeviceUtils.getDisplayMetrics().density.toDouble()
                if (view != null) {
                    val loc = IntArray(2)
                    view.getLocationInWindow(loc)
                    result.putDouble("width", view.width / scale)
                    result.putDouble("height", view.height / scale)
                    result.putDouble("x", loc[0] / scale)
                    result.putDouble("y", loc[1] / scale)
                }
            }
            callback(result)
        }
    }

    @ReactMethod
    fun getAppLaunchCount(callback: Callback) {
        // The launch count is read on the main thread and passed straight to the callback.
        Handler(TheChurchApp.getAppContext().getMainLooper()).post { callback(TheChurchApp.getLaunchCount()) }
    }

    val authProviderForCurrentContext: AuthProvider?
        get() {
            // The auth provider id comes from the navigation handler of the current host activity.
            // When none is found, or it names no loaded provider, the default provider is used.
            val instance: ApplicationInstance = GuestTokenProvider.instance.config.getAuthenticatedInstance()
            // Only a FragmentHostActivity can supply a provider id. Any other activity type leaves
            // the id null.
            val activity = getCurrentActivity()
            var hostActivity: FragmentHostActivity? = null
            if (activity is FragmentHostActivity) {
                hostActivity = activity
            }
            var authProviderId: String? = null
            if (hostActivity != null) {
                val navHandler: ContentHandler2? = hostActivity.navigationHandler
                if (navHandler != null) {
                    authProviderId = navHandler.authProviderId
                }
            }
            // The fallback is used only when findProvider returns null.
            return instance.getAuthManager().findProvider(authProviderId) ?: instance.getAuthManager().findDefaultProvider()
        }

    @ReactMethod
    fun getBottomBarHeight(callback: Callback) {
        // The height is the measured pixel height divided by density and truncated toward zero.
        // For example, 170 px at density 2.625 is 64.76, which reports 64. The callback receives 0
        // when there is no activity or no tab bar view.
        val bottomTabView = getCurrentActivity()?.findViewById<View>(IdRes.bottom_tabbar)
        val height = if (bottomTabView != null) {
            (bottomTabView.height / DeviceUtils.getDisplayMetrics().density).toInt()
        } else {
            0
        }
        callback(height)
    }

    @ReactMethod
    fun getCurrentPrimaryTopBarStyle(callback: Callback) {
        // The style is read on the main thread from the current ApplicationInstance and passed
        // through as is.
        Handler(TheChurchApp.getAppContext().getMainLooper()).post { callback(ApplicationInstance.getCurrentInstance().primaryTopBarStyle) }
    }

    @ReactMethod
    fun getDebugInfo(callback: Callback) {
        // The callback is called once: with null when the diagnostics text cannot be built.
        val debugInfo: String? = try {
            FeedService.getDiagnosticsText()
        } catch (ex: Exception) {
            null
        }
        callback(debugInfo)
    }

    @ReactMethod
    fun getDeviceType(callback: Callback) {
        callback(DeviceUtils.getDeviceType())
    }

    @ReactMethod
    fun getGooglePlayServicesAvailable(callback: Callback) {
        callback(AppUtil.isPlayServicesAvailable(TheChurchApp.getAppContext()))
    }

    @ReactMethod
    fun getHeaders(callback: Callback) {
        // The default headers are sent to JS as a JSON string, so JS must parse them. If
        // serialization throws, the callback receives null.
        val headers = NetworkUtil.getDefaultHeaders()
        val json: String? = try {
            Gson().toJson(headers)
        } catch (ex: Exception) {
            null
        }
        callback(json)
    }

    @ReactMethod
    fun getMediaDownloadState(key: String?, callback: Callback) {
        val status: String
        val playlistItem = PlaylistLibrary.getItem(key)
        val dlState: DownloadState? = if (playlistItem != null) playlistItem.downloadState else DownloadState.UNKNOWN
        val state: DownloadState? = if (dlState != null) dlState else DownloadState.UNKNOWN
        status = mapDownloadStateToStatus(state)
        callback(status)
    }

    // Duration is multiplied by 1000 before it is passed to JS
    @ReactMethod
    fun getMediaPlayDurationForKey(key: String, callback: Callback) {
        Handler(TheChurchApp.getAppContext().getMainLooper()).post {
            val item = MediaPlayback.getInstance().getSavedItem(key)
            val activeMediaItem: MediaItem? = if (item != null) item.activeMediaItem else null
            val duration: Double? = if ((activeMediaItem != null)) activeMediaItem.duration else null
            // If any link in the chain is missing (saved item, active media item or duration), JS
            // receives null, not zero. A stored duration of 2.5 arrives as 2500.0.
            callback((if ((duration != null)) duration.toDouble() * 1000 else duration))
        }
    }

    @ReactMethod
    fun getMediaPlayPositionForKey(key: String, callback: Callback) {
        Handler(TheChurchApp.getAppContext().getMainLooper()).post {
            val item = MediaPlayback.getInstance().getSavedItem(key)
            // The callback receives null when no item is saved under the key.
            callback(item?.lastPlayedPosition)
        }
    }

    @ReactMethod
    fun getMediaPlaybackStateInfo(callback: Callback) {
        // The parameters come from MediaPlaybackState and are built on the main thread.
        Handler(TheChurchApp.getAppContext().getMainLooper()).post { callback(MediaPlaybackState.createPlaybackParams()) }
    }

    @ReactMethod
    fun getNowPlayingPlaylistData(callback: Callback) {
        Handler(TheChurchApp.getAppContext().getMainLooper()).post { callback(MediaPlaybackState.createPlaylistData()) }
    }

    @ReactMethod
    fun getPushToken(callback: Callback) {
        // The token is read on the calling thread and may be whatever PushUtil holds, including
        // null.
        callback(PushUtil.getDeviceToken())
    }

    @ReactMethod
    fun getSafeAreaInsets(callback: Callback) {
        // Insets are reported only when the current activity is a FragmentHostActivity whose
        // navigation handler's fragment is a MediaFragment with insets set; otherwise the callback
        // receives an empty map. Each inset is divided by density; for example, a top inset of 96
        // px at density 3.0 reports 32.0. The activity comes from TheChurchApp, not from the
        // module's current activity.
        Handler(TheChurchApp.getAppContext().getMainLooper()).post {
            val result = Arguments.createMap()
            val activity = TheChurchApp.getCurrentActivity()
            var activity2: FragmentHostActivity? = null
            if (activity is FragmentHostActivity) {
                activity2 = activity
            }
            val navigationHandler = activity2?.getNavigationHandler()
            var handlerFragment: HandlerFragment? = null
            if (navigationHandler != null) {
                handlerFragment = navigationHandler.getFragment()
            }
            var mediaFragment: MediaFragment? = null
            if (handlerFragment is MediaFragment) {
                mediaFragment = handlerFragment
            }
            val scale = DeviceUtils.getDisplayMetrics().density.toDouble()
            if (mediaFragment != null) {
                val insets = mediaFragment.safeAreaInsets
                if (insets != null) {
                    result.putDouble("bottom", (insets.bottom / scale).toDouble())
                    result.putDouble("top", (insets.top / scale).toDouble())
                    result.putDouble("right", (insets.right / scale).toDouble())
                    result.putDouble("left", (insets.left / scale).toDouble())
                }
            }
            callback(result)
        }
    }

    @ReactMethod
    fun getTheme(callback: Callback) {
        val instance = ApplicationInstance.getCurrentInstance()
        val mainThemePalette = instance.displayOptions.getPalette("theme")
        // A missing theme palette is treated as white. The palette counts as dark when its primary
        // contrasts with white, and then "dark" is reported.
        val theme = ColorUtils.isContrasting(mainThemePalette?.getPrimaryColor() ?: 0xFFFFFFFF.toInt(), 0xFFFFFFFF.toInt())
        callback(if (theme) "dark" else "light")
    }

    @ReactMethod
    fun getTopBarHeight(callback: Callback) {
        // The toolbar is not measured. When it is VISIBLE, the theme's actionBarSize is turned
        // into pixels and then divided back by density. For example, 56dp at density 3.0 gives 168
        // px, which reports 56. A hidden or missing toolbar, or an attribute that cannot be
        // resolved, reports 0.
        val topBarView = getCurrentActivity()?.findViewById<View>(IdRes.main_toolbar)
        var height = 0
        if (topBarView != null && topBarView.getVisibility() == View.VISIBLE) {
            val tv = TypedValue()
            if (TheChurchApp.getAppContext().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                height = (TypedValue.complexToDimensionPixelSize(tv.data, TheChurchApp.getAppContext().getResources().getDisplayMetrics()) / DeviceUtils.getDisplayMetrics().density).toInt()
            }
        }
        callback(height)
    }

    @ReactMethod
    fun getUserInstallId(callback: Callback) {
        val meta: String? = AppUtil.getUserInstallId()
        callback(meta)
    }

    @ReactMethod
    fun isActiveAppRegisteredForPushNotifications(callback: Callback) {
        // The registration check uses the instance that is current when the main thread runs the
        // runnable.
        Handler(TheChurchApp.getAppContext().getMainLooper()).post {
            val instance = ApplicationInstance.getCurrentInstance()
            callback(PushUtil.isRegistered(instance))
        }
    }

    @ReactMethod
    fun isOnMainScreen(callback: Callback) {
        // The check uses "is", so subclasses of MainActivity also count as the main screen.
        Handler(TheChurchApp.getAppContext().getMainLooper()).post { callback((TheChurchApp.getCurrentActivity() is MainActivity)) }
    }

    @ReactMethod
    fun isPermissionDeterminedForPushNotifications(callback: Callback) {
        // always reported as determined
        Handler(TheChurchApp.getAppContext().getMainLooper()).post { callback(true) }
    }

    @ReactMethod
    fun isPermissionEnabledForPushNotifications(callback: Callback) {
        Handler(TheChurchApp.getAppContext().getMainLooper()).post { callback(PushUtil.isSystemNotificationEnabled()) }
    }

    @ReactMethod
    fun logEvent(event: String, options: ReadableMap?) {
        // Options are converted to a HashMap; when JS sends none, null is passed to the tracker.
        AnalyticsTracker.trackEvent(event, options?.toHashMap())
    }

    fun mediaDownloadEventReceived(intent: Intent) {
        // The "downloadKey" extra may be absent. Then no playlist item is found, the status is
        // "none" and the key is sent as null.
        val key = intent.getStringExtra("downloadKey")
        val payload = Arguments.createMap()
        val playlistItem = PlaylistLibrary.getItem(key)
        val dlState: DownloadState? = if (playlistItem != null) playlistItem.downloadState else DownloadState.UNKNOWN
        val state: DownloadState? = if (dlState != null) dlState else DownloadState.UNKNOWN
        val status = mapDownloadStateToStatus(state)
        payload.putString("status", status)
        payload.putString("key", key)
        val reactApplicationContext = getReactApplicationContext()
        emitDeviceEvent(reactApplicationContext, "DownloadStatusChanged", payload)
    }

    fun registrationForNotificationsEventReceived(intent: Intent) {
        val reactApplicationContext = getReactApplicationContext()
        // JS receives an empty payload and must query the registration state itself, for example
        // through isActiveAppRegisteredForPushNotifications.
        emitDeviceEvent(reactApplicationContext, "RegistrationForNotificationsUpdated", Arguments.createMap())
    }

    fun topBarStyleChangedEventReceived(intent: Intent) {
        // The style string is forwarded unparsed; a missing extra becomes a null "style".
        val style = intent.getStringExtra("style")
        val payload = Arguments.createMap()
        payload.putString("style", style)
        val reactApplicationContext = getReactApplicationContext()
        emitDeviceEvent(reactApplicationContext, "TopBarStyleChanged", payload)
    }

    @ReactMethod
    fun notifyAppUserSettingChanged() {
        // This variant broadcasts on the calling thread and emits no JS event.
        // notifyAppUserSettingsUpdated also emits NotifyAppUserSettingsUpdated.
        val intent = Intent("AppUserHandlerEvent")
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).sendBroadcast(intent)
    }

    @ReactMethod
    fun notifyAppUserSettingsUpdated() {
        // The native broadcast is sent before the JS event, and both are sent from the main
        // thread.
        Handler(TheChurchApp.getAppContext().getMainLooper()).post {
            val intent = Intent("AppUserHandlerEvent")
            LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).sendBroadcast(intent)
            val reactApplicationContext = getReactApplicationContext()
            emitDeviceEvent(reactApplicationContext, "NotifyAppUserSettingsUpdated", Arguments.createMap())
        }
    }

    @ReactMethod
    fun openSystemPushNotificationSettings() {
        Handler(TheChurchApp.getAppContext().getMainLooper()).post { PushUtil.openNotificationSettings() }
    }

    @ReactMethod
    fun promptLogin() {
        // When no provider can be resolved for the current screen, nothing happens. Otherwise the
        // login starts against the authenticated instance, with the other arguments fixed as
        // shown.
        Handler(TheChurchApp.getAppContext().getMainLooper()).post {
            val authProvider = authProviderForCurrentContext
            authProvider?.startLogin(null, null, true, null, GuestTokenProvider.instance.config.getAuthenticatedInstance())
        }
    }

    @ReactMethod
    fun registerActiveAppForPushNotifications() {
        // This path registers directly. The sibling method below goes through
        // PushUtil.maybePromptForPush instead, which may show a prompt first.
        Handler(TheChurchApp.getAppContext().getMainLooper()).post {
            val instance = ApplicationInstance.getCurrentInstance()
            PushUtil.registerForPush(instance)
        }
    }

    @ReactMethod
    fun registerActiveAppForPushNotificationsWithNativeSoftPrompt() {
        Handler(TheChurchApp.getAppContext().getMainLooper()).post {
            val instance = ApplicationInstance.getCurrentInstance()
            PushUtil.maybePromptForPush(instance)
        }
    }

    @ReactMethod
    fun removeMediaPlayStateForKey(key: String, callback: Callback) {
        Handler(TheChurchApp.getAppContext().getMainLooper()).post {
            // The callback always receives true once the removal call returns.
            MediaPlayback.getInstance().removeSavedItem(key)
            callback(true)
        }
    }

    @ReactMethod
    fun setCurrentScreenHasMedia(hasMedia: Boolean) {
        // The handler is updated only when the flag actually changes, so repeated calls with the
        // same value do not trigger invalidateOptionsMenu and a menu rebuild.
        Handler(TheChurchApp.getAppContext().getMainLooper()).post {
            val activity = TheChurchApp.getCurrentActivity()
            var activity2: BaseActivity? = null
            if (activity is BaseActivity) {
                activity2 = activity
            }
            var navigationHandler: NavigationHandler? = null
            if (activity2 != null) {
                navigationHandler = activity2.getNavigationHandler()
            }
            if (navigationHandler != null && navigationHandler.hasMedia != hasMedia) {
                navigationHandler.hasMedia = hasMedia
                activity2?.invalidateOptionsMenu()
            }
        }
    }

    @ReactMethod
    fun setCustomStatusBarStyle(style: String) {
        // "light" selects the dark theme palette and "dark" selects the light theme palette. Any
        // other string leaves the palette null, which resets both bars in the else branch below.
        var palette: ColorPalette? = null
        if (style == "light") {
            palette = DisplayOptions.getDarkThemePalette()
        } else if (style == "dark") {
            palette = DisplayOptions.getLightThemePalette()
        }
        // The choice is captured in a val so the posted lambda uses a fixed, non-null-checked
        // value.
        val palleteToSet = palette
        Handler(TheChurchApp.getAppContext().getMainLooper()).post {
            val currentActivity = getCurrentActivity()
            var baseActivity: BaseActivity? = null
            if (currentActivity is BaseActivity) {
                baseActivity = currentActivity
            }
            // When a palette is chosen, the primary color, accent and palette key are cleared
            // first, so the palette alone decides the colors of both bars. Without a palette, both
            // builders are built with no overrides.
            if (palleteToSet != null) {
                if (baseActivity != null) {
                    baseActivity.createTopBarThemeBuilder()
                        ?.setPrimaryColor(null)
                        ?.setPrimaryAccentColor(null)
                        ?.setPaletteKey(null)
                        ?.setPalette(palleteToSet)
                        ?.build()
                }
                if (baseActivity != null) {
                    baseActivity.createBottomBarThemeBuilder()
                        ?.setPrimaryColor(null)
                        ?.setPrimaryAccentColor(null)
                        ?.setPaletteKey(null)
                        ?.setPalette(palleteToSet)
                        ?.build()
                }
            } else {
                baseActivity?.createTopBarThemeBuilder()?.build()
                baseActivity?.createBottomBarThemeBuilder()?.build()
            }
        }
    }

    @ReactMethod
    fun setMediaPlayPositionForKey(key: String, position: Int, callback: Callback) {
        Handler(TheChurchApp.getAppContext().getMainLooper()).post {
            // The position is saved before the callback fires, so a later
            // getMediaPlayPositionForKey sees it. The callback always receives true.
            MediaPlayback.getInstance().savePosition(key, position)
            callback(true)
        }
    }

    @ReactMethod
    fun setNavigationBarVisibility(visible: Boolean?, animated: Boolean?) {
        // A null "visible" is read in two different ways here: the action bar hides only on an
        // explicit false, while the top bar background shows only on an explicit true. So null
        // leaves the action bar shown and the background hidden.
        Handler(TheChurchApp.getAppContext().getMainLooper()).post {
            val activity = getCurrentActivity()
            var activity2: BaseActivity? = null
            if (activity is BaseActivity) {
                activity2 = activity
            }
            val actionBar = activity2?.supportActionBar
            if (actionBar != null) {
                if (visible == java.lang.Boolean.FALSE) {
                    actionBar.hide()
                } else {
                    actionBar.show()
                }
            }
            val topAreaView: View? = activity2?.findViewById(IdRes.top_bar_background)
            ViewUtils.setVisible(topAreaView, if (visible == java.lang.Boolean.TRUE) true else false)
        }
    }

    @ReactMethod
    fun setReactNativeAppIsAtRoot(isHomeScreen: Boolean?) {
        return  // not handled on android
    }

    @ReactMethod
    fun setRefreshToken(refreshToken: String?) {
        Handler(TheChurchApp.getAppContext().getMainLooper()).post { ApplicationInstance.getCurrentInstance().getAppUser().setSapToken(refreshToken) }
    }

    @ReactMethod
    fun setStatusBarVisibility(visible: Boolean, animated: Boolean?) {
        // Showing the bar clears FULLSCREEN and sets FORCE_NOT_FULLSCREEN; hiding it does the
        // reverse. So this method never leaves both flags set. Nothing happens when the activity
        // is not a BaseActivity.
        Handler(TheChurchApp.getAppContext().getMainLooper()).post {
            val activity = getCurrentActivity()
            var activity2: BaseActivity? = null
            if (activity is BaseActivity) {
                activity2 = activity
            }
            val w = activity2?.window
            if (visible) {
                w?.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                w?.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
            } else {
                w?.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
                w?.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            }
        }
    }

    @ReactMethod
    fun setTabBarVisibility(visible: Boolean?, animated: Boolean?) {
        // Hiding uses GONE, so the tab bar also gives up its layout space. Only an explicit false
        // hides it; null or true shows it.
        Handler(TheChurchApp.getAppContext().getMainLooper()).post {
            val activity = getCurrentActivity()
            var activity2: BaseActivity? = null
            if (activity is BaseActivity) {
                activity2 = activity
            }
            val bottomNav: BottomNavigationView? = activity2?.findViewById(IdRes.bottom_tabbar)
            if (bottomNav != null) {
                if (visible == java.lang.Boolean.FALSE) {
                    bottomNav.setVisibility(View.GONE)
                } else {
                    bottomNav.setVisibility(View.VISIBLE)
                }
            }
        }
    }

    @ReactMethod
    fun setTokenData(authProviderId: String, accessToken: String, refreshToken: String) {
        // The refresh token is stored on the current instance's app user first. Then the access
        // token is applied to, and saved for, the matching provider in the root instance and in
        // the current instance.
        Handler(TheChurchApp.getAppContext().getMainLooper()).post {
            ApplicationInstance.getCurrentInstance().getAppUser().setSapToken(refreshToken)

            val instances: MutableList<ApplicationInstance> = ArrayList<ApplicationInstance>()
            try {
                instances.add(ApplicationInstance.getRootInstance())
                // The current instance is added only when it differs from the root instance, so
                // the same instance is not updated twice.
                if (ApplicationInstance.getCurrentInstance() != instances.last()) {
                    instances.add(ApplicationInstance.getCurrentInstance())
                }
                // An instance that has no provider with this id is skipped. If an exception
                // occurs, it is swallowed below, and instances already updated stay updated.
                for (instance in instances) {
                    val authProvider = instance.getAuthManager().findProvider(authProviderId)
                    authProvider?.setAuthorization(accessToken)
                    authProvider?.saveCredentials()
                }
            } catch (e: Exception) {
            }
        }
    }

    @ReactMethod
    fun setTopBarStyle(topBarStyleJson: String?, animated: Boolean?, primaryColorOnly: Boolean?) {
        // Nothing happens for null JSON or an activity that is not a BaseActivity. The full style
        // is applied unless primaryColorOnly is explicitly true, and the change is animated only
        // when animated is explicitly true.
        Handler(TheChurchApp.getAppContext().getMainLooper()).post {
            val activity = getCurrentActivity()

            if (topBarStyleJson != null && (activity is BaseActivity)) {
                var style: BarStyle = BarStyle.DEFAULT
                try {
                    style = GsonBuilder().create().fromJson<BarStyle>(topBarStyleJson, BarStyle::class.java)
                } catch (ex: Exception) {
                    // failed to parse. just use default
                }
                activity.applyTopBarStyle(style, primaryColorOnly != java.lang.Boolean.TRUE, animated == java.lang.Boolean.TRUE)
            }
        }
    }

    @ReactMethod
    fun setTopBarTitle(title: String?) {
        // A null title is ignored, so an existing title is not cleared.
        Handler(TheChurchApp.getAppContext().getMainLooper()).post {
            val activity = getCurrentActivity()
            if (title != null && activity is BaseActivity) {
                activity.setActionBarTitle(title)
            }
        }
    }

    @ReactMethod
    fun showPopupMessage(message: String) {
        // The toast uses the React application context, not the activity, so it can show even when
        // no activity is attached to the module.
        Handler(TheChurchApp.getAppContext().getMainLooper()).post { Toast.makeText(getReactApplicationContext(), message, Toast.LENGTH_LONG).show() }
    }

    @ReactMethod
    fun togglePlayPause() {
        Handler(TheChurchApp.getAppContext().getMainLooper()).post { MediaPlayback.getInstance().togglePlayPause() }
    }

    @ReactMethod
    fun unregisterAppFromPushNotifications(appKey: String) {
        // An AppHandler is built from the app key only so that PushUtil can identify which
        // registration to remove.
        Handler(TheChurchApp.getAppContext().getMainLooper()).post { PushUtil.removeRegistration(AppHandler(appKey)) }
    }

    @ReactMethod
    fun updateChatTotalUnreadNumber(size: Int) {
        // The unread count goes to BadgeManager on the main thread.
        Handler(TheChurchApp.getAppContext().getMainLooper()).post { BadgeManager.setUnreadCount(size) }
    }

    /**
     * Events Support
     */
    // No-op listener hooks for the JS event emitter
    @ReactMethod
    fun addListener(eventName: String) {
    }

    @ReactMethod
    fun removeListeners(count: Integer) {
    }

    /**
     * The companion's static fields are shared by every module instance, so at most one Common
     * delegate and one lifecycle callback for it are tracked at any time.
     */
    companion object {
        private val TAG = "ReactPlatformBridge"
        private var commonModuleReactDelegate: ReactDelegate? = null
        private var commonModuleLifecycle: Application.ActivityLifecycleCallbacks? = null

        @JvmStatic
        fun dispatchCommonModuleCommand(moduleCommandBundle: Bundle) {
            // The command is nested under "moduleCommand" in the launch bundle. If there is no
            // current activity, nothing happens. Otherwise the Common surface is torn down and
            // rebuilt with this bundle.
            var bundle = Bundle()
            bundle.putBundle("moduleCommand", moduleCommandBundle)

            val activity: Context = TheChurchApp.getCurrentActivity() ?: return
            startCommonModule(activity, bundle)
        }

        /**
         * Pending and in-progress both report "in_progress". Null, UNKNOWN and any other state
         * report "none".
         */
        private fun mapDownloadStateToStatus(state: DownloadState?): String {
            when (state) {
                DownloadState.DOWNLOAD_PENDING, DownloadState.DOWNLOAD_IN_PROGRESS -> return "in_progress"
                DownloadState.DOWNLOAD_COMPLETE -> return "completed"
                else -> return "none"
            }
        }

        @JvmStatic
        fun registerAuthReceiver(accountHash: String?) {
            val authEventReceiver = createAuthReceiver(accountHash)
            LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).registerReceiver(authEventReceiver, IntentFilter("authProviderEvent"))
        }

        private fun createAuthReceiver(accountHash: String?): BroadcastReceiver {
            return updateTokenReceiver(accountHash)
        }

        class updateTokenReceiver(private val accountHash: String?) : BroadcastReceiver() {
            public override fun onReceive(context: Context, intent: Intent) {
                // The event is taken only when the provider found by accountHash exists and its
                // hashCode equals the "hash_code" extra; a missing extra reads as -1. A selected
                // provider must also exist. Event types other than FINISHED leave the receiver
                // registered.
                val authProvider = GuestTokenProvider.instance.config.getAuthenticatedInstance().getAuthManager().findProvider(accountHash)
                if (authProvider == null || authProvider.hashCode() != intent.getIntExtra("hash_code", -1)) {
                    return
                }
                val selectedProvider = GuestTokenProvider.instance.config.getAuthenticatedInstance().getAuthManager().getSelectedProvider() ?: return
                val eventType = intent.getSerializableExtra("eventType") as EventType
                if (eventType == EventType.FINISHED) {
                    // The receiver is unregistered before the result is handled, so a second
                    // FINISHED broadcast cannot deliver the result twice.
                    LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).unregisterReceiver(this)
                    handleAuthorizationResult(intent, accountHash)
                }
            }
        }

        /*
         Reads the success and error extras of an auth intent and emits the result via a JS event
        */
        fun handleAuthorizationResult(intent: Intent, authProviderId: String?) {
            // Without a current React context the result is dropped; it is not queued.
            val context: ReactContext =
                (TheChurchApp.getAppContext() as TheChurchApp).getReactNativeHost().getReactInstanceManager().getCurrentReactContext() ?: return
            val authProvider = GuestTokenProvider.instance.config.getAuthenticatedInstance().getAuthManager().findProvider(authProviderId)
            val error = intent.getByteArrayExtra("error")
            val source = intent.getStringExtra("source")
            // The result counts as an error if an "error" extra is present or "success" is false
            // or missing, and JS then receives an empty payload.
            if (error != null || !intent.getBooleanExtra("success", false)) {
                emitDeviceEvent(context, "AuthorizationError", Arguments.createMap())
                return
            }
            // The token is found the same way as in getAccessToken: the first header named exactly
            // "Authorization", or null.
            var tokenResponse: String? = null
            if (authProvider != null) {
                @Suppress("UNCHECKED_CAST") val headers = authProvider.headers as List<HeaderPair>?
                if (headers != null) {
                    for (header in headers) {
                        if (header.name == "Authorization") {
                            tokenResponse = header.value
                            break
                        }
                    }
                }
            }
            val payload = Arguments.createMap()
            payload.putString("appKey", ApplicationInstance.getCurrentInstance().appKey)
            // If the provider lookup failed, the given id is reported; the source defaults to
            // "app" when the extra is missing.
            payload.putString("authProviderId", authProvider?.authProviderId ?: authProviderId)
            payload.putString("token", tokenResponse)
            payload.putString("refreshToken", ApplicationInstance.getCurrentInstance().getAppUser().getSapToken())
            payload.putString("refreshTokenUrl", authProvider?.tokenUrl)
            payload.putString("source", if (source != null) source else "app")
            emitDeviceEvent(context, "AuthorizationChanged", payload)
        }

        fun emitScreenVisibilityChanged(host: ReactNativeHost?, nativeEventKey: String, visible: Boolean) {
            // The event is dropped when there is no host or no current React context. Unlike
            // sendModuleCommand, it does not wait for a context.
            val context: ReactContext? = host
                ?.getReactInstanceManager()
                ?.getCurrentReactContext()
            if (context == null) {
                return
            }
            val payload = Arguments.createMap()
            payload.putString("nativeEventKey", nativeEventKey)
            payload.putBoolean("visible", visible)
            emitDeviceEvent(context, "ScreenVisibilityChanged", payload)
        }

        /**
         * Splash screens and contexts that are not activities are ignored. The old delegate is
         * destroyed and its lifecycle callback unregistered before the new ones are made, so only
         * one Common surface and one callback exist at a time.
         */
        fun startCommonModule(context: Context, bundle: Bundle?) {
            if (context is SplashActivity) {
                return
            }
            if (context !is Activity) {
                return
            }
            val hostActivity = context
            // clean up old react delegate if active
            if (commonModuleReactDelegate != null) {
                commonModuleReactDelegate!!.onHostDestroy()
                commonModuleReactDelegate = null
            }
            if (commonModuleLifecycle != null) {
                TheChurchApp.getInstance().unregisterActivityLifecycleCallbacks(commonModuleLifecycle)
                commonModuleLifecycle = null
            }
            // clear the ui surface
            val containerView: ConstraintLayout? = hostActivity.findViewById<ConstraintLayout>(IdRes.react_container_for_common)
            // Clearing the container removes the previous root view, so the new one does not stack
            // on top of it.
            if (containerView != null) {
                containerView.removeAllViews()
            }
            // create new react delegate
            var delegate: ReactDelegate?
            val application = hostActivity.application
            val reactApp = application as? ReactApplication
            delegate = ReactDelegate(hostActivity, reactApp?.getReactNativeHost(), "Common", bundle)
            commonModuleReactDelegate = delegate
            // loadApp and the attach step run only when the delegate reports no root view yet.
            if (delegate?.getReactRootView() == null) {
                delegate?.loadApp()
                // attach ui if detached
                if (containerView != null) {
                    // The constraint value 0 is ConstraintLayout's parent id, so the wrap-content
                    // root view is pinned to all four sides of the container and centered. Index 0
                    // places it first among the container's children.
                    val params = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT)
                    params.leftToLeft = 0
                    params.rightToRight = 0
                    params.topToTop = 0
                    params.bottomToBottom = 0
                    containerView.addView(delegate?.getReactRootView(), 0, params)
                }
            }
            // Each callback compares by identity with the host activity, so lifecycle events from
            // other activities never drive this delegate.
            commonModuleLifecycle = object : Application.ActivityLifecycleCallbacks {
                override fun onActivityResumed(activity: Activity) {
                    if (hostActivity === activity) {
                        delegate?.onHostResume()
                    }
                }

                override fun onActivityPaused(activity: Activity) {
                    if (hostActivity === activity) {
                        delegate?.onHostPause()
                    }
                }

                // When the host is destroyed, the static delegate is cleared and the callback
                // unregisters itself, so a destroyed activity's surface is not resumed later.
                override fun onActivityDestroyed(activity: Activity) {
                    if (hostActivity === activity) {
                        delegate?.onHostDestroy()
                        delegate = null
                        commonModuleReactDelegate = null
                        TheChurchApp.getInstance().unregisterActivityLifecycleCallbacks(this)
                    }
                }

                override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
                override fun onActivityStarted(activity: Activity) {}
                override fun onActivityStopped(activity: Activity) {}
                override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            }

            TheChurchApp.getInstance().registerActivityLifecycleCallbacks(commonModuleLifecycle)
        }

        /**
         * A null command is ignored. Otherwise the command is wrapped under "moduleCommand" and
         * emitted as the "ModuleCommand" event.
         */
        fun sendModuleCommand(moduleJson: ReadableMap?) {
            if (moduleJson == null) return

            // Build event payload
            var map = Arguments.createMap()
            map.putMap("moduleCommand", moduleJson)

            // Without a React context yet, the event is emitted once the context is initialized.
            val reactInstance = (TheChurchApp.getAppContext() as TheChurchApp).getReactNativeHost().getReactInstanceManager()
            val context = reactInstance.getCurrentReactContext()
            if (context == null) {
                // The listener removes itself after its first delivery, so the command is emitted
                // only once, even if the context is initialized again later.
                reactInstance.addReactInstanceEventListener(object : ReactInstanceEventListener {
                    public override fun onReactContextInitialized(reactContext: ReactContext) {
                        emitDeviceEvent(reactContext, "ModuleCommand", map)
                        reactInstance.removeReactInstanceEventListener(this)
                    }
                })
                reactInstance.createReactContextInBackground()
            } else {
                emitDeviceEvent(context, "ModuleCommand", map)
            }
        }

        fun sendModuleCommandJson(moduleJson: JsonObject?) {
            if (moduleJson == null) return
            // The Gson object is turned into a WritableMap with JsonConverter and then goes
            // through the same path as above.
            sendModuleCommand(JsonConverter.toWritableMap(moduleJson))
        }

        /**
         * The Application comes from the context itself or from an activity's getApplication. Any
         * other kind of context, or an application that is not a ReactApplication, yields no React
         * context, and the event is dropped.
         */
        fun emitEvent(context: Context, eventName: String, dict: HashMap<String?, Any?>?) {
            var app1: Application?
            if ((if (context is Application) context else null).also { app1 = it } == null) {
                app1 = (if (context is Activity) context else null)?.getApplication()
            }
            val reactApp = app1 as? ReactApplication
            val reactContext: ReactContext? = reactApp?.getReactNativeHost()
                ?.getReactInstanceManager()
                ?.getCurrentReactContext()

            if (reactContext == null) return
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit(eventName, toWritableMap(dict))
        }

        /**
         * All native-to-JS events in this class go through this method. JS receives them through
         * its device event emitter subscription, under the given event name.
         */
        fun emitDeviceEvent(reactContext: ReactContext, eventName: String, params: WritableMap?) {
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit(eventName, params)
        }

        /**
         * Only String, Boolean, Int and Double values are copied. Null values, Long, Float and
         * nested maps or lists are skipped without notice; for example, {"a":1, "b":2L} yields a
         * map that holds only "a". A null dict gives an empty map.
         */
        private fun toWritableMap(dict: HashMap<String?, Any?>?): WritableMap {
            val map = Arguments.createMap()
            if (dict == null) return map
            val iterator = dict.entries.iterator()
            while (iterator.hasNext()) {
                val pair = iterator.next()
                val key = pair.key
                val v = pair.value
                if (v is String) {
                    map.putString(key, v)
                } else if (v is Boolean) {
                    map.putBoolean(key, v)
                } else if (v is Int) {
                    map.putInt(key, v)
                } else if (v is Double) {
                    map.putDouble(key, v)
                }
            }
            return map
        }
    }
}
