/*
 * Runs each request on a shared thread pool and delivers its outcome to the main thread through
 * the downloader's one DownloadCallback. download registers the url with DownloadManager and hands
 * off to request, which builds the connection, reads the reply and settles on exactly one final
 * Runnable; post then queues it on the main looper. The kept copy is two files in
 * DownloadManager's cache root: the body, named from the method, url and body, and its headers as
 * JSON beside it with a ".headers" suffix.
 */
package http;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanmetra.util.NetworkUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import download.DownloadManager;

/**
 * Makes one HTTP request on a background thread and reports to its callback on the main thread.
 *
 * With options.useCache a 200 response is kept on disk (by method, url and body). The next request
 * for it first hands the kept copy over (fromCache true, complete false), then asks the server with
 * the kept ETag and Last-Modified: a 304 gives onNotModified with the kept data, a new response
 * replaces the copy and goes to onResponse. options.forceRefresh skips the kept copy and its
 * validators. Without options the request is a plain GET with no cache.
 */
public class AsyncHttpDownloader
{
    /**
     * Shared by every instance: a cached pool gives each request its own thread and reuses idle
     * ones, so one slow request never delays another.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    private final DownloadCallback callback;

    public AsyncHttpDownloader(DownloadCallback callback)
    {
        this.callback = callback;
    }

    public void download(String url)
    {
        download(url, null, null);
    }

    /** userInfo is not used; callers pass null. */
    public void download(final String url, Object userInfo, final HttpConnectionOptions options)
    {
        // The flag is read only after the response has been fully handled, so setting it does not
        // stop the transfer; it only turns the final report into onCanceled.
        final AtomicBoolean cancelled = DownloadManager.queue(url);
        // the app-wide headers are refreshed here, on the caller's thread, before the request runs
        NetworkUtil.addStandardHeaders();
        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                // Runs on a pool thread; everything below, disk access included, stays off the
                // main thread until post.
                request(url, options, cancelled);
            }
        });
    }

    private void request(String url, HttpConnectionOptions options, final AtomicBoolean cancelled)
    {
        boolean useCache = options != null && options.useCache;
        // forceRefresh still computes the cache file, so a fresh 200 overwrites the kept copy, but
        // nothing is read from it.
        boolean validate = useCache && !options.forceRefresh;
        File cacheFile = useCache ? getCacheFile(url, options) : null;
        final byte[] cachedData = validate ? readCachedData(cacheFile) : null;
        // Headers are read only when body data exists; if either file is missing or unreadable,
        // there is no early handover and no validators are sent.
        final Map<String, List<String>> cachedHeaders = cachedData != null ? readCachedHeaders(cacheFile) : null;
        if (cachedHeaders != null)
        {
            // Posted before any network work, from the same thread as the final post, so the main
            // looper always delivers it first.
            post(new Runnable()
            {
                @Override
                public void run()
                {
                    callback.onResponse(cachedData, 200, cachedHeaders, true, false);
                }
            });
        }

        HttpURLConnection conn = null;
        Runnable result;
        try
        {
            conn = (HttpURLConnection) new URL(url).openConnection();
            byte[] body = options != null ? options.body : null;
            // No method and a body gives POST, no method and no body gives GET; an explicit method
            // wins either way.
            String method = (options != null && options.method != null) ? options.method : (body != null ? "POST" : "GET");
            try
            {
                conn.setRequestMethod(method);
            }
            catch (ProtocolException e)
            {
                // the JVM's HttpURLConnection refuses PATCH (Android's takes it): POST, naming the method in the override header
                conn.setRequestMethod("POST");
                conn.setRequestProperty("X-HTTP-Method-Override", method);
            }
            // app-wide headers first, so the options' headers of the same name win
            NetworkUtil.applyHeaders(NetworkUtil.getHeaders(), conn);
            if (options != null && options.headers != null)
            {
                for (HeaderPair header : options.headers)
                {
                    conn.setRequestProperty(header.getName(), header.getValue());
                }
            }
            if (options != null && options.contentType != null)
            {
                conn.setRequestProperty("Content-Type", options.contentType);
            }
            // Validators come only from a kept copy whose headers were read, so forceRefresh or a
            // first request never gets a 304 from them.
            if (cachedHeaders != null)
            {
                String etag = first(cachedHeaders, "ETag");
                String lastModified = first(cachedHeaders, "Last-Modified");
                if (etag != null)
                {
                    conn.setRequestProperty("If-None-Match", etag);
                }
                if (lastModified != null)
                {
                    conn.setRequestProperty("If-Modified-Since", lastModified);
                }
            }
            // The body is written after every header is set, because opening the output stream
            // connects, and request properties can't be changed after that.
            if (body != null)
            {
                conn.setDoOutput(true);
                try (OutputStream out = conn.getOutputStream())
                {
                    out.write(body);
                }
            }

            // Sends the request if it has not been sent yet; an error status is returned here, not
            // thrown.
            final int status = conn.getResponseCode();
            // The null key holds the status line; it is skipped because a CASE_INSENSITIVE_ORDER
            // TreeMap cannot take a null key. The case rule lets first find "etag" when asked for
            // "ETag".
            final Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (Map.Entry<String, List<String>> entry : conn.getHeaderFields().entrySet())
            {
                if (entry.getKey() != null)
                {
                    headers.put(entry.getKey(), entry.getValue());
                }
            }
            final String location = first(headers, "Location");
            if (status == HttpURLConnection.HTTP_NOT_MODIFIED)
            {
                result = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        callback.onNotModified(cachedData, headers);
                    }
                };
            }
            else if (status >= 300 && status < 400 && location != null)
            {
                result = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        callback.onFallback(location);
                    }
                };
            }
            else
            {
                // getInputStream throws for statuses of 400 and above, so their body comes from
                // the error stream, which may be null and then gives null data.
                final byte[] data = readAll(status >= 400 ? conn.getErrorStream() : conn.getInputStream());
                // Only a 200 with a body is kept; the write happens on this thread before the
                // result is posted.
                if (useCache && status == HttpURLConnection.HTTP_OK && data != null)
                {
                    writeCache(cacheFile, data, headers);
                }
                result = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        callback.onResponse(data, status, headers, false, true);
                    }
                };
            }
        }
        catch (final Exception e)
        {
            // Any failure here, including a runtime exception, becomes onError, and it replaces
            // any result that was not yet assigned.
            result = new Runnable()
            {
                @Override
                public void run()
                {
                    callback.onError(e);
                }
            };
        }
        finally
        {
            if (conn != null)
            {
                conn.disconnect();
            }
        }

        // finish runs on every path. A cancelled request still reports onCanceled even when its
        // response arrived and was written to disk.
        DownloadManager.finish(url, cancelled);
        if (cancelled.get())
        {
            result = new Runnable()
            {
                @Override
                public void run()
                {
                    callback.onCanceled();
                }
            };
        }
        // Every request ends in exactly this one post, after the optional early one.
        post(result);
    }

    private static void post(Runnable runnable)
    {
        // Posts from one thread to the main looper run in the order they were made.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static String first(Map<String, List<String>> headers, String name)
    {
        List<String> values = headers.get(name);
        // Returns the first value or null; the case rule is the map's own, and both response and
        // kept header maps ignore case.
        return (values != null && !values.isEmpty()) ? values.get(0) : null;
    }

    /**
     * Null in, null out; the stream is always closed, and the body is copied in 8 KB chunks.
     */
    private static byte[] readAll(InputStream in) throws IOException
    {
        if (in == null)
        {
            return null;
        }
        try (InputStream stream = in)
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = stream.read(buffer)) != -1)
            {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        }
    }

    private static File getCacheFile(String url, HttpConnectionOptions options)
    {
        ByteArrayOutputStream key = new ByteArrayOutputStream();
        byte[] start = ((options.method != null ? options.method : "") + " " + url).getBytes(StandardCharsets.UTF_8);
        key.write(start, 0, start.length);
        if (options.body != null)
        {
            key.write(options.body, 0, options.body.length);
        }
        // A name-based UUID turns a key of any length into a fixed-length file name; equal keys
        // always map to the same file.
        return new File(DownloadManager.getCacheRoot(AsyncHttpDownloader.class), UUID.nameUUIDFromBytes(key.toByteArray()).toString());
    }

    private static byte[] readCachedData(File file)
    {
        try
        {
            // A missing or unreadable file gives null, which the caller treats as no kept copy.
            return file.exists() ? Files.readAllBytes(file.toPath()) : null;
        }
        catch (IOException e)
        {
            return null;
        }
    }

    private static Map<String, List<String>> readCachedHeaders(File file)
    {
        try
        {
            File headersFile = new File(file.getPath() + ".headers");
            if (!headersFile.exists())
            {
                return null;
            }
            String json = new String(Files.readAllBytes(headersFile.toPath()), StandardCharsets.UTF_8);
            Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            // A JSON null yields a null map, and putAll then throws; like any other parse failure
            // it is caught below and gives null.
            headers.putAll(new Gson().<Map<String, List<String>>>fromJson(json, new TypeToken<Map<String, List<String>>>() {}.getType()));
            return headers;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    private static void writeCache(File file, byte[] data, Map<String, List<String>> headers)
    {
        // Both files are opened before anything is written, and each is truncated; the headers are
        // stored as one JSON object of name to value list.
        try (OutputStream out = new FileOutputStream(file); OutputStream headersOut = new FileOutputStream(file.getPath() + ".headers"))
        {
            out.write(data);
            headersOut.write(new Gson().toJson(headers).getBytes(StandardCharsets.UTF_8));
        }
        catch (IOException e)
        {
            // the response is still handed over; only the kept copy is missing
        }
    }
}
