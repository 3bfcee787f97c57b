package app.frames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;

import com.google.mlkit.common.internal.CommonComponentRegistrar;
import com.google.mlkit.common.sdkinternal.MlKitContext;
import com.google.mlkit.vision.common.internal.VisionCommonRegistrar;
import com.google.mlkit.vision.common.InputImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FrameFactoryTest {

    /** A bitmap frame keeps the bitmap upright; an NV21 frame keeps its bytes, size and rotation. */
    @Test
    public void makesFramesFromBitmapAndNv21() {
        // What ML Kit's init provider does at app start, with the registrars its manifest entries name
        // (a Gradle build merges those into the app's manifest; this build does not).
        MlKitContext.initialize(RuntimeEnvironment.getApplication(),
                Arrays.asList(new CommonComponentRegistrar(), new VisionCommonRegistrar()));
        // A 4x3 bitmap, so width and height cannot be swapped unnoticed.
        Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        InputImage fromBitmap = FrameFactory.fromBitmap(bitmap).getPixels();
        assertEquals(InputImage.IMAGE_FORMAT_BITMAP, fromBitmap.getFormat());
        // Same instance, not a copy.
        assertSame(bitmap, fromBitmap.getBitmapInternal());
        assertEquals(4, fromBitmap.getWidth());
        assertEquals(3, fromBitmap.getHeight());
        assertEquals(0, fromBitmap.getRotationDegrees());

        // NV21 is a full-size Y plane plus interleaved V/U at quarter size, so width*height*3/2
        // bytes: 4*2*3/2 = 12.
        byte[] nv21 = new byte[4 * 2 * 3 / 2];
        for (int i = 0; i < nv21.length; i++) {
            // Distinct values make a reordered or trimmed buffer fail the comparison below.
            nv21[i] = (byte) i;
        }
        InputImage fromBytes = FrameFactory.fromBytes(nv21, 4, 2, 90).getPixels();
        assertEquals(InputImage.IMAGE_FORMAT_NV21, fromBytes.getFormat());
        assertEquals(4, fromBytes.getWidth());
        assertEquals(2, fromBytes.getHeight());
        // The rotation passes through unchanged.
        assertEquals(90, fromBytes.getRotationDegrees());
        // ByteBuffer.equals compares the remaining bytes, not identity.
        assertEquals(ByteBuffer.wrap(nv21), fromBytes.getByteBuffer());
    }
}
