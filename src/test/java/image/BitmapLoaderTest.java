package image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import imaging.CropRegion;
import imaging.ResizeOptions;

@RunWith(RobolectricTestRunner.class)
public class BitmapLoaderTest {

    /** A crop keeps the region (or scales it to the target size) and is always mutable; a saved bitmap is a file uri. */
    @Test
    public void cropsResizesAndSaves() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(context.getCacheDir(), "photo.png");
        // An 80x60 image: the 40x20 region at (10,10) ends at (50,30), inside it, so the asserted
        // sizes come from the region alone.
        ImageIO.write(new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB), "png", file);
        String uri = Uri.fromFile(file).toString();

        assertEquals(80, BitmapLoader.loadBitmap(context, uri).getWidth());

        // Null resize options mean no scaling, so the bitmap keeps the region's own 40x20 size.
        Bitmap cropped = BitmapLoader.cropBitmap(context, uri, new CropRegion(10, 10, 40, 20), null);
        assertEquals(40, cropped.getWidth());
        assertEquals(20, cropped.getHeight());
        assertTrue(cropped.isMutable());

        // The 40x20 region is trimmed to the 1:1 target, then scaled down to 10x10.
        Bitmap resized = BitmapLoader.cropBitmap(context, uri, new CropRegion(10, 10, 40, 20), new ResizeOptions(10, 10));
        assertEquals(10, resized.getWidth());
        assertEquals(10, resized.getHeight());
        assertTrue(resized.isMutable());

        String saved = BitmapLoader.saveBitmap(context, resized, "image/png", "crop", 90);
        assertTrue(saved.startsWith("file:"));
        // A non-empty file shows the bitmap was written, not only that a uri was formed.
        assertTrue(new File(Uri.parse(saved).getPath()).length() > 0);
    }
}
