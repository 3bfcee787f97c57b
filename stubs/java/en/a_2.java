// Stand-in for the vision library's frame-size value that the app's build renamed en.a_2 (its
// real class could not be identified among the served packages): a frame's width, height and
// rotation. The app's code only makes it, in app.frames.FrameFactory, and hands it back through
// app.frames.FrameResult.
package en;

public class a_2 {

    final int width;
    final int height;
    final int rotation;

    public a_2(int width, int height) {
        this(width, height, 0);
    }

    public a_2(int width, int height, int rotation) {
        this.width = width;
        this.height = height;
        this.rotation = rotation;
    }
}
