package http;

import java.util.List;
import java.util.Map;

/**
 * What an AsyncHttpDownloader reports, on the main thread. Each method does nothing unless
 * overridden. The header maps ignore the case of names.
 */
public abstract class DownloadCallback
{
    /**
     * A response. fromCache: the data is the copy kept from an earlier response. complete: nothing
     * more follows for this request; it is false for a kept copy handed over before the server is
     * asked again, and then onNotModified, onResponse, onFallback, onCanceled or onError follows.
     * data is null when the response has no body.
     */
    public void onResponse(byte[] data, int statusCode, Map<String, List<String>> headers, boolean fromCache, boolean complete)
    {
    }

    /** The server answered 304: the kept copy (null if none) is still current. */
    public void onNotModified(byte[] data, Map<String, List<String>> headers)
    {
    }

    /** The server redirected to a url that the connection does not follow (another scheme). */
    public void onFallback(String url)
    {
    }

    /** The download was cancelled by DownloadManager.cancel(url). */
    public void onCanceled()
    {
    }

    /** The request failed: bad url, no connection, broken transfer. */
    public void onError(Exception e)
    {
    }
}
