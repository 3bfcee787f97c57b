/*
 * Pairs an ML Kit InputImage with its en.a_2 size value; both fields are set only in the
 * constructor.
 */
package app.frames;

import com.google.mlkit.vision.common.InputImage;

public class FrameResult {

    private InputImage pixels;
    private en.a_2 size;

    public FrameResult(InputImage pixels, en.a_2 size) {
        this.pixels = pixels;
        this.size = size;
    }

    public en.a_2 getSize() {
        return size;
    }

    public InputImage getPixels() {
        return pixels;
    }

}
