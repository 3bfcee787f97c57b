package com.lanmetra.util

import android.os.AsyncTask

/**
 * Loads CacheManager's saved redirect map off the main thread (CacheManager.loadRedirectMapAsync).
 */
@Suppress("DEPRECATION")
internal class RedirectMapLoadTask : AsyncTask<Void, Void, Void>() {
    @Deprecated("AsyncTask")
    override fun doInBackground(vararg params: Void?): Void? {
        // Runs on AsyncTask's background executor, keeping the load off the main thread; nothing
        // is posted back.
        CacheManager.loadRedirectMap()
        return null
    }
}
