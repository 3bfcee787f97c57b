package com.lanmetra.util;

import android.app.ActivityThread;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import com.lanmetra.util.cache.CacheItem;
import com.lanmetra.util.cache.LocalCache;

import glideurl.MediaGlideUrl;

/**
 * The app's image loader, over Glide. Requests for a view or a request manager return Glide's
 * RequestBuilder; the callback style loads hand bitmaps to a collection and report through
 * {@link ImageLoadCallback} on the main thread. URLs that loaded are remembered, so
 * {@link #isCached(String)} can tell whether an image is already at hand.
 */
public class ImageLoader {

    /**
     * Glide delivers these callbacks on the main thread.
     */
    public interface ImageLoadCallback {
        /**
         * @param imageView the view loaded into, null for bitmap loads
         * @param fromCache true when the image came from a cache rather than its source
         */
        void onImageLoaded(ImageView imageView, boolean fromCache);

        /**
         * Not called for cacheImage, whose failures go unreported.
         */
        void onImageLoadFailed(ImageView imageView);
    }

    /**
     * Adding a 257th distinct URL drops the one least recently added again.
     */
    private static final int MAX_REMEMBERED_URLS = 256;

    // Least recently loaded URLs are forgotten first.
    private static final Set<String> loadedUrls = Collections.synchronizedSet(Collections.newSetFromMap(
            new LinkedHashMap<String, Boolean>(16, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest) {
                    // Checked after each insert, so the set never keeps more than
                    // MAX_REMEMBERED_URLS.
                    return size() > MAX_REMEMBERED_URLS;
                }
            }));

    private static Context appContext() {
        return ActivityThread.currentApplication();
    }

    /**
     * Sets Glide up (with the app's module) before the first image request.
     */
    public static void init() {
        // Glide.get builds the instance on its first call; calling here keeps that work out of the
        // first image request.
        Glide.get(appContext());
    }

    /**
     * Frees the images held in memory; safe to call from any thread.
     */
    public static void clearMemory() {
        final Glide glide = Glide.get(appContext());
        // Glide's clearMemory must run on the main thread, so from other threads it is posted
        // there.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            glide.clearMemory();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    glide.clearMemory();
                }
            });
        }
    }

    /**
     * A new options object on each call (RequestOptions are changed in place by their setters);
     * the defaults every request gets are set by TCAGlideModule.
     */
    public static RequestOptions getOptions() {
        return new RequestOptions();
    }

    /**
     * Shows the cached image stored under the key (the app's logo loader), at the given size and
     * tinted with the color; nothing when none is cached.
     */
    public static void loadLoaderImage(RequestManager requestManager, ImageView loader, int size, int color, String key) {
        // Null when nothing is cached under the key at this size; the view then keeps what it
        // showed.
        CacheItem item = LocalCache.getCacheImageItem(key, size);
        if (item != null) {
            // The filter belongs to the view, so it also tints the image that arrives later.
            loader.setColorFilter(color);
            // override asks for this size instead of waiting for the view to be measured.
            requestManager.load(item).override(size).into(loader);
        }
    }

    public static RequestBuilder<Drawable> load(String url, RequestManager requestManager) {
        // These overloads pass the string on as it is, without MediaGlideUrl.
        return load(url, requestManager.asDrawable());
    }

    /**
     * Loads the url into the given request, e.g. {@code requestManager.asBitmap()} for a bitmap.
     */
    public static <T> RequestBuilder<T> load(String url, RequestBuilder<T> request) {
        return request.load(url);
    }

    /**
     * With useCache an http(s) url is fetched through the app's downloader and its cache (a
     * MediaGlideUrl); anything else goes to Glide as it is.
     */
    private static Object model(String url, boolean useCache) {
        if (useCache && url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
            return new MediaGlideUrl(url, true);
        }
        return url;
    }

    /**
     * @param source a url string, or anything Glide loads itself (File, Uri...)
     */
    public static RequestBuilder<Drawable> load(Object source, RequestManager requestManager, RequestOptions options, RequestListener<Drawable> listener) {
        RequestBuilder<Drawable> request = source instanceof String
                ? load((String) source, requestManager)
                : requestManager.load(source);
        // Options are applied to the built request, after its model is set.
        request = request.apply(options);
        if (listener != null) {
            request = request.listener(listener);
        }
        return request;
    }

    public static void loadImage(ImageView imageView, String url, boolean useCache) {
        loadImageWithCallback(imageView, url, useCache, null);
    }

    /**
     * Loads the url into the view; once shown, the view's tag holds the url.
     */
    public static void loadImageWithCallback(final ImageView imageView, final String url, boolean useCache, final ImageLoadCallback callback) {
        // Glide.with(imageView) ties the request to the view, so a new load into the same view
        // replaces the previous one.
        Glide.with(imageView).load(model(url, useCache))
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        if (callback != null) {
                            callback.onImageLoadFailed(imageView);
                        }
                        // False lets Glide go on to show the error placeholder in the view.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // The url string is remembered, not the model, so isCached takes the
                        // caller's url whether or not it was wrapped.
                        loadedUrls.add(url);
                        imageView.setTag(url);
                        if (callback != null) {
                            callback.onImageLoaded(imageView, isCacheSource(dataSource));
                        }
                        // False lets Glide still put the drawable into the view.
                        return false;
                    }
                })
                .into(imageView);
    }

    /**
     * Loads the url as a bitmap, adds it to the collection and then tells the callback (on the
     * main thread).
     */
    public static void loadBitmaps(Collection<Bitmap> bitmaps, String url, boolean useCache, ImageLoadCallback callback) {
        BitmapsTarget target = new BitmapsTarget(bitmaps, url, callback);
        // Tied to the application, not a screen, so the load is not cancelled when a screen goes
        // away. Glide calls the listener before the target, so fromCache is set when the bitmap
        // arrives.
        Glide.with(appContext()).asBitmap().load(model(url, useCache))
                .listener(target)
                .into(target);
    }

    public static boolean isCached(String url) {
        // Only URLs loaded in this process and still among the last 256; the image may since have
        // left Glide's caches.
        return url != null && loadedUrls.contains(url);
    }

    /**
     * Loads the url into Glide's caches without showing it.
     */
    public static void cacheImage(final String url) {
        Glide.with(appContext()).load(model(url, true))
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        loadedUrls.add(url);
                        return false;
                    }
                })
                .preload();
    }

    private static boolean isCacheSource(DataSource dataSource) {
        // Remote and local sources count as not cached.
        return dataSource == DataSource.MEMORY_CACHE
                || dataSource == DataSource.DATA_DISK_CACHE
                || dataSource == DataSource.RESOURCE_DISK_CACHE;
    }

    private static class BitmapsTarget extends CustomTarget<Bitmap> implements RequestListener<Bitmap> {
        private final Collection<Bitmap> bitmaps;
        private final String url;
        private final ImageLoadCallback callback;
        /**
         * Written by the listener and read by the target, both on the main thread.
         */
        private boolean fromCache;

        BitmapsTarget(Collection<Bitmap> bitmaps, String url, ImageLoadCallback callback) {
            this.bitmaps = bitmaps;
            this.url = url;
            this.callback = callback;
        }

        @Override
        public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
            // False makes Glide call onLoadFailed(Drawable), which reports the failure.
            return false;
        }

        @Override
        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
            fromCache = isCacheSource(dataSource);
            return false;
        }

        @Override
        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
            loadedUrls.add(url);
            // Added before the callback, so the callback finds the bitmap in the collection.
            bitmaps.add(resource);
            if (callback != null) {
                callback.onImageLoaded(null, fromCache);
            }
        }

        @Override
        public void onLoadFailed(Drawable errorDrawable) {
            if (callback != null) {
                callback.onImageLoadFailed(null);
            }
        }

        @Override
        public void onLoadCleared(Drawable placeholder) {
        }
    }
}
