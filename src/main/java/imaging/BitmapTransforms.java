package imaging;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;
import android.graphics.Rect;

import androidx.exifinterface.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;

/**
 * Crops and resizes encoded images, and reads the turn their EXIF orientation asks for.
 */
public class BitmapTransforms {

    /**
     * The matrix that turns the stored pixels upright, or null when they already are (or the data
     * has no orientation).
     */
    public static Matrix readOrientationMatrix(InputStream input) throws IOException {
        // A missing tag reads as ORIENTATION_NORMAL, which like any unlisted value returns null
        // below.
        int orientation = new ExifInterface(input).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.setScale(1, -1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                // postScale mirrors after the turn: (x, y) turns to (-y, x), and the mirror makes
                // it (y, x), the transpose.
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                // Likewise (x, y) turns to (y, -x), and the mirror makes it (-y, -x), the
                // transverse.
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(270);
                break;
            default:
                return null;
        }
        return matrix;
    }

    /**
     * Decodes only the region, in stored orientation.
     */
    public static Bitmap crop(InputStream input, CropRegion region, BitmapFactory.Options options) throws IOException {
        BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(input, false);
        try {
            Bitmap bitmap = decoder.decodeRegion(new Rect(region.x, region.y, region.x + region.width, region.y + region.height), options);
            if (bitmap == null) {
                throw new IOException("Cannot decode the region");
            }
            return bitmap;
        } finally {
            // Recycled on every path, since the region bitmap no longer needs the decoder.
            decoder.recycle();
        }
    }

    /**
     * Crops the region to the aspect ratio of the target size (trimming both sides equally), scales
     * it to that size and turns it by the orientation matrix when there is one. The image is decoded
     * at the smallest power-of-two reduction that still covers the target size.
     */
    public static Bitmap cropAndResize(InputStream input, CropRegion region, ResizeOptions resize, BitmapFactory.Options options, Matrix orientation) throws IOException {
        float x = region.x;
        float y = region.y;
        float width = region.width;
        float height = region.height;
        // Cast first, or integer division would drop the fraction. Example: region 4000x3000,
        // target 400x400: ratio 1, so width becomes 3000 and x moves 500 right.
        float targetRatio = (float) resize.width / resize.height;
        if (width / height > targetRatio) {
            float newWidth = height * targetRatio;
            x += (width - newWidth) / 2;
            width = newWidth;
        } else {
            float newHeight = width / targetRatio;
            y += (height - newHeight) / 2;
            height = newHeight;
        }

        int sampleSize = 1;
        // Doubles while both sides still reach the target. Example: a 3000x3000 crop and a 400x400
        // target give 2 (1500), 4 (750), then stop, since 375 < 400; sampleSize is 4.
        while (width / (sampleSize * 2) >= resize.width && height / (sampleSize * 2) >= resize.height) {
            sampleSize *= 2;
        }
        // The caller's options are changed: any inSampleSize set before is overwritten.
        options.inSampleSize = sampleSize;
        // The whole image is decoded at this reduction, not just the region, so the region is
        // divided by sampleSize below.
        Bitmap decoded = BitmapFactory.decodeStream(input, null, options);
        if (decoded == null) {
            throw new IOException("Cannot decode the image");
        }

        int left = Math.round(x / sampleSize);
        int top = Math.round(y / sampleSize);
        // Capped to what the decoded bitmap holds, since rounding can push the crop past its edge.
        int cropWidth = Math.min(Math.round(width / sampleSize), decoded.getWidth() - left);
        int cropHeight = Math.min(Math.round(height / sampleSize), decoded.getHeight() - top);
        Matrix matrix = new Matrix();
        // Scales the crop to exactly the target; the turn comes after it, so a 90 or 270 degree
        // orientation swaps the result's width and height.
        matrix.setScale((float) resize.width / cropWidth, (float) resize.height / cropHeight);
        if (orientation != null) {
            matrix.postConcat(orientation);
        }
        Bitmap result = Bitmap.createBitmap(decoded, left, top, cropWidth, cropHeight, matrix, true);
        // createBitmap can return the source itself when nothing changes; recycling it then would
        // destroy the result.
        if (result != decoded) {
            decoded.recycle();
        }
        return result;
    }
}
