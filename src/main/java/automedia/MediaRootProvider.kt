/*
 * Picks the browse root given to media browser clients and holds the cached child lists, keyed by
 * parent media id. getRoot builds extras for search support and two content style hints. It then
 * chooses the recently played root when recent items are asked for, and otherwise a root derived
 * from the caller's package. Callers that are not allowed receive the unknown root with empty
 * extras. The open members let subclasses change the hints, the package mapping and the roots.
 */
package automedia

import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat.MediaItem
import androidx.media.MediaBrowserServiceCompat.BrowserRoot
import androidx.media.compatconstants.MediaConstants

private const val MEDIA_BROWSER_ROOT_ID_ROOT_RECENT = "__ROOT_RECENTLY_PLAYED__"
private const val MEDIA_BROWSER_ROOT_ID_UNKNOWN = "__ROOT_UNKNOWN__"
private const val MEDIA_BROWSER_ROOT_ID_ANDROID_AUTO = "__ROOT_ANDROID_AUTO__"
private const val MEDIA_BROWSER_ROOT_ID_ANDROID_WEARABLE = "__ROOT_WEARABLE__"
private const val MEDIA_BROWSER_ROOT_ID_GOOGLE_QUICK_SEARCH = "__ROOT_GOOGLE_QUICK_SEARCH__"
private const val MEDIA_BROWSER_ROOT_ID_CAR_ASSISTANT = "__ROOT_CAR_ASSISTANT__"

open class MediaRootProvider {
    companion object

    /**
     * Index 0 is the browsable hint and index 1 the playable hint. The list needs at least two
     * entries, or getRoot throws.
     */
    open var contentStyleHints: List<Int> = listOf(
        MediaConstants.DESCRIPTION_EXTRAS_VALUE_CONTENT_STYLE_LIST_ITEM,
        MediaConstants.DESCRIPTION_EXTRAS_VALUE_CONTENT_STYLE_LIST_ITEM
    )

    /**
     * A linked map keeps the parent ids in insertion order.
     */
    val children: MutableMap<String, List<MediaItem>> = linkedMapOf()

    open fun getRoot( clientPackageName: String, recent: Boolean) : BrowserRoot {
        val rootExtras = Bundle().apply {
            // Search is advertised only on the non-recent root.
            putBoolean(MediaConstants.BROWSER_SERVICE_EXTRAS_KEY_SEARCH_SUPPORTED, !recent)
            putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", contentStyleHints[0])
            putInt("android.media.browse.CONTENT_STYLE_PLAYABLE_HINT", contentStyleHints[1])
        }

        val rootMediaId = if(recent) MEDIA_BROWSER_ROOT_ID_ROOT_RECENT else rootIdForPackage(clientPackageName);
        return BrowserRoot(rootMediaId, rootExtras)
    }

    open fun rootIdForPackage( clientPackageName: String) : String {
        // Both the simulator package and the projection package map to the Android Auto root, and
        // any unlisted package gets the unknown root.
        return when (clientPackageName) {
            "com.google.android.autosimulator" -> MEDIA_BROWSER_ROOT_ID_ANDROID_AUTO
            // android auto
            "com.google.android.projection.gearhead" -> MEDIA_BROWSER_ROOT_ID_ANDROID_AUTO
            "com.google.android.wearable.app" -> MEDIA_BROWSER_ROOT_ID_ANDROID_WEARABLE
            "com.google.android.googlequicksearchbox" -> MEDIA_BROWSER_ROOT_ID_GOOGLE_QUICK_SEARCH
            "com.google.android.carassistant" -> MEDIA_BROWSER_ROOT_ID_CAR_ASSISTANT
            else -> MEDIA_BROWSER_ROOT_ID_UNKNOWN
        }
    }

    open fun getUnknownRoot() : BrowserRoot {
        return BrowserRoot(MEDIA_BROWSER_ROOT_ID_UNKNOWN, Bundle())
    }
}
