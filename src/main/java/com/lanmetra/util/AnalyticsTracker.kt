/*
 * Sends analytics to Firebase through the app's shared FirebaseAnalytics object, but only while
 * GuestTokenProvider.instance.isEnabled is true; both public entry points return at once
 * otherwise. setUserProperties builds a map of app, device, platform and install details and
 * writes each entry as a user property. trackEvent merges the caller's params with the current
 * session id and appkey, then hands them to logEvent, which turns the map into a Bundle. Neither
 * path keeps state between calls; each call reads the instance and device values afresh.
 */
package com.lanmetra.util

import android.os.Build
import android.os.Bundle
import com.lanmetra.thechurchapp.TheChurchApp
import com.lanmetra.thechurchapp.api.FeedService
import java.util.Locale

/**
 * Analytics helper for Firebase.
 */
object AnalyticsTracker {

    fun setUserProperties() {
        if (!GuestTokenProvider.instance.isEnabled) {
            return
        }

        val defaultParams = buildDefaultParams()
        val analytics = TheChurchApp.getFirebaseAnalytics()

        for ((key, value) in defaultParams) {
            analytics.setUserProperty(key, value as String?)
        }
    }

    /**
     * Logs an event to Firebase Analytics. The session id and the active appkey
     * are added to any custom params.
     */
    fun trackEvent(event: String, params: HashMap<String, Any?>?) {
        if (!GuestTokenProvider.instance.isEnabled) return

        // Create a new HashMap object with all custom parameters
        val customParams = HashMap<String, Any?>()
        if (params != null) {
            customParams.putAll(params)
        }

        // Add session and active appkey to custom parameters
        val appInstance = ApplicationInstance.getCurrentInstance()
        // When there is no current instance, session_id and active_appkey are sent as empty
        // strings rather than left out. Caller keys with these names are overwritten.
        customParams["session_id"] = appInstance?.getSessionId() ?: ""

        val activeInstance = ApplicationInstance.getCurrentInstance()
        customParams["active_appkey"] = activeInstance?.appKey ?: ""

        logEvent(event, customParams)
    }

    /**
     * Builds default parameters including app, device, and platform information
     */
    private fun buildDefaultParams(): HashMap<String, Any?> {
        val defaultParams = HashMap<String, Any?>()
        val rootInstance = ApplicationInstance.getRootInstance()

        // Null when there is no root instance.
        defaultParams["root_appkey"] = rootInstance?.appKey
        defaultParams["app_version"] = "6.12.2"
        defaultParams["device_language"] = Locale.getDefault().toString()
        defaultParams["device_model"] = Build.MODEL
        defaultParams["device_os"] = "Android"
        defaultParams["device_os_version"] = Build.VERSION.RELEASE
        defaultParams["device_resolution"] = DeviceUtils.getResolution()
        defaultParams["device_timezone_offset"] = DeviceUtils.getTimezoneOffset()
        defaultParams["device_type"] = DeviceUtils.getDeviceType()
        defaultParams["platform"] = if (DeviceUtils.isCarMode) "car" else "mobile"
        defaultParams["user_install_id"] = AppUtil.getUserInstallId()

        // The app_debug_apputility entry is added only when the flag is set, so it is either
        // absent or "1".
        val isAppUtility = FeedService.getDisabledFlag()
        if (isAppUtility) {
            defaultParams["app_debug_apputility"] = if (isAppUtility) "1" else "0"
        }

        defaultParams["build_type"] = "release"

        return defaultParams
    }

    /**
     * Converts the params to a Bundle and logs the event to Firebase Analytics
     */
    private fun logEvent(event: String, params: HashMap<String, Any?>) {
        val bundle = Bundle()
        for ((key, value) in params) {
            // Only String, Boolean, Int and Float values reach the Bundle. Null, Long, Double and
            // any other type fall through the when and are left out of the event.
            when (value) {
                is String -> {
                    // Strings are cut to their first 100 characters, so a 140-character value is
                    // sent as characters 0 to 99; shorter strings pass unchanged.
                    val cleanString = value.substring(0, kotlin.math.min(100, value.length))
                    bundle.putString(key, cleanString)
                }
                is Boolean -> bundle.putBoolean(key, value)
                is Int -> bundle.putInt(key, value)
                is Float -> bundle.putFloat(key, value)
            }
        }
        TheChurchApp.getFirebaseAnalytics().logEvent(event, bundle)
    }
}
