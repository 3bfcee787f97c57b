/*
 * Lets Glide load images for CacheItem models by reading them from LocalCache as an InputStream.
 * The factory builds the loader, and the loader pairs each CacheItem with a cache key and a new
 * fetcher. Glide then calls loadData on the fetcher and later calls cleanup, which closes the
 * stream that loadData opened.
 */
package com.lanmetra.util.glide

import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import com.bumptech.glide.signature.ObjectKey
import com.lanmetra.util.cache.CacheItem
import com.lanmetra.util.cache.LocalCache
import java.io.IOException
import java.io.InputStream

class CacheItemModelLoader : ModelLoader<CacheItem, InputStream> {
    override fun buildLoadData(cacheItem: CacheItem,
                               width: Int,
                               height: Int,
                               options: Options
    ): ModelLoader.LoadData<InputStream> {
        // The CacheItem itself is the cache key, so Glide's caches match entries by its equals and
        // hashCode; each load gets its own fetcher.
        return ModelLoader.LoadData<InputStream>(ObjectKey(cacheItem), CacheItemFetcher(cacheItem))
    }

    override fun handles(cacheItem: CacheItem): Boolean {
        // Claims every CacheItem, so Glide tries no other registered loader for this model type.
        return true
    }

    private class CacheItemFetcher(private val cacheItem: CacheItem) : DataFetcher<InputStream> {
        private val source: CacheSource = CacheSource.CACHE_ITEM
        /**
         * Kept so that cleanup can close the stream after Glide has decoded it; it stays null when
         * the read failed.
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
            // The flag is read only at the start of loadData, so a cancel that arrives after the
            // read has begun still lets the result reach the callback.
            cancelled = true
        }

        public override fun getDataSource(): DataSource {
            return if (source == CacheSource.CACHE_ITEM) DataSource.LOCAL else DataSource.REMOTE
        }

        public override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in InputStream>) {
            if (cancelled) {
                return
            }

            var exception: IOException? = null
            try {
                when (source) {
                    CacheSource.CACHE_ITEM ->
                        // get the stream from the cached local image file
                        stream = LocalCache.getCacheItemStream(cacheItem)
                    CacheSource.DEFAULT -> {
                    }
                }
            } catch (e: IOException) {
                // The IO error is kept, for example when the cache file is missing, so it can be
                // passed to onLoadFailed rather than thrown to Glide.
                exception = e
            }
            // if we got the stream, notify the callback
            if (stream != null) {
                callback.onDataReady(stream)
            } else if (exception != null) {
                callback.onLoadFailed(exception)
            } else {
                // Reached when LocalCache returned null without throwing, so Glide still gets a
                // failure.
                val errorMessage = "Unable to obtain input stream"
                callback.onLoadFailed(IOException(errorMessage))
            }
        }

        private enum class CacheSource { DEFAULT, CACHE_ITEM }
    }

    /**
     * The default factory for [CacheItemModelLoader]s.
     */
    class CacheItemModelLoaderFactory : ModelLoaderFactory<CacheItem, InputStream> {
        public override fun build(multiFactory: MultiModelLoaderFactory): ModelLoader<CacheItem, InputStream> {
            // The loader holds no state, so each build returns a new instance and teardown has
            // nothing to release.
            return CacheItemModelLoader()
        }

        public override fun teardown() {
            // Do nothing.
        }
    }
}
