package imaging;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads images from uris (content, file or android.resource) and writes bitmaps to files in the
 * app's cache directory.
 */
public class FileStore {

    public static InputStream openInputStream(Context context, String uri) throws IOException {
        // A null from the resolver becomes an IOException, so callers handle only one failure
        // path.
        InputStream stream = context.getContentResolver().openInputStream(Uri.parse(uri));
        if (stream == null) {
            throw new IOException("Cannot open " + uri);
        }
        return stream;
    }

    /**
     * A new empty file in the cache directory, named with the prefix and the extension of the mime
     * type (png, webp, otherwise jpg).
     */
    public static File createFile(Context context, String prefix, String mimeType) throws IOException {
        // createTempFile adds a random part between prefix and extension so names never clash; a
        // prefix under three characters throws IllegalArgumentException.
        return File.createTempFile(prefix, "." + extension(mimeType), context.getCacheDir());
    }

    public static void compress(Bitmap bitmap, String mimeType, int quality, File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            // On failure the partly written file is left on disk.
            if (!bitmap.compress(format(mimeType), quality, out)) {
                throw new IOException("Cannot write " + file);
            }
        }
    }

    /**
     * Any other type, null included, gives jpg; keep this in step with format so the extension
     * matches the bytes.
     */
    private static String extension(String mimeType) {
        if ("image/png".equals(mimeType)) {
            return "png";
        }
        if ("image/webp".equals(mimeType)) {
            return "webp";
        }
        return "jpg";
    }

    private static Bitmap.CompressFormat format(String mimeType) {
        if ("image/png".equals(mimeType)) {
            return Bitmap.CompressFormat.PNG;
        }
        if ("image/webp".equals(mimeType)) {
            return Bitmap.CompressFormat.WEBP;
        }
        return Bitmap.CompressFormat.JPEG;
    }
}
