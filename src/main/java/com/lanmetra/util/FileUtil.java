package com.lanmetra.util;

import android.app.ActivityThread;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** Files on the device: the download folder, downloads into it, and reading bundled text. */
public class FileUtil {
    private static final String TAG = "FileUtil";

    /** True when the string is a path in the device's file system (it starts with "/"). */
    public static boolean isLocalFile(String path) {
        return path != null && path.startsWith("/");
    }

    /** The lower-case extension of the path's last segment ("pdf" for ".../a.PDF"), or null when it has none. */
    public static String toSafePath(String path) {
        if (path == null) {
            return null;
        }
        // lastIndexOf gives -1 when there is no slash, so the whole string is taken as the name,
        // e.g. "a.PDF" gives "pdf".
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        // A trailing dot ("notes.") gives null rather than an empty extension; a leading dot still
        // counts, so ".cfg" gives "cfg".
        return dot < 0 || dot == name.length() - 1 ? null : name.substring(dot + 1).toLowerCase();
    }

    public static boolean fileExists(String path) {
        // isFile is false for a directory, so a directory path counts as missing.
        return path != null && new File(path).isFile();
    }

    /** The file's size in bytes, 0 when it does not exist. */
    public static long getFileSize(String path) {
        // File.length() is 0 for a missing file, so no exists check is needed.
        return path == null ? 0 : new File(path).length();
    }

    /** Deletes the file if there is one; true when it is gone. */
    public static boolean deleteFile(String path) {
        if (path == null) {
            return false;
        }
        File file = new File(path);
        // A file that was never there also counts as gone.
        return !file.exists() || file.delete();
    }

    /**
     * Moves the file into the directory, keeping its name; returns its new path, or null when it
     * could not be moved.
     */
    public static String moveFile(String path, String directory) {
        if (path == null || directory == null) {
            return null;
        }
        File source = new File(path);
        File dir = new File(directory);
        // An existing directory short-circuits mkdirs, whose false result would otherwise read as
        // a failure.
        if (!source.isFile() || (!dir.isDirectory() && !dir.mkdirs())) {
            return null;
        }
        File target = new File(dir, source.getName());
        // renameTo can fail, e.g. across mount points; the file then stays where it was and null
        // is returned.
        return source.renameTo(target) ? target.getAbsolutePath() : null;
    }

    /** The app's folder for downloaded documents (created when missing). */
    public static File getDownloadDirectory() {
        Context context = getContext();
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // getExternalFilesDir gives null while shared storage is unavailable, so the internal
        // files folder is used instead.
        if (dir == null) {
            dir = new File(context.getFilesDir(), Environment.DIRECTORY_DOWNLOADS);
        }
        // Its result is ignored because mkdirs is also false when the folder already exists.
        dir.mkdirs();
        return dir;
    }

    /**
     * Downloads the URL into the download folder under the file name, replacing any earlier
     * file, sending the headers given (may be null). True when the server answered 2xx and the
     * whole body was written.
     */
    public static boolean downloadFile(String url, String fileName, Map<String, String> headers) {
        File target = new File(getDownloadDirectory(), fileName);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            // getResponseCode sends the request, so every header must be set before this call.
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                Log.w(TAG, "Download of " + url + " failed with status " + status);
                return false;
            }
            // FileOutputStream truncates an earlier file of the same name; both streams are closed
            // before true is returned.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                copy(in, out);
            }
            return true;
        } catch (IOException e) {
            Log.w(TAG, "Download of " + url + " failed: " + e);
            // Deletes the target, partly written or left from an earlier download, so a failure
            // leaves no file.
            target.delete();
            return false;
        } finally {
            // Runs on every return, the non-2xx one included.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** The UTF-8 text of a file bundled in the app's assets, or null when it can't be read. */
    public static String readTextFile(String assetPath) {
        try (InputStream in = getContext().getAssets().open(assetPath)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.w(TAG, "Can't read asset " + assetPath + ": " + e);
            return null;
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        // read gives -1 only at the end of the stream; a short read writes only its n bytes.
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }

    /** The application's context, taken from the running process, as no caller hands one in. */
    private static Context getContext() {
        return ActivityThread.currentApplication();
    }
}
