package com.lanmetra.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

import com.lanmetra.thechurchapp.TheChurchApp;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public abstract class NetUtil
{

    /**
     * Opens an AssetFileDescriptor for the given path.
     */
    public static AssetFileDescriptor openOfflineFileDescriptor(final Context context, final String offlinePath)
    {
        AssetFileDescriptor fdes = null;

        // Non-local paths return null without any lookup.
        if (isLocalPath(offlinePath))
        {
            try
            {
                String resolvedPath = resolveOfflinePath(offlinePath);

                fdes = context.getAssets().openFd(resolvedPath);
            }
            catch (Exception e)
            {
                Log.d("NetUtil", "Error getting file descriptor for offline file: " + e.toString());
                return null;
            }
        }

        return fdes;
    }

    /**
     * Returns the network type we're currently connected to
     */
    public static String getNetworkType()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) TheChurchApp.getAppContext().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager == null)
        {
            return "unknown";
        }

        NetworkInfo info = connectivityManager.getActiveNetworkInfo();

        if (info == null)
        {
            return "none";
        }

        // Example: "WIFI CONNECTED".
        return info.getTypeName() + " " + info.getState().toString();
    }

    /**
     * Returns an android file:/// uri for the given uri.
     * ex: test.txt --> file://android_asset/test.txt
     */
    public static Uri toOfflineUri(String path)
    {
        path = resolveOfflinePath(path);

        URL u = toUrlOrNull(path);
        String result = u != null ? u.toString().replaceFirst("localhost", "/android_asset") : path;
        return Uri.parse(result);
    }

    /**
     * If there is an asset that matches, return its path. Otherwise return the prefixed local path,
     * or the uri unchanged if it is not a local path.
     */
    public static String resolveOfflinePath(String uri)
    {
        if (isLocalPath(uri))
        {
            // isLocalPath succeeded, so toUrlOrNull normally yields a file URL here. The leading
            // slash is stripped to give an asset-relative path.
            URL localUrl = toUrlOrNull(uri);
            if (localUrl == null)
            {
                return uri;
            }
            String localPath = localUrl.getPath().replaceFirst("^\\/", "");

            if (NetUtil.assetExists(localPath))
            {
                return localPath;
            }
            else
            {
                return prefixPath(localPath);
            }
        }

        return uri;
    }

    private static String prefixPath(String path)
    {
        if (path.contains(""))
        {
            return path;
        }
        else
        {
            return String.format("%s/%s", "", path);
        }
    }
        
    /**
     * Returns a file url for the given uri.
     */
    private static URL fileUrl(final String target) throws MalformedURLException, URISyntaxException
    {
        URI baseUri = new URI("file://localhost/");
        URI resolvedUri = baseUri.resolve(target);
        return resolvedUri.toURL();
    }

    /**
     * Returns a well formatted URL for the given uri string
     */
    public static URL toUrl(final String urlStr)
    {
        URL url = null;
        
        if (urlStr == null) return null;

        try
        {
            url = new URL(urlStr);
        }
        catch (Exception e) {}

        // A string that does not parse as a URL, or one with no scheme, becomes a bundled-asset
        // file URL if a matching asset exists, and otherwise an https URL.
        if (url == null || !StringUtils.isNotEmpty(url.getProtocol()))
        {
            // use https if no protocol is specified
            try
            {
                if (NetUtil.assetExists(resolveOfflinePath(urlStr)))
                {
                    url = fileUrl(urlStr);
                }
                else
                {
                    url = new URL(String.format("https://%s", urlStr));
                }
            }
            catch (Exception e2) {}
        }
        else if ("http".equals(url.getProtocol()))
        {
            try
            {
                url = new URL(HeaderUtil.toSecureUrl(urlStr));
            }
            catch (Exception e) {}
        }
        
        // Returns null when every conversion attempt fails.
        return url;
    }

    /**
     * Returns a well formatted Uri for the given uri
     * @param urlUri
     */
    public static Uri normalizeUri(Uri urlUri)
    {
        if (urlUri == null) return urlUri;

        if (urlUri.getScheme() == null || "".equals(urlUri.getScheme()))
        {
            // use https if no protocol is specified and no matching asset exists
            if (!NetUtil.assetExists(resolveOfflinePath(urlUri.toString())))
            {
                urlUri = Uri.parse(String.format("https://%s", urlUri.toString()));
            }
        }
        else if ("http".equals(urlUri.getScheme()))
        {
            urlUri = Uri.parse(HeaderUtil.toSecureUrl(urlUri.toString()));
        }
        
        return urlUri;
    }

    /**
     * Attempts to resolve the path to a local offline path
     * @param urlStr
     */
    public static URL toUrlOrNull(final String urlStr)
    {
        URL url = null;

        try
        {
            if (isLocalPath(urlStr))
            {
                url = fileUrl(urlStr);
            }
            else
            {
                url = new URL(urlStr);
            }
        }
        catch (Exception e)
        {
            Log.e("NetUtil", e.toString());
            e.printStackTrace();
        }

        // Returns null on failure, after logging it.
        return url;
    }

    /**
     * Returns true if a network connection is available; false if not.
     */
    public static boolean isNetworkConnected()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) TheChurchApp.getAppContext().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager == null)
        {
            return false;
        }

        NetworkInfo info = connectivityManager.getActiveNetworkInfo();

        return info != null && info.isConnected();
    }

    /**
     * Returns true if the passed in value is a file or offline uri
     * @param offlinePath
     */
    public static boolean isLocalPath(String offlinePath)
    {
        boolean isLocalFilePath = false;
        try
        {
            URI uri = new URI(offlinePath);
            // Relative paths and file: or android.resource: URIs count as local. Absolute slash
            // paths and unparsable strings do not.
            isLocalFilePath = !offlinePath.startsWith("/") && (!uri.isAbsolute() || "file".equals(uri.getScheme()) || "android.resource".equals(uri.getScheme()));
        } catch (Exception e) {}
        
        return isLocalFilePath;
    }

    public static boolean assetExists(String path)
    {
        // Open the asset. If it exists, it should report an integer size > 0 for the asset.
        boolean isClientBundledFile = false;
        try
        {
            final InputStream s = TheChurchApp.getAppContext().getAssets().open(path);
            // A zero-length asset is treated as missing.
            int available = s.available();
            s.close();
            if (available > 0) isClientBundledFile = true; // if it can't be opened it isn't there
        } catch (Exception e) {}

        if (!isClientBundledFile)
        {
            Log.d("NetUtil", "...Attempted to open the file but couldn't so it's most likely not an offline file");
        }

        return isClientBundledFile;
    }
    
    public static String encodeUrl(URL url, String urlStr)
    {
        if (url != null) urlStr = url.toString();
        
        return HeaderUtil.toSecureUrl(urlStr);
    }
}
