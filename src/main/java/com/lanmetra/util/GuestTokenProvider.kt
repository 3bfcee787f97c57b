/*
 * Fetches a guest token through a module command sent to the React side, and later hands the reply
 * back to a waiting caller. requestGuestToken stores the handler and sends the "emit_guest_token"
 * command. setTokenAndNotify stores the token and runs that handler. The companion holds one
 * shared instance whose type fields are used to build ApplicationInstance and AsyncHttpDownloader
 * objects by reflection, each through a one-argument constructor.
 */
package com.lanmetra.util

import android.content.Context
import android.os.Bundle

import com.lanmetra.thechurchapp.ReactPlatformBridge

import http.AsyncHttpDownloader
import http.DownloadCallback

import java.lang.reflect.Type

open class GuestTokenProvider {
    val config: AppStackManager = AppStackManager()

    private var completionHandler: CompletionHandler? = null
    val downloaderType: Type = AsyncHttpDownloader::class.java

    val isEnabled: Boolean = true

    var token: String? = null

    /**
     * The handler is stored before the command is sent so a reply can always find it. A second
     * request before the reply replaces the first handler, which is then never called.
     */
    fun requestGuestToken(context: Context, completionHandler: CompletionHandler) {
        this.completionHandler = completionHandler
        sendGuestTokenCommand(context)
    }

    open fun sendGuestTokenCommand(context: Context) {
        ReactPlatformBridge.startCommonModule(
            context,
            Bundle().apply {
                putBundle(
                    "moduleCommand",
                    Bundle().apply {
                        putString("name", "emit_guest_token")
                    },
                )
            },
        )
    }

    /**
     * The handler is cleared before it is invoked, so it runs at most once, and a new request made
     * inside onComplete keeps its own handler.
     */
    fun setTokenAndNotify(token: String?) {
        this.token = token
        val handler = completionHandler
        completionHandler = null
        handler?.onComplete()
    }

    companion object {
        @JvmField
        var instance: GuestTokenProvider = GuestTokenProvider()

        @Suppress("UNCHECKED_CAST")
        fun createApplicationInstance(appKey: String): ApplicationInstance {
            return (instance.config.instanceType as Class<ApplicationInstance>)
                .getConstructor(String::class.java)
                .newInstance(appKey) as ApplicationInstance
        }

        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        fun createDownloader(callback: DownloadCallback): AsyncHttpDownloader {
            return (instance.downloaderType as Class<AsyncHttpDownloader>)
                .getConstructor(DownloadCallback::class.java)
                .newInstance(callback) as AsyncHttpDownloader
        }
    }
}
