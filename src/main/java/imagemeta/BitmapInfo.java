/*
 * Holds a bitmap's color space and its width and height as an Integer pair; the size is null when
 * either dimension is -1, so callers must check getSize for null.
 */
package imagemeta;

import android.graphics.ColorSpace;

import android.util.Pair;

public final class BitmapInfo {

    private final Pair size;
    private final ColorSpace colorSpace;

    public BitmapInfo(int width, int height, ColorSpace colorSpace) {

        this.colorSpace = colorSpace;

        this.size = (width == -1 || height == -1) ? null : new Pair(Integer.valueOf(width), Integer.valueOf(height));

    }

    public final ColorSpace getColorSpace() {
        return this.colorSpace;
    }
    public final Pair getSize() {
        return this.size;
    }

}
