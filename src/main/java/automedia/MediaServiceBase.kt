package automedia

import android.content.Intent
import androidx.media.MediaBrowserServiceCompat
import com.facebook.react.ReactApplication
import com.facebook.react.ReactInstanceEventListener
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.jstasks.HeadlessJsTaskConfig

/**
 * Media browser service that hands its requests to JS as headless tasks: each payload becomes the
 * task config the subclass builds and runs on the app's React context (made first when missing).
 */
abstract class MediaServiceBase : MediaBrowserServiceCompat() {

    /**
     * Returning null skips the payload, and subclasses override this to run a task.
     */
    open fun getTaskConfig(intent: Intent?, payload: WritableMap): HeadlessJsTaskConfig? = null

    fun sendTask(payload: WritableMap) {
        // With no intent, the payload alone decides the config; a missing config or a non-React
        // application drops the payload.
        val config = getTaskConfig(null, payload) ?: return
        val manager = (application as? ReactApplication)?.reactNativeHost?.reactInstanceManager ?: return
        if (manager.currentReactContext == null) {
            // The task waits for the context, and the listener removes itself so it runs only
            // once.
            manager.addReactInstanceEventListener(object : ReactInstanceEventListener {
                override fun onReactContextInitialized(context: ReactContext) {
                    context.startHeadlessTask(config)
                    manager.removeReactInstanceEventListener(this)
                }
            })
            // A context is created only if none is already being created; otherwise the pending
            // one fires the listener.
            if (!manager.hasStartedCreatingInitialContext()) {
                manager.createReactContextInBackground()
            }
            return
        }
        manager.currentReactContext?.startHeadlessTask(config)
    }

    fun dispatchTask(payload: WritableMap) = sendTask(payload)
}
