package imaging;

/**
 * The size, in pixels, that a cropped image is scaled to.
 */
public class ResizeOptions {
    public final int width;
    public final int height;

    /**
     * Both must be positive: cropAndResize divides by height and by the crop sizes.
     */
    public ResizeOptions(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
