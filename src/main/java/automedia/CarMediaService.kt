/*
 * Answers media browser clients from the item cache in rootProvider and asks for work by passing
 * sendTask a map keyed by taskType. Subclasses supply the media session, its callback and the
 * handling of task results. onCreate wires these together and sets the validator that onGetRoot
 * reads. The cache, the loadedChildren flags and pendingResult are public state shared with other
 * code.
 */
package automedia

import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat.MediaItem
import android.support.v4.media.session.MediaSessionCompat
import androidx.media.MediaBrowserServiceCompat.BrowserRoot
import androidx.media.MediaBrowserServiceCompat.Result
import app.resources.AppResources
import com.facebook.react.bridge.Arguments
import java.lang.ref.WeakReference

/**
 * Bridges android auto media service with android js
 */
abstract class CarMediaService: MediaServiceBase() {
    /**
     * Only the latest search result is kept, because each new search overwrites this field.
     */
    var pendingResult: Result<List<MediaItem>>? = null
    open val rootProvider: MediaRootProvider = MediaRootProvider()
    /**
     * A true entry stops the fetch_children task for one onLoadChildren call, and that call resets
     * the entry to false.
     */
    val loadedChildren = mutableMapOf<String, Boolean>()

    // validates the package calling the service
    private lateinit var packageValidator: PackageValidator

    abstract fun createMediaSession(): MediaSessionCompat?
    abstract fun createCallback(instance: WeakReference<CarMediaService>): MediaSessionCompat.Callback
    abstract fun handleTaskResult( status: Int, taskType: String?): Unit

    /**
     * Clears the cached media items and requests a reload
     */
    fun reload() {
        // Only the item cache is cleared here; the loadedChildren flags are kept.
        rootProvider.children.clear()

        val task = Arguments.createMap()
        task.putString("taskType", "reload")
        sendTask(task)
    }

    override fun onGetRoot( clientPackageName: String, clientUid: Int, rootHints: Bundle?): BrowserRoot? {
        return if (packageValidator.isCallerAllowed(clientPackageName, clientUid)) {
            val recent = rootHints !== null && rootHints.getBoolean(BrowserRoot.EXTRA_RECENT)
            rootProvider.getRoot(clientPackageName, recent)
        } else rootProvider.getUnknownRoot()
    }

    override fun onLoadChildren(parentMediaId: String, result: Result<List<MediaItem>>) {
        // Example: if loadedChildren["albums"] is true, no task is sent, the cached list is
        // returned and the flag becomes false, so the next load of "albums" sends a fetch task
        // again.
        if(loadedChildren[parentMediaId] != true) {
            val task = Arguments.createMap()
            task.putString("taskType", "fetch_children")
            task.putString("parentMediaId", parentMediaId)
            sendTask(task)
        }

        loadedChildren[parentMediaId] = false
        // The answer is sent at once from the cache. A missing or empty entry is sent as null
        // rather than an empty list.
        val children = rootProvider.children[parentMediaId] ?: emptyList();

        if(children.isNotEmpty()) {
            result.sendResult(children)
        }else{
            result.sendResult(null)
        }
    }

    override fun onSearch(query: String, extras: Bundle?, result: Result<List<MediaItem>>) {
        // detach lets the result be sent after this method returns, and pendingResult keeps it for
        // that later reply.
        result.detach()
        pendingResult = result

        val map = Arguments.createMap()
        map.putString("taskType", "search")
        map.putString("query", query)
        sendTask(map)
    }

    override fun onCreate() {
        super.onCreate()

        // This must be set before any onGetRoot call, because that method reads this lateinit
        // field.
        packageValidator = PackageValidator(this, AppResources.allowed_media_browser_callers)

        val mediaSession = this.createMediaSession()
        // The callback gets only a weak reference, so it does not keep the service alive.
        val instance = WeakReference(this)
        mediaSession?.setCallback(createCallback(instance))
        this.sessionToken = mediaSession?.sessionToken
    }
}
