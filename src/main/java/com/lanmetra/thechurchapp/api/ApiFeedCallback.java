package com.lanmetra.thechurchapp.api;

import java.util.Map;

/**
 * What FeedService reports for one feed request (fetchFeed, fetchFeedWithOptions, loadCachedFeed).
 */
public interface ApiFeedCallback
{
    /**
     * fromCache tells whether the content came from the cache or the network.
     */
    void FeedLoaded(String content, int statusCode, Map<String, String> headers, boolean fromCache);

    void FeedNotModified(String content, Map<String, String> headers);

    void FeedLoadError(Exception error);
}
