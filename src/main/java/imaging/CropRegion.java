package imaging;

/**
 * A rectangle of an image, in the image's stored pixels: left, top, width and height.
 */
public class CropRegion {
    public final int x;
    public final int y;
    public final int width;
    public final int height;

    /**
     * Stored as given; nothing checks the values are positive or inside the image.
     */
    public CropRegion(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
