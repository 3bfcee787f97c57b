/*
 * Exercises BitmapCompositor and its BitmapDecoder on bitmaps built in memory. Decoding is checked
 * against width targets. Composing is checked with a white base and a black icon tinted red. Blur
 * and rounding are checked on an image that is black on its left half and white on its right.
 */
package com.lanmetra.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * NATIVE graphics mode makes Bitmap drawing and PNG compression produce real pixels, which the
 * pixel asserts depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapCompositorTest {

    /** Decoding halves the image while it stays at least as wide as asked; 0 keeps it whole. */
    @Test
    public void decodesAtLeastTheRequestedWidth() {
        Bitmap source = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        source.compress(Bitmap.CompressFormat.PNG, 100, png);
        final byte[] bytes = png.toByteArray();
        // Each call opens a new stream over the same bytes, so every decode starts from the first
        // byte.
        BitmapCompositor.BitmapDecoder.BitmapStreamSource stream = () -> new ByteArrayInputStream(bytes);

        // For 90, halving 400 gives 200 and then 100, which still meets 90, while 50 would not, so
        // the result is 100. For 101, 100 would fall short, so it stops at 200. For 0, the width
        // stays 400.
        assertEquals(100, BitmapCompositor.BitmapDecoder.decode(stream, 90).getWidth());
        assertEquals(200, BitmapCompositor.BitmapDecoder.decode(stream, 101).getWidth());
        assertEquals(400, BitmapCompositor.BitmapDecoder.decode(stream, 0).getWidth());
    }

    /** The icon is drawn tinted into its rect on a copy, so one base serves every shortcut. */
    @Test
    public void composesTintedIconOverCopyOfBase() {
        Bitmap base = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        base.eraseColor(Color.WHITE);
        Bitmap icon = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        icon.eraseColor(Color.BLACK);

        // The rect spans 3 to 7 on each axis, so it covers pixel (5,5) but not (1,1).
        Bitmap result = BitmapCompositor.compose(base, icon, new Rect(3, 3, 7, 7), Color.RED);

        assertEquals(Color.RED, result.getPixel(5, 5));
        assertEquals(Color.WHITE, result.getPixel(1, 1));
        // The base is still white at (5,5), so compose drew on a copy.
        assertEquals(Color.WHITE, base.getPixel(5, 5));
    }

    /** Blur shrinks to a quarter and softens an edge; rounding leaves the corners clear. */
    @Test
    public void blursAndRounds() {
        Bitmap halves = Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888);
        halves.eraseColor(Color.WHITE);
        // Fills columns 0 to 39 with black, the left half of the 80-wide image.
        for (int x = 0; x < 40; x++) {
            for (int y = 0; y < 40; y++) {
                halves.setPixel(x, y, Color.BLACK);
            }
        }

        Bitmap blurred = BitmapCompositor.BitmapDecoder.blur(halves);

        // 80x40 becomes 20x10, a quarter on each side; column 10 falls on the old black/white
        // boundary at 40.
        assertEquals(20, blurred.getWidth());
        assertEquals(10, blurred.getHeight());
        int edge = Color.red(blurred.getPixel(10, 5));
        // A grey between 40 and 215 shows the edge was mixed; alpha stays 255, and column 0,
        // deeper in the black, is darker.
        assertTrue(edge > 40 && edge < 215);
        assertEquals(255, Color.alpha(blurred.getPixel(10, 5)));
        assertTrue(Color.red(blurred.getPixel(0, 5)) < edge);

        Bitmap round = BitmapCompositor.BitmapDecoder.roundCorners(halves, 20, 20, 10f);
        // Corner (0,0) comes out transparent, while (10,10), inside the rounding, stays opaque.
        assertEquals(0, Color.alpha(round.getPixel(0, 0)));
        assertEquals(255, Color.alpha(round.getPixel(10, 10)));
    }
}
