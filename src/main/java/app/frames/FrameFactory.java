/*
 * Builds FrameResult values from a Bitmap or from raw NV21 bytes, turning the pixels into an ML
 * Kit InputImage and the dimensions into an en.a_2 value.
 */
package app.frames;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;

import com.google.mlkit.vision.common.InputImage;

import java.nio.ByteBuffer;

public abstract class FrameFactory {

    /**
     * Creates a frame from the given bitmap.
     */
    public static FrameResult fromBitmap(Bitmap bitmap) {

        en.a_2 size = new en.a_2(bitmap.getWidth(), bitmap.getHeight());

        // Rotation 0 means the bitmap's pixels are taken as already upright.
        InputImage pixels = InputImage.fromBitmap(bitmap, 0);

        return new FrameResult(pixels, size);

    }

    /**
     * Creates a frame from the given NV21 image bytes.
     */
    public static FrameResult fromBytes(byte[] data, int width, int height, int rotation) {

        // wrap shares the array without copying, so later writes to data show in the image.
        ByteBuffer buffer = ByteBuffer.wrap(data);

        en.a_2 size = new en.a_2(width, height, rotation);

        InputImage pixels = InputImage.fromByteBuffer(buffer, width, height, rotation, ImageFormat.NV21);

        return new FrameResult(pixels, size);

    }

}
