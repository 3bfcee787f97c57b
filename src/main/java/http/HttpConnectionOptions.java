package http;

import java.util.List;

/**
 * How AsyncHttpDownloader makes one request.
 */
public class HttpConnectionOptions
{
    /** Keep the response on disk, hand the kept copy over first and ask the server with its validators. */
    public boolean useCache = true;

    /** Skip the kept copy and its validators, so the server sends the whole response again. */
    public boolean forceRefresh;

    /** Marks a request that carries credentials (the setup request); the downloader sends it alike. */
    public boolean secure;

    /** Key of the cached feed that stands in when the request fails (set by FeedService). */
    public String sourceKey;

    /** GET when not set, or POST when there is a body. */
    public String method;

    /** Content-Type of the body. */
    public String contentType;

    /**
     * Sent as the request body. Its bytes are also part of the cache key, so requests to one url
     * with different bodies are kept apart.
     */
    public byte[] body;

    /** Request headers, sent on top of the connection's own. */
    public List<HeaderPair> headers;
}
