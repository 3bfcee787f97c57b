/*
 * Turns incoming links, notification intents and first-launch clipboard contents into navigation
 * handlers queued on NavigationHandler, and reads or prunes app handlers in TheChurchApp's launch
 * log. An https link is resolved asynchronously. A HEAD request for the link may return a short
 * URL header, which gets a second HEAD request. Whichever download reports a fallback URL that
 * parses into handlers queues them and cancels its own request. The clipboard check is guarded by
 * a stored preference flag and an empty launch log, and passes only links to listed hosts to
 * openUniversalLink.
 */
package com.lanmetra.thechurchapp.handlers.common

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.lanmetra.thechurchapp.TheChurchApp
import com.lanmetra.thechurchapp.api.AsyncDataUploader
import com.lanmetra.thechurchapp.dataObjects.MetricData
import com.lanmetra.thechurchapp.handlers.app.AppHandler
import com.lanmetra.util.AnalyticsTracker
import com.lanmetra.util.GuestTokenProvider
import com.lanmetra.util.NetworkUtil
import com.lanmetra.util.StringUtils
import http.DownloadCallback
import download.DownloadManager
import http.HeaderPair
import http.HttpConnectionOptions

abstract class UniversalLinks {
    companion object {
        /**
         * Matches the domain itself or any subdomain, and the leading dot stops look-alikes: with
         * domain "vendor.example", "a.vendor.example" passes but "xvendor.example" fails.
         */
        private fun isHostOf(host: String, domain: String): Boolean =
            host == domain || host.endsWith(".$domain")

        /**
         * Returns true only when handlers were found and queued; an empty result from
         * getSapHandlersFromUri queues nothing.
         */
        fun queueSapHandlersFromUri(uri: Uri?): Boolean {
            val handlers = NavigationHandler.getSapHandlersFromUri(uri)
            if (StringUtils.isNotEmpty(handlers)) {
                NavigationHandler.queueSapHandlers(handlers)
                return true
            }
            return false
        }

        /**
         * Returns true as soon as the requests for an https link are started, before any response
         * arrives; a null or non-https link returns false and sends nothing. Only the sources
         * "default" and "clipboard" are tracked, but other source values still resolve.
         */
        fun openUniversalLink(p: Uri?, source: String): Boolean {
            p?.let {
                if ("https" == it.scheme) {
                    when (source) {
                        "default" -> AnalyticsTracker
                            .trackEvent("universal_link_default", hashMapOf<String, Any?>("url" to it.toString()))
                        "clipboard" -> AnalyticsTracker
                            .trackEvent("universal_link_from_clipboard", hashMapOf<String, Any?>("url" to it.toString()))
                    }

                    // HEAD with caching off makes each call reach the network and fetch only
                    // headers, and the sap-source header carries the caller's source; the
                    // follow-up request reuses these same options.
                    val options = HttpConnectionOptions().apply {
                        this.useCache = false
                        this.method = "HEAD"
                        this.headers = listOf(HeaderPair("sap-source", source))
                    }

                    // query for the shortened url
                    GuestTokenProvider.createDownloader(object : DownloadCallback() {
                        override fun onResponse(
                            data: ByteArray?,
                            statusCode: Int,
                            headers: Map<String, List<String>>?,
                            isCacheVersion: Boolean,
                            isAuthorized: Boolean
                        ) {
                            // The header is looked up under this exact name and only its first
                            // value is used; a missing header leaves uri null.
                            val uri = StringUtils.parseUri("NavigationUtil", headers?.get("X-Sap-Short-Url")?.firstOrNull())
                            // A second request follows only for a non-error status with a
                            // parseable short URL.
                            if (!NetworkUtil.isErrorStatus(statusCode) && uri != null) {
                                GuestTokenProvider.createDownloader(object : DownloadCallback() {
                                    override fun onFallback(url: String) {
                                        val uri2 = StringUtils.parseUri("NavigationUtil", url)
                                        if (queueSapHandlersFromUri(uri2)) {
                                            // Cancels the short-URL download once its fallback URL
                                            // has produced queued handlers.
                                            DownloadManager.cancel(uri.toString())
                                        }
                                    }
                                }).download(uri.toString(), null, options)
                            }
                        }

                        override fun onFallback(url: String) {
                            val uri = StringUtils.parseUri("NavigationUtil", url)
                            if (queueSapHandlersFromUri(uri)) {
                                // Cancels the original link's download once handlers were queued
                                // from the fallback URL.
                                DownloadManager.cancel(it.toString())
                            }
                        }
                    }).download(it.toString(), null, options)

                    return true
                }
            }

            return false
        }

        fun handleNotificationIntent(intent: Intent) {
            // Log a notification metric if an id exists
            val id = intent.getStringExtra("id")
            // The metric is sent only when the intent carries a non-empty id; the handler lookup
            // below runs either way.
            if (StringUtils.isNotEmpty(id)) {
                val metricData = MetricData()
                metricData.type = "notification_event"
                metricData.subtype = intent.getStringExtra("subtype")
                metricData.action = "opened"
                metricData.id = id
                val metricsUrl = intent.getStringExtra("metrics_url")
                AsyncDataUploader.getInstance().uploadMetric(metricData, metricsUrl)
            }

            // check to see if we have any deep linking params
            // if so, queue up the handlers 
            val handlers = NavigationHandler.getSapHandlerFromIntent(intent)
            handlers?.let { NavigationHandler.queueSapHandler(it) }
        }

        fun getAppKey(): String? {
            val launchLog = TheChurchApp.launchLog
            if (launchLog != null) {
                // Walks from the last entry backwards, so the most recently logged AppHandler with
                // a non-empty key wins; for [AppHandler "a", other, AppHandler ""] it returns "a".
                for (i in launchLog.indices.reversed()) {
                    val handler = launchLog[i]
                    if (handler is AppHandler) {
                        val appKey = handler.appKey
                        if (StringUtils.isNotEmpty(appKey)) return appKey
                    }
                }
            }
            return null
        }

        // Remove app handlers that have an app key from the launch log.
        fun removeAppHandlers() {
            val launchLog = TheChurchApp.launchLog
            if (launchLog != null) {
                // Iterating indices in reverse lets removeAt(i) drop entries without shifting the
                // positions still to be visited.
                for (i in launchLog.indices.reversed()) {
                    val handler = launchLog[i]
                    if (handler is AppHandler) {
                        val appKey = handler.appKey
                        if (StringUtils.isNotEmpty(appKey)) {
                            TheChurchApp.launchLog.removeAt(i)
                        }
                    }
                }
            }
        }

        /**
         * Checks the clipboard for links on the first app launch
         * - if we find one, we will open it using the same rules as the universal link receiver
         */
        fun checkClipboardOnLaunch(): Boolean {
            val prefs = TheChurchApp.getPreferences()

            // Once the flag is stored this always returns false, so the clipboard is read at most
            // once for the stored preferences.
            if (prefs.getBoolean("is_clipboard_check_completed_for_first_app_launch", false)) {
                return false
            }

            // if there are any open handlers, don't do this
            if (TheChurchApp.launchLog.isNotEmpty()) {
                // Returning here leaves the flag unset, so a later call with an empty launch log
                // can still run the check.
                return false
            }

            // set a flag so the clipboard is only checked once
            val editor = prefs.edit()
            editor.putBoolean(
                "is_clipboard_check_completed_for_first_app_launch",
                true
            )
            // commit writes synchronously, so the flag is stored before the clipboard is read and
            // any link is opened.
            editor.commit()

            val ctx = TheChurchApp.getAppContext()
            val clipboard = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

            var uri: Uri? = null
            if (clipboard.hasPrimaryClip()) {
                val primaryClip = clipboard.primaryClip
                // Only the first item of the primary clip is considered.
                val item = primaryClip?.getItemAt(0)

                // check .uri first
                uri = item?.uri

                // if there is no uri, check the text
                if (uri == null) {
                    // Falls back to parsing the clip item's text when it carries no URI.
                    uri = StringUtils.parseUri("NavigationUtil", item?.text.toString())
                }
            }

            // only open https links to known hosts
            uri?.let {
                if ("https" == it.scheme) {
                    // A host passes only if it is one of these domains or a subdomain of one.
                    it.host?.let { host ->
                        if (isHostOf(host, "shortlink.example") ||
                            isHostOf(host, "vendor.example") ||
                            isHostOf(host, "vendor-net.example")
                        ) {
                            // The link goes through the same resolution as received links, tagged
                            // with the clipboard source.
                            openUniversalLink(it, "clipboard")
                            return true
                        }
                    }
                }
            }

            return false
        }
    }
}
