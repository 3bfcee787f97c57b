/*
 * Launch activity that routes and then finishes itself. It logs display metrics, resets session
 * analytics and the session timestamp, and locks phones to portrait. It then opens
 * AppUtilityActivity when FeedService's disabled flag is set, or otherwise starts the main flow.
 * The main flow starts MainActivity if the app is already in the foreground; otherwise it goes to
 * "home" unless an intent's deep-link handler objects. After that, the intent's URI is passed to
 * UniversalLinks.
 */
package com.lanmetra.thechurchapp

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.PixelFormat
import android.os.Bundle
import android.util.DisplayMetrics
import com.lanmetra.thechurchapp.api.FeedService
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler
import com.lanmetra.thechurchapp.handlers.common.UniversalLinks
import com.lanmetra.util.DeviceUtils
import com.lanmetra.util.Logger
import com.lanmetra.util.StringUtils
import collection.ListUtils

class SplashActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        configureWindow()
        
        // Phones should always be portrait orientation
        if (!DeviceUtils.isTablet()) {
            // Tablets keep whatever orientation they would otherwise use.
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        }
        
        // App utility builds open the utility screen instead of the main flow
        if (FeedService.getDisabledFlag()) {
            launchAppUtility()
        } else {
            proceedToMain()
        }
    }
    
    private fun configureWindow() {
        logDeviceMetrics()
        
        // Requests a 32-bit RGBA surface for the window.
        window.setFormat(PixelFormat.RGBA_8888)
        
        TheChurchApp.clearSessionAnalytics()
        TheChurchApp.updateSessionTimestamp()
    }
    
    private fun launchAppUtility() {
        // CLEAR_TOP removes any activities above an existing AppUtilityActivity in the task; the
        // splash then finishes so back does not return to it.
        if (!isFinishing) {
            val intent = Intent(this, AppUtilityActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
            finish()
        }
    }
    
    private fun proceedToMain() {
        // Skips routing if the activity is already finishing.
        if (isFinishing) return
        
        TheChurchApp.updateActivityContext(this)
        handleDeepLink()
        // Finishes after routing, so the splash does not stay on the back stack.
        finish()
    }
    
    private fun handleDeepLink() {
        // When the app is already in the foreground, MainActivity is started directly and the
        // main-tabs check is skipped.
        if (TheChurchApp.isForeground()) {
            MainActivity.start("96B3PF", this, Intent.FLAG_ACTIVITY_CLEAR_TOP)
        } else if (shouldShowMainTabs()) {
            NavigationHandler.navigate("home", null as String?, TheChurchApp.getAppContext())
        }
        
        val intent = intent
        val data = intent.data
        
        // When nothing was queued from the URI, both opening it as a universal link with "default"
        // and treating the intent as a notification are tried, in that order.
        val handled = UniversalLinks.queueSapHandlersFromUri(data)
        if (!handled) {
            UniversalLinks.openUniversalLink(data, "default")
        }
        
        if (!handled) {
            UniversalLinks.handleNotificationIntent(intent)
        }
    }
    
    private fun logDeviceMetrics() {
        Logger.log(TAG, packageName)
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        // Logged as width x height in pixels, for example 1080x2340.
        Logger.log(TAG, "${displayMetrics.widthPixels}x${displayMetrics.heightPixels}")
        Logger.log(TAG, displayMetrics.toString())
    }
    
    private fun shouldShowMainTabs(): Boolean {
        val intent = intent
        
        // Check for SAP handlers from URI or intent
        var handlers = NavigationHandler.getSapHandlersFromUri(intent.data)
        
        // Falls back to a single handler from the intent only when the URI gave none.
        if (!StringUtils.isNotEmpty(handlers)) {
            val singleHandler = NavigationHandler.getSapHandlerFromIntent(intent)
            if (singleHandler != null) {
                handlers = ListUtils.singleton(singleHandler)
            }
        }
        
        // Tabs are shown unless some handler answers false; for example, handlers answering true
        // then false return false at the second. No handlers at all means true.
        if (StringUtils.isNotEmpty(handlers)) {
            // If any handler wants to suppress the main tabs, return false
            for (handler in handlers!!) {
                if (!handler.shouldPopToMainTabsBeforeDeepLink()) {
                    return false
                }
            }
        }

        return true
    }
    
    override fun onStop() {
        super.onStop()
        // Backgrounding is reported here on stop, while BaseActivity reports it on pause.
        TheChurchApp.onAppBackgrounded()
    }
    

    companion object {
        private const val TAG = "SplashActivity"
    }
}
