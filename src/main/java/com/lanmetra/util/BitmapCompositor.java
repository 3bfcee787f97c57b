package com.lanmetra.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

import java.io.IOException;
import java.io.InputStream;

/**
 * Bitmap composition (an icon drawn over a base) and, in BitmapDecoder, decoding, copying, blurring
 * and rounding of bitmaps. Each returns null instead of failing when memory runs out.
 */
public class BitmapCompositor {

    /**
     * Draws the icon, tinted with the color, into dst over a copy of the base. The base itself is
     * left unchanged, so it can serve for several compositions.
     */
    public static Bitmap compose(final Bitmap base, Bitmap icon, Rect dst, int tintColor) {
        Bitmap result = BitmapDecoder.tryCreate(new BitmapDecoder.BitmapCreator() {
            @Override
            public Bitmap create() {
                // A mutable copy: the canvas needs a mutable bitmap, and drawing on the copy
                // leaves the base untouched.
                return base.copy(Bitmap.Config.ARGB_8888, true);
            }
        });
        if (result != null) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            // SRC_IN keeps the icon's alpha and replaces its colour with the tint, so the icon's
            // shape is drawn in one colour.
            paint.setColorFilter(new PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_IN));
            // A null source rectangle draws the whole icon, scaled into dst.
            new Canvas(result).drawBitmap(icon, null, dst, paint);
        }
        return result;
    }

    public static class BitmapDecoder {
        private static final int BLUR_SCALE = 4;
        private static final int BLUR_RADIUS = 6;

        public interface BitmapStreamSource {
            InputStream getBitmapStream() throws IOException;
        }

        public interface BitmapCreator {
            Bitmap create();
        }

        /**
         * Runs the creator, giving null when it runs out of memory.
         */
        public static Bitmap tryCreate(BitmapCreator creator) {
            try {
                return creator.create();
            } catch (OutOfMemoryError e) {
                // Only OutOfMemoryError is caught; other errors still reach the caller.
                MemoryPressureManager.getInstance().onOutOfMemory(e);
                return null;
            }
        }

        /**
         * Decodes the source's image, subsampled by the largest power of two that keeps it at
         * least width pixels wide (no subsampling for width <= 0). The source is opened twice: once
         * for the size, once for the pixels.
         *
         * @return The bitmap, or null when the stream can't be read or decoded.
         */
        public static Bitmap decode(BitmapStreamSource source, int width) {
            try {
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                // This first pass reads only the size, so no pixels are allocated.
                bounds.inJustDecodeBounds = true;
                InputStream stream = source.getBitmapStream();
                if (stream == null) {
                    return null;
                }
                try {
                    BitmapFactory.decodeStream(stream, null, bounds);
                } finally {
                    stream.close();
                }

                final BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                if (width > 0) {
                    // Doubles while the halved width still reaches width. E.g. outWidth 4000 and
                    // width 1000: 2000 and 1000 pass, 500 does not, so inSampleSize is 4.
                    while (bounds.outWidth / (options.inSampleSize * 2) >= width) {
                        options.inSampleSize *= 2;
                    }
                }
                // Opened again because the size pass consumed the first stream.
                final InputStream pixels = source.getBitmapStream();
                if (pixels == null) {
                    return null;
                }
                try {
                    return tryCreate(new BitmapCreator() {
                        @Override
                        public Bitmap create() {
                            return BitmapFactory.decodeStream(pixels, null, options);
                        }
                    });
                } finally {
                    pixels.close();
                }
            } catch (IOException e) {
                return null;
            }
        }

        /**
         * Copies the bitmap, so the copy stays usable after the image loader recycles the original.
         *
         * @return The copy, or null for a missing or recycled bitmap.
         */
        public static Bitmap decode(final Bitmap bitmap) {
            if (bitmap == null || bitmap.isRecycled()) {
                return null;
            }
            return tryCreate(new BitmapCreator() {
                @Override
                public Bitmap create() {
                    return bitmap.copy(Bitmap.Config.ARGB_8888, false);
                }
            });
        }

        /**
         * A blurred copy of the bitmap at a quarter of its size (a box blur run three times over
         * the rows and the columns), for backgrounds that are drawn stretched.
         */
        public static Bitmap blur(Bitmap bitmap) {
            // At least 1 pixel per side, so an image under 4 pixels still gives a bitmap. E.g.
            // 1080x720 becomes 270x180.
            final int width = Math.max(1, bitmap.getWidth() / BLUR_SCALE);
            final int height = Math.max(1, bitmap.getHeight() / BLUR_SCALE);
            Bitmap small = tryCreate(new BitmapCreator() {
                @Override
                public Bitmap create() {
                    return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                }
            });
            if (small == null) {
                return null;
            }
            // Filtering smooths the downscale before the blur passes.
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            new Canvas(small).drawBitmap(bitmap, null, new Rect(0, 0, width, height), paint);

            int[] pixels = new int[width * height];
            small.getPixels(pixels, 0, width, 0, 0, width, height);
            int[] buffer = new int[pixels.length];
            // Each pass blurs rows into buffer, then columns back into pixels, so the result ends
            // in pixels. Three box passes come close to a Gaussian blur.
            for (int pass = 0; pass < 3; pass++) {
                boxBlur(pixels, buffer, width, height, 1, width);
                // For columns the roles swap: lines are height long, neighbours are width apart,
                // and lines start one pixel apart.
                boxBlur(buffer, pixels, height, width, width, 1);
            }
            small.setPixels(pixels, 0, width, 0, 0, width, height);
            return small;
        }

        /**
         * One box blur pass along lines of the given length, each channel averaged over
         * 2 * BLUR_RADIUS + 1 pixels, edges clamped. step is the distance between neighbours on a
         * line, lineStep the distance between the starts of two lines.
         */
        private static void boxBlur(int[] in, int[] out, int length, int lines, int step, int lineStep) {
            // 13 pixels with BLUR_RADIUS 6. Sums stay at most 13 * 255, well inside int.
            int window = 2 * BLUR_RADIUS + 1;
            for (int line = 0; line < lines; line++) {
                int start = line * lineStep;
                int a = 0, r = 0, g = 0, b = 0;
                for (int i = -BLUR_RADIUS; i <= BLUR_RADIUS; i++) {
                    int c = in[start + clamp(i, length) * step];
                    // >>> keeps alpha unsigned; >> would make any alpha over 127 negative.
                    a += c >>> 24;
                    r += (c >> 16) & 0xff;
                    g += (c >> 8) & 0xff;
                    b += c & 0xff;
                }
                // A sliding window: write the average, then add the pixel entering and drop the
                // one leaving. Each line costs its length, not its length times the window.
                for (int i = 0; i < length; i++) {
                    out[start + i * step] = ((a / window) << 24) | ((r / window) << 16) | ((g / window) << 8) | (b / window);
                    int add = in[start + clamp(i + BLUR_RADIUS + 1, length) * step];
                    int remove = in[start + clamp(i - BLUR_RADIUS, length) * step];
                    a += (add >>> 24) - (remove >>> 24);
                    r += ((add >> 16) & 0xff) - ((remove >> 16) & 0xff);
                    g += ((add >> 8) & 0xff) - ((remove >> 8) & 0xff);
                    b += (add & 0xff) - (remove & 0xff);
                }
            }
        }

        private static int clamp(int index, int length) {
            // Indices past either end repeat the edge pixel.
            return Math.max(0, Math.min(length - 1, index));
        }

        /**
         * The bitmap scaled to width x height with its corners rounded to the radius (half the
         * side gives a circle); outside the corners stays transparent.
         */
        public static Bitmap roundCorners(Bitmap bitmap, final int width, final int height, float radius) {
            Bitmap result = tryCreate(new BitmapCreator() {
                @Override
                public Bitmap create() {
                    return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                }
            });
            if (result == null) {
                return null;
            }
            BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            Matrix matrix = new Matrix();
            // Scales the source to fill the target without keeping its aspect. E.g. 200x100 into
            // 50x50 scales by 0.25 and 0.5.
            matrix.setScale((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
            shader.setLocalMatrix(matrix);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setShader(shader);
            new Canvas(result).drawRoundRect(new RectF(0, 0, width, height), radius, radius, paint);
            return result;
        }
    }
}
