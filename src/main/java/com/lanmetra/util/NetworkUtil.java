/*
 * Keeps a process-wide list of request headers and turns it into the forms that requests need,
 * along with small URI and status helpers. Headers live in customHeaders, and each access
 * synchronizes on that list. addHeaderReplacing keeps one entry per name, and addStandardHeaders
 * refreshes the app key, root app key, launch count and session id before each header map or Pair
 * list is built. getHeaders copies the pairs, buildHeaderMap merges them with per-request options,
 * and appendDefaultHeaders writes them as Pairs followed by the network type. The other methods
 * encode strings, build file URIs, classify statuses and scheme/host pairs, parse query parameters
 * and defer a disconnect.
 */
package com.lanmetra.util;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lanmetra.thechurchapp.TheChurchApp;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public abstract class NetworkUtil
{
    /**
     * Shared by every header method, and each access locks on this list so that iteration and
     * changes from different threads don't interleave.
     */
    private static List customHeaders = new LinkedList();

    public static void applyHeaders(List additionalHeaders, URLConnection conn)
    {
        if (conn == null || additionalHeaders == null)
        {
            return;
        }

        // Locks the caller's list while each pair is copied onto the connection. A later pair with
        // the same name overwrites an earlier one, because setRequestProperty replaces.
        synchronized (additionalHeaders)
        {
            for (http.HeaderPair pair : (List<http.HeaderPair>)additionalHeaders)
            {
                conn.setRequestProperty(pair.getName(), pair.getValue());
            }
        }
    }

    public static void addHeader(http.HeaderPair header)
    {
        synchronized (customHeaders)
        {
            customHeaders.add(header);
        }
    }

    public static List getHeaders()
    {
        // Returns fresh HeaderPair copies, so callers can change the result without touching the
        // shared list.
        List list = new ArrayList<>();
        synchronized (customHeaders)
        {
            if (customHeaders != null && customHeaders.size() > 0)
            {
                for (http.HeaderPair existing : (List<http.HeaderPair>)customHeaders)
                {
                    list.add(new http.HeaderPair(existing.getName(), existing.getValue()));
                }
            }

            return list;
        }
    }

    /**
     * Adds the standard and custom headers, followed by the network type, to the list.
     * @param fileList
     */
    public static void appendDefaultHeaders(List fileList)
    {
        // Refreshed first so the standard entries carry current values; the connectivity Pair is
        // always appended last.
        addStandardHeaders();
        synchronized (customHeaders)
        {
            for (http.HeaderPair existing : (List<http.HeaderPair>)customHeaders)
            {
                fileList.add(Pair.create(existing.getName(), existing.getValue()));
            }
        }

        //Report the current network type.
        fileList.add(Pair.create("connectivity", NetUtil.getNetworkType()));
    }

    public static String urlEncode(String url)
    {
        String encodedUrl = url;

        try {
            // Uses form encoding, so a space becomes + and / becomes %2F. On failure the input is
            // returned unchanged.
            encodedUrl = URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e("NetworkUtil", e.toString());
        }

        return encodedUrl;
    }

    public static String getSafePath(Uri uri)
    {
        if (uri == null) return null;
        return FileUtil.toSafePath(uri.getPath());
    }

    /**
     * Returns the path as a file uri string; a value that already has a scheme (file://,
     * content://...) is returned unchanged.
     */
    public static String toFileUri(String path)
    {
        if (path == null || Uri.parse(path).getScheme() != null) return path;
        return Uri.fromFile(new File(path)).toString();
    }

    public static Map getDefaultHeaders()
    {
        return buildHeaderMap(null);
    }

    public static Map buildHeaderMap(http.HttpConnectionOptions options)
    {
        // After this call the shared list holds the four standard entries, so headerMap is built
        // from at least those.
        addStandardHeaders();
        Map headerMap = null;

        synchronized (customHeaders) {
            if (customHeaders != null && customHeaders.size() > 0) {
                headerMap = new HashMap();
                for (http.HeaderPair header : (List<http.HeaderPair>)customHeaders) {
                    headerMap.put(header.getName(), header.getValue());
                }
            }
        }

        if (options != null && options.headers != null && options.headers.size() > 0) {
            if (headerMap == null) headerMap = new HashMap();
            // Option headers are put after the shared ones, so a name present in both takes the
            // option's value.
            for (http.HeaderPair header : options.headers) {
                headerMap.put(header.getName(), header.getValue());
            }
        }
        return headerMap;
    }

    /**
     * Returns true if the passed in status represents an authorization error
     * @param status
     */
    public static boolean isAuthError(int status)
    {
        return status == 401 || status == 403;
    }

    /**
     * Statuses of 400 and above indicate an error
     * @param status
     */
    public static boolean isErrorStatus(int status)
    {
        // Any status of 400 or more counts, so 5xx server errors match as well as 4xx client
        // errors.
        return status >= 400;
    }

    // SAP Utilities

    public static boolean isSapUri(Uri uri)
    {
        return uri != null && "sap96b3pf".equals(uri.getScheme()) && "sap".equals(uri.getHost());
    }

    public static boolean isLanmetraSapUri(Uri uri)
    {
        return uri != null && "lanmetra".equals(uri.getScheme()) && "sap".equals(uri.getHost());
    }

    public static HashMap parseQueryParams(String uri)
    {
        Uri fullUri = StringUtils.parseUri("NetworkUtil", uri);
        HashMap paramsMap = new HashMap();

        Set paramsSet = null;
        try
        {
            // Android throws here for opaque URIs such as mailto:x, and the catch leaves the map
            // empty instead.
            paramsSet = fullUri != null ? fullUri.getQueryParameterNames() : null;
        }
        catch (Exception e)
        {
            //We don't care about errors to parse query params.
        }

        if (paramsSet != null)
        {
            for (String paramName : (Set<String>)paramsSet)
            {
                // For a repeated name only the first decoded value is kept.
                paramsMap.put(paramName, fullUri.getQueryParameter(paramName));
            }
        }

        return paramsMap;
    }

    public static String queryParamsToJson(String uri)
    {
        HashMap paramsMap = parseQueryParams(uri);

        Gson gson = (new GsonBuilder()).create();
        // For example, ?a=1&b=x gives {"a":"1","b":"x"}. All values are strings, and key order
        // follows the HashMap.
        String paramsJson = gson.toJson(paramsMap);
        return paramsJson;
    }

    /**
     * Posts a disconnect of the given connection to the current thread's looper,
     * then quits that looper unless it is the main looper.
     * @param connection
     */
    public static void disconnectLater(final HttpURLConnection connection)
    {
        if (connection == null)
        {
            return;
        }

        if (Looper.myLooper() == null)
        {
            // new Handler() below requires a looper on this thread, so one is prepared for threads
            // that have none.
            Looper.prepare();
        }

        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (connection != null)
                {
                    connection.disconnect();
                }
                // Quitting a background looper lets its thread leave its loop after the
                // disconnect, while the main looper has to keep running.
                if (Looper.myLooper() != null && Looper.myLooper() != Looper.getMainLooper())
                {
                    Looper.myLooper().quit();
                }
            }
        });
    }

    public static void addStandardHeaders()
    {
        addHeaderReplacing(new http.HeaderPair("sap-active-appkey", ApplicationInstance.getCurrentInstance().getAppKey()));
        addHeaderReplacing(new http.HeaderPair("sap-root-appkey", ApplicationInstance.getRootInstance().getAppKey()));
        // Locale.US keeps the count in ASCII digits whatever the device locale is.
        addHeaderReplacing(new http.HeaderPair("sap-launch-count", String.format(Locale.US, "%d", TheChurchApp.getLaunchCount())));
        addHeaderReplacing(new http.HeaderPair("sap-session-id", ApplicationInstance.getCurrentInstance().getSessionId()));
    }
    /**
     * Unless add is specifically called, do not allow duplicate headers.
     * @param header
     */
    public static void addHeaderReplacing(http.HeaderPair header)
    {
        if (customHeaders == null || header == null) return;
        synchronized (customHeaders)
        {
            for (http.HeaderPair existing : (List<http.HeaderPair>)customHeaders)
            {
                if (existing.getName().equals(header.getName()))
                {
                    // Only the first match is removed. The break is required, because continuing
                    // the for-each after remove would throw ConcurrentModificationException.
                    customHeaders.remove(existing);
                    break;
                }
            }

            // addHeader locks the same list again; Java monitors are reentrant, so this does not
            // deadlock.
            addHeader(header);
        }
    }
}
