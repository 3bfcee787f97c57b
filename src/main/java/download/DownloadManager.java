package download;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.lanmetra.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Downloads files, one at a time in the order asked, and keeps the urls of the downloads queued
 * or running (its own and AsyncHttpDownloader's), so that any of them can be cancelled by url.
 */
public class DownloadManager
{
    public interface DownloadListener
    {
        /** On the download thread, about twice a second; remaining is in seconds, -1 when unknown. */
        void onProgressChanged(String url, Object userInfo, long bytesComplete, long totalBytes, long remaining);

        /** On the download thread, before the transfer starts; false drops the download silently. */
        boolean shouldBeginDownload(String url, String filePath, Object userInfo);

        /** On the main thread; the data is in the file at filePath, so data is null. */
        void onDownloadComplete(byte[] data, String url, String filePath, Object userInfo);

        void onDownloadCancelled(String url, String filePath, Object userInfo);

        void onDownloadFailed(String url, String filePath, Object userInfo);
    }

    /**
     * A single thread runs every download in turn, so one long file holds up all the downloads
     * queued after it.
     */
    private static final ExecutorService fileQueue = Executors.newSingleThreadExecutor();
    /**
     * Maps each url to its cancel flag. finish also locks the map so that its check and remove
     * happen together.
     */
    private static final Map<String, AtomicBoolean> downloads = Collections.synchronizedMap(new HashMap<String, AtomicBoolean>());

    /** Directory for the cached files of the given class, made if missing, in the app's cache directory. */
    public static String getCacheRoot(Class cls)
    {
        // Android sets "java.io.tmpdir" to the app's cache directory.
        File dir = new File(System.getProperty("java.io.tmpdir"), cls.getSimpleName());
        dir.mkdirs();
        return dir.getPath();
    }

    /** Directory of the given name in the app's download folder, made if missing. */
    public static String getDownloadRoot(String dirName)
    {
        File dir = new File(FileUtil.getDownloadDirectory(), dirName);
        dir.mkdirs();
        return dir.getPath();
    }

    /** Path in the named download directory for the url: a name made from the url, with its extension. */
    public static String getDownloadPath(String dirName, String url)
    {
        String segment = Uri.parse(url).getLastPathSegment();
        int dot = segment != null ? segment.lastIndexOf('.') : -1;
        String extension = dot >= 0 ? segment.substring(dot) : "";
        // The name is a UUID derived from the url bytes, so one url always maps to one file. The
        // extension comes from the last path segment, dot included: ".../talk.mp3" keeps ".mp3",
        // and a segment with no dot, or no segment at all, adds nothing.
        return String.format("%s/%s%s", getDownloadRoot(dirName), UUID.nameUUIDFromBytes(url.getBytes()), extension);
    }

    /** Downloads can be stored: the download folder can be written. */
    public static boolean isDownloadAllowed()
    {
        return FileUtil.getDownloadDirectory().canWrite();
    }

    /** True while a download of the url is queued or running. */
    public static boolean isQueued(String url)
    {
        return downloads.containsKey(url);
    }

    /** Cancels the queued or running download of the url; its listener or callback is told so. */
    public static void cancel(String url)
    {
        AtomicBoolean cancelled = downloads.get(url);
        if (cancelled != null)
        {
            cancelled.set(true);
        }
    }

    /** Records a download of the url as queued; the flag turns true when it is cancelled. */
    public static AtomicBoolean queue(String url)
    {
        AtomicBoolean cancelled = new AtomicBoolean();
        // Queuing the same url again replaces the flag, so cancel reaches only the newest download
        // of that url.
        downloads.put(url, cancelled);
        return cancelled;
    }

    /** Forgets the download of the url, unless a newer one of the same url was queued since. */
    public static void finish(String url, AtomicBoolean cancelled)
    {
        synchronized (downloads)
        {
            // The flag is compared by identity, under the map's lock, so no put can slip in
            // between the get and the remove.
            if (downloads.get(url) == cancelled)
            {
                downloads.remove(url);
            }
        }
    }

    /**
     * Queues the download of the url into the file at filePath. The file appears only once it is
     * whole; a failed or cancelled download leaves nothing behind.
     */
    public static void download(final String url, final Object userInfo, final DownloadListener listener, final String filePath)
    {
        // The download is queued before the task is handed over, so isQueued and cancel already
        // work while it waits.
        final AtomicBoolean cancelled = queue(url);
        fileQueue.execute(new Runnable()
        {
            @Override
            public void run()
            {
                // Data goes to the .part file and is renamed only when whole, so filePath never
                // holds a partial download.
                File part = new File(filePath + ".part");
                boolean complete = false;
                HttpURLConnection conn = null;
                try
                {
                    // A download cancelled while waiting skips shouldBeginDownload and is reported
                    // as cancelled. A refusal ends with no callback at all.
                    if (!cancelled.get() && !listener.shouldBeginDownload(url, filePath, userInfo))
                    {
                        finish(url, cancelled);
                        return;
                    }
                    if (!cancelled.get())
                    {
                        conn = (HttpURLConnection) new URL(url).openConnection();
                        // Statuses of 400 and up count as failures.
                        if (conn.getResponseCode() >= 400)
                        {
                            throw new IOException("HTTP status " + conn.getResponseCode());
                        }
                        copy(conn, part, url, userInfo, listener, cancelled);
                        File file = new File(filePath);
                        // Evaluation stops at the first false: a cancel during the copy, an old
                        // file that cannot be deleted, or a failed rename each leave complete
                        // false.
                        complete = !cancelled.get() && (!file.exists() || file.delete()) && part.renameTo(file);
                    }
                }
                catch (Exception e)
                {
                    // reported as a failure below
                }
                finally
                {
                    if (conn != null)
                    {
                        conn.disconnect();
                    }
                }
                // After success the part file has already been renamed, so this removes only what
                // a failure or cancel left behind.
                part.delete();
                // The entry is forgotten before the post, so isQueued is already false when the
                // listener runs.
                finish(url, cancelled);

                final boolean succeeded = complete;
                new Handler(Looper.getMainLooper()).post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (succeeded)
                        {
                            listener.onDownloadComplete(null, url, filePath, userInfo);
                        }
                        else if (cancelled.get())
                        {
                            listener.onDownloadCancelled(url, filePath, userInfo);
                        }
                        else
                        {
                            listener.onDownloadFailed(url, filePath, userInfo);
                        }
                    }
                });
            }
        });
    }

    private static void copy(HttpURLConnection conn, File part, String url, Object userInfo, DownloadListener listener, AtomicBoolean cancelled) throws IOException
    {
        part.getParentFile().mkdirs();
        // This is -1 when the server sends no length, and remaining is then -1 every time.
        long total = conn.getContentLengthLong();
        long start = System.currentTimeMillis();
        long reported = start;
        long done = 0;
        byte[] buffer = new byte[16384];
        try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part))
        {
            int count;
            // The flag is checked before each read, so a cancel takes effect after the read in
            // progress.
            while (!cancelled.get() && (count = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, count);
                done += count;
                long now = System.currentTimeMillis();
                if (now - reported >= 500)
                {
                    reported = now;
                    // Seconds left at the average rate so far: 10 MB total with 2 MB done in 4000
                    // ms gives 8 × 4000 / 2 / 1000 = 16 s.
                    long remaining = (total > 0 && done > 0) ? (total - done) * (now - start) / done / 1000 : -1;
                    listener.onProgressChanged(url, userInfo, done, total, remaining);
                }
            }
        }
    }
}
