package glideurl;

import com.bumptech.glide.load.model.GlideUrl;

import http.HttpConnectionOptions;

/**
 * An image url that GlideUrlModelLoader fetches through the app's own downloader (with its cache,
 * ETag and 304 handling) instead of Glide's network fetcher. As a GlideUrl it is its own cache key:
 * two MediaGlideUrls of one url are equal.
 */
public class MediaGlideUrl extends GlideUrl {

    /** How the downloader fetches the url. */
    public static class Config extends HttpConnectionOptions {
        /** The data is on the device; Glide is told it comes from a local source. */
        public boolean isLocal;
    }

    private final String url;
    /**
     * One config per instance, handed out by config() to be changed in place; isLocal starts
     * false.
     */
    private final Config config = new Config();

    public MediaGlideUrl(String url, boolean useCache) {
        // GlideUrl builds its cache key from this url alone, so instances differing only in
        // useCache still compare equal.
        super(url);
        this.url = url;
        this.config.useCache = useCache;
    }

    public Config config() {
        return config;
    }

    public String url() {
        return url;
    }

    /**
     * Called by the loader once its fetch has reported to Glide. The url holds nothing for the
     * fetch beyond its config, which later loads of the same url reuse, so nothing is freed.
     */
    public void release() {
    }
}
