package app.frames;

/**
 * Pairs converted pixel data with its size description.
 */
public class FrameResult {

    private bh.a_2 pixels;
    private en.a_2 size;

    public FrameResult(bh.a_2 pixels, en.a_2 size) {
        this.pixels = pixels;
        this.size = size;
    }

    public en.a_2 getSize() {
        return size;
    }

    public bh.a_2 getPixels() {
        return pixels;
    }

}
