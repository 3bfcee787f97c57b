/*
 * Plugs into Glide's GlideUrl loading so that MediaGlideUrl models are fetched through
 * AsyncHttpDownloader, while every other GlideUrl goes to the HttpGlideUrlLoader base class. A
 * MediaGlideUrl is claimed only when its config is local or allows caching, and each claimed load
 * gets a new UrlStreamFetcher. The fetcher starts an asynchronous download and wraps the delivered
 * bytes in an in-memory stream for Glide. It releases the MediaGlideUrl after whichever callback
 * ends the load.
 */
package com.lanmetra.util.glide

import android.util.Log
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import com.bumptech.glide.load.model.stream.HttpGlideUrlLoader
import com.bumptech.glide.signature.ObjectKey
import com.lanmetra.util.AnalyticsTracker
import glideurl.MediaGlideUrl
import http.DownloadCallback
import http.AsyncHttpDownloader
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream

// URLs that are not MediaGlideUrl instances fall back to the default HttpGlideUrlLoader handling.
class GlideUrlModelLoader : HttpGlideUrlLoader() {
    override fun buildLoadData(glideUrl: GlideUrl,
                               width: Int,
                               height: Int,
                               options: Options
    ): ModelLoader.LoadData<InputStream>? {
        // The key is the MediaGlideUrl object, so cache matching follows its equals and hashCode.
        if (glideUrl is MediaGlideUrl) {
            return ModelLoader.LoadData<InputStream>(ObjectKey(glideUrl), UrlStreamFetcher(glideUrl))
        }

        return super.buildLoadData(glideUrl, width, height, options)
    }

    override fun handles(glideUrl: GlideUrl): Boolean {
        if (glideUrl is MediaGlideUrl) {
            // A remote MediaGlideUrl with caching off returns false, so this loader declines it
            // and Glide tries other loaders.
            return glideUrl.config().isLocal || glideUrl.config().useCache
        }

        return super.handles(glideUrl)
    }

    private class UrlStreamFetcher(private val glideUrl: MediaGlideUrl) : DataFetcher<InputStream> {
        private val tag = "InputStreamFetcher"

        /**
         * Set by the download callback and closed in cleanup.
         */
        private var stream: InputStream? = null
        private var cancelled: Boolean = false

        public override fun getDataClass(): Class<InputStream> {
            return InputStream::class.java
        }

        public override fun cleanup() {
            try {
                stream?.close()
            } catch (e: IOException) {
                // ignored
            }
        }

        public override fun cancel() {
            // Checked only before the download starts; a download that is already running is not
            // stopped.
            cancelled = true
        }

        public override fun getDataSource(): DataSource {
            // Decided by the config alone, not by where the bytes actually came from.
            return if (glideUrl.config().isLocal) DataSource.LOCAL else DataSource.REMOTE
        }

        public override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in InputStream>) {
            if (cancelled) {
                // The URL is released even though Glide receives no callback.
                glideUrl.release()
                return
            }

            val downloader = AsyncHttpDownloader(object : DownloadCallback() {
                // Each branch notifies Glide first and releases the URL after. Example: null bytes
                // with cacheChecked true give "Cache miss for url: …", and with cacheChecked false
                // the message carries the HTTP status instead.
                public override fun onResponse(bytes: ByteArray?, httpStatus: Int, headers: Map<String, List<String>>?, cacheChecked: Boolean, complete: Boolean) {
                    // check if we received the bytes for this url yet
                    stream = if (bytes != null) ByteArrayInputStream(bytes) else null
                    if (stream != null) {
                        callback.onDataReady(stream)
                        glideUrl.release()
                    } else {
                        val errorMessage = if (cacheChecked)
                            "Cache miss for url: " + glideUrl.url()
                        else
                            "Failed to receive response for: " + glideUrl.url() + ", http status: " + httpStatus
                        callback.onLoadFailed(IOException(errorMessage))
                        glideUrl.release()
                    }

                    // Analytics is sent only when the cache was checked, and it records a hit or a
                    // miss according to whether a stream was built.
                    if (cacheChecked) {
                        AnalyticsTracker.trackEvent("downloader_downloadurl",
                                hashMapOf("event_type" to if (stream != null) "cache_hit" else "cache_miss",
                                        "url" to glideUrl.url()))
                    }
                }

                override fun onCanceled() {
                    val errorMessage = "Canceled : " + glideUrl.url()
                    callback.onLoadFailed(IOException(errorMessage))
                    glideUrl.release()
                }

                // A not-modified answer is reported to Glide as a failure, and any bytes that come
                // with it are ignored.
                public override fun onNotModified(bytes: ByteArray?, headers: Map<String, List<String>>?) {
                    val errorMessage = "Not Modified : " + glideUrl.url()
                    Log.d(tag, errorMessage)
                    callback.onLoadFailed(IOException(errorMessage))
                    glideUrl.release()
                }

                public override fun onError(exception: Exception?) {
                    // A null exception is replaced with a generic IOException, so onLoadFailed
                    // always receives a non-null cause.
                    callback.onLoadFailed(exception ?: IOException("Failed to receive response due to unhandled exception for: " + glideUrl.url()))
                    glideUrl.release()
                }
            })

            // loadData returns as soon as the download is started; Glide gets its result later
            // through one of the callbacks above.
            downloader.download(glideUrl.url(), null, glideUrl.config())
        }
    }

    /**
     * The default factory for [GlideUrlModelLoader]s.
     */
    class GlideUrlModelLoaderFactory : ModelLoaderFactory<GlideUrl, InputStream> {
        public override fun build(multiFactory: MultiModelLoaderFactory): ModelLoader<GlideUrl, InputStream> {
            // The loader holds no state, so teardown has nothing to free.
            return GlideUrlModelLoader()
        }

        public override fun teardown() {
            // Do nothing.
        }
    }
}
