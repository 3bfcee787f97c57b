package com.lanmetra.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler
import android.os.Looper
import com.lanmetra.thechurchapp.TheChurchApp
import com.lanmetra.thechurchapp.api.AsyncDataUploader

/**
 * Monitors the network connection and shows the connection bar accordingly.
 */
object NetworkMonitor {

    private var networkCallback: Any? = null

    /**
     * Connection state used to determine if we should display
     * the no internet connection message bar
     */
    private var state: ConnectionState = ConnectionState.Online

    /**
     * Handler used to delay applying a changed state
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * One shared Runnable, so removeCallbacks can cancel an update that is still waiting.
     */
    private val updateRunnable =  Runnable{ runStateUpdate() }
    private var isUnmetered = true
    private var isNetworkAvailable = true

    /**
     * Runs 2 s after the last state change, on the main looper.
     */
    private fun applyConnectionState() {

        val hostApp = GuestTokenProvider.instance.config.currentInstance

        when (state) {
            ConnectionState.Online -> {
                //if there is no content when we return to the online state, we will
                //reboot the app for a fresh start
                val structure = hostApp.getStructure()
                // Returning online with a structure that has no content restarts the app. Queued
                // uploads are sent only after that check.
                if (structure != null && !structure.hasContent()) {
                    TheChurchApp.restartApp(TheChurchApp.getAppContext())
                }
                AsyncDataUploader.transmitQueuedItems()
                hostApp.showConnectionBar(false, false, false, "Online")
            }
            ConnectionState.Limited -> hostApp.showConnectionBar(true, true, true, "Trying to connect...")
            ConnectionState.Offline -> hostApp.showConnectionBar(true, false, false, "Offline")
        }
    }

    /**
     * Applies the current state.
     */
    private fun runStateUpdate() {
        applyConnectionState()
    }

    /**
     * Determine the appropriate state.
     */
    private fun resolveConnectionState() {
        // Available and unmetered gives Online; available and metered gives Limited; no network
        // gives Offline.
        val newState = if(isNetworkAvailable && isUnmetered)
            ConnectionState.Online
        else if(isNetworkAvailable && !isUnmetered)
            ConnectionState.Limited
        else
            ConnectionState.Offline

        // return without updating the state if it hasn't changed
        if(newState == state) {
            return
        }

        // since we have a new state, lets update
        state = newState

        // and delay applying it, so quick successive changes only apply the last one
        handler.removeCallbacks(updateRunnable)
        handler.postDelayed(updateRunnable, 2000)
    }

    /**
     * Returns the last known network availability; defaults to true.
     */
    fun isNetworkAvailable(): Boolean {
        return isNetworkAvailable
    }

    /**
     * Unlike setNetworkAvailable, this re-resolves the state right away.
     */
    fun setUnmetered(value: Boolean) {
        isUnmetered = value
        resolveConnectionState()
    }

    /**
     * Only stores the value; callers must call resolveConnectionState themselves.
     */
    fun setNetworkAvailable(value: Boolean) {
        isNetworkAvailable = value
    }

    fun startMonitoring() {
        // The callback is kept between calls, so it is created only once and then registered.
        if (null == networkCallback) {
            networkCallback = NetworkStateCallback()
        }

        // Seeds the state from a direct check, because the callbacks only report later changes.
        isNetworkAvailable = NetUtil.isNetworkConnected()
        resolveConnectionState()

        val builder = NetworkRequest.Builder()

        builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        builder.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)

        val request = builder.build()
        val context = TheChurchApp.getAppContext()
        val connMgr = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        connMgr.registerNetworkCallback(request, networkCallback as ConnectivityManager.NetworkCallback)
    }

    fun stopMonitoring() {
        // After this, networkCallback is null, so a later startMonitoring creates a new callback.
        if (null == networkCallback) return
        val context = TheChurchApp.getAppContext()
        val connMgr = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        connMgr.unregisterNetworkCallback(networkCallback as ConnectivityManager.NetworkCallback)
        networkCallback = null
    }

    /**
     * Implementation of connectivity manager network callback so
     * we can handle network state changes the appropriate way.
     */
    class NetworkStateCallback: ConnectivityManager.NetworkCallback() {

        private fun restartMonitoring() {
            // Re-registers only while an activity is shown, so nothing is registered again while
            // in the background.
            if (TheChurchApp.getCurrentActivity() != null) {
                stopMonitoring()
                startMonitoring()
            }
        }

        override fun onAvailable(network: Network) {
            setNetworkAvailable(true)
            resolveConnectionState()
        }

        override fun onLost(network: Network) {
            setNetworkAvailable(false)
            resolveConnectionState()

            // re-register the network callback on the main thread
            Handler(Looper.getMainLooper()).post {
                restartMonitoring()
            }
        }
    }


}
