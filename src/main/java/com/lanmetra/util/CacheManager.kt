package com.lanmetra.util

import android.content.Context
import android.net.http.HttpResponseCache
import android.os.AsyncTask
import android.os.Build
import android.os.storage.StorageManager
import android.util.Log
import androidx.collection.LruCache
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.InstanceCreator
import com.google.gson.reflect.TypeToken
import com.lanmetra.thechurchapp.TheChurchApp
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.lang.reflect.Type
import java.net.CacheResponse
import java.net.URI
import java.util.Locale
import java.util.zip.GZIPInputStream
import kotlin.math.min

/**
 * HttpResponseCache and AsyncTask are deprecated APIs; the suppression keeps their use here from
 * flagging warnings.
 */
@Suppress("DEPRECATION")
internal object CacheManager {
    private const val SCHEME_HTTP = "http"

    /**
     * Default cache size in mb
     */
    private const val DEFAULT_CACHE_SIZE_MB = 128

    /**
     * Maximum number of entries in the URL redirect map
     */
    private const val MAX_ENTRIES = 1000

    /**
     * Bytes per mb
     */
    private const val BYTES_PER_MB = 1024 * 1024f

    /**
     * Saved preference key used to store URL redirect map
     */
    private const val REDIRECT_KEY = "HTTP_REDIRECT_KEY_MAP"

    /**
     * Redirect map, used as a fallback when a URL isn't found directly in the HttpResponseCache
     */
    private var cache: LruCache<String, String>? = null
    private var gson: Gson? = null
    private lateinit var cacheType: Type
    const val TAG = "CacheManager"

    private fun getRedirectTarget(url: String): String? {
        // The map instance itself is the lock, so lookups and putRedirect never interleave; if
        // initialize has not run, the lookup returns null.
        cache?.let { temp ->
            synchronized(temp) {
                return cache?.get(url)
            }
        }
        return null
    }

    /**
     * Loads the redirect map from shared preferences
     */
    fun loadRedirectMap() {
        val json: String? = TheChurchApp.getPreferences().getString(REDIRECT_KEY, null)

        if (json != null) {
            // Parsing goes through the Gson built in initialize, so the stored map is rebuilt with
            // the MAX_ENTRIES bound from createCache.
            cache = gson?.fromJson(json, cacheType)
        }
    }

    private fun saveRedirectMap() {
        try {
            val json = gson?.toJson(cache)

            if (json != null) {
                val edit = TheChurchApp.getPreferences().edit()
                edit.putString(REDIRECT_KEY, json)
                // commit writes synchronously, so the map is on disk before flushCache goes on to
                // flush the HTTP cache.
                edit.commit()
            }
        } catch (ignore: Exception) {
        }
    }

    /**
     * Closes the body stream of the given response
     */
    fun closeResponse(response: CacheResponse?) {
        try {
            response?.let {
                it.body?.close()
            }
        } catch (ignore: Exception) {
        }
    }

    /**
     * Gets the cached response for the given url. Falls back to checking
     * the redirected urls map for a match if the direct url wasn't found.
     *
     * @param url URL of the desired response
     * @param method request method, GET if null
     * @return response if it's in the cache
     */
    fun getCachedResponse(url: String?, method: String?): CacheResponse? {
        return try {
            var response: CacheResponse? = null
            // Lookups ask for gzip so they match entries stored from gzip requests; getCachedData
            // inflates the body when Content-Encoding says gzip.
            val headers = mapOf("Accept-Encoding" to listOf("gzip"))
            val cache = HttpResponseCache.getInstalled()
            val uri = URI(url)
            response = cache?.get(uri, method ?: "GET", headers)

            if (response == null) {
                // Only one redirect hop is followed; a target that itself redirects is not looked
                // up again.
                val redirectTarget = getRedirectTarget(url!!)

                if (redirectTarget != null) {
                    val redirectUri = URI(redirectTarget)
                    response = cache?.get(redirectUri, method ?: "GET", headers)
                }
            }
            response
        } catch (e: Exception) {
            Log.w(TAG, "Cached response not available", e)
            null
        }
    }

    /**
     * Gets the cached data for the given url
     *
     * @param url target URL
     * @return cached data or null if it's not available
     */
    fun getCachedData(url: String?, method: String?): ByteArray? {
        return try {
            val response = getCachedResponse(url, method)
            val encoding = response?.headers?.get("Content-Encoding")?.get(0)?.lowercase(Locale.getDefault())
            // The encoding check is case-insensitive and uses only the first Content-Encoding
            // value.
            var stream: InputStream? = if (encoding?.contains("gzip") == true) {
                GZIPInputStream(response?.body)
            } else {
                response?.body
            }
            val data: ByteArray? = stream?.readBytes()
            // Closing the gzip wrapper also closes the response body underneath it.
            stream?.close()
            if (data != null) Log.i(TAG, "Found cached data for url: $url")
            data
        } catch (e: Exception) {
            Log.w(TAG, "Cached data not available", e)
            null
        }
    }

    /**
     * Gets cached Etag for given URL
     *
     * @param url URL to check for Etag
     * @return previously associated Etag if found, otherwise null
     */
    @Throws(IOException::class)
    fun getCachedEtag(url: String?, method: String?): String? {
        var response: CacheResponse? = null

        try {
            response = getCachedResponse(url, method)

            if (response != null) {
                // The header lookup uses the lowercase key "etag" as written; only the first value
                // is returned.
                val etag = response.headers?.get("etag")
                if (etag != null) return etag[0]
            }
        } finally {
            // The body is closed even when the response is found, since only headers are read
            // here.
            closeResponse(response)
        }
        return null
    }

    /**
     * Initializes HTTP response cache. This method should
     * be called after SharedPreferences has loaded
     */
    fun initialize() {
        var maxSize: Long = (DEFAULT_CACHE_SIZE_MB * BYTES_PER_MB).toLong()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            (TheChurchApp.getAppContext().getSystemService(Context.STORAGE_SERVICE) as StorageManager).also {
                try {
                    // One byte under the system quota; min keeps 128 MB as the ceiling, e.g. a 64
                    // MB quota yields 67108863 bytes.
                    val max = it.getCacheQuotaBytes(StorageManager.UUID_DEFAULT) - 1
                    maxSize = min(maxSize, max)
                } catch (ignore: Exception) {
                }
            }
        }

        try {
            val dir = File(TheChurchApp.getAppContext().cacheDir, SCHEME_HTTP)
            // Cache failure is logged and not rethrown, so the redirect map below is still set up
            // and later lookups just miss.
            val cache = HttpResponseCache.install(dir, maxSize)
            Log.i(TAG, "HTTP Cache Size: ${cache.size() / BYTES_PER_MB} MB, Capacity: ${maxSize / BYTES_PER_MB} MB")
        } catch (e: Exception) {
            Log.w(TAG, "HTTP response cache installation failed", e)
        }

        // Initialize redirect map
        cache = LruCache<String, String>(MAX_ENTRIES)
        cacheType = object : TypeToken<LruCache<String, String>>() {}.type
        // The InstanceCreator makes Gson fill a map built with MAX_ENTRIES instead of one it
        // creates reflectively.
        gson = GsonBuilder().registerTypeAdapter(cacheType, InstanceCreator { createCache(it) }).create()
        loadRedirectMap()
    }

    private fun createCache(type: Type): LruCache<String, String?> {
        return LruCache(MAX_ENTRIES)
    }

    /**
     * Runs the redirect map task on the thread pool
     */
    fun loadRedirectMapAsync() {
        RedirectMapLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Saves a redirect URL as a fallback for cache lookups of the original URL
     *
     * @param originalUrl The original URL source that redirects to redirectUrl
     * @param redirectUrl The URL pointed to by originalUrl
     */
    fun putRedirect(originalUrl: String, redirectUrl: String) {
        cache?.let { temp ->
            synchronized(temp) {
                cache?.put(originalUrl, redirectUrl)
            }
        }
    }

    /**
     * Saves the redirect map and flushes the HTTP response cache to disk
     */
    fun flushCache() {
        saveRedirectMap()
        val installed = HttpResponseCache.getInstalled()
        installed?.flush()
        Log.i(TAG, "HTTP Cache written to filesystem")
    }
}
