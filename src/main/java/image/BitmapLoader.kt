/*
 * Loads, crops, resizes and saves bitmaps named by URI strings or drawable references. A string
 * without a scheme counts as a resource: a number is used as a resource id, and anything else as a
 * drawable name. Where orientation is applied, it is read from a second stream of the same URI,
 * because reading consumes a stream, and the image is decoded from the first. Cropped results are
 * returned mutable, and saving writes a new file and returns its file URI.
 */
package image

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import imaging.BitmapTransforms
import imaging.CropRegion
import imaging.FileStore
import imaging.ResizeOptions
import java.io.IOException
import java.io.InputStream
import java.util.Locale

object BitmapLoader {
    @JvmStatic
    @Throws(IOException::class)
    fun loadBitmap(context: Context, uri: String): Bitmap {
        return decodeBitmap(context, uri)
    }

    @JvmStatic
    @Throws(IOException::class)
    fun decodeBitmap(context: Context, uri: String, options: BitmapFactory.Options? = null): Bitmap {
        openStream(context, uri).use { input ->
            val matrix = openStream(context, uri).use { stream ->
                BitmapTransforms.readOrientationMatrix(stream)
            }

            // This throws a NullPointerException when the data cannot be decoded.
            var bitmap = BitmapFactory.decodeStream(input, null, options)!!
            if (matrix != null) {
                val oriented = Bitmap.createBitmap(
                    bitmap,
                    0,
                    0,
                    bitmap.width,
                    bitmap.height,
                    matrix,
                    true
                )
                // The original is recycled once the oriented copy exists, so only the returned
                // bitmap stays usable.
                bitmap.recycle()
                bitmap = oriented
            }
            return bitmap
        }
    }

    private fun resolveResourceId(context: Context, uri: String): Int {
        // An empty string gives id 0, which matches no resource.
        if (uri.isEmpty()) {
            return 0
        }

        // try to resolve image id
        try {
            return uri.toInt()
        } catch (e: NumberFormatException) {
        }

        // try to resolve image as android res
        return context.resources.getIdentifier(
            uri.lowercase(Locale.getDefault()).replace("-", "_"),
            "drawable",
            context.packageName
        )
    }

    private fun buildResourceUri(context: Context, uri: String): String {
        val resId = resolveResourceId(context, uri)
        return "${ContentResolver.SCHEME_ANDROID_RESOURCE}://${context.packageName}/$resId"
    }

    private fun resolveUri(context: Context, uri: String): String {
        // Strings without a scheme, such as "42" or "logo", are treated as resource references.
        if (Uri.parse(uri).scheme == null) {
            return buildResourceUri(context, uri)
        }
        return uri
    }

    @JvmStatic
    @Throws(IOException::class)
    fun cropBitmap(context: Context, uri: String, cropRegion: CropRegion, resizeOptions: ResizeOptions?): Bitmap {
        openStream(context, uri).use{ input ->
            var bitmap: Bitmap
            if (resizeOptions == null) {
                // Without resize options, no orientation matrix is read or applied.
                bitmap = BitmapTransforms.crop(
                    input,
                    cropRegion,
                    createMutableOptions()
                )
            } else {
                val matrix = openStream(context, uri).use { stream ->
                    BitmapTransforms.readOrientationMatrix(stream)
                }
                bitmap = BitmapTransforms.cropAndResize(
                    input,
                    cropRegion,
                    resizeOptions,
                    createMutableOptions(),
                    matrix
                )
            }

            return ensureMutable(bitmap)
        }
    }

    private fun ensureMutable(bitmap: Bitmap): Bitmap {
        if (bitmap.isMutable) {
            return bitmap
        }
        return try {
            // The original is recycled even if copying fails, and a bitmap with a null config
            // throws here.
            bitmap.copy(bitmap.config!!, true)
        } finally {
            bitmap.recycle()
        }
    }

    @JvmStatic
    fun createMutableOptions(): BitmapFactory.Options {
        val options = BitmapFactory.Options()
        options.inMutable = true
        return options
    }

    @Throws(IOException::class)
    private fun openStream(context: Context, uri: String): InputStream {
        return FileStore.openInputStream(context, resolveUri(context, uri))
    }

    @JvmStatic
    @Throws(IOException::class)
    fun saveBitmap(context: Context, image: Bitmap, mimeType: String, prefix: String, quality: Int): String {
        val file = FileStore.createFile(context, prefix, mimeType)

        FileStore.compress(image, mimeType, quality, file)

        return Uri.fromFile(file).toString()
    }
}
