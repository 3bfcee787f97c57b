package app.callbacks;

import android.net.Uri;

/**
 * A listener notified of an image result or an error.
 */
public interface ImageLoadCallback {

    /**
     * Called when the image is ready.
     */
    void onImageReady(Uri source, int sourceWidth, int sourceHeight, int width, int height);

    /**
     * Called if there is an error.
     */
    void onError(Throwable e);

}
